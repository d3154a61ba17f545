/*
 * Posted by AlbumArtListener.onError to show the listener's fallback drawable in its row album
 * view.
 */
package com.draverio.ui.adapter;

class SetDefaultImageRunnable implements Runnable {
    final AlbumArtListener listener;

    SetDefaultImageRunnable(AlbumArtListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.albumImage.setImageResource(listener.defaultImageRes);
    }
}
