/*
 * Wraps a list of play-control fragments for a view pager; getCount reports the list size (0 for a
 * null list), and getItem folds any position, including negative ones, back into the list.
 */
package com.galsaza.view.pagesmsccenter.marshallplaycotrol.a;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.telrorex.PlayControlFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * tablayout与viewpager适配
 */
public class PlayControlPagerAdapter extends FragmentPagerAdapter {
    private List<PlayControlFragment> items = new ArrayList<>();

    public PlayControlPagerAdapter(FragmentManager fm, List<PlayControlFragment> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public PlayControlFragment getItem(int position) {
        // wraps the position into the range of the list, also for negative positions
        int pagerPosition = (items.size() + position % items.size()) % items.size();
        return items == null ? null : items.get(pagerPosition);
    }
}
