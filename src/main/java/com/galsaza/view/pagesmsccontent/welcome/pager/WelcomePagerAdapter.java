package com.galsaza.view.pagesmsccontent.welcome.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.f;
import androidx.fragment.app.i;

import java.util.List;

public class WelcomePagerAdapter extends i {
    private List<Fragment> fragments ;

    public WelcomePagerAdapter(f fm, List<Fragment> fragments) {
        super(fm);
        // The list is kept by reference, so later changes to it are visible here.
        this.fragments = fragments;
    }

    @Override
    public Fragment v(int position) {
        return fragments.get(position);
    }

    @Override
    public int e() {
        // A null fragment list reports zero pages instead of throwing.
        return fragments == null ? 0 : fragments.size();
    }
}
