/*
 * Shows a list of AppIcon entries as menu rows with each entry's name and icon. Row views are
 * reused through a holder kept in the view's tag.
 */
package com.draverio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.model.AppIcon;
import com.zoundindustries.marshallvoice.R;

import java.util.List;

public class MenuListAdapter extends BaseAdapter {


    public MenuListAdapter(Context context, List<AppIcon> list) {
        this.context = context;
        items = list;
    }



    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * 获取list集合的某个item
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * 获取list集合某个item的id
     */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter gives no distinct item ids.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        if (convertView == null) {
            holder = new MenuViewHolder();
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied to the row.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.menu_list_item, null);
            // 获取控件
            holder.titleText = convertView.findViewById(R.id.vtxt_title);
            holder.leftIcon = convertView.findViewById(R.id.img_left);
            // The right icon is looked up but not set in getView, so it keeps whatever the layout
            // gives it.
            holder.rightIcon = convertView.findViewById(R.id.img_right);
            convertView.setTag(holder);// 绑定ViewHolder对象
        } else { // 取出ViewHolder对象
            holder = (MenuViewHolder) convertView.getTag();
        }
        // 设置控件的数据
        holder.titleText.setText(items.get(position).name);
        holder.leftIcon.setImageDrawable(items.get(position).icon);
        return convertView;
    }
    class MenuViewHolder {
        TextView titleText;
        ImageView leftIcon;
        ImageView rightIcon;
    }

    /**
     * Both fields are set in the constructor. The list reference is kept as given, so the caller's
     * later changes appear the next time rows are drawn.
     */
    private Context context;
    private List<AppIcon> items;
}
