/*
 * Lists InviteGroup rows, each with a checkbox whose state is kept in selectList at the same
 * index. getView reads and writes selectList by row position, so it must be at least as long as
 * dataList. The caller reads selectList afterwards to find the chosen groups.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.InviteGroup;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

/**
 * 选择团队（邀请、转让）：每个团队一行，带勾选框。勾选状态写入调用方的 selectList（与 dataList 按下标对应）
 */
public class InviteListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<InviteGroup> dataList;
	/**
	 * Caller-owned and index-aligned with dataList; the checkbox listeners write into it.
	 */
	List<Boolean> selectList;

	public InviteListAdapter(Context context, List<InviteGroup> dataList,
			List<Boolean> selectList) {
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
			convertView = mInflater.inflate(R.layout.item_invite_group, null);
			holder = new ViewHolder();
			holder.select_cb = (CheckBox) convertView.findViewById(R.id.select_cb);
			holder.cover_iv = (ImageView) convertView.findViewById(R.id.cover_iv);
			holder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
			holder.num_tv = (TextView) convertView.findViewById(R.id.num_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InviteGroup group = dataList.get(position);
		if (group != null) {
			// 先去掉复用行的旧监听，再设置本行状态
			holder.select_cb.setOnCheckedChangeListener(null);
			// No listener is attached at this point, so restoring the state does not write into
			// the slot of the position this recycled row showed before.
			holder.select_cb.setChecked(selectList.get(position));
			// Captures this bind's position; the next bind of the same row replaces it.
			holder.select_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selectList.set(position, isChecked);
				}
			});
			// The logo is set first so a recycled row does not show the previous cover while the
			// new one loads or when cover is empty.
			holder.cover_iv.setImageResource(R.mipmap.app_logo);
			if (StringUtils.isNotEmpty(group.cover)) {
				PublicUtils.loadImage(context, holder.cover_iv, group.cover);
			}
			holder.title_tv.setText(StringUtils.isNotEmpty(group.title) ? group.title : "");
			// A missing personNum shows as "0". When num is present, both values go into
			// invite_group_person_num (for example personNum "5" and num "20"); otherwise only the
			// count goes into invite_group_person.
			String personNum = StringUtils.isNotEmpty(group.personNum) ? group.personNum : "0";
			if (StringUtils.isNotEmpty(group.num)) {
				holder.num_tv.setText(context.getString(R.string.invite_group_person_num, personNum, group.num));
			} else {
				holder.num_tv.setText(context.getString(R.string.invite_group_person, personNum));
			}
		}
		return convertView;
	}

	static class ViewHolder {
		CheckBox select_cb;
		ImageView cover_iv;
		TextView title_tv;
		TextView num_tv;
	}
}
