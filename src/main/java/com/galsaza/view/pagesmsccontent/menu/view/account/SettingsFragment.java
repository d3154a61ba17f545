/*
 * Builds a three-row settings list and routes row clicks by position, either to pages of the host
 * HomeLeftMenuActivity or to a separate ContainerActivity. The first row depends on whether
 * EmailStore holds an email. createSettingItems fixes the row order and records emailSubscribed,
 * and the click listener reads both, so the two must change together. The list is rebuilt on every
 * onCreateView, which refreshes the first row. Back asks the host activity to close rather than
 * popping a fragment.
 */
package com.galsaza.view.pagesmsccontent.menu.view.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsaza.action.account.EmailStore;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuItem;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuListAdapter;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends MenuBaseFragment {

    private ListView settingsList;
    private MenuListAdapter settingsAdapter;

    /**
     * Snapshot taken when the list is built: true when an email was stored, so row 0 opens the
     * subscription page instead of sign-up.
     */
    private boolean emailSubscribed;
    private View rootView = null;

    private List<MenuItem> createSettingItems() {
        List<MenuItem> settings = new ArrayList<>();

        String signupLabel;

        String email = EmailStore.getInstance().getEmail();
        // An empty stored email yields the sign-up label and false; any non-empty email yields the
        // subscription label and true.
        if (StringUtils.isEmpty(email)) {
            signupLabel = getString(R.string.marshall_content_Sign_up);
            emailSubscribed = false;
        } else {
            signupLabel = getString(R.string.marshall_content_Email_subscription);
            emailSubscribed = true;
        }

        MenuItem emailItem = new MenuItem(signupLabel, "", "", true, false, false, false, false);
        MenuItem analyticsItem = new MenuItem(getString(R.string.marshall_content_Analytics), "", "", true, false, false, false, false);
        MenuItem feedbackItem = new MenuItem("Feedback", "", "", true, false, false, false, false);


        // Insertion order sets the positions the click switch uses: 0 email, 1 analytics, 2
        // feedback.
        settings.add(emailItem);
        settings.add(analyticsItem);
        settings.add(feedbackItem);

        return settings;
    }

    /**
     * Starts ContainerActivity and passes the target through the FRAGMENT_TAG extra; getActivity()
     * must be non-null here, so call this only while the fragment is attached.
     */
    private void openFeedback() {

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("FRAGMENT_TAG", "feedback_debug");
        getActivity().startActivity(intent);
    }


    @Override
    public void onMoreClicked() {
        super.onMoreClicked();
    }


    @Override
    public void onBackClicked() {
        super.onBackClicked();


        // Asks the host, which must be a HomeLeftMenuActivity, to close itself instead of popping
        // this fragment.
        if (getActivity() != null) {
            ((HomeLeftMenuActivity) getActivity()).closeActivity();
        }
    }

    public void setupItemClicks() {
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the order in createSettingItems; a position outside 0 to 2
                // matches no case and does nothing.
                switch (position) {
                    case 0:
                        if (emailSubscribed) {
                            ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_SUBSCRIPTION);
                        } else {
                            ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_SIGN_UP);

                        }
                        break;

                    case 1:
                        ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_ANALYTICS);
                        break;

                    case 2:
                        openFeedback();
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_settings, null);
        }
        // Rebuilding the list here re-reads EmailStore each time the view is created, so the first
        // row and emailSubscribed follow the current email.
        initList();
        setupItemClicks();
        setupExtras();

        setupHeader(rootView);

        // toUpperCase() uses the default locale.
        setTitle(rootView, getString(R.string.marshall_content_Settings).toUpperCase());

        return rootView;
    }

    public void initList() {
        settingsList = rootView.findViewById(R.id.setting_list);
        settingsAdapter = new MenuListAdapter(createSettingItems(), getActivity());
        settingsList.setAdapter(settingsAdapter);
    }

    public void setupExtras() {
    }
}
