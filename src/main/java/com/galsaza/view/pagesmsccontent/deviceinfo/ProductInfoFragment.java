/*
 * Shows a device's properties as a list and drives a firmware upgrade from the same page.
 * initViews takes the active device, binds the views, requests properties through DeviceController
 * and checks whether an upgrade is available; showDeviceInfo fills the adapter when the reply
 * arrives. The action button runs startUpgrade, whose listener maps download, install and reboot
 * progress into thirds of one bar through posts to a main-looper handler. The rebooting flag, once
 * set, drops further download and install updates and decides whether a failure reports no device
 * found. Success and failure each push an UpdateStatusFragment through the host activity.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.ota.status.OtaStatus;
import com.app.ota.status.TimeoutConfig;
import com.app.ota.upgrade.FirmwareUpgrader;
import com.app.ota.upgrade.UpgradeListener;
import com.galsaza.action.DeviceController;
import com.galsaza.action.DeviceController.PropertyCallback;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.action.upgrade.DeviceItemConverter;
import com.galsaza.action.upgrade.VersionNormalizer;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareChecker;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.TimeoutConfigFactory;
import com.galsaza.utils.WifiUtils;
import com.galsaza.action.command.DeviceCommands;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.upgradestatus.UpdateStatusFragment;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Show "About Speaker".
 */
public class ProductInfoFragment extends BaseDeviceInfoFragment {
    /**
     * Reference to the application's active device taken in initViews. The upgrade check, the
     * firmware label and the upgrader all read this field.
     */
    private DeviceItem deviceItem;

    private String uuid = "";
    private String newVersion = "";
    private String mcuVersion = "";
    /**
     * checkUpgradeFirmware sets this to a value from 1 to 4, and each later matching check
     * overwrites the earlier one.
     */
    private int upgradeState = 0;

    private TextView statusText;
    private ImageView loadingImage;
    private Button actionButton;
    private RelativeLayout upgradeLayout;
    private LinearLayout buttonGroup;
    private RelativeLayout contentLayout;
    private RelativeLayout rebootingLayout;
    private ProgressBar progressBar;

    /**
     * Becomes true in showRebooting. After that, download and install progress are ignored and a
     * failure is reported as no device found.
     */
    private boolean rebooting;
    private float downloadProgress = 0;

    public Context context;
    public Activity activity;
    ListView listView = null;
    InfoAdapter adapter;

    private List<InfoItem> infoItems;

    private String rssiSuffix;

    private View rootView = null;
    /**
     * Main-looper handler used to post view changes from upgrade callbacks. Its queue is cleared
     * on success, on failure and in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void checkUpgradeFirmware() {
        DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge checkUpgradeFW");
        DeviceItem device = deviceItem;
        if (device != null) {
            // 有新版本号进入软件升级界面
            if (!device.devStatus.hasNewVersion()) {
                // Without a new firmware version the method returns here, leaving the upgrade
                // views hidden by initViews even if an MCU update exists.
                return;
            }

            // fup version check
            if (device.devStatus.hasNewVersion()) {
                upgradeState = 1;
                newVersion = device.devStatus.NewVer;
            }

            // mcu version check
            if (!device.devStatus.mcu_ver_new.startsWith("0")) {
                // An MCU version beginning with "0" counts as no MCU update. Since a firmware
                // update is certain past the early return, "0.0" leaves state 1, while "1.2"
                // raises it to 2 and then to 3 below.
                upgradeState = 2;
                mcuVersion = device.devStatus.mcu_ver_new;
            }

            // fup+mcu version check
            if (device.devStatus.hasNewVersion() && !device.devStatus.mcu_ver_new.startsWith("0")) {
                upgradeState = 3;
                newVersion = device.devStatus.NewVer;
                mcuVersion = device.devStatus.mcu_ver_new;
            }

            // backup version check
            if (device.devStatus.build.equals("backup")) {
                // A "backup" build overrides every earlier state with 4.
                upgradeState = 4;
            }

            uuid = device.uuid;

            DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge the device can upgrade:" + upgradeState);

            // Shows the action button group and keeps the progress layout hidden until the user
            // starts the upgrade.
            setUpgradeVisible(false);
        } else {
            DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge the device can not upgrade");
            // With no active device, neither the upgrade layout nor the button is offered.
            upgradeLayout.setVisibility(View.GONE);
            buttonGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Synchronized on the fragment, like showUpgradeSuccess and updateInstallProgress, so these
     * listener paths do not interleave with each other.
     */
    private synchronized void showUpgradeFailed(boolean shouldShowNoDeviceFound) {
        if (getActivity() == null) {
            return;
        }
        DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge gotoFailed");

        FirmwareChecker.stopped = false;
        if (handler != null) {
            // Queued posts are dropped first so that a stale progress update cannot run after the
            // reset posted below.
            handler.removeCallbacksAndMessages(null);
        }

        if (handler != null) {
            handler.post(this::resetProgress);
        }

        UpdateStatusFragment fragment = new UpdateStatusFragment();
        fragment.setSuccess(false);
        // startUpgrade passes rebooting here, so a failure after reboot began is shown as the
        // device not being found.
        fragment.setNoDevicesFound(shouldShowNoDeviceFound);
        ((DeviceOptionMenuActivity) getActivity()).addFragment(fragment, true);
    }

