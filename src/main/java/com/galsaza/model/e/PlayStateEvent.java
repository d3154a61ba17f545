/*
 * Wraps one message text; PlayStateNotifier builds it from the play-all and pause-all constants.
 */
package com.galsaza.model.e;

public class PlayStateEvent {
    public static String PLAY_ALL_TEXT = "switchedto playing all ";
    public static String PAUSE_ALL_TEXT = "switched to pause all";
    private String message;

    public PlayStateEvent(String msg) {
        this.message = msg;
    }
}
