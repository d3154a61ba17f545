package com.galsaza.view.pagesmsccontent.menu.adapter;

/**
 * One row of a settings menu: its texts and which of its parts are shown.
 */
public class MenuItem {
    public String title;
    public String hint;
    public String content;
    public boolean showMoreIcon;
    public boolean showContent;
    public boolean showToggle;
    public boolean toggleChecked;
    public boolean showHint;

    public MenuItem(String title, String hint, String content, boolean showMoreIcon, boolean showContent,
                    boolean showToggle, boolean toggleChecked, boolean showHint) {
        this.title = title;
        this.hint = hint;
        this.content = content;
        this.showMoreIcon = showMoreIcon;
        this.showContent = showContent;
        this.showToggle = showToggle;
        this.toggleChecked = toggleChecked;
        this.showHint = showHint;
    }
}
