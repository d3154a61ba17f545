package com.utils.glide;

import android.graphics.Bitmap;

/**
 * Result of a {@link GlideMgtUtil#loadBitmap} call, delivered on the main thread.
 */
public interface BitmapLoadingListener {

    /** The image could not be loaded or decoded. */
    void onError();

    /** The decoded image. */
    void onSuccess(Bitmap bitmap);
}
