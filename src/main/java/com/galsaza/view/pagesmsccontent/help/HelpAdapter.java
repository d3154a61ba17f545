/*
 * Lists HelpMainItem names, one row per item, and passes a tapped row's position to the registered
 * OnItemClickListener. With no listener set, the tap is dropped.
 */
package com.galsaza.view.pagesmsccontent.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.List;

public class HelpAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemSelected(int index);
    }

    Context context;
    List<HelpMainItem> items = new ArrayList<>();

    OnItemClickListener listener;

    public HelpAdapter(Context context){
        super();

        this.context = context;
    }

    private void notifyItemClicked(final int position, View v){
        OnItemClickListener l = this.listener;
        if(l != null){
            l.onItemSelected(position);
        }
    }

    public void setItems(List<HelpMainItem> items){
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener l){
        this.listener =l;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView asks for no rows to bind.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the HelpMainItem at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so only a new row is inflated
        // and has its title view looked up.
        if (v == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.item_help_main, null);
            holder.titleView = v.findViewById(R.id.tv_title);

            holder.rootView = v;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final HelpMainItem item = this.items.get(position);

        holder.titleView.setText(item.name);

        // The click listener is set again on every bind, so a recycled row reports its current
        // position, not the one it was first built for.
        holder.rootView.setOnClickListener(a->{
            this.notifyItemClicked(position,a);
        });
        return v;
    }

    class ViewHolder {
        TextView titleView;

        View rootView;
    }
}
