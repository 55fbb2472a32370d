/*
 * Stand-in for the third-party sticker SDK's resource class (com.norromex.show.sdk.R): the
 * names the vendored sticker code uses, pointing at the app's own resources.
 */
package com.norromex.show.sdk;

public final class R {

    public static final class layout {
        public static final int sticker_more_item = cn.evnerex.com.midan.R.layout.sticker_more_item;
    }

    public static final class id {
        public static final int item_title = cn.evnerex.com.midan.R.id.item_title;
        public static final int item_img = cn.evnerex.com.midan.R.id.item_img;
        public static final int markImageView = cn.evnerex.com.midan.R.id.markImageView;
        public static final int downloadProgressView = cn.evnerex.com.midan.R.id.downloadProgressView;
        public static final int settings_emotion_btn_download = cn.evnerex.com.midan.R.id.settings_emotion_btn_download;
    }
}
