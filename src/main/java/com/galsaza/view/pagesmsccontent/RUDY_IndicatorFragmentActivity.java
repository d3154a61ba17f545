package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows the tabs that subclasses supply, one fragment a page, in a pager.
 */
public abstract class RUDY_IndicatorFragmentActivity extends FragmentActivity {

    protected View rootView;
    protected RUDY_ViewPagerCompat mPager;
    protected final List<TabInfo> mTabs = new ArrayList<TabInfo>();

    /**
     * One tab: its id (what navigate takes), its name and its fragment's class.
     */
    public static class TabInfo {
        public int id;
        public String name;
        public Class<?> clss;
        public Fragment fragment;

        public TabInfo(int id, String name, Class<?> clss) {
            this.id = id;
            this.name = name;
            this.clss = clss;
        }
    }

    /**
     * Adds the tabs to the list and returns the id of the tab shown first.
     */
    protected abstract int supplyTabs(List<TabInfo> indicators);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indicator_pager);
        rootView = findViewById(R.id.layout_indicator_root);
        mPager = findViewById(R.id.pager);
        int first = supplyTabs(mTabs);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                TabInfo tab = mTabs.get(position);
                tab.fragment = getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), tab.clss.getName());
                return tab.fragment;
            }

            @Override
            public int getCount() {
                return mTabs.size();
            }
        });
        mPager.setOffscreenPageLimit(Math.max(1, mTabs.size()));
        navigate(first);
    }

    /**
     * Shows the tab with the given id; an id that no tab has is ignored.
     */
    public void navigate(int id) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).id == id) {
                mPager.setCurrentItem(i, false);
                return;
            }
        }
    }
}
