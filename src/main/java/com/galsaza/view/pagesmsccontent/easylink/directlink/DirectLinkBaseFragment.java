/*
 * Base fragment for the direct-link screens. It holds shared static text and drawable lookups and
 * runs a "." to "..." status-dot animation. initStatusText binds the dots view and starts a
 * self-rescheduling handler loop, and onDestroy clears that handler's queue to stop it.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.draverio.resources.ResourceUtils;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.view.pagesmsccontent.easylink.EasyLinkBaseFragment;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class DirectLinkBaseFragment extends EasyLinkBaseFragment {

    /**
     * Starts as null; subclasses can fill it.
     */
    protected String[] tipTexts = null;
    /**
     * These static strings are resolved once, when the class is first loaded.
     */
    public static String iphoneWifiHint = StringDrawableResolver.resolveString("adddevice_Go_to_your_iPhone_s_Wi_Fi_settings_and_select_the_Wi_Fi_starting_with____XXXX_to_connect_");
    public static String deviceNameTitle = StringDrawableResolver.resolveString("Device_name_header");
    public static String addDeviceTitle = StringDrawableResolver.resolveString("title_dev_add");
    /**
     * Holds the resource key itself, not a resolved string.
     */
    public static String directConnectHint = "deviceaddflow_directlyconnecthint_001";
    private TextView dotsText;
    public static List<Integer> wpsTipResIds = null;

    static {
        // Three WPS tip drawable ids, looked up by name at class load and kept in display order.
        List<Integer> tempTips = new ArrayList<>();
        tempTips.add(ResourceUtils.getDrawableId("deviceaddflow_wpstips_001"));
        tempTips.add(ResourceUtils.getDrawableId("deviceaddflow_wpstips_002"));
        tempTips.add(ResourceUtils.getDrawableId("deviceaddflow_wpstips_003"));
        wpsTipResIds = tempTips;
    }

    @Override
    public void initStatusText(View rootView) {
        this.dotsText = rootView.findViewById(R.id.txt_point);
        // Starts the dot loop. Each message schedules the next, so once started it keeps cycling
        // until the fragment is destroyed.
        this.dotsHandler.removeCallbacksAndMessages(null);
        this.dotsHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        // Removing every queued message ends the dot loop, so no later update touches this
        // fragment's text view.
        this.dotsHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Cycles the status dots every 500 ms: ".", "..", "..."
    Handler dotsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what selects how many dots to show; any other value changes no text but still
            // schedules the next step.
            switch (msg.what) {
                case 0:
                    DirectLinkBaseFragment.this.dotsText.setText(".");
                    break;
                case 1:
                    DirectLinkBaseFragment.this.dotsText.setText("..");
                    break;
                case 2:
                    DirectLinkBaseFragment.this.dotsText.setText("...");
                    break;
            }
            // The step wraps back to 0 after 2: 0 gives 1, 1 gives 2, and 2 gives 3, which becomes
            // 0.
            int what = msg.what + 1;
            if (what >= 3) {
                what = 0;
            }
            sendEmptyMessageDelayed(what, 500L);
        }
    };

}
