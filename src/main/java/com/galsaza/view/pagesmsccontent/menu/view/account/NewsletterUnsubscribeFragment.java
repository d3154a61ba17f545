/*
 * Confirms or cancels a newsletter unsubscribe for the email held in EmailStore. Confirming with a
 * stored email shows a 30-second timed dialog and calls unSubscribeToNewsletter. On success the
 * stored email is cleared, the dialog closes, and the back stack is popped twice. Cancel pops
 * twice without calling the service. The view is inflated and bound only once.
 */
package com.galsaza.view.pagesmsccontent.menu.view.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.salesforce.SalesforceController;
import com.galsaza.action.account.EmailStore;
import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.http.HttpClient2;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;

public class NewsletterUnsubscribeFragment extends MenuBaseFragment {

    private View rootView;

    private Button nextButton;
    private TextView cancelButton;

    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onBackClicked() {
        // Only calls the base method; this page does not pop the back stack itself here.
        super.onBackClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_sure,null);
            bindViews();
            bindListeners();
            onViewReady();

            setupHeader(rootView);
        }
        return rootView;
    }

    public void bindViews() {
        setBackVisible(rootView, false);
        nextButton = rootView.findViewById(R.id.btn_next);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
    }

    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = EmailStore.getInstance().getEmail();
                // With no stored email the tap does nothing: no dialog and no request.
                if(StringUtils.isEmpty(email)) return;
                // Allows 30000 ms (30 s) for the unsubscribe request before the timed dialog ends
                // by itself.
                WAApplication.instance.showTimedDialog(getActivity(), 30000L, null);
                unsubscribe();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two pops remove two back-stack entries at once, the same move the success path
                // makes.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void onViewReady() {
        onViewReadyHook();
    }

    private void onViewReadyHook() {
    }

    private void unsubscribe() {
        // The email is read again from EmailStore when the request is sent, not taken from the
        // click handler.
        SalesforceController.getInstance().unSubscribeToNewsletter(
                EmailStore.getInstance().getEmail(),
                new SalesforceController.OnSalesforceResponse<String>() {

                    @Override
                    public void onSuccess(String payload) {
                        // The stored email is cleared before the activity check, so the saved
                        // state updates even if the fragment is detached.
                        EmailStore.getInstance().setEmail("");
                        // A detached fragment returns here, without touching the dialog or the
                        // back stack.
                        if (getActivity() == null) return;
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        getActivity().getSupportFragmentManager().popBackStack();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On error only the dialog closes; the stored email and this page are left
                        // as they were.
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                });
    }

    /**
     * Mirrors the sign-up page's HTTP callback. Both outcomes close the dialog and pop twice after
     * 1000 ms, and success also clears the stored email. A null response returns before any of
     * this.
     */
    private HttpClient2.ResponseCallback unsubscribeCallback = new HttpClient2.ResponseCallback() {

        @Override
        public void onFailure(Exception error) {
            DebugLog.logTagged("SUBSCRIPTION_TAG", "UnSubscription failed:" + error);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, 1000);
        }

        @Override
        public void onSuccess(Object response) {
            if (response == null) return;
            HttpResult result = (HttpResult)response;
            DebugLog.logTagged("SUBSCRIPTION_TAG", "UnSubscription successful:" + result.message);
            EmailStore.getInstance().setEmail("");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }, 1000);
        }
    };
}
