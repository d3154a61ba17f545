/*
 * Broadcasts play-all and pause-all events to Observable observers through one shared instance,
 * which the holder class creates on the first getInstance call.
 */
package com.galsaza.model.e;

import java.util.Observable;

public class PlayStateNotifier extends Observable {

    private PlayStateNotifier() {
        // Exist to defeat instantiation.
    }

    public static PlayStateNotifier getInstance() {
        return InstanceHolder.instance;
    }

    public void notifyPlayAll(){
        // Without setChanged, Observable's notifyObservers would skip every observer.
        this.setChanged();
        this.notifyObservers(new PlayStateEvent(PlayStateEvent.PLAY_ALL_TEXT));
    }

    public void notifyPauseAll(){
        this.setChanged();
        this.notifyObservers(new PlayStateEvent(PlayStateEvent.PAUSE_ALL_TEXT));
    }

    private static class InstanceHolder {
        static PlayStateNotifier instance = new PlayStateNotifier();
    }
}
