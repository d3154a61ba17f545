/*
 * Stores a list in the private "LOCAL_CONFIG" preferences as one Gson JSON string under a
 * caller-chosen tag, and reads it back. Reads must use the same tag as the write, and reading a
 * tag that was never written yields an empty list.
 */
package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ListDataSave{
    /**
     * 保存List
     */
    public static <T> void  setDataList(Context mContext,String tag, List<T> datalist) {
    	SharedPreferences sp = mContext.getSharedPreferences("LOCAL_CONFIG", 0);
        // A null or empty list returns before anything is written, so whatever was stored earlier
        // under this tag stays in place.
        if (null == datalist || datalist.size() <= 0)
            return;

        Gson gson = new Gson();
        //转换成json数据，再保存
        String strJson = gson.toJson(datalist);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tag, strJson);
        editor.apply();
    }

    /**
     * 获取List
     */
    public static <T> List<T> getDataList(Context mContext,String tag) {
    	SharedPreferences sp = mContext.getSharedPreferences("LOCAL_CONFIG", 0);
        List<T> datalist=new ArrayList<T>();
        String strJson = sp.getString(tag, null);
        if (null == strJson) {
            return datalist;
        }
        Gson gson = new Gson();
        datalist = gson.fromJson(strJson, new TypeToken<List<Object>>() {
        }.getType());
        return datalist;

    }

}
