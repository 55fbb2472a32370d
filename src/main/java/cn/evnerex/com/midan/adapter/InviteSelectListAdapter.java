/*
 * Lists ZanUser rows in the shared item_user layout, with a checkbox whose state is kept in
 * selectList at the same index. The layout's other parts are fixed once, when the row is inflated.
 * After that, each bind restores the checkbox state, the avatar, the name and the level icons.
 * selectList must cover every position in dataList, because both reads and writes go through the
 * row position.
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
import cn.evnerex.com.midan.data.ZanUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

/**
 * 选择要邀请的用户（点赞用户）：头像、名字、等级，带勾选框。勾选状态写入调用方的 selectList
 */
public class InviteSelectListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<ZanUser> dataList;
	List<Boolean> selectList;

	public InviteSelectListAdapter(Context context, List<ZanUser> dataList,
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
			convertView = mInflater.inflate(R.layout.item_user, null);
			holder = new ViewHolder();
			holder.select_cb = (CheckBox) convertView.findViewById(R.id.select_cb);
			holder.avatar_iv = (ImageView) convertView.findViewById(R.id.avatar_iv);
			holder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.sign_pos_ll = (LinearLayout) convertView.findViewById(R.id.sign_pos_ll);
			holder.sign_ll = (LinearLayout) convertView.findViewById(R.id.sign_ll);
			holder.pos_iv = (ImageView) convertView.findViewById(R.id.pos_iv);
			holder.reason_memo_tv = (TextView) convertView.findViewById(R.id.reason_memo_tv);
			holder.agree_btn = (Button) convertView.findViewById(R.id.agree_btn);
			// Set only when the row is created. Binds never change these views, so the checkbox
			// stays shown and the position icon, reason text and agree button stay hidden on every
			// reuse.
			holder.select_cb.setVisibility(View.VISIBLE);
			holder.pos_iv.setVisibility(View.GONE);
			holder.reason_memo_tv.setVisibility(View.GONE);
			holder.agree_btn.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ZanUser zanUser = dataList.get(position);
		if (zanUser != null) {
			// Detached before setChecked so that restoring this row's state does not fire the old
			// listener, which still holds the position the recycled row showed before.
			holder.select_cb.setOnCheckedChangeListener(null);
			holder.select_cb.setChecked(selectList.get(position));
			// Captures this bind's position, so a toggle writes to this row's own slot in
			// selectList.
			holder.select_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selectList.set(position, isChecked);
				}
			});
			if (StringUtils.isNotEmpty(zanUser.upic)) {
				PublicUtils.loadImage(context, holder.avatar_iv, zanUser.upic);
			}
			holder.name_tv.setText(StringUtils.isNotEmpty(zanUser.uname) ? zanUser.uname : "");
			// Emptied first because a recycled row may still hold another user's icons.
			holder.sign_ll.removeAllViews();
			// With levels, both containers are shown and one icon view is added per level. Without
			// levels, the outer sign_pos_ll is hidden, which hides sign_ll inside it too.
			if (zanUser.levelList != null && zanUser.levelList.size() > 0) {
				holder.sign_pos_ll.setVisibility(View.VISIBLE);
				holder.sign_ll.setVisibility(View.VISIBLE);
				for (String level : zanUser.levelList) {
					LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
					holder.sign_ll.addView(level_ll);
				}
			} else {
				holder.sign_pos_ll.setVisibility(View.GONE);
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
		ImageView pos_iv;
		TextView reason_memo_tv;
		Button agree_btn;
	}
}
