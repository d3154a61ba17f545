/*
 * Shows the open-source software page with one button that passes the host activity to
 * ExternalLinks.openFossPage. onCreateView inflates the layout only once, then on every call binds
 * the button, sets its listener, sets up the header and sets the title. Back pops the activity's
 * fragment back stack, returning to the page underneath.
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

public class FossFragment extends MenuBaseFragment {

    private Button webButton;

    /**
     * Inflated once per instance; when the view is recreated, the listener is set again on the
     * same button, which replaces the earlier one.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_foss, null);
        }
        bindViews();
        bindClicks();
        setupExtras();
        setupHeader(rootView);
        setTitle(rootView, getString(R.string.marshall_content_FOSS));
        return rootView;
    }

    public void bindViews() {
        webButton = rootView.findViewById(R.id.btn_web);
    }

    public void bindClicks() {
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads getActivity at click time, so it passes the activity the fragment is
                // attached to when tapped.
                ExternalLinks.openFossPage(getActivity());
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
        // Skips the pop when the fragment is detached and getActivity returns null.
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
