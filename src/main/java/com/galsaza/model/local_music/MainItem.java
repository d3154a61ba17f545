package com.galsaza.model.local_music;

/**
 * A music source of the source list: whether it is switched on, shown and editable.
 */
public class MainItem {
    public boolean bOpen;
    public boolean bVisible;
    public boolean bEnable;
}
