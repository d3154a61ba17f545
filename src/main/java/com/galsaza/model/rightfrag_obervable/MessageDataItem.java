package com.galsaza.model.rightfrag_obervable;

/**
 * Payload of a drag-UI event: the uuid of the device it is about and an optional value (e.g. the
 * volume).
 */
public class MessageDataItem {
    public String strDevUUID;
    public Object obj;
}
