/*
 * Shows a swipeable gallery of pages with a row of indicator images, one per page. Pages come
 * either ready-made through initView or built from image URLs through initUrl. Both entry points
 * then set up the pager and the indicators from the shared viewList. Selecting a page swaps which
 * indicator shows the selected image, scroll advances one page with wrap-around, and single
 * touches report the current page index when enabled.
 */
package com.velvodex.androidutils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvodex.androidutils.R;
import com.velvodex.androidutils.image.ImageLoader;
import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class SignGallery extends RelativeLayout {
    Context context;

    InnerViewPager gallery_vp;

    LinearLayout sign_ll;

    /**
     * Pages shown by the pager; the adapter and the indicators both read this same list.
     */
    List<View> viewList;

    /**
     * Indicator images, index-aligned with viewList; initSign creates them only when there is more
     * than one page.
     */
    List<ImageView> signList;

    int signunselectResId;
    int signSelectedResId;

    SignGallery.OnItemClickListener onItemClickListener;

    public SignGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.sign_gallery, this);

        gallery_vp = (InnerViewPager)findViewById(R.id.gallery_vp);
        sign_ll = (LinearLayout)findViewById(R.id.sign_ll);
    }

    /**
     * The caller's list becomes viewList before either setup step, because the adapter and the
     * indicators are both built from it; a signPadding of -1 selects the default padding
     * dimension.
     */
    public void initView(List<View> viewList, int signunselectResId, int signSelectedResId, boolean isOnClick, int signPadding) {
        this.signunselectResId = signunselectResId;
        this.signSelectedResId = signSelectedResId;

        this.viewList = viewList;
        initGallery(isOnClick);
        initSign(signPadding);
    }

    public void initUrl(List<String> urlList, String path, int defaultResId, int readLimited, int maxSize, LruCache<String, Bitmap> mMemoryCache,
        ExecutorService limitedThreadPool, int signunselectResId, int signSelectedResId, boolean isOnClick, int signPadding) {
        this.signunselectResId = signunselectResId;
        this.signSelectedResId = signSelectedResId;

        // Pages are appended to any list already held, so a second call adds to the existing pages
        // instead of replacing them.
        if (viewList == null) {
            viewList = new ArrayList<View>();
        }
        for (int i = 0; i < urlList.size(); ++i) {
            String url = urlList.get(i);
            // URLs that StringUtils.isEmpty reports as empty are skipped, so page indices count
            // only the URLs that are kept.
            if (!StringUtils.isEmpty(url)) {
                LinearLayout gallery_ll = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.item_gallery, null);
                ImageView gallery_iv = (ImageView)gallery_ll.findViewById(R.id.gallery_iv);
                // Each page gets its own loader, started right away, and every loader is given the
                // caller's memory cache and thread pool.
                ImageLoader imageLoader = new ImageLoader(context, gallery_iv, url, path, defaultResId, readLimited, maxSize, mMemoryCache, limitedThreadPool);
                imageLoader.start();
                viewList.add(gallery_ll);
            }
        }
        initGallery(isOnClick);
        initSign(signPadding);
    }

    private void initGallery(boolean isOnClick) {
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
        gallery_vp.setAdapter(pagerAdapter);
        // Up to three pages on each side of the current one stay attached instead of being
        // destroyed as the user swipes.
        gallery_vp.setOffscreenPageLimit(3);
        gallery_vp.setPageMargin(0);
        gallery_vp.setCurrentItem(0);
        gallery_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every indicator is reset first, so that only the newly selected page's indicator
                // ends up showing the selected image.
                for (int j = 0; j < signList.size(); ++j) {
                    signList.get(j).setImageResource(signunselectResId);
                }
                // position is the new page index. Indicators were added in page order, so the same
                // index selects the matching one.
                signList.get(position).setImageResource(signSelectedResId);
            }
        });

        // The touch hook is installed only when isOnClick is true, and it reports nothing until a
        // listener is set through setOnItemClickListener.
        if (isOnClick) {
            gallery_vp.setOnSingleTouchListener(new InnerViewPager.OnSingleTouchListener() {
                @Override
                public void onSingleTouch() {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(gallery_vp.getCurrentItem());
                    }
                }
            });
        }
    }

    private void initSign(int padding) {
        // With one page or none, no indicators are drawn and signList keeps whatever value it
        // already had.
        if (viewList.size() > 1) {
            signList = new ArrayList<ImageView>();
            // Old indicators are removed so that running setup again does not stack a second set.
            sign_ll.removeAllViews();
            for (int i = 0; i < viewList.size(); ++i) {
                ImageView sign_iv = new ImageView(context);
                // The first indicator starts out selected, matching setCurrentItem(0) in
                // initGallery.
                sign_iv.setImageResource(i == 0 ? signSelectedResId : signunselectResId);
                // A value of -1 means the default dimension; padding is overwritten on the first
                // pass, so the resource is read only once.
                if (padding == -1) {
                    padding = (int)context.getResources().getDimension(R.dimen.default_sign_gallery_sign_padding);
                }
                sign_iv.setPadding(padding, padding, padding, padding);
                signList.add(sign_iv);
                sign_ll.addView(sign_iv);
            }
        }
    }

    /**
     * gravity takes Gravity flags and positions the indicators inside their row.
     */
    public void setSignPos(int gravity) {
        sign_ll.setGravity(gravity);
    }

    /**
     * Moves one page forward with animation and wraps from the last page to the first; with 4
     * pages, index 3 goes to 0 and index 1 goes to 2.
     */
    public void scroll() {
        int pos = gallery_vp.getCurrentItem();
        if (pos == viewList.size() - 1) {
            pos = 0;
        } else {
            ++pos;
        }
        gallery_vp.setCurrentItem(pos,true);
    }

    /**
     * Serves pages directly from the list; each page view is its own key object, so
     * isViewFromObject only checks identity.
     */
    class ViewPagerAdapter extends PagerAdapter {
        List<View> viewList;
        public ViewPagerAdapter(List<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        /**
         * The page view is added to the pager at child index 0, and the same view is returned as
         * the key for that position.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(viewList.get(position), 0);
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to apply.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Removes the view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }
    }

    /**
     * 点击
     */
    public interface OnItemClickListener {

        /**
         * pos is the pager's current page index at the moment of the single touch.
         */
        void onItemClick(int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
