package com.galsaza.model.rightfrag_obervable;

/**
 * A RightFragObservable notification: its action and its payload.
 */
public class MessageMenuRightFragObject {

    private final RightFragAction type;
    private Object message;

    public MessageMenuRightFragObject(RightFragAction type) {
        this.type = type;
    }

    public RightFragAction getType() {
        return type;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
