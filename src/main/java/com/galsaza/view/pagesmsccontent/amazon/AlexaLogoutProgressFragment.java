/*
 * Runs the Alexa logout for one device while showing a spinning image and cycling dots.
 * onCreateView inflates the layout, starts both animations in findViews and sends the request
 * through loadData, so a request goes out each time the view is created. On failure it shows a
 * toast and pops the back stack; on success it waits one second and then opens
 * AmazonSignOutFragment with the same device and flags. setDeviceInfo must be called before the
 * view is created, because logoutAlexa reads deviceInfo.deviceItem without a null check.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AlexaLogoutProgressFragment extends AmazonBaseFragment {
    DataInfo deviceInfo = null;
    private boolean isSignedIn = false;
    private boolean isSignedOut = false;
    private View rootView = null;
    private Resources resources;
    /**
     * Bound to the Looper of the thread that creates the fragment; the delayed move to the
     * sign-out page runs there.
     */
    private Handler handler = new Handler();
    private ImageView animImage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void logoutAlexa() {

        AlexaManager.logOut(deviceInfo.deviceItem, new EmptyCallback() {
            @Override
            public void onFailure(Exception e) {
                AppLogger.e("AMAZON_ALEXA", "alexaLogOut onFailure ");

                WAApplication.instance.showToast(getActivity(), true, StringDrawableResolver.resolveString("alexa_Log_out_failed") + " Code = " + -1003);

                if (getActivity() != null) {
                    // The same popBackStack() call that FragmentHelper.popBackStack makes, guarded in
                    // case the fragment is no longer attached.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onSuccess(Object result) {
                AppLogger.e("AMAZON_ALEXA", "alexaLogOut success");

                // navigateToSignOut checks getActivity() itself, since the fragment can be
                // detached by the time the 1000 ms delay ends.
                handler.postDelayed(() -> navigateToSignOut(), 1000);
            }

            private void navigateToSignOut() {
                if (getActivity() == null) {
                    return;
                }

                AmazonSignOutFragment alexaLogoutSuccess = new AmazonSignOutFragment();
                // isSignedIn is passed to setEnabled and isSignedOut to setConfirmed on the
                // sign-out page.
                alexaLogoutSuccess.setDataInfo(deviceInfo);
                alexaLogoutSuccess.setEnabled(isSignedIn());
                alexaLogoutSuccess.setConfirmed(isSignedOut());
                ((LinkDeviceAddActivity) getActivity()).addFragment(alexaLogoutSuccess, false);
            }
        });
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public boolean isSignedOut() {
        return isSignedOut;
    }

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setSignedIn(boolean isSignedIn) {
        this.isSignedIn = isSignedIn;
    }

    public void setSignedOut(boolean isSignedOut) {
        this.isSignedOut = isSignedOut;
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void loadData() {
        // Starting the request from loadData means it is sent during onCreateView, before the view
        // is returned.
        logoutAlexa();
    }

    @Override
    public void findViews() {
        resources = WAApplication.instance.getResources();

        animImage = rootView.findViewById(R.id.anim_load);

        initViews(rootView);
        // Needs animImage, found just above; startLoadingAnimation then finds the dots text view
        // in the same root.
        startRotationAnimation();
        startLoadingAnimation(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_logouting, null);
        }
        resources = WAApplication.instance.getResources();
        findViews();
        bindListeners();
        loadData();
        return rootView;
    }

    private void startRotationAnimation() {
        // A full turn pivoting on the image's centre (0.5 of its own width and height), repeated
        // forever at 1500 ms per turn; the linear interpolator keeps the speed constant.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1500);
        anim.setInterpolator(new LinearInterpolator());
        // setAnimation only attaches the animation; it starts when the view is next drawn.
        animImage.setAnimation(anim);
    }
}
