/*
 * Binds contacts into item_user rows with avatar, name and level badges. In invite mode each row
 * also shows a checkbox whose state lives in selectList, parallel to dataList by index, so the
 * owner reads that list to learn which contacts were picked. Rows are recycled through a
 * ViewHolder, and the agree button is hidden on every bind.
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
import cn.evnerex.com.midan.data.Contact;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<Contact> dataList;
	/**
	 * Parallel to dataList by index; read and written only when isInvite is true.
	 */
	List<Boolean> selectList;
	/**
	 * Chooses between a pick list with checkboxes and a plain list.
	 */
	boolean isInvite;

	public ContactListAdapter(Context context,
			List<Contact> dataList,
			List<Boolean> selectList, boolean isInvite) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
		this.selectList = selectList;
		this.isInvite = isInvite;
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
			holder.agree_btn = (Button) convertView
					.findViewById(R.id.agree_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden on every bind, not only at inflation, so no recycled row can show it.
		holder.agree_btn.setVisibility(View.GONE);
		Contact contact = dataList.get(position);		
		if (contact != null) {
			if (isInvite) {				
				holder.select_cb.setVisibility(View.VISIBLE);
				// detach the recycled row's listener so it doesn't write to the previous position
				holder.select_cb.setOnCheckedChangeListener(null);
				// The saved state is restored while no listener is attached, so restoring writes
				// nothing back to selectList.
				holder.select_cb.setChecked(selectList.get(position));
				holder.select_cb
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								selectList.set(position, isChecked);
							}
						});
				
			} else {
				// Outside invite mode selectList is never touched.
				holder.select_cb.setVisibility(View.GONE);
			}
			if(StringUtils.isNotEmpty(contact.upic)) {
				PublicUtils.loadImage(context, holder.avatar_iv,
						contact.upic);
			} else {
				// no address: the recycled row's load is cancelled and its picture cleared
				PublicUtils.loadImage(context, holder.avatar_iv, null);
			}
			if (StringUtils.isNotEmpty(contact.uname)) {
				holder.name_tv.setText(contact.uname);
			} else {
				// Cleared so a recycled row does not keep the previous contact's name.
				holder.name_tv.setText("");
			}
			// The old badges are removed before one view per level string is added for this
			// contact.
			holder.sign_ll.removeAllViews();
			if (contact.levelList != null && contact.levelList.size() > 0) {
				// The badge container is made visible only when there are levels; the adapter
				// never hides it.
				holder.sign_pos_ll.setVisibility(View.VISIBLE);
				for (String level : contact.levelList) {
					LinearLayout level_ll = PublicUtils.createLevelImage(
							context, level);
					holder.sign_ll.addView(level_ll);
				}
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
		Button agree_btn;
	}
	
}
