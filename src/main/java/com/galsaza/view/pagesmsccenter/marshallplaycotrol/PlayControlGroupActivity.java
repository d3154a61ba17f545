/*
 * Shows one play-control page per input source of the active device in a ViewPager, with a
 * TabLayout of icons acting as the source selector. Devices whose project equals actonProject get
 * three pages (Bluetooth, Wi-Fi, line-in); all others get four, with RCA third. The tab bar holds
 * four blank, unclickable tabs on each side of the real ones, so tab position and page index
 * differ by 4 in both directions. onCreate loads deviceItem before initViews builds sourceModes,
 * the fragments and tabTitles. Listeners are attached before initPages picks the starting page
 * from the slide-menu source id.
 */
package com.galsaza.view.pagesmsccenter.marshallplaycotrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.telrorex.PlayControlFragment;
import com.google.android.material.tabs.TabLayout;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.a.PlayControlPagerAdapter;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.model.PlayControlSourceMode;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class PlayControlGroupActivity
        extends FragmentActivity {
    private ImageButton prevButton;
    private TextView titleText;
    private TabLayout tabLayout;
    private DeviceItem deviceItem;
    private ViewPager viewPager;
    private PlayControlPagerAdapter pagerAdapter;
    private List<PlayControlFragment> pageFragments;
    private PlayControlSourceMode[] sourceModes;
    private List<String> tabTitles;
    private String stanmoreProject = "Marshall_Stanmore_II_Voice";
    /**
     * Compared against deviceItem.project throughout. A match removes the RCA source, along with
     * its tab, title and page.
     */
    private String actonProject = "Marshall_Acton_II_Voice";
    /**
     * Updated from sourceModes on every page selection.
     */
    private PlayControlSourceMode currentSourceMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_control_group_activity);
        deviceItem = WAApplication.instance.activeDevice;
        initViews();
        setListeners();
        initPages();
    }

    private void onInitHook() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the slide-down animation and returns false. Every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void exitActivity() {
        finish();
        overridePendingTransition(
                R.anim.fragment_slide_stay,
                R.anim.fragment_slide_down_out
        );
    }

    /**
     * The order must match sourceModes, because onPageSelected indexes both with the same
     * position. "AUX" pairs with the line-in mode.
     */
    private List<String> buildTabTitles() {
        List<String> titles = new ArrayList<>();
        titles.add("BLUETOOTH");
        titles.add("WIFI");
        if (!deviceItem.project.equals(actonProject)) {
            titles.add("RCA");
        }
        titles.add("AUX");
        return titles;
    }

    /**
     * Also fills the sourceModes field that onPageSelected reads. fragmentCount equals the array
     * length in both branches: 3 for actonProject, otherwise 4.
     */
    private List<PlayControlFragment> buildPageFragments() {
        if (deviceItem.project.equals(actonProject)) {
            sourceModes = new PlayControlSourceMode[]{
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH,
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI,
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN
            };
        } else {
            sourceModes = new PlayControlSourceMode[]{
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_BLUETOOTH,
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_WIFI,
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_RCA,
                PlayControlSourceMode.PLAY_CONTROL_SOURCE_LINEIN
            };
        }
        
        List<PlayControlFragment> frags = new ArrayList<>();
        boolean isActonDevice = deviceItem.project.equals(actonProject);
        int fragmentCount = isActonDevice ? 3 : 4;
        
        for (int i = 0; i < fragmentCount; i++) {
            PlayControlFragment frag = new PlayControlFragment();
            frag.setSourceMode(sourceModes[i]);
            frags.add(frag);
        }
        return frags;
    }

    /**
     * Icon order follows the titles and modes. Each icon lands on tab index + 4 in initViews.
     */
    private List<Drawable> buildTabIcons() {
        List<Drawable> icons = new ArrayList<>();
        icons.add(StringDrawableResolver.getDrawable(
            WAApplication.instance,
            0,
            "draw_playcontrol_icon_bluetooth"
        ));
        icons.add(StringDrawableResolver.getDrawable(
            WAApplication.instance,
            0,
            "draw_playcontrol_icon_wifi"
        ));
        if (!deviceItem.project.equals(actonProject)) {
            icons.add(StringDrawableResolver.getDrawable(
                WAApplication.instance,
                0,
                "draw_playcontrol_icon_rca"
            ));
        }
        icons.add(StringDrawableResolver.getDrawable(
            WAApplication.instance,
            0,
            "draw_playcontrol_icon_linein"
        ));
        return icons;
    }

    /**
     * Keeps tabs and pages in sync both ways: tab to page subtracts 4, page scroll to tab adds 4.
     * Padding tabs are ignored on selection.
     */
    public void setListeners() {
        // Real tabs start at index 4; the surrounding tabs are padding
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (deviceItem.project.equals(actonProject)) {
                    // For actonProject the real tabs are 4 to 6. For example, tab 5 selects page
                    // 1, the Wi-Fi page.
                    if (tab.getPosition() > 3 && tab.getPosition() < 7) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                } else if (tab.getPosition() > 3 && tab.getPosition() < 8) {
                    viewPager.setCurrentItem(tab.getPosition() - 4);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting applies the same mapping, so tapping the current tab realigns the
                // pager.
                if (deviceItem.project.equals(actonProject)) {
                    if (tab.getPosition() > 3 && tab.getPosition() < 7) {
                        viewPager.setCurrentItem(tab.getPosition() - 4);
                    }
                } else if (tab.getPosition() > 3 && tab.getPosition() < 8) {
                    viewPager.setCurrentItem(tab.getPosition() - 4);
                }
            }
        });
        
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitActivity();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int pixelOffset) {
                // Page 0 scrolls the indicator to tab 4, the first real tab.
                tabLayout.setScrollPosition(position + 4, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes sourceModes and tabTitles directly, so the title shown
                // always comes from the same index as the mode.
                if (deviceItem.project.equals(actonProject)) {
                    if (position >= 0 || position < 3) {
                        setCurrentMode(sourceModes[position]);
                    }
                    titleText.setText(tabTitles.get(position));
                } else {
                    if (position >= 0 || position < 4) {
                        setCurrentMode(sourceModes[position]);
                    }
                    titleText.setText(tabTitles.get(position));
                }
                
                // Lets the newly shown fragment refresh its whole UI.
                PlayControlFragment currentFrag = pagerAdapter.getItem(position);
                if (currentFrag != null) {
                    currentFrag.updateUIAll();
                }
            }
        });
    }

    public void initPages() {
        // Runs after setListeners, so the page chosen here passes through onPageSelected and
        // updates the mode and title.
        onInitHook();
        selectPageFromMenu();
    }

    public void initViews() {
        tabLayout = findViewById(R.id.vTabLayout);
        prevButton = findViewById(R.id.btn_prev);
        titleText = findViewById(R.id.vtxt_title);
        viewPager = findViewById(R.id.playcontrol_viewpager);
        
        // Fragments and sourceModes are built before the adapter, which takes the finished list.
        pageFragments = buildPageFragments();
        pagerAdapter = new PlayControlPagerAdapter(getSupportFragmentManager(), pageFragments);
        viewPager.setAdapter(pagerAdapter);
        
        List<Drawable> icons = buildTabIcons();
        // Adds icons.size() + 8 tabs: 11 for actonProject (3 icons) and 12 otherwise, leaving four
        // blank tabs before and after the icon tabs.
        for (int i = 0; i < icons.size() + 8; i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        
        for (int i = 0; i < icons.size(); i++) {
            tabLayout.getTabAt(i + 4).setIcon(icons.get(i));
        }
        
        // Tab views sit in the TabLayout's first child. Clickability is turned off outside indices
        // 4–6 (actonProject) or 4–7.
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            if (deviceItem.project.equals(actonProject)) {
                if (tabView != null && (i < 4 || i > 6)) {
                    tabView.setClickable(false);
                }
            } else if (tabView != null && (i < 4 || i > 7)) {
                tabView.setClickable(false);
            }
        }
        
        tabTitles = buildTabTitles();
        // Only page 0's title is set here; later titles come from onPageSelected.
        titleText.setText(tabTitles.get(0));
    }

    public void selectPageFromMenu() {
        int sourceId = MenuSlideManager.getInstance().getSlideModel().getSourceId();
        // A source id of -1 opens page 1, the Wi-Fi page.
        if (sourceId == -1) {
            viewPager.setCurrentItem(1);
        } else if (sourceId == 5) {
            if (!deviceItem.project.equals(actonProject)) {
                viewPager.setCurrentItem(2);
            }
        } else if (sourceId == 1) {
            if (deviceItem.project.equals(actonProject)) {
                viewPager.setCurrentItem(2);
            } else {
                viewPager.setCurrentItem(3);
            }
        } else if (sourceId == 2) {
            viewPager.setCurrentItem(0);
        }
    }

    public void setCurrentMode(PlayControlSourceMode sourceMode) {
        currentSourceMode = sourceMode;
    }
}
