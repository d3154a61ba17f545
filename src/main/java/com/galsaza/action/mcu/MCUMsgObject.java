package com.galsaza.action.mcu;

/**
 * What McuEventHub hands to its observers: the message type (the command's key) and the message
 * itself (an McuCommand).
 */
public class MCUMsgObject {
    private String type;
    private Object message;

    public MCUMsgObject(String type, Object message) {
        this.type = type;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public Object getMessage() {
        return message;
    }
}
