/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal), GalleryConfig:
 * what GalleryFinal.open() needs (the calling Activity, single or multi select, the most photos,
 * the thumbnail loader). Written from the app's callers only.
 */
package cn.finalteam.galleryfinal;

import android.app.Activity;

import cn.finalteam.galleryfinal.loader.ImageLoader;

public class GalleryConfig {

    private final Activity activity;
    private final ImageLoader imageLoader;
    private final boolean mutiSelect;
    private final int maxSize;

    private GalleryConfig(Builder builder) {
        activity = builder.activity;
        imageLoader = builder.imageLoader;
        mutiSelect = builder.mutiSelect;
        maxSize = builder.maxSize;
    }

    Activity getActivity() {
        return activity;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }

    boolean isMutiSelect() {
        return mutiSelect;
    }

    int getMaxSize() {
        return maxSize;
    }

    public static class Builder {
        private final Activity activity;
        private ImageLoader imageLoader;
        private boolean mutiSelect;
        private int maxSize = 1;

        /** @param activity the Activity that receives the picked photos in onActivityResult */
        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder imageloader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        /** Lets the user pick several photos (up to mutiSelectMaxSize) instead of one. */
        public Builder mutiSelect() {
            this.mutiSelect = true;
            return this;
        }

        public Builder mutiSelectMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig(this);
        }
    }
}
