package com.galsaza.view.pagesmsccontent.menu.links;

import android.content.Context;

import com.galsaza.utils.BrowserUtils;

/**
 * The web pages that the menu pages open in the phone's browser.
 */
public class ExternalLinks {

    /** The online manual. */
    public static final String WEB_PAGE_URL = "https://www.vendor.example/speaker-manual";
    public static final String FOSS_PAGE_URL = "https://www.vendor.example/foss";
    public static final String CONTACT_PAGE_URL = "https://www.vendor.example/contact-us";
    public static final String SUPPORT_PAGE_URL = "https://support.example/speaker-contact";

    public static void openWebPage(Context context) {
        BrowserUtils.openUrl(context, WEB_PAGE_URL);
    }

    public static void openFossPage(Context context) {
        BrowserUtils.openUrl(context, FOSS_PAGE_URL);
    }

    public static void openContactPage(Context context) {
        BrowserUtils.openUrl(context, CONTACT_PAGE_URL);
    }

    public static void openSupport(Context context) {
        BrowserUtils.openUrl(context, SUPPORT_PAGE_URL);
    }
}
