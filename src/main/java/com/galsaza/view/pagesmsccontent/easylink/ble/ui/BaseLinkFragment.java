/*
 * Empty subclass of EasyLinkBaseFragment that adds no fields or behaviour of its own.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble.ui;

import com.galsaza.view.pagesmsccontent.easylink.EasyLinkBaseFragment;

public class BaseLinkFragment extends EasyLinkBaseFragment {
}
