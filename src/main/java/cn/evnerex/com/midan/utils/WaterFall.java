/*
 * Wraps a scroll view with a pull-down refresh header above it and a progress bar below its
 * content for loading more. A touch listener on the scroll view drives a small state machine kept
 * in refreshStatus. At the top of the scroll, dragging moves the header in by a third of the
 * finger distance, and lifting past the full header height calls onRefresh; after that the host
 * must call finishRefresh to hide the header. Reaching the bottom calls onUpdate once, and
 * addContent(List) clears the guard so that the next bottom reach can load again.
 */
package cn.evnerex.com.midan.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evnerex.com.midan.R;

import java.util.List;

/**
 * 下拉刷新，上拉加载更多
 */
public class WaterFall extends LinearLayout {
	
	/**
	 * Value of refreshStatus when no pull is in progress.
	 */
	static final int INIT = 0;
	//下拉刷新界面
	static final int PULL_TO_REFRESH = 1;
	//松开刷新界面
	static final int RELEASE_TO_REFRESH = 2;
	//状态：刷新、加载
	static final int REFRESH = 3;
	//浮动比
	static final int RATIO = 3 ;
	/**
	 * Finger Y taken on the first move event seen at the top of the scroll; later moves measure
	 * their distance from it.
	 */
	float startY = 0;

	//刷新最大高度
	float waterfall_refresh_max_height;
	
	/**
	 * Goes from INIT to PULL_TO_REFRESH on the first move at the top, then between PULL_TO_REFRESH
	 * and RELEASE_TO_REFRESH as the header crosses its full height, then to REFRESH on release,
	 * and back to INIT through finishRefresh.
	 */
	int refreshStatus = INIT;

	LinearLayout status_ll;
	ImageView status_iv;
	TextView status_tv;
	LinearLayout refresh_ll;
	ImageView refresh_iv;
	TextView refresh_tv;
	/**
	 * 控制显示刷新内容的布局
	 */
	LinearLayout water_fall_ll;
	ScrollView water_fall_sv;
	Context context;

	LinearLayout water_fall_content_ll;
	ProgressBar water_fall_more_pb;

	public boolean isInit = true;
	public boolean isRefresh = false;
	public static final int CHECK_SCROLL_PEND_VALUE = 100;
	boolean supportUpdate;
	/**
	 * Set when onUpdate is called and cleared only by addContent(List), so one bottom reach
	 * triggers at most one load.
	 */
	boolean isUpdating;
	int oldScrollY;
	long startTime;

	OnRefreshListener onRefreshListener;
	OnUpdateListener onUpdateListener;

	public WaterFall(final Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.water_fall, this);
		refresh_ll = (LinearLayout) findViewById(R.id.refresh_ll);
		refresh_iv = (ImageView) findViewById(R.id.refresh_iv);
		refresh_tv = (TextView) findViewById(R.id.refresh_tv);
		
		status_ll = (LinearLayout) findViewById(R.id.status_ll);
		status_iv = (ImageView) findViewById(R.id.status_iv);
		status_tv = (TextView) findViewById(R.id.status_tv);
		
