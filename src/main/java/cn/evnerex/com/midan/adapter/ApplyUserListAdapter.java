/*
 * Binds a list of applying users into item_user rows, showing each user's avatar, name, level
 * badges and reason, with the selection checkbox hidden. In edit mode each row's agree button
 * posts a Message to the supplied Handler, so the screen that owns the Handler does the approval.
 * Rows are recycled through a ViewHolder kept in the view's tag, so getView must reset every part
 * it sets.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.ApplyUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class ApplyUserListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<ApplyUser> dataList;
	/**
	 * Receives the agree-button messages; it is read only when a button is clicked, so it must be
	 * set whenever the button can be shown.
	 */
	Handler mHandler;
	/**
	 * When false, the agree button is set GONE on every bind; when true the adapter never changes
	 * its visibility.
	 */
	boolean isEdit;

	public ApplyUserListAdapter(Context context, List<ApplyUser> dataList,
			Handler mHandler, boolean isEdit) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
		this.mHandler = mHandler;
		this.isEdit = isEdit;
	}

	@Override
	public int getCount() {
		// Count and positions come straight from dataList, so the owner must call
		// notifyDataSetChanged after changing that list.
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is reordered.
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
			// The checkbox is hidden once, at inflation, which is enough because every row this
			// adapter uses is created here.
			holder.select_cb.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null entry skips all binding below and returns the view as it was.
		final ApplyUser applyUser = dataList.get(position);	
		if(!isEdit)	{
			holder.agree_btn.setVisibility(View.GONE);
		}		
		if (applyUser != null) {
			if(StringUtils.isNotEmpty(applyUser.upic)) {
				PublicUtils.loadImage(context, holder.avatar_iv,
						applyUser.upic);
			}
			if (StringUtils.isNotEmpty(applyUser.uname)) {
				holder.name_tv.setText(applyUser.uname);
			}
			// A recycled row still holds the previous user's badges, so they are cleared before
			// one badge view is added per level string.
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
			if (StringUtils.isNotEmpty(applyUser.reason)) {
				holder.reason_memo_tv.setVisibility(View.VISIBLE);
				holder.reason_memo_tv.setText(applyUser.reason);
			} else {
				holder.reason_memo_tv.setVisibility(View.GONE);
			}
			// The listener is replaced on every bind so it captures this row's applyUser, not the
			// one the recycled view showed before.
			holder.agree_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// arg1 2 tells the Handler what kind of message this is and arg2 carries the
					// user id; sending at the front of the queue puts it ahead of messages already
					// waiting.
					Message msg = new Message();
					msg.arg1 = 2;
					msg.arg2 = applyUser.id;
					mHandler.sendMessageAtFrontOfQueue(msg);
				}
			});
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
