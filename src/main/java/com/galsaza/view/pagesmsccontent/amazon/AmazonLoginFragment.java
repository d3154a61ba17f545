/*
 * Runs the voice assistant account sign-in inside a WebView and hands the resulting authorization
 * code to AlexaLoggingInFragment. On the first onResume, startLogin shows a loading dialog and
 * posts message 1, which builds the authorize URL from profileInfo and loads it; without a profile
 * it skips the web step and opens AlexaLoggingInFragment with no token. AlexaWebViewClient then
 * watches navigation. A redirect carrying a code parameter ends the flow, an access_denied error
 * pops back, and a load error shows the refresh view, whose click runs startLogin again. The
 * shared loadingStarted and pageReloaded flags decide when the dialog is hidden.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import config.AppConfig;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galsaza.action.log.debug.DebugLog;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaLoginStatus;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.view.pagesmsccontent.FragmentHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

public class AmazonLoginFragment extends AmazonBaseFragment {

    public View rootView;
    public Resources resources = null;
    TextView refreshView;
    WebSettings webSettings = null;
    AlexaLoginStatus authInfo = null;
    DataInfo dataInfo = null;
    AlexaProfileInfo profileInfo = null;
    private WebView webView = null;

    private boolean linkFlow = false;

    private boolean fromLinkDevice = false;

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructs the fragment. Posting the message instead of loading directly defers
     * the URL load to a later turn of that looper.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    // url有了，loadurl请求登陆
                    AlexaProfileInfo info = profileInfo;
                    // Without a profile no authorize URL can be built, so the dialog just shown by
                    // startLogin is closed and the next screen gets a null token and profile.
                    if (info == null) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        AlexaLoggingInFragment loggingIn = new AlexaLoggingInFragment();
                        loggingIn.setDataInfo(dataInfo);
                        loggingIn.setAmazonToken(null);
                        loggingIn.setProfileInfo(null);
                        loggingIn.setDeviceAdded(isFromLinkDevice());
                        loggingIn.setDeviceLinked(isLinkFlow());

                        if (isFromLinkDevice()) {
                            ((LinkDeviceAddActivity) getActivity()).addFragment(loggingIn, true);
                        } else {
                            FragmentHelper.addFragment(getActivity(), dataInfo.frameId, loggingIn, false);
                        }
                        return;
                    }

                    // The URL is assembled by appending, in order, client_id, a fixed scope, the
                    // already percent-encoded scope_data pieces with profileInfo.name and
                    // profileInfo.dsn inserted as they are, then response_type and redirect_uri.
                    String clientId = String.format(AppConfig.signInAuthorizeUrl + "?client_id=%s", info.client_id);
                    String scope = "&scope=alexa%3Aall";
                    String scope_data = "&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22";
                    String productId = clientId + scope + scope_data + profileInfo.name;
                    String scope_device = productId + "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22";
                    String serial_number = scope_device + profileInfo.dsn;
                    String type = serial_number + "%22%7D%7D%7D";
                    String code = type + "&response_type=code&redirect_uri=";

                    try {
                        // profileInfo.url is URL-decoded before it is used as redirect_uri. If
                        // decoding throws UnsupportedEncodingException, the stack trace is printed
                        // and the URL is loaded with an empty redirect_uri.
                        code += URLDecoder.decode(profileInfo.url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    DebugLog.logTagged("AMAZON_ALEXA", "FragAmazonAlexaLogin url:  " + code);

                    webView.loadUrl(code);
                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     * Does nothing unless dataInfo and its deviceItem are set. Setting loadingStarted here makes
     * the first onPageStarted take its else branch and set pageReloaded, which is what later lets
     * onPageFinished hide the dialog.
     */
    private synchronized void startLogin() {
        if (dataInfo == null || dataInfo.deviceItem == null) return;
        loadingStarted = true;
        setLoading(true);

        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    /**
     * Wraps the code in a new AlexaLoginStatus. It passes that status and profileInfo to
     * AlexaLoggingInFragment and also stores both on the activity, so the casts require a
     * LinkDeviceAddActivity host even when the fragment is added through FragmentHelper.
     * fromLinkDevice feeds setDeviceAdded and chooses how the fragment is added, while linkFlow
     * feeds setDeviceLinked.
     */
    private void onAuthCodeReceived(String authCode) {
        DebugLog.logTagged("AMAZON_ALEXA", "FragAmazonAlexaLogin onPageFinished code received");
        authInfo = new AlexaLoginStatus();
        authInfo.authCode = authCode;

        AlexaLoggingInFragment loggingIn = new AlexaLoggingInFragment();
        loggingIn.setDataInfo(dataInfo);
        loggingIn.setAmazonToken(authInfo);
        loggingIn.setProfileInfo(profileInfo);
        loggingIn.setDeviceAdded(isFromLinkDevice());
        loggingIn.setDeviceLinked(isLinkFlow());

        ((LinkDeviceAddActivity) getActivity()).setAlexaInfo(authInfo);
        ((LinkDeviceAddActivity) getActivity()).setAlexaProfile(profileInfo);

        if (isFromLinkDevice()) {
            ((LinkDeviceAddActivity) getActivity()).addFragment(loggingIn, true);
        } else {
            FragmentHelper.addFragment(getActivity(), dataInfo.frameId, loggingIn, false);
        }
    }

    private void setLoading(boolean loading) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), loading, null);
    }

    /**
     * Pops the top back stack entry; this is reached when the page navigates to an access_denied
     * error.
     */
    public void goBack(){
        if (isFromLinkDevice()) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public boolean isFromLinkDevice() {
        return fromLinkDevice;
    }

    public boolean isLinkFlow() {
        return linkFlow;
    }

    public void setDataInfo(DataInfo deviceItem) {
        dataInfo = deviceItem;
    }

    public void setFromLinkDevice(boolean b) {
        this.fromLinkDevice = b;
    }

    public void setLinkFlow(boolean b) {
        this.linkFlow = b;
    }

    public void setProfileInfo(AlexaProfileInfo deviceInfo) {
        profileInfo = deviceInfo;
    }

    @Override
    public void setListeners() {
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        refreshView = rootView.findViewById(R.id.tv_refresh);
        webView = rootView.findViewById(R.id.id_webView);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new AlexaWebViewClient());
        // Both flags are reset whenever the view is built, so a rebuilt view starts the dialog
        // logic from scratch.
        pageReloaded = false;
        loadingStarted = false;
    }

    @Override
    public void onMoreClick() {
        super.onMoreClick();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_login, null);
        }
        initViews();

        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;
    }


    /**
     * Starts true so that only the first onResume starts the login; later resumes leave the page
     * as it is.
     */
    private boolean pendingLoad = true;

    public boolean pageReloaded = false;
    public boolean loadingStarted = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!pendingLoad) return;
        startLogin();
        pendingLoad = false;
    }


    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity()!=null)
        {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    final class AlexaWebViewClient extends WebViewClient {
        String errorParam = "&error=access_denied";
        String codeParam = "code";
        String scopeParam = "scope";
        boolean errorHandled = false;
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DebugLog.logTagged("AMAZON_ALEXA","onPageFinished");
            // Trace from startLogin: loadingStarted is already true, so the first onPageStarted
            // sets pageReloaded and this first finish hides the dialog. If the flags were reset
            // and no startLogin ran, the first start shows the dialog instead, and only a second
            // page start allows a finish to hide it.
            if(pageReloaded){
                setLoading(false);
            }

            DebugLog.logTagged("AMAZON_ALEXA", "onPageFinished   " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logTagged("AMAZON_ALEXA","onPageStarted");
            refreshView.setVisibility(View.GONE);
            super.onPageStarted(view, url, favicon);
            if(!loadingStarted){
                loadingStarted = true;
                setLoading(true);
            }else {
               pageReloaded = true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DebugLog.logTagged("AMAZON_ALEXA","onReceivedError："+errorCode+", description: "+description+", failingUrl : "+failingUrl);
            setLoading(false);
            // The refresh view is the recovery path after an error; its click calls startLogin
            // again.
            refreshView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logTagged("AMAZON_ALEXA","shouldOverrideUrlLoading");
            // Both substrings must appear, so a code= without &scope= falls through to the error
            // check. The substring test can also match inside another parameter name, so the loop
            // confirms a parameter named exactly code. If none is found, the URL goes to the
            // default handling without the access_denied check. Returning true keeps the WebView
            // from loading the redirect.
            if(url.contains(codeParam+"=") && url.contains("&"+scopeParam+"=")){
                Uri uri = Uri.parse(url);
                Set<String> queries = uri.getQueryParameterNames();
                for (String name:queries) {
                    if(name.equals(codeParam)){
                        String code = uri.getQueryParameter(codeParam);
                        onAuthCodeReceived(code);
                        return true;
                    }
                }
            }else if(url.contains(errorParam)){
                goBack();
                return true;
            }



            return super.shouldOverrideUrlLoading(view, url);

        }
    }
}
