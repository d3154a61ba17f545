/*
 * Feeds a list of MenuItem rows to a ListView, inflating one row layout for each new view and
 * reusing rows that the list hands back. getView takes the MenuItem at the requested position and
 * binds its title, content and hint text. It then shows or hides the more icon, content, toggle
 * and hint according to the item's flags. A ViewHolder kept in each row's tag caches the child
 * views, so a recycled row skips the findViewById lookups, and every row's toggle gets the one
 * checkedListener field.
 */
package com.galsaza.view.pagesmsccontent.menu.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zoundindustries.marshallvoice.R;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {

    /**
     * Row data in display order; when null, getCount reports zero and getItem returns null.
     */
    private List<MenuItem> items;
    private Activity activity;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public MenuListAdapter(List<MenuItem> items, Activity activity) {
        super();
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        MenuItem item = items.get(position);
        // A null convertView means there is no row to recycle: inflate the layout, look up the
        // five children once and store them in the tag; otherwise reuse the holder already stored
        // on the recycled view.
        if (convertView == null) {
            holder = new ViewHolder();

            view = LayoutInflater.from(activity).inflate(R.layout.item_product_main_normal, null);
            holder.title = view.findViewById(R.id.vName);
            holder.content = view.findViewById(R.id.vContent);
            holder.moreIcon = view.findViewById(R.id.vMore);
            holder.hint = view.findViewById(R.id.vHint);
            holder.toggle = view.findViewById(R.id.vonoff);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Every field is rebound on every call, because a recycled row still carries the previous
        // item's text and visibility.
        holder.title.setText(item.title);
        holder.content.setText(item.content);
        holder.hint.setText(item.hint);

        if (item.showMoreIcon) {
            holder.moreIcon.setVisibility(View.VISIBLE);
        } else {
            holder.moreIcon.setVisibility(View.GONE);
        }

        if (item.showContent) {
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }

        // The checked state is written only when the toggle is shown; a hidden toggle keeps
        // whatever state it last had.
        if (item.showToggle) {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setChecked(item.toggleChecked);
        } else {
            holder.toggle.setVisibility(View.GONE);
        }

        if (item.showHint) {
            holder.hint.setVisibility(View.VISIBLE);
            holder.hint.setText(item.hint);
        } else {
            holder.hint.setVisibility(View.GONE);
        }

        // Set on every bind, visible or not, so each row's toggle reports to whatever
        // checkedListener holds at bind time.
        holder.toggle.setOnCheckedChangeListener(checkedListener);

        return view;
    }

    /**
     * Holds the five child views of one row and lives in that row's tag between binds.
     */
    private class ViewHolder {
        public TextView title;
        public TextView content;
        public ImageView moreIcon;
        public TextView hint;
        public Switch toggle;
    }

}
