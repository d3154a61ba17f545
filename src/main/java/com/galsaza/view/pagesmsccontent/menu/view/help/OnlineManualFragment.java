/*
 * Hosts the online manual layout with just the shared header. onCreateView inflates the layout
 * only once, runs three empty hooks and sets up the header, and unlike the sibling pages it sets
 * no title. Back pops the host's fragment back stack when the fragment is attached.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.zoundindustries.marshallvoice.R;

public class OnlineManualFragment extends MenuBaseFragment {

    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment instance.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_online_manual, null);
        }
        bindViews();
        bindClicks();
        setupExtras();
        setupHeader(rootView);
        return rootView;
    }

    public void bindViews() {
    }

    public void bindClicks() {
    }

    public void setupExtras() {
    }

    @Override
    public void onMoreClicked() {
        super.onMoreClicked();
    }

    @Override
    public void onBackClicked() {
        super.onBackClicked();
        // Skipped when getActivity returns null after detach.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
