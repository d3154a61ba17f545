/*
 * Presents five help pages in a ViewPager backed by this fragment's child manager, opening on the
 * page that matches the host activity's fragment target. initViews builds the page list and
 * adapter and picks the starting page and the knob image visibility. Only then does
 * setupPageListener attach the listener that moves the selected dot and toggles the knob image as
 * the user swipes. Page order in getFragments is the index contract used by the target mapping,
 * the index-4 checks and the dot switch. Back pops the host activity's back stack.
 */
package com.galsaza.view.pagesmsccontent.menu.view.help.knobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.MenuBaseFragment;
import com.galsaza.view.pagesmsccontent.menu.view.help.QuickGuideFragment;
import com.galsaza.view.pagesmsccontent.spotify.SpotifyInstructionsFragment;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class SpeakerKnobsFragment extends MenuBaseFragment {

    private View rootView = null;


    /**
     * Set in initViews from HomeLeftMenuActivity.getFragmentTarget(); it is compared with ==
     * against QuickGuideFragment constants, so a match needs the very same String object, not just
     * equal text.
     */
    private String pageType;

    private final int defaultPage = 4;


    /**
     * Adapter over a fixed fragment list. getCount() reports 0 when the list is null, and
     * getItem(position) returns the stored fragment at that index.
     */
    private class KnobsPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public KnobsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null list yields an empty pager instead of a NullPointerException.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance at that list index. The pager asks only for positions
            // 0 to getCount() - 1, and FragmentStatePagerAdapter calls getItem when it needs a
            // fragment for a position it has not instantiated.
            return fragments.get(position);
        }
    }


    private ViewPager viewPager;

    private KnobsPagerAdapter pagerAdapter;
    private List<Fragment> fragments;
    /**
     * Six indicator dots serve five pages; updatePageIndicators hides the sixth each time it runs.
     */
    private ImageView point1, point2, point3, point4, point5, point6;
    private View knobImage;

    /**
     * Creates fresh instances on every call and also stores the list in the field; positions are 0
     * BluetoothPairingFragment, 1 MicButtonFragment, 2 PlayPauseFragment, 3 AlexaFragment, 4
     * SpotifyInstructionsFragment.
     */
    private List<Fragment> getFragments() {
        fragments = new ArrayList<>();
        BluetoothPairingFragment bluetoothPairingFragment = new BluetoothPairingFragment();
        MicButtonFragment micButtonFragment = new MicButtonFragment();
        PlayPauseFragment playPauseFragment = new PlayPauseFragment();
        AlexaFragment alexaFragment = new AlexaFragment();
        SpotifyInstructionsFragment spotifyConnectFragment = new SpotifyInstructionsFragment();
        spotifyConnectFragment.setWithPadding(true);
        fragments.add(bluetoothPairingFragment);
        fragments.add(micButtonFragment);
        fragments.add(playPauseFragment);
        fragments.add(alexaFragment);
        fragments.add(spotifyConnectFragment);

        return fragments;
    }

    @Override
    public void onBackClicked() {
        // Does not call super.onBackClicked(); it only pops the host activity's back stack, which
        // requires an attached fragment.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                updatePageIndicators(i);
            }

            @Override
            public void onPageSelected(int i) {
                // Index 4 is the SpotifyInstructionsFragment page, where the knob image is hidden;
                // every other page shows it.
                if (i == 4) {
                    knobImage.setVisibility(View.INVISIBLE);
                } else {
                    knobImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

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
            rootView = inflater.inflate(R.layout.frag_menu_speaker_knobs, null);
        }
        // initViews runs each time, so the page list and adapter are rebuilt even when the cached
        // root view is reused.
        initViews();
        // Attached after initViews, so the setCurrentItem call there reaches no listener; that is
        // why initViews sets the knob image visibility itself.
        setupPageListener();
        setupExtras();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initViews() {
        point1 = rootView.findViewById(R.id.point_1);
        point2 = rootView.findViewById(R.id.point_2);
        point3 = rootView.findViewById(R.id.point_3);
        point4 = rootView.findViewById(R.id.point_4);
        point5 = rootView.findViewById(R.id.point_5);
        point6 = rootView.findViewById(R.id.point_6);
        knobImage = rootView.findViewById(R.id.iv_image);


        // The host must be a HomeLeftMenuActivity or this cast throws ClassCastException.
        pageType = ((HomeLeftMenuActivity) getActivity()).getFragmentTarget();

        viewPager = rootView.findViewById(R.id.vp_content);
        // The adapter gets this fragment's child manager, so nested pages follow this fragment's view.
        pagerAdapter = new KnobsPagerAdapter(getChildFragmentManager(), getFragments());
        viewPager.setAdapter(pagerAdapter);

        if (pageType == QuickGuideFragment.spotifyConnectLabel) {
            knobImage.setVisibility(View.INVISIBLE);
        } else {
            knobImage.setVisibility(View.VISIBLE);
        }

        // selectSourceLabel and playPauseLabel both open index 2, and a target matching no label
        // leaves the pager on its default, index 0. For example, spotifyConnectLabel opens index 4
        // with the knob image already hidden above.
        if (pageType == QuickGuideFragment.bluetoothPairingLabel) {
            viewPager.setCurrentItem(0);
        } else if (pageType == QuickGuideFragment.micButtonLabel) {
            viewPager.setCurrentItem(1);
        } else if (pageType == QuickGuideFragment.selectSourceLabel) {
            viewPager.setCurrentItem(2);
        } else if (pageType == QuickGuideFragment.playPauseLabel) {
            viewPager.setCurrentItem(2);
        } else if (pageType == QuickGuideFragment.alexaLabel) {
            viewPager.setCurrentItem(3);
        } else if (pageType == QuickGuideFragment.spotifyConnectLabel) {
            viewPager.setCurrentItem(4);
        }
    }

    public void setupExtras() {

    }

    /**
     * The dot whose index equals position gets menu_010 and the rest get menu_009; a position
     * outside 0 to 5 leaves all dots unchanged.
     */
    private void updatePageIndicators(int position) {
        switch (position) {
            case 0:
                point1.setImageResource(R.drawable.menu_010);
                point2.setImageResource(R.drawable.menu_009);
                point3.setImageResource(R.drawable.menu_009);
                point4.setImageResource(R.drawable.menu_009);
                point5.setImageResource(R.drawable.menu_009);
                point6.setImageResource(R.drawable.menu_009);
                break;

            case 1:
                point1.setImageResource(R.drawable.menu_009);
                point2.setImageResource(R.drawable.menu_010);
                point3.setImageResource(R.drawable.menu_009);
                point4.setImageResource(R.drawable.menu_009);
                point5.setImageResource(R.drawable.menu_009);
                point6.setImageResource(R.drawable.menu_009);
                break;

            case 2:
                point1.setImageResource(R.drawable.menu_009);
                point2.setImageResource(R.drawable.menu_009);
                point3.setImageResource(R.drawable.menu_010);
                point4.setImageResource(R.drawable.menu_009);
                point5.setImageResource(R.drawable.menu_009);
                point6.setImageResource(R.drawable.menu_009);
                break;

            case 3:
                point1.setImageResource(R.drawable.menu_009);
                point2.setImageResource(R.drawable.menu_009);
                point3.setImageResource(R.drawable.menu_009);
                point4.setImageResource(R.drawable.menu_010);
                point5.setImageResource(R.drawable.menu_009);
                point6.setImageResource(R.drawable.menu_009);
                break;

            case 4:
                point1.setImageResource(R.drawable.menu_009);
                point2.setImageResource(R.drawable.menu_009);
                point3.setImageResource(R.drawable.menu_009);
                point4.setImageResource(R.drawable.menu_009);
                point5.setImageResource(R.drawable.menu_010);
                point6.setImageResource(R.drawable.menu_009);
                break;

            case 5:
                point1.setImageResource(R.drawable.menu_009);
                point2.setImageResource(R.drawable.menu_009);
                point3.setImageResource(R.drawable.menu_009);
                point4.setImageResource(R.drawable.menu_009);
                point5.setImageResource(R.drawable.menu_009);
                point6.setImageResource(R.drawable.menu_010);
                break;
        }
        // Runs after every switch, even for an unmatched position, so the sixth dot stays gone
        // whichever page is shown.
        point6.setVisibility(View.GONE);
    }
}
