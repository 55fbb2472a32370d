package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 申请直播页面的群管理员列表（最多三人）：头像、名字、等级
 */
public class QunGlAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LiveGroup.MemberInfo> memberInfos;
    ImageLoader imageLoader;

    public QunGlAdapter(Context context, ArrayList<LiveGroup.MemberInfo> memberInfos) {
        this.context = context;
        this.memberInfos = memberInfos;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return memberInfos.size();
    }

    @Override
    public LiveGroup.MemberInfo getItem(int position) {
        return memberInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.content_q_cy, parent, false);
            viewHolder.ulevel_ll = (LinearLayout) convertView.findViewById(R.id.ulevel_rb);
            viewHolder.uname_tv = (TextView) convertView.findViewById(R.id.uname_tv);
            viewHolder.upic_img = (RoundedImageView) convertView.findViewById(R.id.upic_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LiveGroup.MemberInfo item = getItem(position);
        imageLoader.displayImage(item.getUpic(), viewHolder.upic_img);
        viewHolder.uname_tv.setText(item.getUname());
        viewHolder.ulevel_ll.removeAllViews();
        if (item.getLevelList() != null && item.getLevelList().size() > 0) {
            for (String level : item.getLevelList()) {
                LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                viewHolder.ulevel_ll.addView(level_ll);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        RoundedImageView upic_img;
        TextView uname_tv;
        LinearLayout ulevel_ll;
    }

}
