/*
 * Process-wide java.util.Observable that relays MCU commands to observers registered with the
 * inherited addObserver. Each notify method marks the hub changed and wraps the command in an
 * MCUMsgObject keyed by the same string MCUCmdThread uses.
 */
package com.galsaza.action.mcu;

import java.util.Observable;

public class McuEventHub extends Observable {

    /**
     * Public and set lazily by getInstance on its first call.
     */
    public static McuEventHub instance;

    private McuEventHub() {

    }

    public static McuEventHub getInstance() {
        if (instance == null) {
            instance = new McuEventHub();
        }

        return instance;
    }

    public void notifyBassKey(McuCommand command) {
        // Observable.notifyObservers does nothing unless setChanged was called first. Observers
        // are then updated synchronously on the calling thread.
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_Bass", command));
    }

    public void notifyBrightKey(McuCommand command) {
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_bright", command));
    }

    public void notifyHighKey(McuCommand command) {
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_High", command));
    }

    public void notifyLowKey(McuCommand command) {
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_Low", command));
    }

    public void notifyMidKey(McuCommand command) {
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_Mid", command));
    }

    public void notifyUpperKey(McuCommand command) {
        this.setChanged();
        this.notifyObservers(new MCUMsgObject("Key_Upper", command));
    }
}
