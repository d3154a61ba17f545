package com.galsaza.model;

/**
 * One row of the side source menu: its icon, its title key and its id.
 */
public class MenuSlideItem {

    /**
     * The group a row is shown in.
     */
    public enum EnumSlideGroup {
        TYPE_SEPERATOR_GROUP
    }

    public int iconRes;
    public String title;
    public String itemId;
    public EnumSlideGroup slideGroup;

    public MenuSlideItem(int iconRes, String title, String itemId) {
        this.iconRes = iconRes;
        this.title = title;
        this.itemId = itemId;
    }

    public void setSlideGroup(EnumSlideGroup slideGroup) {
        this.slideGroup = slideGroup;
    }
}
