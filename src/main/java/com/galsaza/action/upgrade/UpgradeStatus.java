package com.galsaza.action.upgrade;

/**
 * An upgrade step: state 1 downloading, 3 writing, 6 rebooting (progress in percent of that
 * step), 2 and 5 download and write failed, 100 upgraded, 102 failed.
 */
public class UpgradeStatus {
    public int state;
    public int progress;

    public UpgradeStatus(int state, int progress) {
        this.state = state;
        this.progress = progress;
    }
}
