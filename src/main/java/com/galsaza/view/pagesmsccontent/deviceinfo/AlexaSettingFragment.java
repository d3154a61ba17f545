/*
 * Alexa settings screen for the active device: it shows whether Alexa is signed in, lets the user
 * open the language, sign-in or sign-out flows, and switches the device's prompt sound. On each
 * resume it asks AlexaManager for the login status, and that result sets the row label and which
 * rows show. When signed in it also fetches the ASR status, whose JSON decides whether the prompt
 * toggle shows and how it is set. Tapping the sign row queries AlexaProfileHelper, then opens
 * LinkDeviceAddActivity with an extra whose key picks the flow. The async callbacks share the
 * isLoggedIn and promptState fields and post view work through runOnUiThread only while an
 * activity is attached.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.alexa.AlexaCallback;
import com.galsaza.utils.alexa.AlexaProfileHelper;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AlexaSettingFragment extends BaseDeviceInfoFragment {
    private View rootView = null;
    /**
     * Stays -1 until a response carries have_prompt; only the value 1 checks the toggle.
     */
    private int promptState = -1;
    private TextView alexaText;
    private ToggleButton promptToggle;
    /**
     * Set by applyLoginStatus and read by showErrorState, which uses it to keep the last known
     * Sign In or Sign Out label when a status query fails.
     */
    private boolean isLoggedIn;
    private RelativeLayout requestSoundLayout;
    private RelativeLayout languageLayout;
    private RelativeLayout signOutLayout;

    /**
     * Needs rootView already inflated; onCreateView calls this before bindListeners, which would
     * otherwise hit null views.
     */
    public void initViews() {
        this.promptToggle = this.rootView.findViewById(R.id.vonoff);
        this.alexaText = this.rootView.findViewById(R.id.txt_alexa);
        this.languageLayout = this.rootView.findViewById(R.id.layout_language);
        this.signOutLayout = this.rootView.findViewById(R.id.layout_sign_out);
        this.requestSoundLayout = this.rootView.findViewById(R.id.layout_request_sound);
    }

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        // getActivity returns null once the fragment is detached, so the pop is skipped then.
        if(this.getActivity() != null) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the field, so a recreated view reuses it, and views and
        // listeners are looked up and bound again on each call.
        if(this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_product_alexa, null);
        }

        this.initViews();
        this.bindListeners();
        this.initData();
        // The localized title string is upper-cased before it is set.
        this.setTitle(this.rootView, this.getString(R.string.marshall_setting_Alexa).toUpperCase());
        this.setupCommonViews(this.rootView);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows a dialog with a 20000 ms (20 second) timeout; both callbacks in refreshAlexaStatus
        // later call toggleLoadingDialog with false.
        WAApplication.instance.showTimedDialog(this.getActivity(), 20000L, null);
        // Running on every resume means the status is queried again after returning from
        // LinkDeviceAddActivity.
        this.refreshAlexaStatus(WAApplication.instance.activeDevice);
    }

    private void fetchAlexaSound() {
        AlexaManager.getAsrStatus(WAApplication.instance.activeDevice, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null result goes through the same path as a failure, so the sound row is
                // hidden.
                if(result == null) {
                    this.onFailure(null);
                } else {
                    HttpResult httpResult = (HttpResult)result;
                    String message = httpResult.message;
                    DebugLog.e("AMAZON_ALEXA", "getDeviceAlexaSound onSuccess:" + message);
                    // The HTTP message is a JSON string that applySoundSettings parses for
                    // hands_free and have_prompt.
                    AlexaSettingFragment.this.applySoundSettings(message);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                AlexaSettingFragment.this.requestSoundLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each run helper posts its open method to the UI thread; if the fragment is detached the
     * request is dropped without notice.
     */
    private void runLanguageSetting(final DeviceItem item) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    openLanguageSetting(item);
                }
            });
        }
    }

    private void runSignInSetting(final DeviceItem item) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    openSignInSetting(item);
                }
            });
        }
    }

    private void runSignOutSetting(final DeviceItem item) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    openSignOutSetting(item);
                }
            });
        }
    }

    private void runSignInWithProfile(final DeviceItem item, final AlexaProfileInfo profile) {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    openSignInWithProfile(item, profile);
                }
            });
        }
    }

    /**
     * Shows the loading dialog, and each of the four callback outcomes hides it before routing:
     * signed in opens sign-out; not signed in or an error opens sign-in; a loaded profile opens
     * the profile splash only when AppConfig.showAlexaProfileSplash is set, and plain sign-in
     * otherwise.
     */
    private void authorizeAlexa(final DeviceItem item, boolean loggedIn) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        AlexaProfileHelper.getUserInfo(item, new AlexaCallback() {
            @Override
            public void onLoggedIn() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                AlexaSettingFragment.this.runSignOutSetting(item);
            }

            @Override
            public void onNotLoggedIn() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                AlexaSettingFragment.this.runSignInSetting(item);
            }

            @Override
            public void onError(Exception exception) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                AlexaSettingFragment.this.runSignInSetting(item);
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo profile) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if(AppConfig.showAlexaProfileSplash) {
                    AlexaSettingFragment.this.runSignInWithProfile(item, profile);
                } else {
                    AlexaSettingFragment.this.runSignInSetting(item);
                }
            }
        });
    }

    public void bindListeners() {
        // applySoundSettings detaches this listener around setChecked, so showing the device's
        // current value does not send it back through setPrompt.
        this.promptToggle.setOnCheckedChangeListener(this::onToggleChanged);
        this.languageLayout.setOnClickListener(this::onLanguageClick);
        // The sign-out row goes to onSignInClick, which queries the account and picks sign-in or
        // sign-out from the answer.
        this.signOutLayout.setOnClickListener(this::onSignInClick);
    }

    public void initData() {
    }
    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps the checked state to the device value, true to 1 and false to 0.
        this.setVoiceEnabled(isChecked ? 1 : 0);
    }

    private void onLanguageClick(View view) {
        // This row is visible only after applyLoginStatus sees a signed-in status.
        this.runLanguageSetting(WAApplication.instance.activeDevice);
    }

    private void onSignInClick(View view) {
        this.authorizeAlexa(WAApplication.instance.activeDevice, this.isLoggedIn);
    }

    /**
     * The open methods each build a DataInfo with the device and the target frame id; the extra
     * key tells LinkDeviceAddActivity which flow to show. overridePendingTransition comes after
     * startActivity so the slide animation applies to that start.
     */
    private void openLanguageSetting(DeviceItem item) {
        Intent intent = new Intent(this.getActivity(), LinkDeviceAddActivity.class);
        DataInfo info = new DataInfo();
        info.deviceItem = item;
        info.frameId = R.id.vlink_add_frame;
        intent.putExtra("AlexaLanguageFromSetting", info);
        this.startActivity(intent);
        this.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    private void openSignInSetting(DeviceItem item) {
        Intent intent = new Intent(this.getActivity(), LinkDeviceAddActivity.class);
        DataInfo info = new DataInfo();
        info.deviceItem = item;
        info.frameId = R.id.vlink_add_frame;
        intent.putExtra("AlexaSignInFromSetting", info);
        this.startActivity(intent);
        this.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    private void openSignOutSetting(DeviceItem item) {
        Intent intent = new Intent(this.getActivity(), LinkDeviceAddActivity.class);
        DataInfo info = new DataInfo();
        info.deviceItem = item;
        info.frameId = R.id.vlink_add_frame;
        intent.putExtra("AlexaSignOutFromSetting", info);
        this.startActivity(intent);
        this.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    private void openSignInWithProfile(DeviceItem item, AlexaProfileInfo profile) {
        Intent intent = new Intent(this.getActivity(), LinkDeviceAddActivity.class);
        DataInfo info = new DataInfo();
        info.deviceItem = item;
        info.frameId = R.id.vlink_add_frame;
        // Uses the same sign-in key as openSignInSetting, with the AlexaSplash flag and the
        // profile added as extra values.
        intent.putExtra("AlexaSignInFromSetting", info);
        intent.putExtra("AlexaSplash", true);
        intent.putExtra("AlexaProfileInfo", profile);
        this.startActivity(intent);
        this.getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    // Shows the prompt-sound toggle only when the device reports a prompt setting
    // (and, unless forced by config, only in hands-free mode).
    private void applySoundSettings(String response) {
        // Worked cases: {"hands_free":1,"have_prompt":1} shows the row checked;
        // {"hands_free":1,"have_prompt":0} shows it unchecked; {"hands_free":0,"have_prompt":1}
        // hides it unless AppConfig.alwaysShowPromptToggle is set; a missing have_prompt hides it
        // in every branch.
        try {
            JSONObject json = new JSONObject(response);
            boolean hasHandsFree = json.has("hands_free");
            int handsFree = -1;
            if(hasHandsFree) {
                handsFree = json.getInt("hands_free");
            }

            boolean hasPrompt = json.has("have_prompt");
            if(hasPrompt) {
                // When have_prompt is absent the field keeps its earlier value, but that value is
                // read only inside the hasPrompt branches, so it is never shown.
                this.promptState = json.getInt("have_prompt");
            }

            boolean alwaysShowPrompt = AppConfig.alwaysShowPromptToggle;
            boolean defaultChecked = false;
            if(alwaysShowPrompt) {
                if(hasPrompt) {
                    this.requestSoundLayout.setVisibility(View.VISIBLE);
                    boolean checked = false;
                    if(this.promptState == 1) {
                        checked = true;
                    }

                    // The listener is removed around setChecked so that showing the device's value
                    // does not call setPrompt.
                    this.promptToggle.setOnCheckedChangeListener(null);
                    this.promptToggle.setChecked(checked);
                    this.promptToggle.setOnCheckedChangeListener(this::onToggleChanged);
                } else {
                    this.requestSoundLayout.setVisibility(View.GONE);
                }
            } else if(hasHandsFree && handsFree == 1) {
                if(hasPrompt) {
                    this.requestSoundLayout.setVisibility(View.VISIBLE);
                    // defaultChecked is false, so any value but 1, such as 0 or 2, leaves the
                    // toggle unchecked.
                    boolean checked = defaultChecked;
                    if(this.promptState == 1) {
                        checked = true;
                    }

                    this.promptToggle.setOnCheckedChangeListener(null);
                    this.promptToggle.setChecked(checked);
                    this.promptToggle.setOnCheckedChangeListener(this::onToggleChanged);
                } else {
                    this.requestSoundLayout.setVisibility(View.GONE);
                }
            } else {
                // Reached when hands_free is missing or has any value other than 1.
                this.requestSoundLayout.setVisibility(View.GONE);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            this.requestSoundLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the loading dialog and hides it on both outcomes; the toggle is not reset on failure,
     * so it keeps the state the user picked.
     */
    private void setVoiceEnabled(int enabled) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        AlexaManager.setPrompt(WAApplication.instance.activeDevice, enabled, new EmptyCallback() {
            @Override
            public void onSuccess(Object result) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onFailure(Exception exception) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }

    private void refreshAlexaStatus(final DeviceItem item) {
        // The string argument is passed through unchanged; only the callback's status message
        // decides the result.
        AlexaManager.getUserInfo(item, "ALEXA", new AlexaManager.TokenCallback() {
            @Override
            public void onTokenReceived(final AlexaLoginStatus status) {
                // The dialog is hidden before the UI hop, and the view changes run only if an
                // activity is still attached.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if(AlexaSettingFragment.this.getActivity() != null) {
                    AlexaSettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            applyLoginStatus(status);
                        }
                    });
                }
            }

            @Override
            public void onTokenError(int code, Exception exception) {
                if(AlexaSettingFragment.this.getActivity() != null) {
                    AlexaSettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorState();
                        }
                    });
                }
                // Here the dialog is hidden after the error state is posted to the UI thread.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            private void applyLoginStatus(AlexaLoginStatus status) {
                // Only the exact message "login" counts as signed in; "not login" and any other
                // text produce the same signed-out state.
                if(status.msg.equals("login")) {
                    isLoggedIn = true;
                    alexaText.setText(AlexaSettingFragment.this.getString(R.string.marshall_setting_Sign_Out));
                    languageLayout.setVisibility(View.VISIBLE);
                    // The sound row is shown first and may be hidden again once fetchAlexaSound's
                    // result reaches applySoundSettings.
                    requestSoundLayout.setVisibility(View.VISIBLE);
                    // Prompt settings are fetched only in the signed-in case; both signed-out
                    // branches leave the sound row hidden.
                    AlexaSettingFragment.this.fetchAlexaSound();
                } else if(status.msg.equals("not login")) {
                    isLoggedIn = false;
                    alexaText.setText(AlexaSettingFragment.this.getString(R.string.marshall_setting_Sign_In));
                    languageLayout.setVisibility(View.GONE);
                    requestSoundLayout.setVisibility(View.GONE);
                } else {
                    isLoggedIn = false;
                    alexaText.setText(AlexaSettingFragment.this.getString(R.string.marshall_setting_Sign_In));
                    languageLayout.setVisibility(View.GONE);
                    requestSoundLayout.setVisibility(View.GONE);
                }

            }

            private void showErrorState() {
                // Keeps the label from the last known login state and hides the language and sound
                // rows, since neither can be trusted without a status.
                alexaText.setText(AlexaSettingFragment.this.getString(isLoggedIn ? R.string.marshall_setting_Sign_Out : R.string.marshall_setting_Sign_In));
                languageLayout.setVisibility(View.GONE);
                requestSoundLayout.setVisibility(View.GONE);
            }
        });
    }
}
