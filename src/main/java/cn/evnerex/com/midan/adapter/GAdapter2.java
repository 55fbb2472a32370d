/*
 * Shows a grid of chosen pictures plus an "add" cell, built from PictureChoise entries. Each bind
 * attaches new click listeners that pass the row's entry to the single closeListener. The add
 * cell's image and each cell's close button both report through it, and the caller tells them
 * apart with isAdd().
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

import java.util.List;

/**
 * 图片网格（只有一个监听）：点添加按钮和点图片的关闭按钮都交给同一个监听，由调用方按 isAdd() 区分
 */
public class GAdapter2 extends BaseAdapter {

	private Context context;
	private List<PictureChoise> datas;
	private ResponseListener<PictureChoise> closeListener;

	public GAdapter2(Context context, List<PictureChoise> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the layout is reused; no holder is cached, so the two child views are looked up
		// again on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_pic, parent, false);
		}
		final PictureChoise pc = datas.get(position);
		ImageButton closeIb = (ImageButton) convertView
				.findViewById(R.id.close_ib1);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.pic);
		// The add entry hides the close button, shows pic0, and makes the image report the entry
		// when tapped.
		if (pc.isAdd()) {
			closeIb.setVisibility(View.GONE);
			imageView.setImageResource(R.mipmap.pic0);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (closeListener != null) {
						closeListener.response(pc);
					}
				}
			});
		} else {
			closeIb.setVisibility(View.VISIBLE);
			Bitmap bitmap = BitmapFactory.decodeFile(pc.getPath());
			imageView.setImageBitmap(bitmap);
			// Picture entries remove any listener left from a recycled add cell, so tapping the
			// picture does nothing.
			imageView.setOnClickListener(null);
			imageView.setClickable(false);
		}
		// Set on every row, including the add cell whose button is hidden; closeListener is read
		// at click time, so setting it after the rows are bound still takes effect.
		closeIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (closeListener != null) {
					closeListener.response(pc);
				}
			}
		});
		return convertView;
	}

	/**
	 * Passing null makes both kinds of click do nothing.
	 */
	public void setCloseListener(ResponseListener<PictureChoise> closeListener) {
		this.closeListener = closeListener;
	}

}
