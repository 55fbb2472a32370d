/*
 * Shows a grid of picture tiles built from PictureChoise items. An item marked as the add tile
 * shows a fixed image and calls addListener when tapped; any other item shows the image decoded
 * from its file path and a close button that calls closeListener. Both listeners are set together
 * through setCloseListener, and the views are looked up again on every bind because no holder is
 * kept.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.PictureChoise;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GAdapter extends BaseAdapter{
	
	private Context context;
	private List<PictureChoise> datas;
	/**
	 * Called with the tile's item when its close button is tapped; must be set before any tap.
	 */
	private ResponseListener<PictureChoise> closeListener;
	/**
	 * Called with the add tile's item when it is tapped; must be set before any tap.
	 */
	private ResponseListener<PictureChoise> addListener;
	private ImageLoader loader;
	
	public GAdapter(Context context, List<PictureChoise> datas) {
		this.context = context;
		this.datas = datas;
		this.loader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the PictureChoise at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_pic, parent, false);
		}
		final PictureChoise pc = datas.get(position);
		ImageButton closeIb = (ImageButton) convertView
				.findViewById(R.id.close_ib1);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.pic);
		if (pc.isAdd()) {
			closeIb.setVisibility(View.GONE);
			imageView.setImageResource(R.mipmap.pic0);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addListener.response(pc);
				}
			});
		} else {
			closeIb.setVisibility(View.VISIBLE);
			// Decodes the file at full size on every bind; when the file cannot be decoded the
			// result is null and the image view is cleared.
			Bitmap bitmap = BitmapFactory.decodeFile(pc.getPath());
			imageView.setImageBitmap(bitmap);
			// A no-op listener replaces any add listener left on a recycled add tile, so tapping a
			// picture does nothing.
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		// Set for every tile, including the add tile whose close button is hidden.
		closeIb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeListener.response(pc);
			}
		});
		return convertView;
	}
	
	/**
	 * Sets both listeners at once; getView reads them only when a tile is tapped.
	 */
	public void setCloseListener(ResponseListener<PictureChoise> closeListener, ResponseListener<PictureChoise> addListener) {
		this.closeListener = closeListener;
		this.addListener = addListener;
	}
	
}
