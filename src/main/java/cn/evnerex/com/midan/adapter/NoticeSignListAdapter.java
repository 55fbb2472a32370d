/*
 * Shows one row per NoticeSign entry, with avatar, name and a strip of level badges, in the
 * item_zan_user layout. getView inflates a row once, caches its three child views in a ViewHolder
 * set as the view's tag, and rebinds them when the row is recycled. The list passed in is kept by
 * reference and read live on every count and bind.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.NoticeSign;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class NoticeSignListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    List<NoticeSign> noticeSignList;
    Context context;

    public NoticeSignListAdapter(Context context, List<NoticeSign> noticeSignList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.noticeSignList = noticeSignList;
    }

    @Override
    public int getCount() {
        return noticeSignList.size();
    }

    @Override
    public Object getItem(int position) {
        return noticeSignList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when earlier entries are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            // Inflated with a null parent, so the root's layout_ attributes are not resolved
            // against the list.
            convertView = mInflater.inflate(R.layout.item_zan_user,null);
            holder = new ViewHolder();
            holder.avatar_iv = (ImageView)convertView.findViewById(R.id.avatar_iv);
            holder.name_tv = (TextView)convertView.findViewById(R.id.name_tv);
            holder.sign_ll = (LinearLayout)convertView.findViewById(R.id.sign_ll);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        NoticeSign noticeSign = noticeSignList.get(position);
        // A null entry skips binding and returns the recycled row unchanged.
        if(noticeSign != null){
            if(StringUtils.isNotEmpty(noticeSign.upic)){
                PublicUtils.loadImage(context, holder.avatar_iv, noticeSign.upic);
            }
            if(StringUtils.isNotEmpty(noticeSign.uname)){
                holder.name_tv.setText(noticeSign.uname);
            }
            // Badges are appended, so this clear is needed or a reused row would show the earlier
            // entry's badges plus these.
            holder.sign_ll.removeAllViews();
            // With no levels the strip collapses. With, say, three levels it shows three views
            // from createLevelImage, in list order.
            if(noticeSign.levelList != null && noticeSign.levelList.size() > 0){
                holder.sign_ll.setVisibility(View.VISIBLE);
                for(String level : noticeSign.levelList){
                    LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                    holder.sign_ll.addView(level_ll);
                }
            }else{
                holder.sign_ll.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Cached child views of one row, stored in the row's tag.
     */
    static class ViewHolder{
        ImageView avatar_iv;
        TextView name_tv;
        LinearLayout sign_ll;
    }

}
