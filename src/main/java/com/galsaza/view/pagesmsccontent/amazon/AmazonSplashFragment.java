/*
 * Shows a web splash page for setting up the voice assistant and lets that page drive the flow
 * through a JavaScript bridge registered as AlexaSplashScreen. initViews builds the splash URL
 * from profileInfo, loads it and keeps a timed loading dialog up until progress reaches 100. A
 * page call to setUpAlexa checks the profile and either opens AmazonLoginFragment with the same
 * profile, dataInfo and flags, or starts ContainerActivity with FRAGMENT_TAG AMAZON_WRONG;
 * skipAlexa leaves the linking flow. setProfileInfo must be called before the view is created,
 * since initViews reads it once to build the URL.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import config.AppConfig;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class AmazonSplashFragment extends AmazonBaseFragment {

    /**
     * 传递过来的单个设备
     */
    DataInfo dataInfo = null;
    private boolean linkFlow = false;

	private boolean fromLinkDevice = false;

    private AlexaProfileInfo profileInfo;


    /**
     * Concatenates client_id and the pre-encoded scope_data fragments, with profile.name and
     * profile.dsn inserted unencoded; unlike the login URL, it carries no response_type or
     * redirect_uri.
     */
    private String  buildSplashUrl(AlexaProfileInfo profile){

       String splashUrl =  AppConfig.signInSplashUrl
                + "?client_id=" + profile.client_id
                + "&scope_data=%7B%22alexa:all%22:%7B%22productID%22%3A%22" + profile.name +"%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22" + profile.dsn +"%22%7D%7D%7D";

        return  splashUrl;
    }

    private void showWrongScreen(){

        Intent intent = new Intent(getActivity(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "AMAZON_WRONG");

        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    public boolean isLinkFlow() {
		return linkFlow;
	}

    public void setProfileInfo(AlexaProfileInfo profile){
        profileInfo = profile;
    }

    public void setDataInfo(DataInfo deviceItem) {
        dataInfo = deviceItem;
    }

    private void resetState() {
    }


    public void setFromLinkDevice(boolean b) {
       fromLinkDevice = b;
    }

	public void setLinkFlow(boolean b) {
        linkFlow = b;
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void initData() {
        resetState();
    }

    public class AlexaJsBridge{

        Context context;

        AlexaJsBridge(Context context){
            this.context = context;
        }

        private void startAlexaSetup(){
            AlexaProfileInfo profile = profileInfo;
            // A null profile turns the page's call into a no-op.
            if(profile == null) return;


            // If any one of name, client_id, client_secert or url is empty, the user is sent to
            // the error screen instead; dsn is not checked.
            if(TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(profile.client_id) || TextUtils.isEmpty(profile.client_secert) ||  TextUtils.isEmpty(profile.url)){
                showWrongScreen();
            }else {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AmazonLoginFragment loginFragment = new AmazonLoginFragment();
                        loginFragment.setProfileInfo(profile);
                        loginFragment.setDataInfo(dataInfo);
                        loginFragment.setLinkFlow(isLinkFlow());
                        loginFragment.setFromLinkDevice(isFromLinkDevice());
                        ((LinkDeviceAddActivity)getActivity()).addFragment(loginFragment, true);
                    }
                });
            }

        }

        private void returnToLinkDevice(){
            if(getActivity() == null) return;

            ((LinkDeviceAddActivity)getActivity()).exitWithAnimation();
        }

        /**
         * The null check on the activity happens later, on the UI thread, inside
         * returnToLinkDevice.
         */
        private void skipOnUiThread(){
            getActivity().runOnUiThread(()->{
                returnToLinkDevice();
            });
        }


        @JavascriptInterface
        public void setUpAlexa(String param){
            startAlexaSetup();
        }

        @JavascriptInterface
        public void skipAlexa(String param){
            skipOnUiThread();
        }

    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void initViews() {
        setTitle(rootView, "");

        // A 20,000 ms timed dialog is shown before loading; onProgressChanged shows it again on
        // every progress value below 100 and closes it at 100.
        WAApplication.instance.showTimedDialog(getActivity(), 20 * 1000L, null);
        WebView webView = rootView.findViewById(R.id.id_webView);

        webView.setWebViewClient(new WebViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl, so the first page loaded already sees the
        // AlexaSplashScreen object.
        webView.addJavascriptInterface(new AlexaJsBridge(getActivity()), "AlexaSplashScreen");

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if(newProgress == 100){
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }else {
                    WAApplication.instance.showTimedDialog(getActivity(), 20 * 1000L, null);
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        AlexaProfileInfo profile = profileInfo;
        // Without a profile, nothing is loaded.
        if(profile == null) return;
        String url = buildSplashUrl(profile);
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_splash, null);
        }
        initViews();

        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;

    }

    @Override
    public void onBackClick() {
        // After the base handling, back calls exitWithAnimation on the host, which must be a
        // LinkDeviceAddActivity, whatever fromLinkDevice is.
        super.onBackClick();

        if(getActivity() == null) return;
        ((LinkDeviceAddActivity)getActivity()).exitWithAnimation();
    }

	public boolean isFromLinkDevice() {
        return fromLinkDevice;
	}
}
