/*
 * Serves a caller-supplied list of fragments to a pager, where position i returns element i of the
 * list.
 */
package com.galsaza.view.pagesmsccontent.welcome.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class WelcomePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments ;

    public WelcomePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports zero pages, while getItem has no null check and indexes the list
        // directly.
        return fragments == null ? 0 : fragments.size();
    }
}
