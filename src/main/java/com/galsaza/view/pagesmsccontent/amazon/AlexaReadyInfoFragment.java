/*
 * Shows the page before Amazon sign-in, with wording chosen from whether a device is being added
 * and whether the user is already signed in. Tapping Next fetches the device's Alexa profile
 * through AlexaManager. A complete profile opens AmazonLoginFragment in the host activity, while
 * an incomplete profile or a failed fetch opens the AMAZON_WRONG page in ContainerActivity. Back
 * and More both call the host's exitWithAnimation. The setters are read when the view is built, so
 * they must be called before onCreateView.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

/**
 * 亚马逊登录
 */
public class AlexaReadyInfoFragment extends AmazonBaseFragment {
    private View rootView;
    private Resources resources;
    private TextView hintText;
    private Button btnNext, btnSkip, btnCancel;
    private boolean loggedIn = false;
    private DataInfo dataInfo = null;
    private boolean deviceLinked = false;
    private boolean deviceAdded = false;

    /**
     * Covers four cases from deviceAdded and loggedIn. Outside device adding, the title and button
     * switch between the sign-out and sign-in strings. While adding, only the hint and button
     * change, and back is hidden while more is shown. Text is fixed when initViews runs, so later
     * setter calls do not change it.
     */
    private void updateTexts() {
        if (!isDeviceAdded()) {
            if (loggedIn) {
                // toUpperCase() with no argument uses the default locale, so the capitalised title
                // follows the device's language rules.
                setTitle(rootView, getString(R.string.marshall_setting_Sign_Out).toUpperCase());
                hintText.setText(getString(R.string.marshall_alexa_You_are_logged_into_Amazon_Alexa__If_you_don_t_need_to_switch_accounts__please_skip_this_step_));
                btnNext.setText(getString(R.string.marshall_setting_SIGN_OUT_FROM_AMAZON));
            } else {
                setTitle(rootView, getString(R.string.marshall_setting_Sign_In).toUpperCase());
                hintText.setText(getString(R.string.marshall_devicelist_Signing_in_to_Amazon_will_link_any_Alexa_feature__You_can_unlink_these_features_again_by_signing_out));
                btnNext.setText(R.string.marshall_setting_CONNECT_TO_ALEXA);
            }
        } else {
            if (loggedIn) {
                hintText.setText(getString(R.string.marshall_alexa_You_are_logged_into_Amazon_Alexa__If_you_don_t_need_to_switch_accounts__please_skip_this_step_));
                btnNext.setText(getString(R.string.marshall_adddevice_Switch_account).toUpperCase());
            } else {
                hintText.setText(getString(R.string.marshall_devicelist_Your_speaker_is_Alexa_enabled__nSign_in_to_Amazon_to_access_personalized_Alexa_features__nUse_your_v));
                btnNext.setText(getString(R.string.marshall_devicelist_SIGN_IN_WITH_ALEXA));
            }
            setBackVisible(rootView, false);
            setMoreVisible(rootView, true);
        }
    }


    private void onSignInClicked(View view) {
        fetchProfileAndNavigate();
    }

    private void loadState() {
        initState();
    }

    /**
     * The log line reads dataInfo.deviceItem.devStatus, so dataInfo and its device item must be
     * set before Next is tapped.
     */
    private void fetchProfileAndNavigate() {
        AppLogger.logTagged("AMAZON_ALEXA", "设备联网状态:" + dataInfo.deviceItem.devStatus.isInternetAccessed() + " netstat: " + dataInfo.deviceItem.devStatus.netstat);
        AlexaManager.fetchProfile(dataInfo.deviceItem, new EmptyCallback() {
            @Override
            public void onSuccess(Object response) {
                // A response that arrives after the fragment is detached, or that is not an
                // AlexaProfileInfo, is dropped with no page shown.
                if (response == null || getActivity() == null) {
                    return;
                }
                if (!(response instanceof AlexaProfileInfo)) {
                    return;
                }
                final AlexaProfileInfo profileInfo = (AlexaProfileInfo) response;
                // All four fields must be non-empty. For example, a profile with a url but an
                // empty client_id goes to the AMAZON_WRONG page instead of the login page.
                if (!TextUtils.isEmpty(profileInfo.name) && !TextUtils.isEmpty(profileInfo.client_id)
                        && !TextUtils.isEmpty(profileInfo.client_secert) && !TextUtils.isEmpty(profileInfo.url)) {
                    AmazonLoginFragment loginFragment = new AmazonLoginFragment();
                    loginFragment.setProfileInfo(profileInfo);
                    loginFragment.setDataInfo(dataInfo);
                    // isDeviceLinked goes to setLinkFlow, and isDeviceAdded goes to
                    // setFromLinkDevice.
                    loginFragment.setLinkFlow(isDeviceLinked());
                    loginFragment.setFromLinkDevice(isDeviceAdded());
                    ((LinkDeviceAddActivity) getActivity()).addFragment(loginFragment, true);
                } else {
                    showWrongAccountPage();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (getActivity() == null) {
                    return;
                }
                // resources is set in initViews, so a failure arriving before the view was built
                // is also dropped silently.
                if (resources == null) {
                    return;
                }
                showWrongAccountPage();
            }
        });
    }

    /**
     * Needs an attached activity; both callers check getActivity first. The AMAZON_WRONG tag
     * travels under FRAGMENT_TAG to ContainerActivity, and the transition uses the slide enter and
     * stay animations from R.anim.
     */
    private void showWrongAccountPage() {
        getActivity().startActivity(new Intent(getActivity(), ContainerActivity.class).putExtra("FRAGMENT_TAG", "AMAZON_WRONG"));
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    public boolean isDeviceAdded() {
        return deviceAdded;
    }

    public boolean isDeviceLinked() {
        return deviceLinked;
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setDeviceAdded(boolean deviceAdded) {
        this.deviceAdded = deviceAdded;
    }

    public void setDeviceLinked(boolean deviceLinked) {
        this.deviceLinked = deviceLinked;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public void setListeners() {
        btnNext.setOnClickListener(v -> onSignInClicked(v));
    }

    @Override
    public void initData() {
        loadState();
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        btnNext = rootView.findViewById(R.id.vbtn_next);
        btnSkip = rootView.findViewById(R.id.vbtn_skip);
        btnCancel = rootView.findViewById(R.id.vbtn_cancel);
        hintText = rootView.findViewById(R.id.txt_hint1);
        initViews(rootView);
        updateTexts();
    }

    /**
     * After the base handling, hands the exit to the host's exitWithAnimation. A detached fragment
     * skips it.
     */
    @Override
    public void onMoreClick() {
        super.onMoreClick();
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_readyinfo, null);
        }
        initViews();
        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;
    }

    /**
     * Like More, Back calls the host's exitWithAnimation after the base handling rather than
     * returning to an earlier fragment here.
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).exitWithAnimation();
        }
    }

    private void initState() {

    }

}
