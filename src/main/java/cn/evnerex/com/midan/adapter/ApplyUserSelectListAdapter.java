/*
 * Binds applying users into item_user rows with a selection checkbox, showing avatar, name, level
 * badges and reason; the agree button is hidden. Each row's checked state lives in selectList,
 * which runs parallel to dataList by index, so the owner reads that list back to learn which users
 * were chosen. Rows are recycled through a ViewHolder, so every bound field is reset on each call.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.ApplyUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class ApplyUserSelectListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<ApplyUser> dataList;
	/**
	 * Parallel to dataList: selectList.get(i) is the checked state of row i, so it must be at
	 * least as long as dataList.
	 */
	List<Boolean> selectList;
	
	public ApplyUserSelectListAdapter(Context context, 
			List<ApplyUser> dataList, List<Boolean> selectList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
		this.selectList = selectList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_user, null);
			holder = new ViewHolder();
			holder.select_cb = (CheckBox) convertView
					.findViewById(R.id.select_cb);
			holder.avatar_iv = (ImageView) convertView
					.findViewById(R.id.avatar_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.sign_pos_ll = (LinearLayout) convertView
					.findViewById(R.id.sign_pos_ll);
			holder.sign_ll = (LinearLayout) convertView
					.findViewById(R.id.sign_ll);
			holder.reason_memo_tv = (TextView) convertView
					.findViewById(R.id.reason_memo_tv);
			holder.agree_btn = (Button) convertView
					.findViewById(R.id.agree_btn);
			// Hidden at inflation only; each row of this adapter comes from here, so recycled rows
			// keep it hidden.
			holder.agree_btn.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ApplyUser applyUser = dataList.get(position);		
		if (applyUser != null) {
			// The new listener is attached before setChecked, so the check below fires it with
			// this position and writes back the value just read; e.g. a view recycled from row 7
			// to row 2 only rewrites index 2 with its own value and leaves index 7 alone.
			holder.select_cb
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// position is final, so each listener writes only to the row it was
							// bound for.
							selectList.set(position, isChecked);
						}
					});
			holder.select_cb.setChecked(selectList.get(position));
			if (StringUtils.isNotEmpty(applyUser.upic)) {
				PublicUtils.loadImage(context, holder.avatar_iv, applyUser.upic);
			} else {
				// no address: clears a recycled row's picture and drops a load still coming for it
				PublicUtils.loadImage(context, holder.avatar_iv, null);
			}
			if (StringUtils.isNotEmpty(applyUser.uname)) {
				holder.name_tv.setText(applyUser.uname);
			} else {
				// Cleared so a recycled row does not keep the previous user's name.
				holder.name_tv.setText("");
			}
			// The previous user's badges are removed before this user's are added, one view per
			// level string.
			holder.sign_ll.removeAllViews();
			if (applyUser.levelList != null && applyUser.levelList.size() > 0) {
				holder.sign_ll.setVisibility(View.VISIBLE);
				for (String level : applyUser.levelList) {
					LinearLayout level_ll = PublicUtils.createLevelImage(
							context, level);
					holder.sign_ll.addView(level_ll);
				}
			} else {
				holder.sign_ll.setVisibility(View.GONE);
			}
			// The reason view is hidden rather than left empty when there is no reason, so it
			// takes no space in the row.
			if (StringUtils.isNotEmpty(applyUser.reason)) {
				holder.reason_memo_tv.setVisibility(View.VISIBLE);
				holder.reason_memo_tv.setText(applyUser.reason);
			} else {
				holder.reason_memo_tv.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		CheckBox select_cb;
		ImageView avatar_iv;
		TextView name_tv;
		LinearLayout sign_pos_ll;
		LinearLayout sign_ll;
		TextView reason_memo_tv;
		Button agree_btn;
	}
}
