/*
 * Decides which music service codes appear in the source menu and whether each is switched on. The
 * static block runs once at class load, trimming the comma-separated code list and setting
 * per-code default flags from app configuration and, optionally, from the active device's stream
 * mask. getMainItems then splits that list and reads each code's on/off state from shared
 * preferences, with the defaults as fallback. getMenuSlideItems keeps the open ones and records in
 * allOpen whether every item was open.
 */
package com.galsaza.model.local_music;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.d.SourceUtils;
import com.galsaza.model.d.StreamFlags;
import com.galsaza.utils.LocaleHelper;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class MusicSourceConfig {
    /**
     * Set true at the end of class loading and rewritten by each getMenuSlideItems call; true when
     * every main item is open, or when there are none.
     */
    private static boolean allOpen;
    private static boolean pdOpen, hrOpen, tiOpen, dbOpen, xmOpen, qqOpen, spOpen, tdOpen, qtOpen, vtOpen, dzOpen;
    private static boolean rnOpen, qbzOpen, nptOpen, almOpen;
    /**
     * Comma-separated list whose order is the menu order; removeSource and buildSourceCodes
     * rewrite it only during class loading.
     */
    private static String sourceCodes = "PD,TI,DB,HR,XM,SP,QT,QQ,TD,VT,NPT,ALM,QBZ,RN,DZ";
    /**
     * Preference file holding one boolean per code, read by isOpen.
     */
    private static String prefName = "music_open_status_sp";

    /**
     * Returns true when there is no active device, so a list built from the device then keeps
     * every candidate. Otherwise bit id of the chosen mask decides; ids of 32 or more always fail,
     * e.g. 101.
     */
    public static boolean isSupported(int id) {
        DeviceItem deviceModel = WAApplication.instance.activeDevice;
        if (deviceModel == null) {
            return true;
        }
        int streams, plmSupport, capability, streamAll;
        streams = deviceModel.devStatus.streams;
        plmSupport = deviceModel.devStatus.plm_support;
        capability = deviceModel.devStatus.capability;
        streamAll = deviceModel.devStatus.streamAll;

        // When streamAll is -1 the streams field is tested instead; any other streamAll value,
        // even 0, is used in its place.
        if (streamAll == -1) {
            StreamFlags streamFlags = new StreamFlags(capability, plmSupport, streams);
            if (SourceUtils.hasStreamBit(streamFlags, id)) {
                return true;
            }
        } else {
            StreamFlags streamFlags = new StreamFlags(capability, plmSupport, streamAll);
            if (SourceUtils.hasStreamBit(streamFlags, id)) {
                return true;
            }
        }
        return false;
    }


    static {
        LocaleHelper.isSimplifiedChinese();
        // Order matters: list removals come first, enableAll then sets the defaults, and the
        // closed switch is applied after the open one, so it wins if both are set.
        removeSource(21);   // PD
        removeSource(101);  // VT
        if (!AppConfig.almEnabled){
            removeSource(31);   // ALM
        }

        //默认源打开状态
        enableAll();

        if(AppConfig.reducedSources){
            removeSource(11);   // DB
            removeSource(15);   // XM
            removeSource(14);   // QT
            removeSource(3);    // QQ
        }

        if (AppConfig.allSourcesOpen) {
            enableAll();
        }

        if (AppConfig.allSourcesClosed) {
            disableAll();
        }

        if (isUnconfigured()) {
            sourceCodes = "music_source_unconfiged";
        }

        // Replaces the list built above with the device-supported codes, so removed codes such as
        // PD or VT return if supported, while ALM never appears because its id 31 is not a
        // candidate.
        if (AppConfig.sourcesFromDevice) {
            sourceCodes=buildSourceCodes();
        }

        allOpen = true;
    }

    // 只保留设备支持的源
    private static String buildSourceCodes(){
        StringBuffer buffer=new StringBuffer("");
        // Candidate ids in menu order; e.g. if only 16 and 22 are supported the result is "TI,SP"
        // once the trailing comma is cut.
        int[] ids={21,16,11,17,15,22,14,3,18,101,23,27,29,28};
        for(int i=0;i<ids.length;i++){
            if(isSupported(ids[i])){
                buffer.append(codeOf(ids[i])+",");
            }
        }

        String temp=buffer.toString();
        if(temp.endsWith(",")){
            temp=temp.substring(0,temp.length()-1);
        }
        return  temp;
    }

    private static MenuSlideItem toMenuSlideItem(Context context, MainItem mainItem) {
        context.getResources();
        MenuSlideItem slideItem = null;
        return slideItem;
    }

    /**
     * Unknown codes default to closed.
     */
    private static boolean defaultOpenFor(String sourceCode) {
        if (sourceCode.equals("PD")) {
            return pdOpen;
        } else if (sourceCode.equals("TI")) {
            return tiOpen;
        } else if (sourceCode.equals("DB")) {
            return dbOpen;
        } else if (sourceCode.equals("HR")) {
            return hrOpen;
        } else if (sourceCode.equals("XM")) {
            return xmOpen;
        }else if (sourceCode.equals("SP")) {
            return spOpen;
        }else if (sourceCode.equals("QT")) {
            return qtOpen;
        }else if (sourceCode.equals("QQ")) {
            return qqOpen;
        }else if (sourceCode.equals("TD")) {
            return tdOpen;
        }else if (sourceCode.equals("VT")) {
            return vtOpen;
        }else if (sourceCode.equals("NPT")) {
            return nptOpen;
        }else if (sourceCode.equals("ALM")) {
            return almOpen;
        }else if (sourceCode.equals("QBZ")) {
            return qbzOpen;
        }
        else if (sourceCode.equals("RN")) {
            return rnOpen;
        }
        else if (sourceCode.equals("DZ")) {
            return dzOpen;
        }

        return false;
    }

    private static MainItem createMainItem(Context context, String code) {
        context.getResources();
        MainItem item = null;
        return item;
    }

    private static boolean isOpen(Context context, String code) {

        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // A preference stored under the code overrides the compiled default; the default applies
        // only when nothing has been saved for that code.
        boolean openDefault = defaultOpenFor(code);
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return preferences.getBoolean(code, openDefault);
    }

    private static String codeOf(int id) {
        // Ids without a case yield the empty string, which removeSource treats as nothing to
        // remove.
        String code = "";
        switch (id) {
            case 21:
                code = "PD";
                break;
            case 17:
                code = "HR";
                break;
            case 16:
                code = "TI";
                break;
            case 11:
                code = "DB";
                break;
            case 15:
                code = "XM";
                break;
            case 22:
                code = "SP";
                break;
            case 14:
                code = "QT";
                break;
            case 3:
                code = "QQ";
                break;
            case 18:
                code = "TD";
                break;
            case 101:
                code = "VT";
                break;
            case 23:
                code = "NPT";
                break;
            case 31:
                code = "ALM";
                break;
            case 27:
                code = "QBZ";
                break;
            case 28:
                code = "DZ";
                break;
            case 29:
                code = "RN";
                break;
        }
        return code;
    }

    //判断是否是未定型
    private static boolean isUnconfigured() {
        return false;
    }

    public static List<MainItem> getMainItems(Context context) {
        // A null argument falls back to the application context; null is returned only when no
        // context is available or the code list is empty.
        if (context == null) {
            context = WAApplication.instance.getApplicationContext();
        }
        if (context == null) {
            return null;
        }

        if (TextUtils.isEmpty(sourceCodes)) {
            return null;
        }

        String[] codes = sourceCodes.split(",");
        if (codes == null || codes.length == 0) {
            return null;
        }

        List<MainItem> list = new ArrayList<MainItem>();
        // Items that createMainItem cannot build are skipped; every kept item is shown and
        // editable, with its open state from isOpen.
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i];
            MainItem item = createMainItem(context, code);
            if (item != null) {
                item.bOpen = isOpen(context, code);
                item.bVisible = true;   //是否显示
                item.bEnable = true;    //是否可编辑
                list.add(item);
            }
        }

        return list;
    }

    public static List<MenuSlideItem> getMenuSlideItems(Context context) {
        if (context == null) {
            context = WAApplication.instance.getApplicationContext();
        }
        if (context == null) {
            return null;
        }

        List<MainItem> mainItems = getMainItems(context);
        List<MenuSlideItem> items = new ArrayList<>();
        // Starts true, so a null or empty main list leaves allOpen true; any closed item turns it
        // false even though closed items add no slide.
        boolean allOn = true;
        if (mainItems != null) {
            for (int i = 0; i < mainItems.size(); i++) {
                MainItem mainItem = mainItems.get(i);
                if (mainItem.bOpen) {
                    MenuSlideItem slideItem = toMenuSlideItem(context, mainItem);
                    if (slideItem != null) {
                        items.add(slideItem);
                    }
                } else {
                    allOn = false;
                }
            }
        }

        allOpen = allOn;

        return items;
    }

    private static void removeSource(int id) {
        // Non-positive ids are ignored.
        if (id <= 0) {
            return;
        }
        String sources = sourceCodes;
        if (TextUtils.isEmpty(sources.trim())) {
            return;
        }

        String code = codeOf(id);
        // Deleting the code leaves a doubled or edge comma, which the next steps repair: removing
        // DB from "TI,DB,HR" gives "TI,,HR" then "TI,HR", and removing PD from "PD,TI" gives ",TI"
        // then "TI".
        if (!TextUtils.isEmpty(code)) {
            sources = sources.replaceAll(code, "");
            sources = sources.replaceAll(",,", ",");
        }
        if (sources.startsWith(",")) {
            sources = sources.substring(1, sources.length());
        }
        if (sources.endsWith(",")) {
            sources = sources.substring(0, sources.length() - 1);
        }
        sourceCodes = sources;
    }

    /**
     * Sets all fifteen default flags closed; these are only defaults, and stored preferences still
     * win in isOpen.
     */
    private static void disableAll() {
        pdOpen = false;
        tiOpen = false;
        dbOpen = false;
        hrOpen = false;
        xmOpen = false;
        spOpen = false;
        qtOpen = false;
        qqOpen = false;
        tdOpen = false;
        vtOpen = false;
        nptOpen = false;
        almOpen = false;
        qbzOpen = false;
        rnOpen = false;
        dzOpen = false;
    }

    /**
     * Sets all fifteen default flags open.
     */
    private static void enableAll() {
        pdOpen = true;
        tiOpen = true;
        dbOpen = true;
        hrOpen = true;
        xmOpen = true;
        spOpen = true;
        qtOpen = true;
        qqOpen = true;
        tdOpen = true;
        vtOpen = true;
        nptOpen = true;
        almOpen = true;
        qbzOpen = true;
        rnOpen = true;
        dzOpen = true;
    }

}
