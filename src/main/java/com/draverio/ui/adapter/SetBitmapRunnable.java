/*
 * Runs on the UI thread after AlbumArtListener.onSuccess and puts the loaded bitmap into that
 * listener's row album view.
 */
package com.draverio.ui.adapter;

import android.graphics.Bitmap;

class SetBitmapRunnable implements Runnable {
    final AlbumArtListener listener;
    final Bitmap bitmap;

    SetBitmapRunnable(AlbumArtListener listener, Bitmap bitmap) {
        this.listener = listener;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        listener.holder.albumImage.setImageBitmap(bitmap);
    }
}
