/*
 * Progress screen that spins a loading image while subscribing the stored email to the newsletter.
 * The first onCreateView starts the spin, and the request is issued from within
 * startLoadingAnimation. Success and failure both log and then, after one second on the main
 * thread, ask the host activity to go on with goNextOrNoWifi. When no email is stored, no request
 * is sent, and nothing in this class moves the flow on.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.galsaza.action.account.EmailStore;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.utils.StringUtils;
import com.salesforce.SalesforceController;
import com.zoundindustries.marshallvoice.R;

public class SavingDetailsFragment extends BaseWelcomeFragment {
    private View rootView;

    private ImageView loadingImage;
    private Handler handler = new Handler(Looper.getMainLooper());

    public SavingDetailsFragment(){

    }

    private void subscribeDevice(){
        String email = EmailStore.getInstance().getEmail();
        // When StringUtils reports the email empty, the method returns without a request, so
        // neither callback branch runs and the spinner keeps going.
        if(StringUtils.isEmpty(email))
            return;
        SalesforceController.getInstance().subscribeToNewsletter(email, subscriptionCallback);
    }

    /**
     * Both branches act the same way, so a failed subscription does not block the flow. The
     * one-second step is posted to the main-looper handler. It checks getActivity first because
     * the fragment may be detached during the wait.
     */
    private SalesforceController.OnSalesforceResponse<String> subscriptionCallback = new SalesforceController.OnSalesforceResponse<String>() {
        @Override
        public void onSuccess(String o) {
            DebugLog.logTagged("SUBSCRIPTION_TAG","Subscription successful");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    ((WelcomeStayUpdatedActivity) getActivity()).goNextOrNoWifi();
                }
            }, 1000);
        }

        @Override
        public void onError(Throwable e) {
            DebugLog.logTagged("SUBSCRIPTION_TAG","Subscription failed:" + e);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    ((WelcomeStayUpdatedActivity) getActivity()).goNextOrNoWifi();
                }
            }, 1000);
        }
    };

    private void startSubscription(){
        subscribeDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_saving_details, null);
            bindViews();
            prepareViews();
            startLoadingAnimation();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops any one-second step already posted by the callback before the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void startLoadingAnimation(){
        // One full turn around the view's centre, at 0.5 of its width and height. Each turn takes
        // 1500 ms, repeats indefinitely, and runs at constant speed because of the linear
        // interpolator.
        RotateAnimation rotate = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0.5f);

        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1500);
        LinearInterpolator lirInterpolator=new LinearInterpolator();
        rotate.setInterpolator(lirInterpolator);

        if(loadingImage != null) {
            loadingImage.setAnimation(rotate);
        }

        loadData();

        // Because onCreateView calls this only when rootView is first created, the request is sent
        // once for each instance of this fragment.
        startSubscription();
    }

    public void bindViews() {

        loadingImage = rootView.findViewById(R.id.anim_load);
        bindDotsView(rootView);
    }

    public void prepareViews() {

    }

    private void loadData() {
    }
}
