/*
 * Serializable holder for one settings-list row: title, description, a compare text and an item
 * type defaulting to 0, plus four constant compare strings.
 */
package com.galsaza.view.pagesdevcenter.local;

import java.io.Serializable;

public class SettingActItem implements Serializable {
    public static final String Compare_About = "compare about";
    public static final String Compare_Ver = "compare ver";
    public static final String Compare_Feedback = "compare feedback";
    public static final String Compare_FAQ = "compare faq";

    public String mTitle = "";
    public String mDiscription = "";
    public String mCompareTxt = "";
    public int mCurrItemType = 0;

}