		water_fall_sv = (ScrollView) findViewById(R.id.water_fall_sv);
		water_fall_ll = (LinearLayout) findViewById(R.id.water_fall_ll);		
		water_fall_content_ll = (LinearLayout) findViewById(R.id.water_fall_content_ll);
		water_fall_more_pb = (ProgressBar) findViewById(R.id.water_fall_more_pb);
		water_fall_sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // 滚动处于初始化位置
                        if (water_fall_sv.getScrollY() <= 0) {
                            // Only moves at the top of the scroll count as a pull. ACTION_DOWN is
                            // not handled, so the first such move just records the finger's Y as
                            // the origin and does not move the header.
                            if (refreshStatus == INIT) {
                                //刷新初始状态
                                startY = event.getY();
                                refreshStatus = PULL_TO_REFRESH;
                                //正处于下拉中
                            } else if (refreshStatus == PULL_TO_REFRESH || refreshStatus == RELEASE_TO_REFRESH) {
                                //刷新手势移动状态（由上到下和由下到上）
                                float nowY = event.getY();

                                // Example: with a 150 px header, a 300 px drag gives y = 100 and
                                // leaves 50 px of the header hidden; a drag of 450 px or more
                                // gives y >= 150 and arms release.
                                move((nowY - startY) / RATIO);

                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refresh_ll.getLayoutParams();

                                // While any of the header is visible the move is consumed, so the
                                // scroll view does not scroll as well; once the header is back at
                                // its hidden margin, the scroll view gets the move again.
                                if (lp.topMargin != -waterfall_refresh_max_height) {
                                    consumed = true;
                                }
                            }
                        } else {
                            // The bottom counts as reached when the content height fits within the
                            // viewport's bottom edge. Example: 2000 px of content, an 800 px
                            // viewport and scrollY 1200 gives 2000 <= 2000.
                            if (supportUpdate) {
                                //判断是否已滚动到底部(加载更多)
                                if (water_fall_ll.getMeasuredHeight() <= (water_fall_sv.getHeight() + water_fall_sv.getScrollY()) && !isUpdating) {
                                    isUpdating = true;
                                    onUpdateListener.onUpdate();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (refreshStatus == RELEASE_TO_REFRESH) {
                            if (onRefreshListener != null) {
                                // With no refresh listener the status stays RELEASE_TO_REFRESH and
                                // the header stays open.
                                refreshStatus = REFRESH;
                                onRefreshListener.onRefresh();
                                refresh_tv.setText(R.string.refresh_load);
                            }
                        } else if (refreshStatus == PULL_TO_REFRESH) {
                            // A release before the threshold cancels the pull and goes back to
                            // INIT.
                            startY = 0;
                            refreshStatus = INIT;
                            refresh_tv.setText(R.string.refresh_load);
                            refresh_iv.setImageResource(R.drawable.indicator_arrow);
                            //收起刷新头部
                            setMargin(-waterfall_refresh_max_height);
                        }
                        break;
                }
                return consumed;
            }});
			// Read after the listener is attached; the listener only uses it on later touch
			// events.
			waterfall_refresh_max_height = context.getResources().getDimension(R.dimen.waterfall_refresh_max_height);
	}
	
	/**
	 * Maps the damped drag distance onto the header. At or past full height it only switches to
	 * release mode and leaves the margin unchanged. Between zero and full height it shows y px of
	 * the header. A zero or upward drag changes nothing.
	 */
	private void move(float y){
		if(y >= waterfall_refresh_max_height){
			refresh_tv.setText(R.string.refresh);
			refresh_iv.setImageResource(R.drawable.default_ptr_rotate);
			refreshStatus = RELEASE_TO_REFRESH;
		} else if (y > 0){
			refresh_tv.setText(R.string.refresh_tips);
			refresh_iv.setImageResource(R.drawable.indicator_arrow);
			setMargin(-(waterfall_refresh_max_height - y));
			refreshStatus = PULL_TO_REFRESH;
		}
	}
	
	/**
	 * Replaces the header's layout params on each call with full width, the full header height and
	 * the given top margin; minus the header height pushes it fully up out of view.
	 */
	private void setMargin(float top){
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)waterfall_refresh_max_height);
		mlp.setMargins(0, (int)top, 0, 0);
		refresh_ll.setLayoutParams(mlp);
	}
	
	/**
	 * 设置内容最小高度
	 * @param minHeight
	 */
	public void setMinHeight(int minHeight){
		water_fall_content_ll.setMinimumHeight(minHeight);
	}
	
	/**
	 * 设置是否支持加载更多
	 * @param supportUpdate
	 */
	public void setSupportUpdate(boolean supportUpdate){
		this.supportUpdate = supportUpdate;
		if(supportUpdate){
			water_fall_more_pb.setVisibility(View.VISIBLE);
		} else {
			water_fall_more_pb.setVisibility(View.GONE);
		}
	}
	
	public void setOnRefreshListener(OnRefreshListener l){
		this.onRefreshListener = l;
	}
	
	public void setOnUpdateListener(OnUpdateListener l){
		this.onUpdateListener = l;
	}
	
	/**
	 * 开始加载
	 */
	public void startLoad(){
	}
	
	/**
	 * 加载成功
	 */
	public void loadSuccess(){
	}
	
	public void loadEmpty(String msg){
	}
	
	/**
	 * 加载失败
	 */
	public void loadError(){
	}
	
	/**
	 * 清除内容
	 */
	public void clearContent(){
		water_fall_content_ll.removeAllViews();
	}
	
	/**
	 * 添加内容
	 * @param content_ll
	 */
	public void addContent(LinearLayout content_ll){
		water_fall_content_ll.addView(content_ll);
	}
	
	public void addContent(List<LinearLayout> contentList){
		// A batch of content re-arms loading more; the single-view overload does not.
		isUpdating = false;
		for(LinearLayout content_ll : contentList){
			water_fall_content_ll.addView(content_ll);
		}
	}
	
	/**
	 * 完成刷新
	 */
	public void finishRefresh(){
		// The host must call this after onRefresh to leave REFRESH; until then, moves at the top
		// are ignored by the pull logic.
		startY = 0;
		refreshStatus = INIT;
		refresh_tv.setText(R.string.refresh_load);
		refresh_iv.setImageResource(R.drawable.indicator_arrow);
		//收起刷新头部
		setMargin(-waterfall_refresh_max_height);
	}
	
	/**
	 * 完成加载
	 */
	public void finishLoad(){
		if(supportUpdate){
			water_fall_more_pb.setVisibility(View.GONE);
		}
	}
	
	/*
	 * 添加内容布局
	 */
	public void addView(LinearLayout l){
		// Rebuilds the container as the given header view, then the content area, then the
		// progress bar. Calls with a LinearLayout argument resolve to this overload rather than
		// ViewGroup.addView(View).
		water_fall_ll.removeAllViews();
		water_fall_ll.addView(l);
		water_fall_ll.addView(water_fall_content_ll);
		water_fall_ll.addView(water_fall_more_pb);
	}
	
	public void cleanView(){
		water_fall_ll.removeAllViews();
		water_fall_ll.addView(water_fall_content_ll);
		// The progress bar is re-added only when loading more is on, and is then shown again,
		// since finishLoad may have hidden it.
		if(supportUpdate){
			water_fall_ll.addView(water_fall_more_pb);
			water_fall_more_pb.setVisibility(View.VISIBLE);
		}
	}

	public interface OnRefreshListener{
		public void onRefresh();
	}
	
	public interface OnUpdateListener{
		public void onUpdate();
	}
}
