/*
 * Shows the Wi-Fi networks the speaker can see, so the user can pick one for the speaker to join,
 * and offers to join another network or to skip. When the view is built it either uses a scan list
 * the host LinkDeviceAddActivity already holds, or asks the last device for its properties and
 * then, on success, for its AP list; both callbacks retry on error. Results reach populateApList
 * through deliverApList, which posts onto the main-looper handler. That handler's message 0 ends
 * pull-to-refresh and message 1 hides the loading dialog, and most finishing paths send both.
 * Tapping a row stores the chosen ApScanItem in LinkDeviceAddActivity.sharedDevice and moves to
 * the password step.
 */
package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverio.ui.adapter.WifiListAdapter;
import com.galsaza.action.DeviceController;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.VolumeUtils;
import com.galsaza.view.custom_view.DownRefreshLayout;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectChooseNetworkFragment extends DirectLinkBaseFragment {

    /**
     * A new adapter is built on every populateApList call, so this holds the one currently
     * attached to listView.
     */
    private WifiListAdapter apListAdapter;
    private View rootView;
    private RelativeLayout backgroundLayout;
    private DownRefreshLayout refreshLayout;
    private ListView listView;
    private TextView hintText;
    private TextView joinWifiText;
    private Button skipButton;
    private DeviceItem selectedDevice = null;
    /**
     * True from the start of a pull-to-refresh until handler message 0 arrives. While it is set,
     * checkDeviceConnection does not open the loading dialog.
     */
    private boolean refreshing = false;
    /**
     * The decoded essid from the latest device-property reply. apListCallback only fills the list
     * when this is non-null.
     */
    private String connectedSsid;

    public DirectChooseNetworkFragment() {
    }

    @Override
    public void onWifiChecked() {
        Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  wifiContented...");
        // The device is only queried while the app is not flagged offline. Otherwise the step just
        // logs and waits.
        if(!WAApplication.instance.isNetworkOffline) {
            Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  is acme wifi");
            this.checkDeviceConnection(false);
        } else {
            Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  is not acme wifi");
        }
    }

    @Override
    public void onStepEnter() {
        Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  wifiDiscontented...");
    }

    public void bindListeners() {
        this.joinWifiText.setOnClickListener(view -> {
            this.onJoinOtherWifiClicked(view);
        });
        this.skipButton.setOnClickListener(view -> {
            this.onSkipClicked(view);
        });
        // The swipe layout is null-checked here and in the handler, so the screen still works
        // without pull-to-refresh.
        if(this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(() -> {
                this.onPullToRefresh();
            });
        }

        this.listView.setOnItemClickListener((parent, view, position, id) -> {
            this.onApItemClicked(parent, view, position, id);
        });
    }

    public void initDevice() {
        this.selectedDevice = WAApplication.instance.lastDevice;
        VolumeUtils.useMusicVolumeStream(this.getActivity());
        this.checkRootView();
    }

    public void initViews() {
        this.setTitle(this.rootView, this.getString(R.string.marshall_adddevice_WI_FI_SETUP));
        this.setBackVisible(this.rootView, false);
        this.setMoreVisible(this.rootView, false);
        this.backgroundLayout = this.rootView.findViewById(R.id.relayout_bg);
        this.refreshLayout = this.rootView.findViewById(R.id.swipe_layout);
        this.listView = this.rootView.findViewById(R.id.vlist);
        this.hintText = this.rootView.findViewById(R.id.tv_hint);
        this.joinWifiText = this.rootView.findViewById(R.id.join_other_wifi);
        this.skipButton = this.rootView.findViewById(R.id.btn_skip);
        // The host must be LinkDeviceAddActivity. A non-empty list it already holds is shown at
        // once, with lastDevice's hex essid decoded as the selected name, and no request is made.
        // A null or empty list starts a fetch that shows the loading dialog.
        List<ApScanItem> list = ((LinkDeviceAddActivity) this.getActivity()).getDeviceList();
        if(list != null && list.size() > 0) {
            this.deliverApList(ByteUtils.hexToText(WAApplication.instance.lastDevice.devStatus.essid), list);
        } else {
            this.checkDeviceConnection(true);
        }

    }

    public void checkRootView() {
    }

    private void onJoinOtherWifiClicked(View view) {
        if(this.getActivity() != null) {
            ((LinkDeviceAddActivity) this.getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_LINK_OTHER_NETWORK);
        }

    }

    private void onSkipClicked(View view) {
        if(this.getActivity() != null) {
            ((LinkDeviceAddActivity) this.getActivity()).exitWithAnimation();
        }

    }

    private void refreshDeviceStatus() {
        this.checkDeviceConnection(false);
    }

    /**
     * Refetches 500 ms after the pull through the no-dialog path. The spinner stops when the fetch
     * ends and sends message 0.
     */
    private void onPullToRefresh() {
        this.refreshing = true;
        this.handler.postDelayed(() -> {
            this.refreshDeviceStatus();
        }, 500L);
    }

    private void onApItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's own sorted list, so the item matches the tapped row. The
        // static field is what the password and failure screens read.
        LinkDeviceAddActivity.sharedDevice = (ApScanItem) ((WifiListAdapter) this.listView.getAdapter()).getWifiList().get(position);
        if(this.getActivity() != null) {
            ((LinkDeviceAddActivity) this.getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_INPUT_PASSWORD);
        }

    }

    @Override
    public void onMoreAction() {
        super.onMoreAction();
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }

    DeviceController.PropertyCallback propertyCallback = new DeviceController.PropertyCallback() {
        // Counts consecutive failures and is reset only by a success. Retries happen while it is 0
        // to 3, so one request gets up to four retries (five attempts) before giving up.
        private int retryCount;

        {
            this.retryCount = 0;
        }

        @Override
        public void onSuccess(String ip, DeviceProperty deviceItem) {
            this.retryCount = 0;
            // The device reports essid as hex, and it is decoded to text before it is stored and
            // later compared with decoded AP names.
            String currentSsid = ByteUtils.hexToText(deviceItem.essid);
            DirectChooseNetworkFragment.this.connectedSsid = currentSsid;
            Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  requestDeviceProperty onSuccess: " + currentSsid);
            DirectChooseNetworkFragment.this.requestApList();
        }

        @Override
        public void onError(Throwable e) {
            // Retries reuse this same callback object, so they share the one counter.
            if((DirectChooseNetworkFragment.this.handler != null || DirectChooseNetworkFragment.this.getActivity() != null)) {
                if(this.retryCount <= 3) {
                    ++this.retryCount;
                    DeviceController.getDeviceProperty(WAApplication.instance.lastDevice, this);
                } else {
                    Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  requestDeviceProperty onFailed > 3");
                    // Posting onto the main-looper handler runs the view change on the main thread
                    // whatever thread reported the error.
                    DirectChooseNetworkFragment.this.handler.post(() -> {
                        this.finishLoading();
                    });
                }
            }
        }

        private void finishLoading() {
            DirectChooseNetworkFragment.this.handler.sendEmptyMessage(0);
            DirectChooseNetworkFragment.this.handler.sendEmptyMessage(1);
            // Hides the dialog and stops the refresh spinner; the list is left as it was.
            DirectChooseNetworkFragment.this.showBackgroundLayout(false);
        }
    };
    DeviceController.ApListCallback apListCallback = new DeviceController.ApListCallback() {
        private int retryCount;

        {
            this.retryCount = 0;
        }

        @Override
        public void onSuccess(String ip, List<ApScanItem> apList) {
            this.retryCount = 0;
            if((DirectChooseNetworkFragment.this.handler != null || DirectChooseNetworkFragment.this.getActivity() != null)) {
                Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  requestDeviceAplist onSuccess aplist.size:" + (apList != null?Integer.valueOf(apList.size()):Integer.valueOf(0)));
                // A null or empty list, or no connected SSID yet, just stops both indicators and
                // leaves the current list unchanged.
                if(apList != null && apList.size() > 0) {
                    String currentSsid = DirectChooseNetworkFragment.this.connectedSsid;
                    if(currentSsid != null) {
                        DirectChooseNetworkFragment.this.deliverApList(currentSsid, apList);
                        return;
                    }
                }
                DirectChooseNetworkFragment.this.handler.sendEmptyMessage(0);
                DirectChooseNetworkFragment.this.handler.sendEmptyMessage(1);

            }
        }

        @Override
        public void onError(Throwable e) {
            if(DirectChooseNetworkFragment.this.getActivity() != null) {
                if(this.retryCount <= 3) {
                    ++this.retryCount;
                    // Waits 2 s before each retry. This blocks whatever thread delivered the
                    // error.
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e2) {
                    }

                    DeviceController.getWifiApList(WAApplication.instance.lastDevice, this);
                } else {
                    Log.i("DIRECT_LINK", " FragDirectChooseNewwork_Android_O  requestDeviceAplist onFailed > 3");
                    DirectChooseNetworkFragment.this.handler.post(() -> {
                        this.finishLoading();
                    });
                }
            }
        }

        private void finishLoading() {
            DirectChooseNetworkFragment.this.showBackgroundLayout(false);
            DirectChooseNetworkFragment.this.handler.sendEmptyMessage(0);
            DirectChooseNetworkFragment.this.handler.sendEmptyMessage(1);
        }
    };

    private void populateApList(List<ApScanItem> apList, String ssid) {
        // The background layout is made visible before the adapter is replaced.
        this.showBackgroundLayout(true);
        this.apListAdapter = new WifiListAdapter(this.getActivity());
        boolean ssidFound = false;

        // Each AP name is decoded from hex before it is compared with the plain-text ssid.
        for (int i = 0; i < apList.size(); ++i) {
            String apName = ByteUtils.hexToText(apList.get(i).ssid);
            if (ssid.equals(apName)) {
                ssidFound = true;
                break;
            }
        }

        // If the speaker's current network is not in the scan, an entry for it is inserted at
        // index 0 with fixed field values, so the user can still pick it. The name is re-encoded
        // to hex to match the other items. rssi 100 sorts it ahead of any entry with lower rssi.
        if(!ssidFound && ssid != null && ssid.length() > 0) {
            ApScanItem newAp = new ApScanItem();
            newAp.ssid = ByteUtils.bytesToHex(ssid.getBytes(StandardCharsets.UTF_8));
            newAp.bssid = "00:00:00:00:00:01";
            newAp.rssi = 100;
            newAp.channel = 1;
            newAp.auth = "OPEN";
            newAp.encry = "";
            apList.add(0, newAp);
        }

        List<ApScanItem> filteredList = new ArrayList<>();

        int j;
        for(j = 0; j < apList.size(); ++j) {
            ApScanItem item = apList.get(j);
            String bssid = apList.get(j).bssid;
            // Entries with an empty bssid, or with a bssid starting with one of the listed
            // prefixes, are dropped. Each prefix is checked both with and without its leading
            // zero.
            if(!StringUtils.isEmpty(bssid) && !bssid.startsWith("00:22:6c") && !bssid.startsWith("00:25:92") && !bssid.startsWith("0:22:6c") && !bssid.startsWith("0:25:92")) {
                filteredList.add(item);
            }
        }

        ApScanItem[] apArray = filteredList.toArray(new ApScanItem[0]);

        int iApSrc;
        int iApDest;
        // In-place exchange sort: higher rssi moves forward, and on equal rssi the greater hex
        // ssid string moves forward. Example: rssi 40, 70, 70 ends up as the two 70s first, then
        // 40.
        for(iApSrc = 0; iApSrc < apArray.length; ++iApSrc) {
            for(iApDest = iApSrc; iApDest <= apArray.length - 1; ++iApDest) {
                if(apArray[iApSrc].rssi < apArray[iApDest].rssi) {
                    ApScanItem tempAp = apArray[iApSrc];
                    apArray[iApSrc] = apArray[iApDest];
                    apArray[iApDest] = tempAp;
                } else if(apArray[iApSrc].rssi == apArray[iApDest].rssi && apArray[iApSrc].ssid.compareTo(apArray[iApDest].ssid) < 0) {
                    ApScanItem tempAp = apArray[iApDest];
                    apArray[iApDest] = apArray[iApSrc];
                    apArray[iApSrc] = tempAp;
                }
            }
        }

        this.apListAdapter.setWifiList(Arrays.asList(apArray));
        // Marks the connected network as selected, including the entry inserted above.
        this.apListAdapter.setSelectedName(ssid);
        this.listView.setAdapter(this.apListAdapter);
        // Only the dialog is closed here, because deliverApList already queued message 0 before
        // posting this work.
        this.handler.sendEmptyMessage(1);
    }

    private void checkDeviceConnection(boolean shouldShowLoading) {
        // A dialog is shown only on an explicit initial load that is not part of a
        // pull-to-refresh.
        if(!this.refreshing && shouldShowLoading) {
            WAApplication.instance.toggleLoadingDialog(this.getActivity(), true, null);
        }

        DeviceItem device = WAApplication.instance.lastDevice;
        // With no device there is nothing to query, so both indicators are closed right away.
        if(device == null) {
            this.handler.sendEmptyMessage(0);
            this.handler.sendEmptyMessage(1);
        } else {
            DeviceController.getDeviceProperty(device, this.propertyCallback);
        }

    }

    private void deliverApList(String ssid, List<ApScanItem> apList) {
        // Message 0 is queued before the populate runnable on the same looper, so the refresh
        // state clears first. The list is then always built on the main thread.
        this.handler.sendEmptyMessage(0);
        this.handler.post(() -> {
            this.populateApList(apList, ssid);
        });
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 resets the refreshing flag and stops the swipe spinner. Message 1
            // dismisses the app-wide loading dialog for this activity.
            switch (msg.what) {
                case 0:
                    DirectChooseNetworkFragment.this.refreshing = false;
                    if(DirectChooseNetworkFragment.this.refreshLayout != null) {
                        DirectChooseNetworkFragment.this.refreshLayout.setRefreshing(false);
                    }
                    break;
                case 1:
                    WAApplication.instance.toggleLoadingDialog(DirectChooseNetworkFragment.this.getActivity(), false, null);
            }

        }
    };

    private void requestApList() {
        DeviceController.getWifiApList(WAApplication.instance.lastDevice, this.apListCallback);
    }

    private void showBackgroundLayout(boolean show) {
        this.backgroundLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the focused field visible by shifting the window instead of resizing the
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept and reused, but the init steps run again each time. initViews
        // therefore starts a new fetch whenever the host activity has no scan list.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_direct_choose_network, null);
        }

        this.initViews();
        this.bindListeners();
        this.initDevice();
        this.setupViews(this.rootView);
        return this.rootView;
    }
}
