/*
 * Binds chat members into item_user rows, showing avatar, name, a role icon chosen from the
 * member's relation value, level badges and a memo. The checkbox and agree button are hidden for
 * every row. The role icon and the badges share the sign_pos_ll container, so the order in which
 * they are bound decides whether that container stays visible. Rows are recycled through a
 * ViewHolder and each field is reset on every bind.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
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
import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class ChatMemberListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<ChatMember> dataList;
	
	public ChatMemberListAdapter(Context context,
			List<ChatMember> dataList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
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
			// Role icon, present only in this adapter's holder.
			holder.pos_iv = (ImageView) convertView
					.findViewById(R.id.pos_iv);
			holder.reason_memo_tv = (TextView) convertView
					.findViewById(R.id.reason_memo_tv);
			holder.agree_btn = (Button) convertView
					.findViewById(R.id.agree_btn);
			// Both controls are hidden once at inflation, since this list neither selects nor
			// approves members.
			holder.select_cb.setVisibility(View.GONE);
			holder.agree_btn.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChatMember chatMember = dataList.get(position);		
		if (chatMember != null) {			
			if(StringUtils.isNotEmpty(chatMember.upic)) {
				PublicUtils.loadImage(context, holder.avatar_iv,
						chatMember.upic);
			} else {
				// no address: the recycled row's load is cancelled and its picture cleared
				PublicUtils.loadImage(context, holder.avatar_iv, null);
			}
			if (StringUtils.isNotEmpty(chatMember.uname)) {
				holder.name_tv.setText(chatMember.uname);
			} else {
				// Cleared so a recycled row does not show the previous member's name.
				holder.name_tv.setText("");
			}
			// relation 1 and relation 2 each show the role icon with a different drawable; any
			// other value hides both the icon and its container.
			if(chatMember.relation == 1) {//团长
				holder.sign_pos_ll.setVisibility(View.VISIBLE);
				holder.pos_iv.setVisibility(View.VISIBLE);
				holder.pos_iv.setImageResource(R.drawable.master);
			} else if(chatMember.relation == 2) {//管理员
				holder.sign_pos_ll.setVisibility(View.VISIBLE);
				holder.pos_iv.setVisibility(View.VISIBLE);
				holder.pos_iv.setImageResource(R.drawable.admin);
			} else {
				holder.sign_pos_ll.setVisibility(View.GONE);
				holder.pos_iv.setVisibility(View.GONE);
			}
			// This block must come after the role block because it can show the container again:
			// relation 0 with two levels first hides the container, then shows it with two badges
			// and no role icon.
			holder.sign_ll.removeAllViews();
			// With no levels the container keeps whatever the role block chose.
			if (chatMember.levelList != null && chatMember.levelList.size() > 0) {
				holder.sign_pos_ll.setVisibility(View.VISIBLE);
				for (String level : chatMember.levelList) {
					LinearLayout level_ll = PublicUtils.createLevelImage(
							context, level);
					holder.sign_ll.addView(level_ll);
				}
			}
			// An empty memo clears the recycled row's memo.
			if (StringUtils.isNotEmpty(chatMember.memo)) {
				holder.reason_memo_tv.setText(chatMember.memo);
			} else {
				holder.reason_memo_tv.setText("");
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
