/*
 * Shows the generic error layout. Its only action, the try button, runs onBackClick, which closes
 * the hosting ContainerActivity rather than retrying anything. onCreateView inflates the layout
 * once, then finds the button before wiring its listener.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.zoundindustries.marshallvoice.R;

public class AmazonErrorFragment extends AmazonBaseFragment {
    private View rootView = null;

    private Button tryButton = null;


    private void resetState(){

    }


    private void onTryClicked(View v){
        onBackClick();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, so a recreated view reuses the same instance and
        // rebinds the button on it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_something_wrong, null);
        }
        initViews();


        setListeners();
        initData();
        bindClickListeners(rootView);
        return rootView;

    }


    @Override
    public void setListeners() {
        tryButton.setOnClickListener(v -> onTryClicked(v));
    }


    @Override
    public void initData() {
        resetState();
    }

    @Override
    public void initViews() {
        tryButton = rootView.findViewById(R.id.btn_try);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackClick() {
        // The cast requires a ContainerActivity host; when detached, nothing happens.
        if(getActivity() != null) {
            ((ContainerActivity)getActivity()).closeWithAnimation();
        }
    }

}
