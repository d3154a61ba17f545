/*
 * Gathers log tag names as static string constants and builds a fixed list from some of them. The
 * class keeps no state: apart from the list builder and the implicit constructor, every member is
 * a constant.
 */
package config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//Log TAG Utility
public class AppLogTagUtil implements Serializable {

    public static final boolean bFilterCustomTag =true ;
    public static final String LogTag="MARSHALL-UI";
    public static final String ALEXA_TAG="AMAZON_ALEXA";
    public static final String DIRECT_TAG="DIRECT_LINK";
    public static final String UPNPSearch_TAG="UPNP-SEARCH";
    public static final String IPScan_Tag="IPSCAN";
    public static final String Firmware_TAG="FIRMWARE-UPDATE";
    public static final String BLE_TAG="BLE_LINK";
    public static final String HOME_PAGE="HOME_PAGE";
    public static final String EZLink_TAG="EZLINK";
    public static final String UPGRADE="UPGRADE";
    public static final String ZENTALIA_OTA="ZentaliaOTA";
    public static final String SUBSCRIPTION_TAG="SUBSCRIPTION_TAG";
    public static final String FEEDBACK="FEEDBACK";
    public static final String SEARCH_DEVICE="SEARCH_DEVICE";
    public static final String PLAY_CONTROL="PLAY_CONTROL_PAGE";
    public static final String Device="Device";
    public static final String SALESFORCE="SALESFORCE";


    /**
     * Returns a new list on every call, so callers can change it without affecting one another. It
     * holds thirteen tags in insertion order and leaves out SUBSCRIPTION_TAG, FEEDBACK,
     * SEARCH_DEVICE, PLAY_CONTROL and Device.
     */
    public static List<String> getTagsList(){
        List<String> filterList=new ArrayList<>();
        filterList.add(LogTag);
        filterList.add(ALEXA_TAG);
        filterList.add(DIRECT_TAG);
        filterList.add(UPNPSearch_TAG);
        filterList.add(IPScan_Tag);
        filterList.add(Firmware_TAG);
        filterList.add(BLE_TAG);
        filterList.add(HOME_PAGE);
        filterList.add(EZLink_TAG);
        filterList.add(UPGRADE);
        // A literal tag that has no matching constant in this class.
        filterList.add("UpnpBrowseRegistryListener");
        filterList.add(ZENTALIA_OTA);
        filterList.add(SALESFORCE);
        return filterList;
    }

}
