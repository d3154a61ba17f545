/*
 * Waits for the phone to reach the speaker joined over a direct link, then fetches that speaker's
 * Wi-Fi AP list. startLoading spins the loading image and posts MSG_POLL to a main-looper handler,
 * which starts a PollThread. The thread polls the master device registry every pollIntervalMs for
 * a device whose SSID matches LinkDeviceAddActivity.pendingSsid, stores it as
 * WAApplication.instance.lastDevice and posts MSG_TIMEOUT. That message triggers the AP-list
 * request. A non-empty list goes to the activity and opens the choose-network step; repeated
 * failures or running out of remainingMs pop this fragment off the back stack. The shared
 * apListDone flag keeps a late MSG_TIMEOUT from asking again.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.DeviceController;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import java.util.List;

public class DirectLinkFragment extends DirectLinkBaseFragment {
    private View rootView = null;
    private Resources resources;

    /** loading停止标志 */
    private boolean apListDone;

    /** 剩余时间（毫秒），耗尽后视为连接超时 */
    private int remainingMs = 1000 * 30;

    /** 轮询间隔 */
    private int pollIntervalMs = 2000;

    private final int MSG_POLL = 1;
    private final int MSG_TIMEOUT = 2;
    private ImageView loadingImage;
    /**
     * Returns early once detached. MSG_POLL starts a fresh PollThread. MSG_TIMEOUT is sent by
     * PollThread after a device match, and it requests the AP list unless apListDone is already
     * set.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            if (msg.what == MSG_POLL) {
                PollThread pollThread = new PollThread();
                pollThread.start();
            } else if (msg.what == MSG_TIMEOUT) {
                if (!apListDone) {
                    requestApList();
                }
            }

        }

    };

    /**
     * Asks the device that PollThread stored in lastDevice for its scanned AP list; the answer
     * arrives in apListCallback.
     */
    private void requestApList() {
        DeviceController.getWifiApList(WAApplication.instance.lastDevice, apListCallback);
    }

    DeviceController.ApListCallback apListCallback = new DeviceController.ApListCallback() {

        // Shared by the error path and the empty-list path and never reset, so at most four
        // requests are made in total: counts 0, 1 and 2 retry, and the fourth failure gives up.
        private int retryCount = 0;

        @Override
        public void onError(Throwable error) {

            if (getActivity() == null) {
                return;
            }

            if (retryCount < 3) {
                retryCount++;
                DeviceController.getWifiApList(WAApplication.instance.lastDevice, this);
            } else {
                DebugLog.logTagged("DIRECT_LINK", " requestDeviceAplist onFailed > 3");
                apListDone = true;
                onBackAction();
            }
        }

        @Override
        public void onSuccess(String deviceIp, List<ApScanItem> aplist) {

            if (getActivity() == null) {
                return;
            }

            DebugLog.logTagged("DIRECT_LINK", "requestDeviceAplist onSuccess aplist.size:" + (aplist == null ? 0 : aplist.size()));
            if (aplist != null && aplist.size() > 0) {
                // Set before handing over the list, so a MSG_TIMEOUT still queued does not request
                // the list again.
                apListDone = true;
                ((LinkDeviceAddActivity) getActivity()).setDeviceList(aplist);
                onMoreAction();
            } else if (retryCount < 3) {
                retryCount++;
                DeviceController.getWifiApList(WAApplication.instance.lastDevice, this);
            } else {
                apListDone = true;
                onBackAction();
            }
        }
    };

    public void initViews() {
        setTitle(rootView, getString(R.string.marshall_devicelist_SETUP));
        setMoreVisible(rootView, false);
        setBackVisible(rootView, false);

        loadingImage = rootView.findViewById(R.id.anim_load);
        initStatusText(rootView);
    }

    /**
     * Turns the loading image about its centre once every 1500 ms, repeating endlessly, then posts
     * MSG_POLL to start polling.
     */
    public void startLoading() {
        final RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1500);
        rotate.setInterpolator(new LinearInterpolator());

        if (loadingImage != null) {
            loadingImage.setAnimation(rotate);
        }

        handler.sendEmptyMessage(MSG_POLL);

        onLoadingStarted();
    }

    private void onLoadingStarted() {

    }

    public void initData() {

    }

    /** 轮询设备列表，直到发现当前热点对应的设备或超时 */
    class PollThread extends Thread {
        /**
         * Read only by this thread's own loop; set on a device match or on timeout.
         */
        boolean stopped = false;

        public void run() {
            super.run();

            while (!stopped) {

                try {
                    // An interrupted sleep is only printed; the round continues and still
                    // subtracts the interval.
                    sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // With 30000 ms and a 2000 ms interval, rounds 1 to 14 leave 28000 down to 2000
                // and scan; round 15 reaches 0 and takes the timeout branch, about 30 s in all.
                // remainingMs is a fragment field, so a later PollThread continues from what is
                // left.
                remainingMs -= pollIntervalMs;

                if (remainingMs > 0) {
                    DebugLog.logTagged("DIRECT_LINK", "Current Connect ssidName= " + LinkDeviceAddActivity.pendingSsid);
                    for (DeviceItem deviceItem : MasterDeviceRegistry.getInstance().getDevices()) {
                        DebugLog.logTagged("DIRECT_LINK", "manager deviceItem ssidName= " + deviceItem.ssidName + ",STR_SSIDNAME:" + LinkDeviceAddActivity.pendingSsid);
                        // Quotes are stripped from the device's ssidName before the exact,
                        // case-sensitive comparison with pendingSsid.
                        if (WAApplication.stripQuotes(deviceItem.ssidName).equals(LinkDeviceAddActivity.pendingSsid)) {
                            WAApplication.instance.lastDevice = deviceItem;
                            // lastDevice is already set; if the fragment is detached, the thread
                            // ends without posting the message.
                            if (getActivity() == null) {
                                return;
                            }
                            handler.sendEmptyMessage(MSG_TIMEOUT);
                            stopped = true;
                            break;
                        }
                    }
                } else {
                    stopped = true;
                    DebugLog.logTagged("DIRECT_LINK", "直连getStatusEx接口超时");
                    apListDone = true;
                    // Drops queued handler messages, so a pending MSG_POLL or MSG_TIMEOUT cannot
                    // restart polling or the AP request after the failure.
                    handler.removeCallbacksAndMessages(null);
                    String failText = StringDrawableResolver.resolveString("adddevice_Fail");
                    WAApplication.instance.showToast(getActivity(), true, failText);
                    onBackAction();
                    break;
                }
            }
        }
    }


    @Override
    public void onMoreAction() {
        super.onMoreAction();

        if (getActivity() == null)
            return;

        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
    }

    @Override
    public void onBackAction() {
        super.onBackAction();

        if (getActivity() == null)
            return;

        // Pops this fragment, returning to the previous screen of the link flow.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        // Inflated once and kept; a later onCreateView reuses the view but reruns setup and
        // startLoading, which posts another MSG_POLL.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_link_dev_android_o, null);
        }

        initViews();
        initData();
        startLoading();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
