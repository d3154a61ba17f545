/*
 * Runs one-shot fragment transactions on a FragmentActivity's support fragment manager, and can
 * also pop its back stack. The transaction helpers share one order: null checks on the activity,
 * the manager and the new transaction, then the slide animations, then replace() or add() into the
 * container view, then an optional addToBackStack(null), then commit(). They differ only in
 * whether the animations are optional and whether the fragments already in the container are
 * removed or kept. The Alexa pages call addFragment with deviceInfo.frameId as the container.
 */
package com.galsaza.view.pagesmsccontent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zoundindustries.marshallvoice.R;

/**
 * Static helpers that each build one transaction from beginTransaction() and commit it with commit().
 * Each one returns silently when the activity, getSupportFragmentManager() or beginTransaction()
 * gives null.
 */
public class FragmentHelper
{
    /**
     * Same steps as addFragment, except that setCustomAnimations() gets the four slide animations
     * only when isAnima is true.
     */
    public static void addFragmentWithAnim(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack, boolean isAnima)
    {
        if (activity == null)
        {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager == null)
        {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentTransaction == null)
        {
            return;
        }

        // With isAnima false no custom animations are set, so the swap runs without the slide
        // transitions.
        if (isAnima)
        {
            // setCustomAnimations must come before replace() because it applies only to operations
            // added after it. The four ids are enter, exit, popEnter and popExit, and the last two
            // play only when this entry is popped, so they matter only when addToBackStack is
            // true.
            fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_left_out,
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_right_out);
        }
        fragmentTransaction.replace(containerViewId, fragment);

        if (addToBackStack)
        {
            // A null name means the entry can be undone only by a plain popBackStack(), not by
            // popping back to a named entry.
            fragmentTransaction.addToBackStack(null);
        }

        // commit() schedules the transaction rather than running it at once, and throws
        // IllegalStateException if the activity has already saved its state.
        fragmentTransaction.commit();
    }

    public static void addFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack)
    {
        if (activity == null)
        {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager == null)
        {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentTransaction == null)
        {
            return;
        }

        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_out,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_out);
        // replace() removes every fragment currently added to this container, then adds the new
        // one.
        fragmentTransaction.replace(containerViewId, fragment);

        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    /**
     * Same steps as addFragment, with add() in place of replace().
     */
    public static void replaceFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack)
    {
        if (activity == null)
        {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager == null)
        {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentTransaction == null)
        {
            return;
        }

        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_out,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_out);
        // add() keeps the fragments already in the container, so the new one is drawn on top of
        // them and the old ones stay alive underneath.
        fragmentTransaction.add(containerViewId, fragment);

        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    public static void clearFragments(FragmentActivity activity)
    {
    }

    /**
     * Returns silently if there is no activity or getSupportFragmentManager() gives null. Otherwise it
     * calls popBackStack(), the same call AlexaLogoutProgressFragment makes when logout fails.
     */
    public static void popBackStack(FragmentActivity activity)
    {
        if (activity == null)
        {
            return;
        }

        if (activity.getSupportFragmentManager() == null)
        {
            return;
        }

        // popBackStack() is asynchronous and does nothing when the back stack is empty; only
        // transactions committed with addToBackStack(null) can be undone here.
        activity.getSupportFragmentManager().popBackStack();
    }
}
