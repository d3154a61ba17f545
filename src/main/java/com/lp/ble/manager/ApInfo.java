package com.lp.ble.manager;

import java.util.List;

/**
 * The speaker's reply to the AP list command: {"aplist":[{"ssid":...,"auth":...,"encry":...}]}.
 */
public class ApInfo {
    private List<ApItem> aplist;

    public List<ApItem> getAplist() {
        return aplist;
    }
}
