/*
 * Feeds a list view with one row per AD from the caller's list, showing the ad picture and title.
 * getView recycles rows through a ViewHolder kept in the row's tag, and reads the list itself on
 * every call, so later changes to that list show on the next redraw.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.AD;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;

/**
 * 广告列表：每行显示广告图片和标题，点击由调用方处理
 */
public class ADListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	/**
	 * The caller's list itself, not a copy; getCount, getItem and getView all read it live.
	 */
	ArrayList<AD> adList;

	public ADListAdapter(Context context, ArrayList<AD> adList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.adList = adList;
	}

	@Override
	public int getCount() {
		return adList.size();
	}

	@Override
	public Object getItem(int position) {
		return adList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row inflates item_ad once and caches its two child views in a ViewHolder set as
		// the tag; a recycled row just reads that tag back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_ad, null);
			holder = new ViewHolder();
			holder.pic_iv = (ImageView) convertView.findViewById(R.id.pic_iv);
			holder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AD ad = adList.get(position);
		// Null entries are skipped, so such a row keeps whatever it showed before.
		if (ad != null) {
			// Cleared first so a recycled row does not show the previous ad's picture when this ad
			// has none or while its image loads.
			holder.pic_iv.setImageDrawable(null);
			if (StringUtils.isNotEmpty(ad.pic)) {
				PublicUtils.loadImage(context, holder.pic_iv, ad.pic);
			}
			if (StringUtils.isNotEmpty(ad.title)) {
				holder.title_tv.setText(ad.title);
			} else {
				// Reset so a recycled row does not keep an earlier ad's title.
				holder.title_tv.setText("");
			}
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView pic_iv;
		TextView title_tv;
	}
}
