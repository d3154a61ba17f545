/*
 * Shows the About screen: a version line built from the installed package's versionName, above a
 * two-row list that opens either the open-source software page or the terms page in
 * HomeLeftMenuActivity. onCreateView inflates the layout only once, then on every call reads the
 * version, builds a fresh adapter, wires the row clicks and sets the header and the upper-cased
 * title. The row order from createItems must match the positions handled in bindClickListeners.
 * Back closes the whole host activity instead of popping a fragment.
 */
package com.galsaza.view.pagesmsccontent.menu.view.about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuItem;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuListAdapter;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends MenuBaseFragment {


    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment instance and
     * later calls re-run setup on the same views.
     */
    private View rootView = null;

    private ListView list;
    private MenuListAdapter adapter;
    private TextView versionText;

    /**
     * Returns foss at position 0 and licences at position 1; bindClickListeners maps those
     * positions to MENU_FOSS and MENU_TERMS, so reordering the adds means changing that switch
     * too.
     */
    private List<MenuItem> createItems() {
        List<MenuItem> items = new ArrayList<>();

        // Built but not added to the list.
        String eulaText = getString(R.string.marshall_content_End_User_License_Agreement);
        MenuItem eula = new MenuItem(
                eulaText,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        String fossText = getString(R.string.marshall_content_Free_and_Open_Source_Software);
        MenuItem foss = new MenuItem(
                fossText,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        String licencesText = getString(R.string.marshall_content_Terms___Conditions);
        MenuItem licences = new MenuItem(
                licencesText,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        items.add(foss);
        items.add(licences);

        return items;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_about, null);
        }
        setupViews();
        bindClickListeners();
        setupExtras();
        setupHeader(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_About).toUpperCase());
        return rootView;
    }

    public void setupViews() {
        versionText = rootView.findViewById(R.id.txt_version);

        PackageManager m = getActivity().getPackageManager();
        String pkg = getActivity().getPackageName();
        try {
            // Reads versionName for this app's own package with no flags.
            PackageInfo p = m.getPackageInfo(pkg, 0);
            String versionName = "" + p.versionName;
            // Drops everything from the last dot on, e.g. "2.3.1" becomes "2.3" and the text reads
            // the app_title string, a line break, then " ver2.3".
            versionName = versionName.substring(0, versionName.lastIndexOf("."));
            versionText.setText(
                    StringDrawableResolver.resolveString("app_title")
                    + "\n ver" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the trace is printed, the version text keeps its layout
            // value and the list below is still set up.
            e.printStackTrace();
        }

        list = rootView.findViewById(R.id.setting_list);
        // Each onCreateView call builds new items and replaces the adapter on the same ListView.
        adapter = new MenuListAdapter(createItems(), getActivity());
        list.setAdapter(adapter);
    }

    public void bindClickListeners() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow createItems: 0 opens the open-source page and 1 the terms page;
                // any other position does nothing, and the cast expects the host to be
                // HomeLeftMenuActivity.
                switch (position) {
                    case 0:
                        ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_FOSS);
                        break;
                    case 1:
                        ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_TERMS);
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
        // The base handling runs first; the host is closed only while the fragment is still
        // attached.
        super.onBackClicked();
        if (getActivity() != null) {
            ((HomeLeftMenuActivity) getActivity()).closeActivity();
        }
    }
}
