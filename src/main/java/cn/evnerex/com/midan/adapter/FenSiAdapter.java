/*
 * Lists members with avatar, name and level badges, and can show a checkbox on each row for
 * picking at most three. The selection lives in each MemberInfo's isSelect flag. tem holds members
 * chosen elsewhere: when a matching member is bound it is marked selected and its entry is removed
 * from tem, so the limit counts the remaining tem entries plus the selected members. setMulti
 * shows the checkboxes and setSelectAll selects rows as they are bound, both applied through
 * notifyDataSetChanged.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.LiveGroup.MemberInfo;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FenSiAdapter extends BaseAdapter {

	/**
	 * The adapter's rows; each item's isSelect flag is the selection state.
	 */
	private ArrayList<MemberInfo> memberInfos;
	/**
	 * Members selected before this list opened; shared with the caller and emptied as matching
	 * rows are bound.
	 */
	private ArrayList<MemberInfo> tem;
	private boolean multi = false;
	private boolean selectAll = false;
	private Context context;

	ImageLoader imageLoader;

	public FenSiAdapter(Context context, ArrayList<MemberInfo> datas,
			ArrayList<MemberInfo> tem) {
		this.context = context;
		this.memberInfos = datas;
		this.tem = tem;
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Counts selected members across the whole list, not only the rows on screen.
	 */
	private int getSelectedCount() {
		int i = 0;
		for (MemberInfo memberInfo : memberInfos) {
			if (memberInfo.isSelect)
				i++;
		}
		return i;
	}

	public boolean isMulti() {
		return multi;
	}

	public boolean isSelectAll() {
		return selectAll;
	}

	/**
	 * notifyDataSetChanged rebinds the visible rows, which is where selectAll takes effect.
	 */
	public void setSelectAll(boolean selectAll) {
		this.selectAll = selectAll;
		notifyDataSetChanged();
	}

	/**
	 * Rebinds the rows so each checkbox is shown or hidden.
	 */
	public void setMulti(boolean multi) {
		this.multi = multi;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return memberInfos.size();
	}

	@Override
	public MemberInfo getItem(int position) {
		return memberInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.content_fensi, parent, false);

			viewHolder.ulevel_tb = (LinearLayout) convertView
					.findViewById(R.id.ulevel_rb);
			viewHolder.uname_tv = (TextView) convertView
					.findViewById(R.id.uname_tv);
			viewHolder.upic_img = (RoundedImageView) convertView
					.findViewById(R.id.upic_img);
			viewHolder.isselect = (CheckBox) convertView
					.findViewById(R.id.select_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final MemberInfo info = getItem(position);

		imageLoader.displayImage(info.getUpic(), viewHolder.upic_img);

		viewHolder.uname_tv.setText(info.getUname());

		// Badges from the recycled row are cleared before this member's are added.
		viewHolder.ulevel_tb.removeAllViews();
		if (info.getLevelList() != null && info.getLevelList().size() > 0) {
			for (String level : info.getLevelList()) {
				LinearLayout level_ll = PublicUtils
						.createLevelImage(context, level);
				viewHolder.ulevel_tb.addView(level_ll);
			}
		}

		// members already chosen elsewhere start out selected
		MemberInfo matched = null;
		// userids are compared with equals; the matched entry is removed only after the loop,
		// because removing from tem while the for-each walks it would break the iteration.
		for (MemberInfo chosen : tem) {
			if (chosen.getUserid().equals(info.getUserid())) {
				info.isSelect = true;
				matched = chosen;
			}
		}
		if (matched != null) {
			tem.remove(matched);
		}
		// select all: rows are selected as they are bound, up to the limit of three
		if (selectAll && !info.isSelect && tem.size() + getSelectedCount() < 3) {
			info.isSelect = true;
		}
		// detach the recycled row's listener so it doesn't change the previous item
		viewHolder.isselect.setOnCheckedChangeListener(null);
		viewHolder.isselect.setChecked(info.isSelect);

		viewHolder.isselect
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// The count runs before info.isSelect is set, so this row is not
							// included in i.
							int i = 0;
							for (MemberInfo memberInfo : memberInfos) {
								if (memberInfo.isSelect)
									i++;
							}
							// Example: tem empty and three members selected gives 3, so a toast
							// shows and the box is unchecked; the uncheck calls this listener
							// again with false, which leaves isSelect false.
							if (tem.size() + i >= 3) {
								T.showShort(context, "最多只能添加三名管理员");
								viewHolder.isselect.setChecked(false);
							} else {
								info.isSelect = isChecked;
							}
						} else {
							info.isSelect = isChecked;
						}
					}

				});
		// Only the checkbox's visibility depends on multi; isSelect flags are kept when it is
		// hidden.
		if (multi)
			viewHolder.isselect.setVisibility(View.VISIBLE);
		else
			viewHolder.isselect.setVisibility(View.GONE);
		return convertView;
	}

	private class ViewHolder {
		CheckBox isselect;
		LinearLayout ulevel_tb;
		TextView uname_tv;
		RoundedImageView upic_img;
	}

}
