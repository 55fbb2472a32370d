/*
 * Binds Notice entries to item_notice rows showing the date, the content and a signed-in count.
 * The count combines the team size passed to the constructor with each notice's unSignNum, so that
 * size must be for the team the notices belong to.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Notice;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

/**
 * 公告列表：发布日期、内容、签到人数（已签到/团队人数）
 */
public class NoticeListAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	List<Notice> dataList;
	/**
	 * Set only in the constructor and used for every row.
	 */
	int number; // 团队成员总数

	public NoticeListAdapter(Context context, List<Notice> dataList, int number) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
		this.number = number;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notice, null);
			holder = new ViewHolder();
			holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
			holder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
			holder.sign_number_tv = (TextView) convertView.findViewById(R.id.sign_number_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Notice notice = dataList.get(position);
		if (notice != null) {
			holder.date_tv.setText(StringUtils.isNotEmpty(notice.pubDate) ? notice.pubDate : "");
			holder.content_tv.setText(StringUtils.isNotEmpty(notice.content) ? notice.content : "");
			// The signed count is number minus unSignNum, appended after notice_sign2; with number
			// 10 and unSignNum 3 the text ends in "7/10".
			holder.sign_number_tv.setText(context.getString(R.string.notice_sign2)
					+ (number - notice.unSignNum) + "/" + number);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView date_tv;
		TextView content_tv;
		TextView sign_number_tv;
	}
}
