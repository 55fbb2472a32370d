// Stand-in for the Umeng share SDK's UMImage (com.umeng.socialize.media): an image to share, here
// made from a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
    private final Context context;
    private final int resId;

    public UMImage(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.IMAGE;
    }

    /** 资源图片没有网址，返回 null */
    public String asUrlImage() {
        return null;
    }
}
