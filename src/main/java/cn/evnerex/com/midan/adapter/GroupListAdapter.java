/*
 * Binds Group entries to item_group rows: title, cover, a new-item marker, the leader's name, a
 * row of level icons, and the first line of the intro. Rows are recycled through a ViewHolder tag.
 * For a non-null group each view is set again on every bind, so a reused row does not keep an
 * earlier group's data. A null list reports no rows.
 */
package cn.evnerex.com.midan.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.bumptech.glide.Glide;
import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;

/**
 * 团队列表（搜索结果、我的团队）：封面、团名、新消息标记、团长名字和等级、简介首行。点击由调用方处理
 */
public class GroupListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	ArrayList<Group> dataList;

	public GroupListAdapter(Context context, ArrayList<Group> dataList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// 列表解析失败时为null，按空列表处理
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not check for null; it is only reached for positions below
		// getCount.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_group, null);
			holder = new ViewHolder();
			holder.group_name_tv = (TextView) convertView.findViewById(R.id.group_name_tv);
			holder.sign_iv = (ImageView) convertView.findViewById(R.id.sign_iv);
			holder.new_iv = (ImageView) convertView.findViewById(R.id.new_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.sign_ll = (LinearLayout) convertView.findViewById(R.id.sign_ll);
			holder.sign_tv = (TextView) convertView.findViewById(R.id.sign_tv);
			holder.flag_iv = (ImageView) convertView.findViewById(R.id.flag_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Group group = dataList.get(position);
		if (group != null) {
			holder.group_name_tv.setText(StringUtils.isNotEmpty(group.title) ? group.title : "");
			if (StringUtils.isNotEmpty(group.cover)) {
				// The Glide load is skipped when the context is an Activity that is destroyed or
				// finishing; for any other context it always runs.
				if (!(context instanceof Activity) || (!((Activity) context).isDestroyed() && !((Activity) context).isFinishing())) {
					Glide.with(context).load(group.cover).dontAnimate().centerCrop().placeholder(R.mipmap.app_logo).into(holder.sign_iv);
				}
			} else {
				// With no cover, the logo is set directly instead of being loaded.
				holder.sign_iv.setImageResource(R.mipmap.app_logo);
			}
			// The marker shows for a group with new messages (isNewMessage 1) or one not yet
			// signed (isSigned 0); isNewMessage 0 with isSigned 1 hides it.
			if (group.isNewMessage == 1 || group.isSigned == 0) {
				holder.new_iv.setVisibility(View.VISIBLE);
			} else {
				holder.new_iv.setVisibility(View.GONE);
			}
			holder.name_tv.setText(StringUtils.isNotEmpty(group.uname) ? group.uname : "");
			// Emptied first because a recycled row may still hold another group's icons; then one
			// view per level string is appended in list order.
			holder.sign_ll.removeAllViews();
			if (group.levelList != null && group.levelList.size() > 0) {
				for (String level : group.levelList) {
					LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
					holder.sign_ll.addView(level_ll);
				}
			}
			// Only text before the first newline is shown, so "Hello\nWorld" becomes "Hello";
			// empty content shows "".
			String content = "";
			if (StringUtils.isNotEmpty(group.content)) {
				content = group.content;
				int index = content.indexOf('\n');
				if (index != -1) {
					content = content.substring(0, index);
				}
			}
			holder.sign_tv.setText(content);
			// Hidden on every bind in this list.
			holder.flag_iv.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView group_name_tv;
		ImageView sign_iv;
		ImageView new_iv;
		TextView name_tv;
		LinearLayout sign_ll;
		TextView sign_tv;
		ImageView flag_iv;
	}
}
