package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The transaction helpers, through the fragment library's real calls. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHelperTest {
    private FragmentActivity activity;
    private int frameId;

    @Before
    public void startActivityWithOneFrame() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frameId = View.generateViewId();
        frame.setId(frameId);
        activity.setContentView(frame);
    }

    @Test
    public void addFragmentReplacesThePageAndPopBackStackBringsItBack() {
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        FragmentHelper.addFragment(activity, frameId, first, true);
        FragmentHelper.addFragment(activity, frameId, second, true);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentManager manager = activity.getSupportFragmentManager();
        assertSame(second, manager.findFragmentById(frameId));
        assertFalse(first.isAdded());
        assertEquals(2, manager.getBackStackEntryCount());

        FragmentHelper.popBackStack(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, manager.findFragmentById(frameId));
        assertEquals(1, manager.getBackStackEntryCount());
    }

    @Test
    public void replaceFragmentAddsOnTopOfThePageWithoutBackStack() {
        Fragment first = new Fragment();
        Fragment second = new Fragment();
        FragmentHelper.addFragmentWithAnim(activity, frameId, first, false, false);
        FragmentHelper.replaceFragment(activity, frameId, second, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isAdded());
        assertSame(second, activity.getSupportFragmentManager().findFragmentById(frameId));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
