package com.galsaza.view.pagesmsccontent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.f;
import androidx.fragment.app.k;

import com.zoundindustries.marshallvoice.R;

/**
 * Static helpers that each build one transaction from a() and commit it with i(). Each one returns
 * silently when the activity, r() or a() gives null.
 */
public class FragmentHelper
{
    /**
     * Same steps as addFragment, except that q() gets the four slide animations only when isAnima
     * is true.
     */
    public static void addFragmentWithAnim(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack, boolean isAnima)
    {
        if (activity == null)
        {
            return;
        }

        f fragmentManager = activity.r();

        if (fragmentManager == null)
        {
            return;
        }

        k fragmentTransaction = fragmentManager.a();

        if (fragmentTransaction == null)
        {
            return;
        }

        if (isAnima)
        {
            fragmentTransaction.q(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_left_out,
                    R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_right_out);
        }
        fragmentTransaction.o(containerViewId, fragment);

        // f(null) runs only when addToBackStack is true, and the name it passes is always null.
        if (addToBackStack)
        {
            fragmentTransaction.f(null);
        }

        fragmentTransaction.i();
    }

    public static void addFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack)
    {
        if (activity == null)
        {
            return;
        }

        f fragmentManager = activity.r();

        if (fragmentManager == null)
        {
            return;
        }

        k fragmentTransaction = fragmentManager.a();

        if (fragmentTransaction == null)
        {
            return;
        }

        fragmentTransaction.q(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_out,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_out);
        fragmentTransaction.o(containerViewId, fragment);

        if (addToBackStack)
        {
            fragmentTransaction.f(null);
        }

        fragmentTransaction.i();
    }

    /**
     * Same steps as addFragment, with b() in place of o().
     */
    public static void replaceFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack)
    {
        if (activity == null)
        {
            return;
        }

        f fragmentManager = activity.r();

        if (fragmentManager == null)
        {
            return;
        }

        k fragmentTransaction = fragmentManager.a();

        if (fragmentTransaction == null)
        {
            return;
        }

        fragmentTransaction.q(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_out,
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_out);
        fragmentTransaction.b(containerViewId, fragment);

        if (addToBackStack)
        {
            fragmentTransaction.f(null);
        }

        fragmentTransaction.i();
    }

    public static void clearFragments(FragmentActivity activity)
    {
    }

    /**
     * Returns silently if there is no activity or r() gives null. Otherwise it calls j(), the same
     * call AlexaLogoutProgressFragment makes when logout fails.
     */
    public static void popBackStack(FragmentActivity activity)
    {
        if (activity == null)
        {
            return;
        }

        if (activity.r() == null)
        {
            return;
        }

        activity.r().j();
    }
}
