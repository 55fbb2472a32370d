/*
 * Shows a list of ads as an auto-advancing image pager that can be swiped far in either direction,
 * with a row of dots along the bottom. initAddress copies the list and builds everything in order:
 * the pager, its starting page, the dots, then a timer. A single-thread executor fires every five
 * seconds and posts to a handler, which moves the pager one page on. With more than one ad, page
 * changes also move the highlighted dot, and touches pause and restart the timer.
 */
package cn.evnerex.com.midan.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.AD;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CarouselView extends RelativeLayout {
    /**
     * Used as both the first delay and the period, in milliseconds.
     */
    private static final int TIME_DELAY = 5000;

    private Context context;
    private LinearLayout linearLayout;
    private ViewPager viewPager;
    /**
     * Number of ads; each page position is reduced modulo this to find its image.
     */
    private int realCount;
    private ArrayList<AD> addresses;
    /**
     * Index of the highlighted dot; it starts at 0, matching the first dot, which is drawn
     * selected.
     */
    private int lastPosition;
    private CarouselTask carouselTask = new CarouselTask();
    /**
     * Holds the running timer, or null when stopped.
     */
    private ScheduledExecutorService service;
    private OnImageClick onImageClick;
    private InfiniteViewPagerAdapter infiniteViewPagerAdapter;

    /**
     * Sizes in pixels: the height of the dot strip, the side of each dot, and each dot's left and
     * right margin.
     */
    private static final int INDICATOR_BOTTOM_HEIGHT = 100;
    private static final int INDICATOR_SIZE = 20;
    private static final int INDICATOR_MARGIN = 10;

    public interface OnImageClick {
        void imageClick(int position);
    }

    /**
     * Built with no looper argument, so it handles messages on the thread that constructed the
     * view; this lets it change the pager even though CarouselTask runs on the executor thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves one page forward; onPageSelected then moves the highlighted dot.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    };

    class CarouselTask implements Runnable {

        @Override
        public void run() {
            // 向handler发送数据，更换图片
            handler.sendEmptyMessage(0);
        }

    }

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

    }

    private void addViewPager(Context context) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager = new ViewPager(context);
        infiniteViewPagerAdapter = new InfiniteViewPagerAdapter(context, addresses);
        viewPager.setLayoutParams(layoutParams);
        viewPager.setAdapter(infiniteViewPagerAdapter);
        addView(viewPager);
    }

    /**
     * Called after setStartPage, so the first jump to the middle page fires no dot update. That
     * page shows image 0, which matches the first dot drawn selected.
     */
    private void addIndicator(Context context) {
        linearLayout = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, INDICATOR_BOTTOM_HEIGHT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);
        View firstIndicator = new View(context);
        firstIndicator.setBackground(ContextCompat.getDrawable(context,
                R.drawable.home_answer_select_sign));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(INDICATOR_SIZE, INDICATOR_SIZE);
        lp.setMargins(INDICATOR_MARGIN, 0, INDICATOR_MARGIN, 0);
        firstIndicator.setLayoutParams(lp);
        linearLayout.addView(firstIndicator);
        // With one ad there is only one dot, and neither dot updates nor the touch pause are
        // attached.
        if (realCount > 1) {
            for (int i = 1; i < realCount; i++) {
                View view = new View(context);
                view.setBackground(ContextCompat.getDrawable(context,
                        R.drawable.home_answer_sign));
                view.setLayoutParams(lp);
                linearLayout.addView(view);
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateIndicator(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            viewPager.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch pauses auto-advance and lifting the finger starts a fresh
                    // five-second wait; returning false lets the pager still handle the swipe.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            stopScroll();
                            break;
                        case MotionEvent.ACTION_UP:
                            startScroll();
                            break;
                    }
                    return false;
                }
            });
        }
        addView(linearLayout);
    }

    /**
     * Shuts down any earlier timer before scheduling a new one, so repeated calls from touch and
     * attach do not stack timers.
     */
    private void startScroll() {
        if (service != null) {
            service.shutdownNow();
        }
        service = Executors.newSingleThreadScheduledExecutor();
        // 通过定时器每隔五秒自动切换图片
        service.scheduleAtFixedRate(carouselTask, TIME_DELAY, TIME_DELAY,
                TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolling stopped when the view left its window starts again when it is back.
        if (addresses != null) {
            startScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    private void stopScroll() {
        if (service != null) {
            service.shutdownNow();
        }
        service = null;
        removeCallbacks(carouselTask);
    }

    /**
     * Example with 3 ads: page 4999 gives dot 1, so the dot at lastPosition is reset and dot 1 is
     * highlighted.
     */
    private void updateIndicator(int position) {
        int postionTmp = position % addresses.size();
        linearLayout.getChildAt(lastPosition).setBackground(
                ContextCompat.getDrawable(context, R.drawable.home_answer_sign));
        linearLayout.getChildAt(postionTmp).setBackground(
                ContextCompat.getDrawable(context,
                        R.drawable.home_answer_select_sign));
        lastPosition = postionTmp;
    }

    /**
     * 设置viewpager的初始页面
     */
    private void setStartPage() {
        // Starts at the middle page, rounded down to a multiple of realCount so it shows image 0
        // and allows swiping backwards. With 10000 pages and 3 images, 5000 becomes 4998.
        // realCount is at least 1: initAddress returns early for an empty list.
        int maxPage = infiniteViewPagerAdapter.getCount();
        // 求中间页
        int middle = maxPage / 2;
        // 此页面能整除且是轮播图片的倍数
        middle = middle / realCount * realCount;
        // 让viewPager滑到中间页
        viewPager.setCurrentItem(middle);
    }

    /**
     * The list must be non-null; it is copied, so later changes to the caller's list do not reach
     * the pager.
     */
    public void initAddress(List<AD> address) {
        // With no ads there is nothing to show or scroll.
        if (address.isEmpty()) {
            return;
        }
        addresses = new ArrayList<>();
        addresses.addAll(address);
        realCount = addresses.size();
        addViewPager(context);
        setStartPage();
        addIndicator(context);
        startScroll();
    }

    public void setOnImageClick(OnImageClick onImageClick) {
        this.onImageClick = onImageClick;
    }

    /**
     * Reports a fixed 10000 pages and maps each page to its position modulo the ad count, so one
     * set of images repeats across the whole range.
     */
    public class InfiniteViewPagerAdapter extends PagerAdapter {
        private static final int MAX_PAGE = 10000;
        private Context context;
        private ArrayList<AD> addresses;
        private int realCount;

        public InfiniteViewPagerAdapter(Context context,
                                        ArrayList<AD> addresses) {
            this.context = context;
            this.addresses = addresses;
            realCount = addresses.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Loads the ad's pic into the page asynchronously through the shared Universal Image
            // Loader instance.
            ImageLoader.getInstance().displayImage(addresses.get(position % realCount).pic, imageView);

            container.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports the ad index rather than the page number; setOnImageClick must have
                    // been called before any tap.
                    onImageClick.imageClick(position % realCount);
                }
            });
            return imageView;
        }

        @Override
        public int getCount() {
            return addresses != null ? MAX_PAGE : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity matches a
            // view to its page.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
