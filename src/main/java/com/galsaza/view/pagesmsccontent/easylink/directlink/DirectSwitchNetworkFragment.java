package com.galsaza.view.pagesmsccontent.easylink.directlink;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.WifiConnector;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;
import config.ThemeColors;

/**
 * Asks the user to connect the phone back to the router's network and waits
 * up to 20 seconds for the device to show up there.
 */
public class DirectSwitchNetworkFragment extends DirectLinkBaseFragment {
    private String ssid;
    private ImageView failedImage;
    private DeviceItem deviceItem;
    private View rootView = null;
    private TextView messageText;
    private Button nextButton;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fallback for the Alexa login query: after 20 s with no answer it hides the loading dialog
     * and opens the Alexa step as not logged in. It reports on WAApplication.instance.lastDevice,
     * not the device passed to checkAlexaLogin.
     */
    private CountDownTimer userInfoTimer = new CountDownTimer(20 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The timer can fire after the fragment has been detached, when getActivity() is null.
            if (getActivity() == null) return;
            AppLogger.logTagged("DIRECT_LINK", " FragDirectSwitchNetwork_Android_O --- getUserInfotimer timeout");
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            notifyAlexaResult(WAApplication.instance.lastDevice, false);
        }
    };

    private final int tickMillis = 1000;
    private final int timeoutMillis = 20 * 1000;
    /**
     * Checks the registry once per second for up to 20 s, about 20 checks, for the selected
     * device's uuid. It is cancelled as soon as the device is found.
     */
    private CountDownTimer searchTimer = new CountDownTimer(timeoutMillis, tickMillis) {
        private void reportSearchTimeout() {
            AppLogger.logTagged("DIRECT_LINK", " FragDirectSwitchNetwork_Android_O  timeout, do not found the device, failed");
            showConnectFailed();
            searchTimer.cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AppLogger.logTagged("DIRECT_LINK", " FragDirectSwitchNetwork_Android_O  check device, lost time: " + millisUntilFinished);
            FragmentActivity activity = getActivity();
            if (activity == null){
                return;
            }
            // A hit means the speaker has joined the router network and is visible to the phone
            // again.
            DeviceItem device = MasterDeviceRegistry.getInstance().findDevice(deviceItem.uuid);
            if (device != null) {
                // lastDevice is updated before the activity check, so it changes even when the
                // Next button is not shown.
                WAApplication.instance.lastDevice = device;
                FragmentActivity currentActivity = getActivity();
                if (currentActivity == null || !(currentActivity instanceof LinkDeviceAddActivity)) {
                    return;
                }
                AppLogger.logTagged("DIRECT_LINK", " FragDirectSwitchNetwork_Android_O  device setup successfully");
                // Finding the device only reveals the Next button. The setup flow starts when the
                // user presses it.
                scheduleShowNextButton();
                searchTimer.cancel();
                return;
            }
        }

        @Override
        public void onFinish() {
            // The failure step is posted to the main-looper handler, so it runs as a separate
            // main-thread message.
            handler.post(() -> reportSearchTimeout());
        }
    };

    /**
     * Does nothing when lastDevice is null, so pressing Next has no effect then. The Alexa login
     * check runs only if Alexa is enabled and the device reports an Alexa version. Otherwise the
     * dialog is hidden and the add-device activity exits.
     */
    private void startSetupFlow() {
        DeviceItem device = WAApplication.instance.lastDevice;
        if (device == null) {
            return;
        }
        // Same 20 s window as the login fallback timer.
        WAApplication.instance.showTimedDialog(getActivity(), timeoutMillis, null);
        boolean checkOnline = false;
        if (AppConfig.alexaEnabled && !StringUtils.isEmpty(device.devStatus.alexa_ver)) {
            checkAlexaLogin(device);
            checkOnline = true;
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
        if (checkOnline) {
            if (userInfoTimer != null) {
                userInfoTimer.start();
            }
        }
    }

    /**
     * Stops the fallback timer before opening the Alexa step. The step is opened through
     * runOnUiThread because the login callback's thread is not fixed by this class.
     */
    private void notifyAlexaResult(DeviceItem device, boolean loggedIn) {
        if (getActivity() == null) {
            return;
        }
        if (userInfoTimer != null) {
            userInfoTimer.cancel();
        }
        getActivity().runOnUiThread(() -> openAmazonStep(device, loggedIn));
    }

    private void showConnectFailed() {
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CONNECT_FAILED);
    }

    private void scheduleShowNextButton() {
        handler.post(() -> showNextButton());
    }

    /**
     * Replaces the current page in vlink_add_frame with the Alexa info page, marking the device as
     * already added.
     */
    private void openAmazonStep(DeviceItem deviceItem, boolean loggedIn) {
        AlexaReadyInfoFragment amazonFrag = new AlexaReadyInfoFragment();
        DataInfo dataInfo = new DataInfo();
        dataInfo.deviceItem = deviceItem;
        dataInfo.frameId = R.id.vlink_add_frame;
        amazonFrag.setDataInfo(dataInfo);
        amazonFrag.setLoggedIn(loggedIn);
        amazonFrag.setDeviceAdded(true);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(amazonFrag, false, true);
    }

    private void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * The %s is filled with the link text first, then the placeholder YYYY is replaced with the SSID.
     * For example, with the template "Connecting to YYYY. Open %s and join YYYY." and the SSID
     * "Home", the result is "Connecting to Home. Open Wi-Fi Settings and join Home." The SSID and
     * the link text must both appear in the final string. A missing one gives index -1, which
     * setSpan rejects.
     */
    private void showReconnectHint() {
        if (deviceItem == null) return;
        String switchNetHint = getString(R.string.marshall_adddevice_The_speaker_is_connecting_to_network_YYYY__Please_go_to_your_Phone_s____and_connect_to_YYYY_);
        String linkText = getString(R.string.marshall_adddevice_Wi_Fi_Settings);
        String ssidToLookFor = ssid;
        String showText = String.format(switchNetHint, linkText);
        String textToLink = showText.replace("YYYY", ssidToLookFor);
        // If the SSID appears only once, index and index2 are equal and both spans cover the same
        // range.
        int index = textToLink.indexOf(ssidToLookFor);

        int index2 = textToLink.lastIndexOf(ssidToLookFor);

        int index4 = textToLink.indexOf(linkText);

        SpannableString spannableString = new SpannableString(textToLink);

        // the settings text opens the system Wi-Fi settings
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.highlightColor);
                ds.setUnderlineText(true);
            }
        };
        spannableString.setSpan(clickableSpan, index4, linkText.length() + index4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // both occurrences of the network name are only highlighted
        ClickableSpan lastSsidSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.highlightColor);
                ds.setUnderlineText(false);
            }

            // Clicking does nothing. The span only supplies the highlight colour.
            @Override
            public void onClick(@NonNull View widget) {
            }
        };
        spannableString.setSpan(lastSsidSpan, index2, ssidToLookFor.length() + index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan firstSsidSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.highlightColor);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {

            }
        };
        spannableString.setSpan(firstSsidSpan, index, ssidToLookFor.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        messageText.setText(spannableString);
        // Transparent, so tapping a span leaves no selection background.
        messageText.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod, ClickableSpan.onClick is never delivered.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void applyTheme() {
        messageText.setTextColor(ThemeColors.textColor);
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.backgroundColor));
        setTitleColor(rootView, ThemeColors.titleColor);
    }

    private void checkAlexaLogin(DeviceItem device) {
        AlexaManager.getUserInfo(device, "ALEXA", new AlexaManager.TokenCallback() {
            @Override
            public void onTokenReceived(AlexaLoginStatus alexaStatus) {
                // The dialog is hidden before the result is passed on, on both the success and the
                // error path.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                boolean loggedIn = false;
                // Any status other than "login" leaves loggedIn false. The "not login" branch
                // changes nothing.
                if (alexaStatus.msg.equals("login")) {
                    loggedIn = true;
                } else if (alexaStatus.msg.equals("not login")) {
                    loggedIn = false;
                }
                notifyAlexaResult(device, loggedIn);
            }

            @Override
            public void onTokenError(int code, Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                notifyAlexaResult(device, false);
            }
        });
    }

    public void bindClickListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreAction();
            }
        });
    }

    public void applyStyle() {
        applyTheme();
    }

    public void initViews() {
        // Requires the activity to hold a selected device. The hex-decoded essid is used both in
        // the hint text and in the network check in onResume.
        deviceItem = ((LinkDeviceAddActivity) getActivity()).getSelectedDevice();
        ssid = ByteUtils.hexToText(deviceItem.devStatus.essid);

        setBackVisible(rootView, false);
        setMoreVisible(rootView, false);
        setTitleVisible(rootView, true);
        String connectPhoneToRouterStr = StringDrawableResolver.resolveString("CONNECT PHONE BACK TO ROUTER");
        setTitle(rootView, connectPhoneToRouterStr.toUpperCase());

        messageText = rootView.findViewById(R.id.vtxt1);
        nextButton = rootView.findViewById(R.id.btn_next);
        failedImage = rootView.findViewById(R.id.img_failed);
        showReconnectHint();
    }

    @Override
    public void onMoreAction() {
        startSetupFlow();
    }

    @Override
    public void onBackAction() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept for the fragment's lifetime. The init steps below run
            // again on every onCreateView.
            rootView = inflater.inflate(R.layout.frag_direct_switch_network_android_o, null);
        }

        initViews();
        bindClickListeners();
        applyStyle();
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Both timers are nulled here. startSetupFlow and onResume check for null before using
        // them.
        if (userInfoTimer != null) {
            userInfoTimer.cancel();
            userInfoTimer = null;
        }
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Searching runs only when the phone is off the device hotspot and connected to the target
        // SSID. Cancelling before starting restarts the full 20 s window on every resume.
        if (!WifiUtils.isDeviceHotspotConnected() && WifiConnector.isConnectedToSsid(getActivity().getApplication(), ssid)) {
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer.start();
            }
        } else {
            // INVISIBLE keeps the button's layout space while hiding it until the device is found.
            nextButton.setVisibility(View.INVISIBLE);
        }
    }
}
