/*
 * Lists the quick guide topics; tapping one hands that row's title to HomeLeftMenuActivity and
 * then shows the MENU_SPEAKER_KNOBS page, so that page learns the topic from the title text.
 * setupList must run before buildItems, because it fills the static label fields from string
 * resources and buildItems reads them. The built rows stay in the items field, so the click
 * handler can map a position back to its row.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuItem;
import com.galsaza.view.pagesmsccontent.menu.adapter.MenuListAdapter;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class QuickGuideFragment extends MenuBaseFragment {

    private View rootView = null;

    private ListView list;
    private MenuListAdapter adapter;

    /**
     * The same list given to the adapter; the click handler indexes it by position, so it must
     * keep the order the ListView shows.
     */
    private List<MenuItem> items;

    /**
     * Static, so shared by every instance and overwritten by each setupList call; null until
     * setupList first runs.
     */
    public static String bluetoothPairingLabel;
    public static String micButtonLabel;
    public static String selectSourceLabel;
    public static String playPauseLabel;
    public static String alexaLabel;
    public static String spotifyConnectLabel;


    /**
     * Rows in position order: pairing 0, mic 1, play 2, then the two remaining labels at 3 and 4.
     */
    private List<MenuItem> buildItems() {
        List<MenuItem> items = new ArrayList<>();

        // Reads the static label at build time, so it must already hold its resolved string.
        MenuItem bluetooth = new MenuItem(bluetoothPairingLabel,
                "",
                "",
                true, false, false, false, false);

        MenuItem mic;

        mic = new MenuItem(micButtonLabel,
                "",
                "",
                true, false, false, false, false);

        // Built but not added to the list.
        new MenuItem(
                selectSourceLabel,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        MenuItem play = new MenuItem(
                playPauseLabel,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        MenuItem alexa = new MenuItem(
                alexaLabel,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        MenuItem spotify = new MenuItem(
                spotifyConnectLabel,
                "",
                "",
                true,
                false,
                false,
                false,
                false);

        items.add(bluetooth);
        items.add(mic);
        items.add(play);
        items.add(alexa);
        items.add(spotify);

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_menu_guide, null);
        }
        setupList();
        bindItemClicks();
        setupExtras();
        setupHeader(rootView);
        setTitle(rootView, getString(R.string.marshall_content_Quick_Guide).toUpperCase());
        return rootView;
    }

    /**
     * Resolves all six labels on every onCreateView, which keeps them in the current locale before
     * buildItems copies them into rows.
     */
    public void setupList() {
        bluetoothPairingLabel = getString(R.string.marshall_content_Bluetooth_pairing);
        micButtonLabel = getString(R.string.marshall_content_Mic_Button);
        selectSourceLabel = getString(R.string.marshall_content_Select_sound_source);
        playPauseLabel = getString(R.string.marshall_content_Play_pause_button);
        alexaLabel = getString(R.string.marshall_content_Amazon_Alexa);
        spotifyConnectLabel = getString(R.string.marshall_content_Spotify_Connect);


        list = rootView.findViewById(R.id.setting_list);
        // Stored in the field as well as passed to the adapter, so clicks and display share one
        // list.
        items = buildItems();
        adapter = new MenuListAdapter(items, getActivity());
        list.setAdapter(adapter);
    }

    public void bindItemClicks() {
        // setFragmentTarget runs before showPage, so the target is set when the page opens; e.g.
        // tapping position 1 passes the resolved mic button label string.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((HomeLeftMenuActivity) getActivity()).setFragmentTarget(items.get(position).title);
                ((HomeLeftMenuActivity) getActivity()).showPage(HomeLeftMenuActivity.PAGETYPE.MENU_SPEAKER_KNOBS);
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
        // Base handling first, then the back-stack pop, which is skipped when the fragment is
        // detached.
        super.onBackClicked();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
