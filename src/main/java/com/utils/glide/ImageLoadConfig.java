package com.utils.glide;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Options of one image load: caches, placeholder and error images, and the crop. Built with
 * {@link Builder}, usually starting from {@link GlideMgtUtil#defConfig} via {@link #parseBuilder}.
 */
public class ImageLoadConfig {

    /** No crop: the image as it is. */
    public static final int CROP_NONE = 0;
    /** Cut to the centred square of the shorter side (covers shown in a circle). */
    public static final int CROP_CENTER = 1;

    /** Disk cache strategies, one per Glide strategy. */
    public enum DiskCache {
        NONE(DiskCacheStrategy.NONE),
        SOURCE(DiskCacheStrategy.SOURCE),
        RESULT(DiskCacheStrategy.RESULT),
        ALL(DiskCacheStrategy.ALL);

        private final DiskCacheStrategy strategy;

        DiskCache(DiskCacheStrategy strategy) {
            this.strategy = strategy;
        }

        public DiskCacheStrategy getStrategy() {
            return strategy;
        }
    }

    private boolean skipMemoryCache;
    private boolean asBitmap;
    private int placeHolderResId;
    private int errorResId;
    private DiskCache diskCacheStrategy;
    private int cropType;

    private ImageLoadConfig(Builder builder) {
        this.skipMemoryCache = builder.skipMemoryCache;
        this.asBitmap = builder.asBitmap;
        this.placeHolderResId = builder.placeHolderResId;
        this.errorResId = builder.errorResId;
        this.diskCacheStrategy = builder.diskCacheStrategy;
        this.cropType = builder.cropType;
    }

    /**
     * A builder holding a copy of the given config's options.
     */
    public static Builder parseBuilder(ImageLoadConfig config) {
        Builder builder = new Builder();
        builder.skipMemoryCache = config.skipMemoryCache;
        builder.asBitmap = config.asBitmap;
        builder.placeHolderResId = config.placeHolderResId;
        builder.errorResId = config.errorResId;
        builder.diskCacheStrategy = config.diskCacheStrategy;
        builder.cropType = config.cropType;
        return builder;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public int getPlaceHolderResId() {
        return placeHolderResId;
    }

    public int getErrorResId() {
        return errorResId;
    }

    public DiskCache getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public int getCropType() {
        return cropType;
    }

    public static class Builder {
        private boolean skipMemoryCache = false;
        private boolean asBitmap = true;
        private int placeHolderResId = 0;
        private int errorResId = 0;
        private DiskCache diskCacheStrategy = DiskCache.RESULT;
        private int cropType = CROP_NONE;

        public Builder setSkipMemoryCache(boolean skipMemoryCache) {
            this.skipMemoryCache = skipMemoryCache;
            return this;
        }

        /** Whether a Bitmap is wanted; {@link GlideMgtUtil#loadBitmap} always decodes to one. */
        public Builder setAsBitmap(boolean asBitmap) {
            this.asBitmap = asBitmap;
            return this;
        }

        /** Image shown while loading; 0 for none. */
        public Builder setPlaceHolderResId(int placeHolderResId) {
            this.placeHolderResId = placeHolderResId;
            return this;
        }

        /** Image shown when the load fails; 0 for none. */
        public Builder setErrorResId(int errorResId) {
            this.errorResId = errorResId;
            return this;
        }

        public Builder setDiskCacheStrategy(DiskCache diskCacheStrategy) {
            this.diskCacheStrategy = diskCacheStrategy;
            return this;
        }

        /** {@link #CROP_NONE} or {@link #CROP_CENTER}. */
        public Builder setCropType(int cropType) {
            this.cropType = cropType;
            return this;
        }

        public ImageLoadConfig build() {
            return new ImageLoadConfig(this);
        }
    }
}
