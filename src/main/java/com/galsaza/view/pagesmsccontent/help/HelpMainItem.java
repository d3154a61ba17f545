package com.galsaza.view.pagesmsccontent.help;

/**
 * One row of the help list.
 */
public class HelpMainItem {
    public String name;
}
