/*
 * Shows the help menu with three rows: quick guide, online manual and contact. onCreateView
 * inflates the layout only once, then on every call builds a new adapter, wires the row clicks and
 * sets the header and title. Row clicks either ask HomeLeftMenuActivity to show a page or open a
 * web link through ExternalLinks. A private helper instead launches ContainerActivity with a
 * fragment tag extra and a slide transition. Back closes the whole host activity.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuItem;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuListAdapter;
import com.galsaza.view.pagesmsccontent.menu.links.ExternalLinks;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class MenuHelpFragment extends MenuBaseFragment {

    private View rootView = null;

    private ListView list;
    private MenuListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_help, null);
        }
        setupList();
        bindItemClicks();
        setupExtras();
        setupHeader(rootView);
        setTitle(rootView, getString(R.string.marshall_content_Help));
        return rootView;
    }

    /**
     * Returns early when detached, because both startActivity and overridePendingTransition need
     * the activity.
     */
    private void openSpotifyInstructions() {
        if (getActivity() == null) {
            return;
        }
        // ContainerActivity receives the screen to show through the FRAGMENT_TAG extra.
        getActivity().startActivity(new Intent(getActivity(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "spotify_instructions"));
        // Called right after startActivity so it applies to that launch: the new screen slides in
        // from the right while the current one stays in place.
        getActivity().overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_stay);
    }

    /**
     * Rows in position order: guide 0, manual 1, contact 2; the switch in bindItemClicks depends
     * on this order.
     */
    private List<MenuItem> buildItems() {
        List<MenuItem> items = new ArrayList<>();

        String guide = getString(R.string.marshall_content_Quick_Guide);

        MenuItem guideItem = new MenuItem(guide, "",
                "", true, false, false, false, false);

        String quickGuide = getString(R.string.marshall_content_Online_Manual);
        MenuItem manuallItem = new MenuItem(quickGuide, "",
                "", true, false, false, false, false);

        String contactText = getString(R.string.marshall_content_Contact);
        MenuItem contactItem = new MenuItem(
                contactText, "",
                "",
                true, false, false, false, false);

        items.add(guideItem);
        items.add(manuallItem);
        items.add(contactItem);

        return items;
    }

    public void setupList() {
        list = rootView.findViewById(R.id.setting_list);
        adapter = new MenuListAdapter(buildItems(), getActivity());
        // Each onCreateView call builds new items and a new adapter for the same ListView.
        list.setAdapter(adapter);
    }

    public void bindItemClicks() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows the quick guide page, 1 opens the web link, 2 shows the contact
                // page and 3 calls openSpotifyInstructions; the page cases cast the host to
                // HomeLeftMenuActivity.
                switch (position) {
                    case 0:
                        ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_QUICK_GUIDE);
                        break;
                    case 1:
                        ExternalLinks.openWebPage(getActivity());
                        break;
                    case 2:
                        ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_CONTACT);
                        break;
                    case 3:
                        openSpotifyInstructions();
                        break;
                }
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
        super.onBackClicked();
        // Closes the host only while attached; the base handling has already run.
        if (getActivity() != null) {
            ((HomeLeftMenuActivity) getActivity()).closeActivity();
        }
    }
}
