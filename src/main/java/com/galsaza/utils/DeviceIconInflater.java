/*
 * Inflater factory that builds every ImageView tag itself and, when the view's tag is "device",
 * sets an image picked from the last device's ModuleColor; all other tags are handed to the
 * activity.
 */
package com.galsaza.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.zoundindustries.marshallvoice.R;

/**
 *
 * 自定义加载设备图标factory，注意点：ImageView上必须设置tag名device
 *
 */
public class DeviceIconInflater implements LayoutInflater.Factory2 {

    private Activity activity;

    public DeviceIconInflater(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(View parent, String name, Context context,
                             AttributeSet attrs) {
        //参见LayoutInflator中createViewFromTag()方法
        //如果name值为一个View的类名"ImageView"，则创建该View
        if (TextUtils.equals(name, "ImageView")) {
            ImageView imageView = new ImageView(context, attrs);
            // The tag comes from the layout attributes passed to the constructor; ModuleColor 0
            // and 1 get their own drawables, while any other value or a null lastDevice gets the
            // default one.
            if ("device".equals(imageView.getTag())) {
                DeviceItem deviceItem = WAApplication.instance.lastDevice;
                if(deviceItem!=null&&deviceItem.devStatus.ModuleColor==0)
                    imageView.setImageResource(R.drawable.deviceaddflow_devicesetup_003);
                else if(deviceItem!=null&&deviceItem.devStatus.ModuleColor==1){
                    imageView.setImageResource(R.drawable.deviceaddflow_devicesetup_003_white);
                }
                else
                    imageView.setImageResource(R.drawable.deviceaddflow_devicesetup_001);
            }
            return imageView;
        }
        // Activity.onCreateView may return null, in which case LayoutInflater creates the view
        // itself.
        return activity.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Returning null makes LayoutInflater fall back to its own view creation for this older
        // callback.
        return null;
    }
}
