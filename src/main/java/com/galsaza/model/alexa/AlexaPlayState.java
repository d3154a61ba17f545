/*
 * Holds status text, progress and volume, each set through a setter. Progress is the only one with
 * a getter.
 */
package com.galsaza.model.alexa;

public class AlexaPlayState {
    private String status;
    private int progress;
    private int volume;

    public int getProgress(){
        return this.progress;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
