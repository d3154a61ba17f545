/*
 * Receives the result of one album-art bitmap load started by DeviceListAdapter.loadAlbumArt and
 * moves the image change onto the UI thread. It keeps the adapter, the row's DeviceItem, its
 * ViewHolder and a fallback drawable id, which the posted runnables read. onSuccess posts a
 * SetBitmapRunnable and onError posts a SetDefaultImageRunnable, each through runOnUiThread on the
 * adapter's context cast to Activity.
 */
package com.draverio.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.utils.glide.BitmapLoadingListener;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

class AlbumArtListener implements BitmapLoadingListener {
    final DeviceListAdapter adapter;
    final DeviceItem item;
    final DeviceListAdapter.ViewHolder holder;
    final int defaultImageRes;

    AlbumArtListener(DeviceListAdapter adapter, DeviceItem item, DeviceListAdapter.ViewHolder holder, int defaultImageRes) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.defaultImageRes = defaultImageRes;
    }

    @Override
    public void onError() {
        Log.e("PLAYER-UI", "loadMasterImageSyn onFillDefault");
        DeviceItem masterItem = WAApplication.instance.activeDevice;
        if (masterItem == null) {
            return;
        }
        // The fallback image is posted only when WAApplication has an activeDevice with a
        // non-empty uuid and this row's uuid is non-empty as well.
        if (TextUtils.isEmpty(masterItem.uuid)) {
            return;
        }
        if (TextUtils.isEmpty(item.uuid)) {
            return;
        }

        ((Activity)adapter.context).runOnUiThread(new SetDefaultImageRunnable(this));
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        DeviceItem masterItem =  WAApplication.instance.activeDevice;
        if (item == null || masterItem == null) {
            return;
        }
        Activity root = (Activity)adapter.context;
        if (root == null) {
            return;
        }
        root.runOnUiThread(new SetBitmapRunnable(this, bitmap));
    }

}
