/*
 * Runs the Amazon sign-in hand-off behind a spinning loading screen. It trades the stored
 * authorization code for tokens, then pushes those tokens to the chosen device. onCreateView binds
 * the views and may take the token and profile from the host activity. onActivityCreated then
 * calls requestToken, whose TokenCodeCallback copies the new tokens into amazonToken and calls
 * requestSetToken, whose SetTokenCallback opens AlexaSignedFragment. Missing input, or four failed
 * attempts at either request, leads to AmazonLoginFailedFragment instead, and both pages are
 * opened through a main-looper Handler.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

/**
 * 亚马逊登录中...
 */
public class AlexaLoggingInFragment extends AmazonBaseFragment {
    private View rootView = null;
    private Resources resources = null;
    /**
     * Bound to the main looper so navigation posted from the network callbacks runs on the UI
     * thread, whatever thread the callback arrives on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView txtHint = null;
    private ImageView loadingImage = null;
    /**
     * Holds authCode for the exchange and, after it succeeds, the access and refresh tokens that
     * requestSetToken sends. It is set by setAmazonToken or taken from the host activity in
     * initViews.
     */
    private AlexaLoginStatus amazonToken = null;
    private AlexaProfileInfo profileInfo = null;
    private DataInfo dataInfo = null;
    private boolean deviceAdded = false;
    private boolean deviceLinked = false;

    /**
     * Each callback is a single instance kept for the fragment's life, so its retry counter
     * carries across every retry of the same request.
     */
    SetTokenCallback tokenSetCallback = new SetTokenCallback();
    TokenCodeCallback tokenCodeCallback = new TokenCodeCallback();

    /**
     * Starts the exchange of amazonToken.authCode for tokens using profileInfo. A detached
     * fragment does nothing, and any missing input goes straight to the failure page without a
     * request.
     */
    private void requestToken(boolean check) {
        if (getActivity() == null) {
            return;
        }
        if (dataInfo == null || dataInfo.deviceItem == null || amazonToken == null || profileInfo == null) {
            postOpenSuccessPage();
            return;
        }
        AlexaManager.exchangeAuthCode(profileInfo, amazonToken.authCode, tokenCodeCallback);
    }

    /**
     * Fallback for missing input and used-up retries. It shows AmazonLoginFailedFragment in
     * dataInfo.frameId, replacing the current page, or stacks it through LinkDeviceAddActivity
     * when dataInfo is missing.
     */
    private void openSuccessPage() {
        AmazonLoginFailedFragment fragment = new AmazonLoginFailedFragment();
        fragment.setDataInfo(dataInfo);
        fragment.setLinkFlow(isDeviceAdded());
        fragment.setSkipEnabled(isDeviceLinked());
        if (dataInfo == null) {
            ((LinkDeviceAddActivity) getActivity()).addFragment(fragment, false);
        } else {
            FragmentHelper.replaceFragment(getActivity(), dataInfo.frameId, fragment, false);
        }
    }

    /**
     * Shows AlexaSignedFragment after the device accepts the tokens. When the page came from
     * adding or linking a device, it is stacked through the host activity. Otherwise it is added
     * into dataInfo.frameId, which is non-null here because requestSetToken checked dataInfo
     * before the request that leads here.
     */
    private void openDeviceAddPage() {
        AlexaSignedFragment fragment = new AlexaSignedFragment();
        fragment.setDeviceInfo(dataInfo);
        fragment.setSignedIn(isDeviceAdded());
        fragment.setSignedOut(isDeviceLinked());
        if (isDeviceAdded()) {
            ((LinkDeviceAddActivity) getActivity()).addFragment(fragment, false);
        } else if (isDeviceLinked()) {
            ((LinkDeviceAddActivity) getActivity()).addFragment(fragment, false);
        } else {
            FragmentHelper.addFragment(getActivity(), dataInfo.frameId, fragment, false);
        }
    }

    /**
     * Posting defers the fragment transaction to the main thread instead of running it inside the
     * callback.
     */
    private void postOpenSuccessPage() {
        handler.post(() -> openSuccessPage());
    }

    private void postOpenDeviceAddPage() {
        handler.post(() -> openDeviceAddPage());
    }

