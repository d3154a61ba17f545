package com.galsaza.view.pagesmsccontent.amazon;

import com.galsaza.model.DeviceItem;

import java.io.Serializable;

/**
 * What the voice-assistant screens pass along: the speaker they work on and the id of the frame
 * that their pages are swapped into.
 */
public class DataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public DeviceItem deviceItem;
    public int frameId;
}
