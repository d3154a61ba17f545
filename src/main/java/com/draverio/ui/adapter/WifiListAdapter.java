/*
 * Shows scanned Wi-Fi access points as rows with a signal icon, a lock icon for secured networks
 * and the decoded SSID, and highlights the chosen network. Callers supply the scan list with
 * setWifiList and mark a network with setSelectedName. getView reads both each time a row is
 * drawn, so the list must be redrawn, for example with notifyDataSetChanged, after either one
 * changes. SSIDs are stored as hex and turned into text with ByteUtils.hexToText before display.
 */
package com.draverio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.model.ApScanItem;
import com.galsaza.utils.ByteUtils;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * 1.首先继承BaseAdapter类
 * 2.定义相应的构造函数
 * 3.重写getCount ,getItem,getItemId,getView等四个方法
 * 4.getView方法要引入相应的布局文件
 * 5.定义一个内部类封装对象
 */
public class WifiListAdapter extends BaseAdapter {
    Context context;
    /**
     * Starts empty, so getCount returns 0 before any list is set. setWifiList replaces the
     * reference rather than copying the items.
     */
    List<ApScanItem> wifiList = new ArrayList<>();
    String selectedName = null;

    public List<ApScanItem> getWifiList() {
        return wifiList;
    }

    public void setWifiList(List<ApScanItem> wifiList) {
        this.wifiList = wifiList;
    }

    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
    }
    
    public WifiListAdapter(Context context) {
        this.context = context;

    }


    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when the list is reordered.
        return position;
    }


    /**
     * -1 matches no position. A row also gets the selected colour when selectedName equals its
     * ssid as stored (hex) or as shown.
     */
    private int selectedPosition = -1;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiViewHolder holder = null;
        // The returned view is either the recycled view or a newly inflated row whose tag holds a
        // new holder.
        View wifiView = convertView;
        if (convertView == null) {
            holder = new WifiViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.item_wifi_config_new_ui, null);
            //获得View里面的控件
            holder.iconLevel = view.findViewById(R.id.wifi_level);
            holder.nameText = view.findViewById(R.id.wifi_name);
            holder.lockIcon = view.findViewById(R.id.iv_lock);
            view.setTag(holder);

            wifiView = view;
        } else {
            holder = (WifiViewHolder) convertView.getTag();
        }
        //获取对应的数据
        ApScanItem wifiInfo = wifiList.get(position);
        //给控件赋值
        if(wifiInfo.encry.equals("NONE")){
            holder.lockIcon.setVisibility(View.GONE);
        }else{
            holder.lockIcon.setVisibility(View.VISIBLE);
        }
        if(holder.lockIcon!=null){
            holder.lockIcon.setBackgroundResource(R.drawable.deviceaddflow_wifisetup_001);
        }

        int nSingal = wifiInfo.rssi;
        // Maps rssi onto four icons in steps of 25: below 25, 25 to 49, 50 to 74, and 75 or more.
        // For example, rssi 60 picks the third icon. Any negative value lands in the lowest band.
        int nLevel = R.drawable.deviceaddflow_wifisetup_006;
        if(nSingal<25){
            nLevel = R.drawable.deviceaddflow_wifisetup_006;
        }else if(nSingal<50){
            nLevel = R.drawable.deviceaddflow_wifisetup_004;
        }else if(nSingal<75){
            nLevel = R.drawable.deviceaddflow_wifisetup_003;
        }else{
            nLevel = R.drawable.deviceaddflow_wifisetup_002;
        }
        holder.iconLevel.setBackgroundResource(nLevel);
        holder.iconLevel.setVisibility(View.VISIBLE);
        String name = ByteUtils.hexToText(wifiInfo.ssid);
        holder.nameText.setText(name);
        int nSelected = context.getResources().getColor(R.color.white);
        int nNormal = ThemeColors.textColor;
        // The else branch matters because recycled rows keep the colour they last had, so without
        // it a reused view could stay highlighted.
        if(position==selectedPosition || (selectedName != null && (selectedName.equals(wifiInfo.ssid) || selectedName.equals(name)))){
            holder.nameText.setTextColor(nSelected);
        }else{
            holder.nameText.setTextColor(nNormal);
        }
        return wifiView;
    }

    //定义一个封装类
    public final class WifiViewHolder {
        //定义控件
        public ImageView iconLevel;
        public TextView nameText;
        public ImageView lockIcon;
    }

}
