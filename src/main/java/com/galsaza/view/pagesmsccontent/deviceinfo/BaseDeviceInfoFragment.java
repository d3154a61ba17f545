/*
 * Supplies the shared behaviour of device-info screens: it wires the header (back and more
 * buttons, title, and header translation after the first layout) and gives subclasses empty
 * onBack, onMore and update hooks to override. The fragment stays registered with McuEventHub as
 * an Observer from onCreate until onDestroy. A self-rescheduling Handler animates a one-to-three
 * dot label once startDotsAnimation supplies its TextView, and onDestroy removes the pending
 * messages, which is what stops that loop.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.action.mcu.McuEventHub;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import java.util.Observable;
import java.util.Observer;

public class BaseDeviceInfoFragment extends Fragment implements Observer
{

    private TextView dotsView;

    // Cycles the dots text every 500 ms
    Handler dotsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                dotsView.setText(".");
                break;
            case 1:
                dotsView.setText("..");
                break;
            case 2:
                dotsView.setText("...");
                break;
            }
            // msg.what is the dot count minus one, and the next value wraps after three. For
            // example, what 2 shows "..." and then schedules 0, so the text cycles . .. ... every
            // 500 ms.
            int next = msg.what + 1;
            sendEmptyMessageDelayed(next >= 3 ? 0 : next, 500);
        }
    };

    public void onMore() {
    }


    private void onBackButtonClicked(View v) {
        onBack();
    }

    public void onBack() {
    }

    private void onMoreButtonClicked(View v) {
        onMore();
    }


    /**
     * Hides with INVISIBLE rather than GONE, so the view keeps its layout space. A null view is
     * ignored for layouts that lack it.
     */
    private void setVisible(View v, boolean visible) {
        if (v == null) return;
        if (visible) v.setVisibility(View.VISIBLE);
        else v.setVisibility(View.INVISIBLE);
    }

    @TargetApi(16)
    public void setupCommonViews(View root) {
        if (shouldTranslateHeader()) {
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first callback, so the header is
                    // translated once, after the first layout pass.
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinkDeviceAddActivity.translateHeaderMenu(root);
                }
            });
        }
        // Both header buttons are optional; a layout without vback or vmore just gets no click
        // listener.
        View backView = root.findViewById(R.id.vback);
        if (backView != null) {
            backView.setOnClickListener(this::onBackButtonClicked);
        }
        View moreView = root.findViewById(R.id.vmore);
        if (moreView != null) {
            moreView.setOnClickListener(this::onMoreButtonClicked);
        }
    }

    /**
     * Header translation happens only when LinkDeviceAddActivity reports translucent support;
     * subclasses may override this to opt out.
     */
    protected boolean shouldTranslateHeader() {
        if (!LinkDeviceAddActivity.isTranslucentSupported()) {
            return false;
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object arg) {
    }

    public void setTitle(View root, String title) {
        TextView v = root.findViewById(R.id.vtitle);
        if (v != null) {
            v.setText(title);
        }
    }

    public void setBackVisible(View root, boolean visible) {
        setVisible(root.findViewById(R.id.vback), visible);
    }

    public void startDotsAnimation(View root) {
        dotsView = root.findViewById(R.id.txt_point);
        dotsHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with deleteObserver in onDestroy; hub notifications reach update only between
        // these two calls.
        McuEventHub.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        McuEventHub.getInstance().deleteObserver(this);
        // Dropping queued messages ends the dot cycle, which otherwise reposts itself and keeps
        // writing to dotsView.
        dotsHandler.removeCallbacksAndMessages(null);
    }
}
