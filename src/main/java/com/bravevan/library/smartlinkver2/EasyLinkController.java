/*
 * Keeps the state around one EZLink.startLink call: beginSearch stores the context and password,
 * marks the search active and starts the link, while stopSearch marks it inactive, zeroes the
 * elapsed time and notifies the listener. Setters clamp the total duration and the cycle count,
 * and static helpers format int arrays as dotted decimal, dotted hex or FF02:: prefixed strings.
 */
package com.bravevan.library.smartlinkver2;

import android.content.Context;

import com.wiimu.util.EZLink;

public class EasyLinkController {
    static final String TAG = "UDP_LINK_HANDLER";

    static final String EASY_LINK_MULTI_CAST_IP = "224.0.0.251";
    static final int MCAST_ADDR0 = 239;
    static final int MCAST_PORT = 22349;
    static final int EASY_LINK_PORT = 5353;
    static final int IP_ARR_LEN = 4;
    static final int IP_ARR_LEN6 = 16;

    static final int EASYLINKDUR = 120;
    public static final int MAX_DURATION_DEFAULT = 60 * 1000;

    private Context context;
    /**
     * Starts true, so isSearching() already reports true before beginSearch is called; only
     * stopSearch clears it.
     */
    private boolean isSearching = true;

    private int duration;//duration is the current spent time
    private int maxDuration = MAX_DURATION_DEFAULT;//ms
    private int mCycleMillis = 400;//ms,a section cycle
    private int mSendingMillis = 50;//ms

    private static final int CYLCE_SEPERATOR = 5;

    /**
     * 5 + 3 = 8, the floor that setMaxCycleCount enforces.
     */
    private final int MAX_CYCLE_COUNT_DEFAULT = CYLCE_SEPERATOR + 3;

    private int maxCycleCount = MAX_CYCLE_COUNT_DEFAULT;//pay attention to the min must > CYLCE_SEPERATOR
    private int mCycleStep = 0;

    private final int NONE_FLEXIBLE_SIZE = 2;

    OnLinkingListener onLinkingListener;

    static final boolean DEBUG = false;

    private String pass;

    /**
     * Two-digit lowercase hex for 0 to 255: 0 gives "00", 10 gives "0a" and 171 gives "ab".
     */
    private static String get2zero(int t) {
        if (t == 0) {
            return "00";
        }
        String s = null;

        if (t <= 0x0f) {
            s = "0" + Integer.toHexString(t);
        } else {
            s = Integer.toHexString(t);
        }

        return s;
    }

    /**
     * Reads only indexes 12 to 15, so digs needs 16 elements; 0, 251, 1, 2 there yields
     * "FF02::00fb:0102".
     */
    private static String getIP6(int[] digs) {
        return "FF02::" + get2zero(digs[12]) + get2zero(digs[13]) + ":" + get2zero(digs[14]) + get2zero(digs[15]);

    }

    private static String getIP(int[] digs) {
        String ip = "";
        for (int k = 0; k < IP_ARR_LEN; k++) {
            if (k < IP_ARR_LEN - 1) {
                ip += digs[k] + ".";
            } else {
                ip += digs[k];
            }
        }
        return ip;
    }

    /**
     * Each entry is in hex without padding, so {224, 0, 0, 251} gives "e0.0.0.fb".
     */
    private static String getIPHex(int[] digs) {
        String ip = "";
        for (int k = 0; k < IP_ARR_LEN; k++) {
            if (k < IP_ARR_LEN - 1) {
                ip += Integer.toHexString(digs[k]) + ".";
            } else {
                ip += Integer.toHexString(digs[k]);
            }
        }
        return ip;
    }

    /**
     * begin the searching.
     */
    public void beginSearch(Context context, String pass) {
        this.context = context;
        this.pass = pass;
        this.isSearching = true;
        // This class does not update duration once the link starts; only stopSearch writes it,
        // resetting it to 0.
        EZLink.startLink(context, pass);
    }

    private void onTimeout() {
        if (onLinkingListener != null) {
            onLinkingListener.onTimeout();
        }
    }

    public void stopSearch() {
        // The flag and duration are reset before onStop, so the listener sees isSearching() false
        // and getDuration() 0.
        this.isSearching = false;
        duration = 0;
        if (this.onLinkingListener != null) {
            this.onLinkingListener.onStop();
        }
    }

    public boolean isSearching() {
        return this.isSearching;
    }

    //getters & setters

    public int getMaxDuration() {
        return maxDuration;
    }

    public int getDuration() {
        return duration;
    }

    public void setMaxDuration(int maxDuration) {
        // Zero or negative input restores the default of 60 * 1000 = 60000 ms.
        if (maxDuration > 0)
            this.maxDuration = maxDuration;
        else
            this.maxDuration = MAX_DURATION_DEFAULT;
    }

    public int getSendingMillis() {
        return mSendingMillis;
    }

    public void setSendingMillis(int mSendingMillis) {
        this.mSendingMillis = mSendingMillis;
    }

    public int getCycleMillis() {
        return mCycleMillis;
    }

    public void setCycleMillis(int mCycleMillis) {
        this.mCycleMillis = mCycleMillis;
    }

    public int getMaxCycleCount() {
        return maxCycleCount;
    }

    public void setMaxCycleCount(int maxCycleCount) {
        // Anything below 8 is raised to 8, so 3 becomes 8 and 10 is kept.
        if (maxCycleCount < MAX_CYCLE_COUNT_DEFAULT)
            this.maxCycleCount = MAX_CYCLE_COUNT_DEFAULT;
        else
            this.maxCycleCount = maxCycleCount;
    }

    public void setOnLinkingListener(OnLinkingListener listener) {
        this.onLinkingListener = listener;
    }


}
