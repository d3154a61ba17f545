/*
 * Declares an abstract BaseAdapter subclass that adds no members of its own.
 */
package com.draverio.ui.adapter;

import android.widget.BaseAdapter;

public abstract class BaseListAdapter extends BaseAdapter {
}