    private synchronized void showUpgradeSuccess() {
        if (getActivity() == null) {
            return;
        }
        DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge gotoSuccess");
        // Views are changed directly here, unlike the progress paths, which post through the
        // handler.
        contentLayout.setVisibility(View.VISIBLE);
        rebootingLayout.setVisibility(View.GONE);
        buttonGroup.setVisibility(View.GONE);

        FirmwareChecker.stopped = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        UpdateStatusFragment fragment = new UpdateStatusFragment();
        fragment.setSuccess(true);
        ((DeviceOptionMenuActivity)getActivity()).addFragment(fragment, true);
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        if (getActivity() != null) {
            // Pops the top back-stack entry, returning to the page that opened this one.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for the life of this fragment; onDestroy clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept when the view is recreated, but initViews and the bindings
        // below run again on every call, which re-requests the device properties.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_product_info, null);

        context = getActivity();
        activity = getActivity();

        initViews();
        bindButtonClick();
        initListeners();

        setupCommonViews(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_ABOUT_SPEAKER));
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Removing callbacks stops queued progress and animation posts from touching views
            // after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }

    private class InfoItem {
        private String label = "";
        private String value = "";

        public InfoItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * getItem returns the position rather than the InfoItem; getView reads items directly.
     */
    private class InfoAdapter extends BaseAdapter {
        private Context context;

        public InfoAdapter(Context c) {
            context = c;
        }

        /**
         * Replacing the list and notifying redraws every row. showDeviceInfo passes a freshly
         * built list each time.
         */
        public void setItems(List<InfoItem> items) {
            this.items = items;
            InfoAdapter.this.notifyDataSetChanged();
        }

        List<InfoItem> items = new ArrayList<InfoItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            InfoItem fwi = items.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_product_info_normal, null);
                holder.valueText = convertView.findViewById(R.id.txt_value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InfoItem info = items.get(position);
            String text = "";
            String label = "";
            // Each row reads "label: value", for example "Model: Example Speaker" with label
            // "Model:".
            text = info.getLabel() + ": " + info.getValue();
            label = info.getLabel() + ":";
            holder.valueText.setText(text);
            holder.valueText.setTextColor(ThemeColors.textColor);
            int start = text.indexOf(label);

            SpannableString msp = new SpannableString(holder.valueText.getText().toString());
            // The span's onClick does nothing. updateDrawState gives the label the link color
            // without underline, while the value keeps ThemeColors.textColor.
            msp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.linkColor);// 设置文本颜色
                    ds.setUnderlineText(false);// 去掉下划线
                }
            }, 0, start + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.valueText.setText(msp);
            holder.valueText.setHighlightColor(android.graphics.Color.TRANSPARENT);
            // A ClickableSpan only receives touches with LinkMovementMethod set; the transparent
            // highlight hides the press color.
            holder.valueText.setMovementMethod(LinkMovementMethod.getInstance());
            return convertView;
        }

        private class ViewHolder {
            public TextView valueText;
        }
    }

    private void resetProgress() {
        // Returns the bar to zero and restores the content and the action button after a failed
        // upgrade.
        progressBar.setProgress(0);
        contentLayout.setVisibility(View.VISIBLE);
        rebootingLayout.setVisibility(View.GONE);
        setUpgradeVisible(false);
    }

    private void startLoadingAnimation() {
        // The image turns once about its centre every 1.5 seconds at constant speed, repeating
        // without end.
        RotateAnimation ra1 = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ra1.setRepeatCount(Animation.INFINITE);
        ra1.setDuration(1500);
        ra1.setInterpolator(new LinearInterpolator());
        if (loadingImage != null) {
            loadingImage.setAnimation(ra1);
        }
    }

    private void setProgressValue(int progress) {
        // Only forward moves within 1 to 100 are applied. With the bar at 40, a value of 35 or 0
        // is ignored and 53 is shown.
        if (progress > 0 && progressBar.getProgress() <= progress && progress <= 100) {
            // The animated overload exists from API 24 only; older versions jump straight to the
            // value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        }
    }

    private void showUpdatingText() {
        statusText.setText(getString(R.string.marshall_setting_Updating_firmware_));
    }

    public void bindButtonClick() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startUpgrade();
            }
        });
    }

    public void initListeners() {

    }

    public void initViews() {
        // The field lookups below must finish before checkUpgradeFirmware and bindButtonClick use
        // these views.
        deviceItem = WAApplication.instance.activeDevice;

        statusText = rootView.findViewById(R.id.txt_upgrade);
        loadingImage = rootView.findViewById(R.id.anim_load);
        contentLayout = rootView.findViewById(R.id.vcontent);
        rebootingLayout = rootView.findViewById(R.id.layout_rebooting);
        progressBar = rootView.findViewById(R.id.upgrade_progressbar);
        actionButton = rootView.findViewById(R.id.btn_function);
        buttonGroup = rootView.findViewById(R.id.btn_group);
        upgradeLayout = rootView.findViewById(R.id.layout_upgrade);

        listView = rootView.findViewById(R.id.vlist);

        adapter = new InfoAdapter(getActivity());

        // Starts the asynchronous property request. The adapter is attached right after and is
        // filled when the reply arrives.
        fetchDeviceInfo();

        this.listView.setAdapter(adapter);

        // All upgrade views start hidden; checkUpgradeFirmware below shows the button group when
        // an update exists.
        rebootingLayout.setVisibility(View.GONE);
        upgradeLayout.setVisibility(View.GONE);
        buttonGroup.setVisibility(View.GONE);

        handler.post(this::startLoadingAnimation);

        startDotsAnimation(rootView);

        // Runs last because it reads deviceItem and changes the views found above.
        checkUpgradeFirmware();
    }

    private void showDeviceInfo(DeviceProperty devInfo) {
        if (devInfo == null) {
            return;
        }

        try {
            infoItems = new ArrayList<>();

            // The network ssid is used when the device has no name.
            InfoItem itemName = new InfoItem(getString(R.string.marshall_setting_Name), StringUtils.isEmpty(devInfo.DeviceName) ? devInfo.ssid : devInfo.DeviceName);
            infoItems.add(itemName);

            // Underscores in the project name become spaces; an empty project shows the literal
            // text "null".
            InfoItem itemModuleName = new InfoItem(getString(R.string.marshall_setting_Model),
                    StringUtils.isEmpty(devInfo.project) ? "null" : devInfo.project.replace("_", " "));
            infoItems.add(itemModuleName);

            // If signalLevelToPercent gives 72, the suffix is " (72%)", appended to the
            // hex-decoded essid.
            rssiSuffix = " (" + WifiUtils.signalLevelToPercent(devInfo.rssi) + "%)";
            InfoItem itemWifiName = new InfoItem(getString(R.string.marshall_setting_WIFI_network),
                    ByteUtils.hexToText(devInfo.essid) + rssiSuffix);
            infoItems.add(itemWifiName);

            // The IP is taken from the active device record, not from the property reply.
            InfoItem itemIP = new InfoItem(getString(R.string.marshall_setting_IP), !StringUtils.isEmpty(WAApplication.instance.activeDevice.IP) ? WAApplication.instance.activeDevice.IP : "null");
            infoItems.add(itemIP);

            InfoItem itemMAC = new InfoItem(getString(R.string.marshall_setting_MAC), devInfo.mac);
            infoItems.add(itemMAC);

            String firmwareSuffix = VersionNormalizer.normalizeVersion(devInfo.firmware).replace("zentalia.", "");

            String mcu_ver = devInfo.mcu_ver;
            // After "zentalia." is removed, the MCU version is appended for every project not
            // containing "Uxbridge". For example, "4.2" with mcu_ver "7" becomes "4.2.7".
            if (!deviceItem.project.contains("Uxbridge")) {
                firmwareSuffix += "." + mcu_ver;
            }

            InfoItem itemFirmware = new InfoItem(getString(R.string.marshall_setting_System_firmware_version), firmwareSuffix);
            infoItems.add(itemFirmware);

            InfoItem itemVersion = new InfoItem("Upgrade Flag", devInfo.VersionUpdate);
            infoItems.add(itemVersion);

            adapter.setItems(infoItems);
        } catch (Exception e) {
            // Any exception while building the rows leaves the adapter with its previous items.
            e.printStackTrace();
        }
    }

    private void fetchDeviceInfo() {
        if (WAApplication.instance.activeDevice == null) {
            return;
        }
        // Opens a loading dialog with a 20-second limit. Both callbacks dismiss it, whether or not
        // a property arrives.
        WAApplication.instance.showTimedDialog(getActivity(), 20 * 1000, null);
        DeviceController.getDeviceProperty(WAApplication.instance.activeDevice, new PropertyCallback() {
            @Override
            public void onSuccess(String ip, DeviceProperty deviceProperty) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // A null reply leaves the list empty.
                if (deviceProperty == null) {
                    return;
                }

                showDeviceInfo(deviceProperty);
            }

            @Override
            public void onError(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    private void setSilenceUpgrade(DeviceItem item) {
        // The result is only logged; the success page is shown without waiting for this command.
        DeviceCommands.sendSilenceUpgrade(item, "2:0", "5:0", new EmptyCallback() {
            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                DebugLog.logWarning("UPGRADE", "FragProductInfoUxbridge ---set silence upgrade fail");
            }

            @Override
            public void onSuccess(Object resp) {
                super.onSuccess(resp);
                DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge ---set silence upgrade success");
            }
        });
    }

    private void setUpgradeVisible(boolean inProgress) {
        // The button group and the progress layout are mutually exclusive: one is visible and the
        // other gone.
        buttonGroup.setVisibility(!inProgress ? View.VISIBLE : View.GONE);
        upgradeLayout.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    private void showRebooting() {
        DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge device start reboot");
        // From here on, download and install updates are dropped and any failure is reported as no
        // device found.
        rebooting = true;
        statusText.setText("");
        buttonGroup.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        rebootingLayout.setVisibility(View.VISIBLE);
    }

    private void startUpgrade() {
        DebugLog.logTagged("UPGRADE", "FragProductInfoUxbridge startUpgrade");

        // The factory supplies timeouts for this device, and the upgrader receives a converted
        // model of deviceItem.
        TimeoutConfig timeouts = TimeoutConfigFactory.createTimeouts(deviceItem);
        FirmwareUpgrader upgrader = new FirmwareUpgrader(DeviceItemConverter.convert(deviceItem), timeouts);
        setUpgradeVisible(true);

        upgrader.startUpdate(new UpgradeListener() {
            @Override
            public void onStatusChanged(OtaStatus status) {
                // 1: downloading, 3: updating, 6: rebooting
                switch (status.getStatus()) {
                    case 1:
                        // Each phase fills one third of the bar. At 60% downloaded the bar shows
                        // 20, at 60% installed it shows 20+33=53, and at 60% rebooted it shows
                        // 20+67=87.
                        showDownloadProgress(status.getDownloadPercent() / 3);
                        break;
                    case 3:
                        updateInstallProgress(status.getUpdatePercent() / 3 + 33);
                        break;
                    case 6:
                        // Reboot progress goes to postProgress directly, so the rebooting check
                        // that blocks the other phases does not apply to it.
                        postProgress((status.getRebootPercent() / 3) + 67);
                        showRebooting();
                        break;
                    default:
                        break;
                }
                DebugLog.logTagged(
                        "UPGRADE",
                        "otaStatusUpdated progress: " + status.getProgress());
            }

            @Override
            public void onDeviceUpdated(com.android.wiimu.model.DeviceItem device) {
                // The silence-upgrade command targets the stored deviceItem rather than the device
                // passed to this callback.
                setSilenceUpgrade(deviceItem);

                showUpgradeSuccess();
            }

            @Override
            public void onUpgradeFailed(OtaStatus status) {
                showUpgradeFailed(rebooting);
            }
        });
    }

    private void showDownloadProgress(int progress) {
        if(handler == null || getActivity() == null) {
            return;
        }

        // Values outside 1 to 100 are dropped, and so is any update after reboot began.
        if (progress > 0 && progress <= 100 && !rebooting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main handler, like the progress value, because it changes a
                    // view.
                    statusText.setText(getString(R.string.marshall_adddevice_Downloading_));
                }
            });

            postProgress(progress);
        }
    }

    private void postProgress(int progress) {
        if(handler == null || getActivity() == null) {
            return;
        }

        // setProgressValue touches the progress bar, so it runs through the main-looper handler.
        handler.post(() -> setProgressValue(progress));
    }

    private synchronized void updateInstallProgress(int progress) {
        if (getActivity() == null || handler == null || rebooting) {
            return;
        }

        // The updating label is posted on every install update, before the range check below.
        handler.post(() -> showUpdatingText());

        if (handler != null && rebooting) {
            return;
        }

        if (progress > 0 && progress <= 100 && !rebooting) {
            postProgress(progress);
        }
    }
}
