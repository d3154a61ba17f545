package com.galsaza.model.menuslide;

/**
 * A MenuSlideManager notification: its type and, for some types, a payload (e.g. the menu rows).
 */
public class MessageMenuObject {

    private final MessageMenuType type;
    private Object message;

    public MessageMenuObject(MessageMenuType type) {
        this.type = type;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
