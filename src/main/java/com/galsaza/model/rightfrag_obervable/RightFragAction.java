package com.galsaza.model.rightfrag_obervable;

/**
 * The event name of a RightFragObservable notification, e.g. "Action_Device_Added".
 */
public class RightFragAction {
    public String action;
}
