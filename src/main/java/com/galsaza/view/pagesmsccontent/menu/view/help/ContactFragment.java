/*
 * Shows the contact page with two buttons: one passes the host activity to
 * ExternalLinks.openContactPage and the other to ExternalLinks.openSupport. onCreateView inflates
 * the layout only once into rootView, then on every call looks up the hint text and both buttons,
 * sets their listeners, sets up the header and sets the upper-cased title. Back pops the host's
 * fragment back stack when the fragment is attached.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.links.ExternalLinks;
import com.zoundindustries.marshallvoice.R;

public class ContactFragment extends MenuBaseFragment {

    private TextView hintText;
    private Button webButton;
    private Button supportButton;

    /**
     * Reused on later onCreateView calls, so bindViews finds the same views each time.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_contact, null);
        }
        bindViews();
        bindClicks();
        setupExtras();
        setupHeader(rootView);
        setTitle(rootView, getString(R.string.marshall_content_Contact).toUpperCase());
        return rootView;
    }

    public void bindViews() {
        hintText = rootView.findViewById(R.id.hint);

        webButton = rootView.findViewById(R.id.btn_web);

        supportButton = rootView.findViewById(R.id.btn_support);
    }

    /**
     * Each setOnClickListener replaces the previous one, so repeated onCreateView calls still
     * leave one listener per button.
     */
    public void bindClicks() {
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExternalLinks.openContactPage(getActivity());
            }
        });

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read at click time and passed on as the context for the support
                // link.
                ExternalLinks.openSupport(getActivity());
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
        // Base handling first; the pop runs only while the fragment is attached.
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
