package com.galsaza.view.pagesmsccontent;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the content pages: holds the page's root view, the setup hooks that subclasses fill in,
 * and observes the app's notifiers.
 */
public class BaseFragment extends Fragment implements Observer {

    protected View rootView;

    public void findViews() {
    }

    public void initViews() {
    }

    public void bindListeners() {
    }

    public void initData() {
    }

    public void refreshTheme() {
    }

    /**
     * Pops this page's back stack entry, or finishes the activity when the stack is empty.
     */
    public void goBack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
