/*
 * Data-sharing consent step with two buttons. Next shows the saving-details step, and skip goes on
 * through goNextOrNoWifi. bindViews hides the skip button, so as shown only next can be tapped.
 * The view and its listeners are set up only on the first onCreateView.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zoundindustries.marshallvoice.R;

public class ShareDataFragment extends BaseWelcomeFragment {
    private View rootView;

    private Button nextButton;
    private Button skipButton;

    public ShareDataFragment() {
    }

    public void setButtonListeners(){
        // Skip passes over the saving-details step and lets the host choose what comes next.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeStayUpdatedActivity)getActivity()).goNextOrNoWifi();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WelcomeStayUpdatedActivity)getActivity()).showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_SAVING_DETAILS, true, true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_share_data, null);
            bindViews();
            setButtonListeners();
            setupContent();
        }

        return rootView;
    }

    public void setupContent() {
        loadData();
    }

    public void bindViews() {
        nextButton = rootView.findViewById(R.id.btn_next);
        skipButton = rootView.findViewById(R.id.btn_skip);

        // The hidden skip button keeps its click listener and its place in the layout.
        skipButton.setVisibility(View.INVISIBLE);
    }

    private void loadData() {
    }

}
