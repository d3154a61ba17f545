/*
 * Shows the license page with one button that passes the host activity to
 * ExternalLinks.openWebPage. onCreateView inflates the layout only once, then on every call binds
 * the button, sets its listener, sets up the header and sets the upper-cased end user license
 * agreement string as the title. Back pops the activity's fragment back stack when the fragment is
 * attached.
 */
package com.galsaza.view.pagesmsccontent.menu.view.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.links.ExternalLinks;
import com.zoundindustries.marshallvoice.R;

public class LicenseFragment extends MenuBaseFragment {

    private Button webButton;

    /**
     * Kept between onCreateView calls so the same inflated view and button are reused; the
     * listener set in bindClicks replaces any earlier one.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_license, null);
        }
        bindViews();
        bindClicks();
        setupExtras();
        setupHeader(rootView);
        // Upper-cased here, so the string resource can stay in normal case.
        setTitle(rootView, getString(R.string.marshall_content_End_User_License_Agreement).toUpperCase());
        return rootView;
    }

    public void bindViews() {
        webButton = rootView.findViewById(R.id.btn_web);
    }

    public void bindClicks() {
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same link as the online manual row in MenuHelpFragment.
                ExternalLinks.openWebPage(getActivity());
            }
        });
    }

    public void setupExtras() {
    }

    @Override
    public void onMoreClicked() {
        super.onMoreClicked();
    }

    @Override
    public void onBackClicked() {
        // Base handling first, then the pop, which is skipped if getActivity returns null.
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
