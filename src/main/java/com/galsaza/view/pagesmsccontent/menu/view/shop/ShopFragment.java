/*
 * Shows a shop page inside a WebView on a menu screen, loading AppConfig.shopUrl with JavaScript
 * enabled and the page scaled to the screen width. onCreateView inflates the layout once, then
 * binds the WebView and starts the load on every call. A private WebViewClient shows a timed
 * loading dialog when a page starts and hides it when the page finishes, and the back button
 * closes the hosting HomeLeftMenuActivity.
 */
package com.galsaza.view.pagesmsccontent.menu.view.shop;

import config.AppConfig;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;

public class ShopFragment extends MenuBaseFragment {

    private WebView webView;
    private View rootView = null;

    private void setupWebView() {
        webView.requestFocus();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);

        // The client must be set before loadUrl so that the first page's start and finish events
        // already drive the loading dialog.
        webView.setWebViewClient(new ShopWebViewClient());
        webView.loadUrl(AppConfig.shopUrl);
    }

    @Override
    public void onMoreClicked() {
        super.onMoreClicked();
    }

    @Override
    public void onBackClicked() {
        super.onBackClicked();
        // The cast requires the host to be HomeLeftMenuActivity; the null check covers a fragment
        // that is already detached.
        if(null != getActivity()) {
            ((HomeLeftMenuActivity)getActivity()).closeActivity();
        }
    }

    public void bindViewsAndLoad(){
        // rootView must already be inflated, so this is called only from onCreateView after the
        // inflate.
        webView = rootView.findViewById(R.id.web_shop);
        setupWebView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept and reused if the view is created again; it is inflated with
        // no parent, so it is not attached here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_shop, null);
        }

        // This runs on every onCreateView, even with a reused rootView, so the URL is loaded again
        // each time.
        bindViewsAndLoad();
        onViewReady();
        onDataReady();
        setupHeader(rootView);
        return rootView;
    }

    public void onViewReady(){

    }
    public void onDataReady(){}

    private class ShopWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Passing false hides the dialog that onPageStarted showed, so each page load shows
            // the dialog and then dismisses it.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the application's timed dialog with a 20000L timeout, so it also ends if
            // onPageFinished is never called.
            WAApplication.instance.showTimedDialog(getActivity(), 20000L, null);
            super.onPageStarted(view, url, favicon);
        }
    }
}