    /**
     * Sends the current access and refresh tokens to dataInfo.deviceItem. It re-checks the same
     * inputs as requestToken because SetTokenCallback also calls it on each retry.
     */
    private void requestSetToken() {
        if (getActivity() == null) {
            return;
        }
        if (dataInfo == null || dataInfo.deviceItem == null || amazonToken == null || profileInfo == null) {
            postOpenSuccessPage();
            return;
        }
        AlexaManager.setAccessToken(dataInfo.deviceItem, amazonToken.accessToken, amazonToken.refreshToken, tokenSetCallback);
    }

    public boolean isDeviceAdded() {
        return deviceAdded;
    }

    public boolean isDeviceLinked() {
        return deviceLinked;
    }

    /**
     * Makes one full turn about the image's centre (0.5 of its own width and height) every 1000
     * ms, repeated without end. The linear interpolator keeps the speed even instead of easing in
     * and out of each turn.
     */
    private void startLoadingAnimation() {
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnim.setDuration(1000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        loadingImage.setAnimation(rotateAnim);
    }

    public void setProfileInfo(AlexaProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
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

    @Override
    public void setListeners() {
    }

    public void setAmazonToken(AlexaLoginStatus amazonToken) {
        this.amazonToken = amazonToken;
    }

    @Override
    public void initData() {
        initState();
    }

    /**
     * Runs from onCreateView, before onActivityCreated starts the token request, so the values
     * read here are the ones that request uses. The host must be a LinkDeviceAddActivity for the
     * casts to succeed.
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        txtHint = rootView.findViewById(R.id.txt_hint);
        loadingImage = rootView.findViewById(R.id.anim_load);
        initViews(rootView);
        startLoadingAnimation();
        // When the host reports a ready connection, its stored token and profile replace anything
        // passed in through the setters. The flag is then cleared, so these values are taken only
        // once.
        if (((LinkDeviceAddActivity) getActivity()).isConnectionReady()) {
            amazonToken = ((LinkDeviceAddActivity) getActivity()).getAlexaInfo();
            profileInfo = ((LinkDeviceAddActivity) getActivity()).getAlexaProfile();
            ((LinkDeviceAddActivity) getActivity()).setConnectionReady(false);
        }
        startLoadingAnimation(rootView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onCreateView, so the views and inputs are in place when
        // the exchange starts.
        requestToken(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once and reused if the fragment's view is created again.
        // initViews still runs each time and restarts the animation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_logining, null);
        }
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    private void initState() {

    }


    class TokenCodeCallback implements AlexaManager.TokenCallback {
        private int retryCount = 0;

        @Override
        public void onTokenReceived(AlexaLoginStatus token) {
            Log.i("AMAZON_ALEXA", "getAmazonTokenByCode onSuccess");
            // Only a reply read for its access_token moves on. Any other leaves the loading page
            // with no retry and no navigation. The new tokens are copied into amazonToken, which
            // requestSetToken sends.
            if ("access_token".equals(token.tokenKey)) {
                retryCount = 0;
                amazonToken.accessToken = token.accessToken;
                amazonToken.refreshToken = token.refreshToken;
                requestSetToken();
            }
        }

        @Override
        public void onTokenError(final int error, final Exception e) {
            Log.i("AMAZON_ALEXA", "getAmazonTokenByCode onFailed " + error + " " + e.getLocalizedMessage());
            // Allows up to three retries. Failures one to three raise retryCount to 1, 2 and 3 and
            // call requestToken again, so the fourth failed attempt finds retryCount at 3 and
            // falls back to the failure page.
            if (retryCount < 3) {
                retryCount++;
                requestToken(false);
            } else {
                postOpenSuccessPage();
            }
        }
    }

    class SetTokenCallback extends EmptyCallback {
        private int retryCount = 0;

        @Override
        public void onFailure(final Exception e) {
            Log.i("AMAZON_ALEXA", "setAmazonAccessToken failure   " + e.getLocalizedMessage());
            // Uses the same limit as the exchange: four failed attempts to set the token in total
            // before the failure page is shown.
            if (retryCount < 3) {
                retryCount++;
                requestSetToken();
            } else {
                postOpenSuccessPage();
            }
        }

        @Override
        public void onSuccess(Object o) {
            Log.i("AMAZON_ALEXA", "setTokenCallback success");
            // Reset so a later run through this callback gets the full three retries again.
            retryCount = 0;
            System.gc();
            postOpenDeviceAddPage();
        }
    }
}
