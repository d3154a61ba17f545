/*
 * Shows a menu page that inflates its layout once. On each view creation it runs three hook
 * methods in order (initViews, setupListeners, setupContent, all empty here), then adds the base
 * class header and sets a title. Back pops the host activity's fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.menu.view.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;

public class AnalyticsFragment extends MenuBaseFragment {

    /**
     * Kept across view recreations, so returning from the back stack reuses the same inflated view
     * instead of inflating it again.
     */
    private View rootView = null;


    @Override
    public void onMoreClicked() {
        super.onMoreClicked();

    }


    @Override
    public void onBackClicked() {
        super.onBackClicked();
        // Guards against the fragment being detached when the click arrives.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null){
            rootView = inflater.inflate(R.layout.frag_menu_analytics, null);
        }
        initViews();
        setupListeners();
        setupContent();

        setupHeader(rootView);

        setTitle(rootView, getString(R.string.marshall_content_ANALYTICS));

        return rootView;
    }

    public void setupListeners(){

    }

    public void setupContent(){

    }

    public void initViews() {

    }
}
