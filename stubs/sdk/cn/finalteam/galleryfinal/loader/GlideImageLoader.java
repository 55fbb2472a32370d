/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal),
 * loader.GlideImageLoader: picker thumbnails loaded with Glide (3.x).
 */
package cn.finalteam.galleryfinal.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Context context, String path, ImageView imageView, int width, int height) {
        Glide.with(context).load(new File(path)).override(width, height).centerCrop().into(imageView);
    }
}
