/*
 * Gives welcome-flow fragments shared view behaviour: a one-to-three-dot indicator driven by a
 * self-rescheduling Handler, back and more views that forward clicks to overridable callbacks, and
 * an optional header step deferred to the first layout pass. Subclasses pass their inflated root
 * to bindDotsView and setupNavButtons, and onDestroy ends the dot loop.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class BaseWelcomeFragment extends Fragment {

    private TextView dotsView;

    /**
     * Message codes 0, 1 and 2 show one, two or three dots. Each message schedules the next one
     * 500 ms later, wrapping 2 back to 0, so a full cycle takes 1.5 s and repeats until onDestroy.
     * Any other code leaves the text unchanged but still schedules the next message.
     */
    Handler dotsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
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
            // Cycle through one to three dots
            int next = msg.what + 1;
            // Codes 0 and 1 advance by one, while 2 gives 3, which wraps to 0. Any other code also
            // re-enters the cycle: 5 gives 6, which is at least 3, so the next message is 0.
            sendEmptyMessageDelayed(next >= 3 ? 0 : next, 500);
        }
    };

    public void bindDotsView(View v) {
        dotsView = v.findViewById(R.id.txt_point);
        // Clearing pending messages first keeps a single chain running. Binding twice without this
        // would start a second chain and double the update rate.
        dotsHandler.removeCallbacksAndMessages(null);
        dotsHandler.sendEmptyMessage(0);
    }

    @Override
    public void onDestroy() {
        // Stops the chain before teardown, so no delayed message writes to the view after the
        // fragment is destroyed.
        dotsHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout, so neighbouring views keep
     * their positions. A null view, as when the layout lacks the id, is ignored.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void setBackVisible(View rootView, boolean visible) {
        View vback = rootView.findViewById(R.id.vback);
        setViewVisible(vback, visible);
    }

    protected boolean shouldTranslateHeader() {

        if (!LinkDeviceAddActivity.isTranslucentSupported()) {
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setupNavButtons(final View rootView) {
        if (shouldTranslateHeader()) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the header call runs once after the
                    // first layout pass, when sizes are known, rather than on every later layout.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinkDeviceAddActivity.translateHeaderMenu(rootView);
                }
            });
        }

        View vback = rootView.findViewById(R.id.vback);
        if (vback != null) {
            vback.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    BaseWelcomeFragment.this.onBackClicked();
                }
            });
        }

        View vmore = rootView.findViewById(R.id.vmore);
        if (vmore != null)
            vmore.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    BaseWelcomeFragment.this.onMoreClicked();
                }
            });
    }

    public void onShowHook()
    {}

    public void onHideHook()
    {}

    public void onBackClicked()
    {}

    public void onMoreClicked()
    {}
}
