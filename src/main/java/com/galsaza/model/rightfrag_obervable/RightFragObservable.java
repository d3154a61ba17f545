/*
 * Sends device, slave, drag-UI and firmware events to the observers of one shared instance. Each
 * notify method marks the Observable changed, wraps a RightFragAction whose action string names
 * the event in a MessageMenuRightFragObject, attaches a message and calls notifyObservers, which
 * runs the observers synchronously on the caller's thread. Device and slave events carry an empty
 * string as their message, so the action string is the only thing that tells them apart. Drag-UI
 * and firmware events pass the given MessageDataItem along as the message.
 */
package com.galsaza.model.rightfrag_obervable;

import java.util.Observable;

public class RightFragObservable extends Observable {
    /**
     * Created by the first getInstance call and never reset here.
     */
    private static RightFragObservable instance;

    private RightFragObservable() {
    }

    public static RightFragObservable getInstance() {
        if (instance == null) {
            instance = new RightFragObservable();
        }
        return instance;
    }

    public void notifyDeviceRefresh() {
        // setChanged must come before notifyObservers, or Observable skips the observers;
        // notifyObservers clears the flag again afterwards.
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Device_Refresh";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        // An empty string rather than null, so observers reading the message get a non-null value.
        objRightMenu.setMessage("");
        notifyObservers(objRightMenu);
    }

    /**
     * Same shape as notifyDeviceRefresh; only the action string differs.
     */
    public void notifyDeviceAdded() {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Device_Added";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage("");
        notifyObservers(objRightMenu);
    }

    /**
     * Same shape as notifyDeviceRefresh; only the action string differs.
     */
    public void notifyDeviceRemoved() {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Device_Removed";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage("");
        notifyObservers(objRightMenu);
    }

    /**
     * Slave events follow the device pattern: an empty message with a distinct action string.
     */
    public void notifySlaveAdded() {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Slave_Added";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage("");
        notifyObservers(objRightMenu);
    }

    public void notifySlaveRemoved() {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Slave_Removed";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage("");
        notifyObservers(objRightMenu);
    }

    /**
     * The caller's MessageDataItem is attached as the message; across the drag-UI methods only the
     * action string differs.
     */
    public void notifyDragUiAll(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_All";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    public void notifyDragUiAlbumCover(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_AlbumCover";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    public void notifyDragUiChannel(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_Channel";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    /**
     * Group volume has its own action string, separate from the one notifyDragUiVolume uses.
     */
    public void notifyDragUiGroupVolume(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_Group_Volume";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    public void notifyDragUiSlaveAdd(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_Slave_Add";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    public void notifyDragUiSlaveRemoved(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_Slave_Removed";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    public void notifyDragUiVolume(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Action_Update_DragUI_Volume";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }

    /**
     * Uses the action string Update_Firmware_Fabriq, which lacks the Action_ prefix the other
     * events carry.
     */
    public void notifyFirmwareUpdate(MessageDataItem messageDataItem) {
        this.setChanged();
        RightFragAction action = new RightFragAction();
        action.action = "Update_Firmware_Fabriq";
        MessageMenuRightFragObject objRightMenu = new MessageMenuRightFragObject(action);
        objRightMenu.setMessage(messageDataItem);
        notifyObservers(objRightMenu);
    }
}
