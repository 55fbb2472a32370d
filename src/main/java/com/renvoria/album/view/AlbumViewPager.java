/*
 * Pager of network images: ViewPagerAdapter builds one MatrixImageView per page, loads its URL
 * through Universal Image Loader and adds it to the pager. Each page forwards single and double
 * taps to whatever listeners the pager holds at tap time, so listeners can be set or replaced
 * after pages exist. The adapter is an inner class, so it is tied to one AlbumViewPager and
 * created through it, as in pager.new ViewPagerAdapter(urls).
 */
package com.renvoria.album.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 浏览网络图片的 ViewPager，每页一个 MatrixImageView；单击、双击交给设置的监听器。
 */
public class AlbumViewPager extends ViewPager {

    /**
     * Null until set; taps arriving before then are dropped.
     */
    private MatrixImageView.OnSingleTapListener onSingleTapListener;
    private MatrixImageView.OnDoubleTapListener onDoubleTapListener;

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener listener) {
        onSingleTapListener = listener;
    }

    public void setOnDoubleTapListener(MatrixImageView.OnDoubleTapListener listener) {
        onDoubleTapListener = listener;
    }

    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Held as given, so changes to the list must be followed by notifyDataSetChanged to keep
         * getCount in step with the pages.
         */
        private final List<String> urls;

        public ViewPagerAdapter(List<String> urls) {
            this.urls = urls;
        }

        @Override
        public int getCount() {
            // A null list yields an empty pager.
            return urls == null ? 0 : urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MatrixImageView imageView = new MatrixImageView(container.getContext());
            // 监听器在点击时才取，所以 setAdapter 之后再设置也有效
            imageView.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    if (onSingleTapListener != null) onSingleTapListener.onSingleTap();
                }
            });
            imageView.setOnDoubleTapListener(new MatrixImageView.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    if (onDoubleTapListener != null) onDoubleTapListener.onDoubleTap();
                }
            });
            // The page fills the pager; MatrixImageView fits the image once both its size and its
            // drawable are known.
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The library loads the URL asynchronously and sets the image on the view when it
            // arrives.
            ImageLoader.getInstance().displayImage(urls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
