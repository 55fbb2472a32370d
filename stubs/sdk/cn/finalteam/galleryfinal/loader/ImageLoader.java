/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal), loader.ImageLoader:
 * how the picker shows the thumbnail of a local image file.
 */
package cn.finalteam.galleryfinal.loader;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    /** Shows the image file at path in imageView, scaled to about width x height pixels. */
    void displayImage(Context context, String path, ImageView imageView, int width, int height);
}
