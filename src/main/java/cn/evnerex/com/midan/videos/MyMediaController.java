/*
 * Customises the Vitamio media controller with its own layout, a back button and a full-screen
 * button. makeControllerView picks the layout and makes a tap on the holder area hide the
 * controls. It routes both buttons to onClick, which steps back from landscape or closes the
 * activity, and passes full-screen taps to the listener given to the constructor.
 */
package cn.evnerex.com.midan.videos;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import cn.evnerex.com.midan.R;

import io.vov.vitamio.widget.MediaController;

public class MyMediaController extends MediaController implements View.OnClickListener {

	private ImageButton backIb, fullIb;//返回、全屏
	private OnClickListener fullScreenClickListener;

	public MyMediaController(Context context, boolean useFastForward, View container, int height, OnClickListener fullScreenClickListener) {
		super(context, useFastForward, container, height);
		setVisibility(View.GONE);
		this.fullScreenClickListener = fullScreenClickListener;
	}

	@Override
	protected View makeControllerView() {
		// An inherited height of zero selects the full-screen layout; any other value selects the
		// top layout.
		int layoutID = height == 0 ? R.layout.view_mycontroller_full : R.layout.view_mycontroller_top;
		View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, this);
		backIb = (ImageButton) v.findViewById(R.id.ib_back);
		fullIb = (ImageButton) v.findViewById(R.id.mediacontroller_fill);
		v.findViewById(R.id.ll_holder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isShowing()){
					hide();
				}

			}
		});
		backIb.setOnClickListener(this);
		fullIb.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			// This cast requires the controller to be built with an Activity context.
			Activity context = ((Activity) getContext());
			if(context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				context.finish();
			}
			break;
		case R.id.mediacontroller_fill:
			if (fullScreenClickListener != null) {
				fullScreenClickListener.onClick(v);
			}

			break;
		}

	}

}
