package com.galsaza.view.pagesmsccontent.deviceinfo.model;

import com.galsaza.view.pagesmsccontent.menu.adapter.MenuItem;

/**
 * A MenuItem of the speaker settings menu, with the page it opens (menuType; 0 is the header
 * showing the speaker's name) and the switch and arrow under the names that menu uses.
 */
public class OptionMenuItem extends MenuItem {
    public int menuType;
    public String name;
    public boolean showMore;
    public boolean showSwitch;
    /** 1 when the switch is on. */
    public int switchState;

    public OptionMenuItem() {
        super("", "", "", false, false, false, false, false);
    }
}
