package com.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.Collections;

/**
 * Loads images through Glide with the options of an {@link ImageLoadConfig}.
 */
public class GlideMgtUtil {

    /** Defaults: memory cache and disk cache of the decoded result, no placeholder, no crop. */
    public static final ImageLoadConfig defConfig = new ImageLoadConfig.Builder().build();

    private static RequestManager requestManager;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Glide's request manager for the whole application. It is built here with an always-started
     * lifecycle, as Glide does for an application context.
     */
    private static synchronized RequestManager getRequestManager(Context context) {
        if (requestManager == null) {
            requestManager = new RequestManager(context.getApplicationContext(),
                    listener -> listener.onStart(), Collections::emptySet);
        }
        return requestManager;
    }

    /**
     * Loads the image at url (any URL Glide takes: http, file, content) into a Bitmap and hands it
     * to the listener on the main thread. A null or empty url fails.
     */
    public static void loadBitmap(final Context context, final String url, final ImageLoadConfig config,
                                  final BitmapLoadingListener listener) {
        // Glide starts requests on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> loadBitmap(context, url, config, listener));
            return;
        }
        BitmapRequestBuilder<String, Bitmap> request = getRequestManager(context).load(url).asBitmap()
                .skipMemoryCache(config.isSkipMemoryCache())
                .diskCacheStrategy(config.getDiskCacheStrategy().getStrategy());
        if (config.getPlaceHolderResId() != 0) {
            request = request.placeholder(config.getPlaceHolderResId());
        }
        if (config.getErrorResId() != 0) {
            request = request.error(config.getErrorResId());
        }
        request.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                if (listener == null) {
                    return;
                }
                int width = resource.getWidth();
                int height = resource.getHeight();
                if (config.getCropType() == ImageLoadConfig.CROP_CENTER && width != height) {
                    int side = Math.min(width, height);
                    resource = Bitmap.createBitmap(resource, (width - side) / 2, (height - side) / 2, side, side);
                }
                listener.onSuccess(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }
}
