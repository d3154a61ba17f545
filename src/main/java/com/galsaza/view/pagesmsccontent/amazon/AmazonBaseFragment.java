/*
 * Base for the Alexa pages. Its header helpers look up the shared back, more, title and Alexa
 * image views in a page's root view, and skip any view the layout lacks. bindClickListeners routes
 * back and more taps to onBackClick and onMoreClick, which are empty here so that pages override
 * them. A handler animates loading dots, and pages call these helpers from onCreateView after
 * inflating their root.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.BaseFragment;
import com.zoundindustries.marshallvoice.R;

public class AmazonBaseFragment extends BaseFragment
{
    /**
     * Set by startLoadingAnimation and written by the dots handler, so startLoadingAnimation must
     * run before the first message.
     */
    private TextView loadingDots;
    // cycles the loading text through ".", ".." and "..." every 500 ms
    Handler dotsHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            // Each message shows the dots for its what and then posts the next. what 2 shows "..."
            // and computes 3, which wraps to 0, so the cycle is 0, 1, 2, 0. A what outside 0..2,
            // such as 5, leaves the text unchanged and still wraps the next message to 0.
            switch (msg.what)
            {
                case 0:
                    loadingDots.setText(".");
                    break;

                case 1:
                    loadingDots.setText("..");
                    break;

                case 2:
                    loadingDots.setText("...");
                    break;
            }
            int i = msg.what + 1;
            if (i >= 3)
                i = 0;
            // Each message schedules the next, so the cycle continues until this handler's
            // messages are removed.
            dotsHandler.sendEmptyMessageDelayed(i, 500);
        }
    };

    public void setMoreVisible(View rootView, boolean show)
    {
        View moreView = rootView.findViewById(R.id.vmore);
        if (moreView != null)
        {
            // GONE also frees the space the view took in the layout.
            moreView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setBackVisible(View rootView, boolean show)
    {
        View backView = rootView.findViewById(R.id.vback);
        if (backView != null)
        {
            backView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setAlexaImageVisible(View rootView, boolean show)
    {
        View alexaImg = rootView.findViewById(R.id.alexa_img);
        if (alexaImg != null)
        {
            alexaImg.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void startLoadingAnimation(View rootView)
    {
        loadingDots = rootView.findViewById(R.id.txt_point);
        // Message 0 shows "." at once and starts the 500 ms chain.
        dotsHandler.sendEmptyMessage(0);
    }

    public void setTitle(View rootView, String title)
    {
        TextView titleView = rootView.findViewById(R.id.vtitle);
        // An empty title leaves both the title view and the Alexa image untouched.
        if (titleView != null && !StringUtils.isEmpty(title))
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        ImageView alexaImg = rootView.findViewById(R.id.alexa_img);
        if (alexaImg != null)
        {
            if (!StringUtils.isEmpty(title))
            {
                // A title hides the Alexa image with INVISIBLE, so the image keeps its space in
                // the header.
                alexaImg.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void bindClickListeners(View rootView)
    {
        View backView = rootView.findViewById(R.id.vback);
        if (backView != null)
        {
            // onBackClick and onMoreClick are called virtually, so the page's overrides run.
            backView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackClick();
                }
            });
        }

        View moreView = rootView.findViewById(R.id.vmore);
        if (moreView != null)
        {
            moreView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onMoreClick();
                }
            });
        }
    }

    public void initViews(View rootView)
    {

    }

    /**
     * The root view of the pages that keep it under this name.
     */
    protected View fragmentView;

    /**
     * Binds the shared header of the page (back and more) to onBackClick and onMoreClick.
     */
    public void initCommonViews(View rootView)
    {
        // Same as bindClickListeners.
        bindClickListeners(rootView);
    }

    public void setListeners()
    {

    }

    public void loadData()
    {

    }

    public void onMoreClick()
    {

    }

    public void onBackClick()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
