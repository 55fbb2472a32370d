/*
 * Works like the plain member list, but each row shows a checkbox whose state lives in a
 * caller-supplied Boolean list parallel to the member list. getView inflates item_user once per
 * row, caches its views in a ViewHolder tag and rebinds them for each position. Checking a box
 * writes straight into the shared selection list, so the caller can read the selection back from
 * that list. The agree button is hidden at inflation and stays hidden.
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
import cn.evnerex.com.midan.data.MemberUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class MemberUserSelectListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    List<MemberUser> dataList;
    /**
     * Index i holds the checked state of dataList item i. It must be at least as long as dataList
     * and hold a non-null Boolean at each shown position, because getView unboxes it.
     */
    List<Boolean> selectList;
    Context context;

    public MemberUserSelectListAdapter(Context context, List<MemberUser> dataList, List<Boolean> selectList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
        // Both lists are kept by reference, so selections written here are visible to the caller
        // with no copying back.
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
        // The position doubles as the id, so ids shift when items are inserted or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            // Inflated with a null parent, so the root's layout_ attributes are not resolved
            // against the list.
            convertView = mInflater.inflate(R.layout.item_user,null);
            holder = new ViewHolder();
            holder.select_cb = (CheckBox)convertView.findViewById(R.id.select_cb);
            holder.avatar_iv = (ImageView)convertView.findViewById(R.id.avatar_iv);
            holder.name_tv = (TextView)convertView.findViewById(R.id.name_tv);
            holder.sign_pos_ll = (LinearLayout)convertView.findViewById(R.id.sign_pos_ll);
            holder.sign_ll = (LinearLayout)convertView.findViewById(R.id.sign_ll);
            holder.pos_iv = (ImageView)convertView.findViewById(R.id.pos_iv);
            holder.reason_memo_tv = (TextView)convertView.findViewById(R.id.reason_memo_tv);
            holder.agree_btn = (Button) convertView.findViewById(R.id.agree_btn);
            holder.agree_btn.setVisibility(View.GONE);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        MemberUser memberUser = dataList.get(position);
        if(memberUser != null){
            // A fresh listener is bound on every call because the closure captures this row's
            // position. A recycled checkbox keeping its old listener would write into the slot of
            // the item it showed before.
            holder.select_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectList.set(position, isChecked);
                }
            });
            // This must come after the listener swap. setChecked fires the listener, and with the
            // new one in place it only writes the same value back to this position. In the other
            // order, reusing row 12's view for row 2 would make the old listener set
            // selectList[12] to row 2's state.
            holder.select_cb .setChecked(selectList.get(position));

            if(StringUtils.isNotEmpty(memberUser.upic)){
                PublicUtils.loadImage(context, holder.avatar_iv, memberUser.upic);
            }
            if(StringUtils.isNotEmpty(memberUser.uname)){
                holder.name_tv.setText(memberUser.uname);
            }
            // relation 1 shows the master icon and 2 the admin icon; any other value hides the
            // icon and the badge container, which the level check may show again.
            if(memberUser.relation == 1){
                holder.sign_pos_ll.setVisibility(View.VISIBLE);
                holder.pos_iv.setVisibility(View.VISIBLE);
                holder.pos_iv.setImageResource(R.drawable.master);
            }else if(memberUser.relation == 2){
                holder.sign_pos_ll.setVisibility(View.VISIBLE);
                holder.pos_iv.setVisibility(View.VISIBLE);
                holder.pos_iv.setImageResource(R.drawable.admin);
            }else{
                holder.sign_pos_ll.setVisibility(View.GONE);
                holder.pos_iv.setVisibility(View.GONE);
            }
            // Badges are appended, so the reused row's old ones are removed first to keep them
            // from accumulating.
            holder.sign_ll.removeAllViews();
            // This runs after the relation check, so a member with levels but no role still gets
            // the badge container shown.
            if(memberUser.levelList != null && memberUser.levelList.size() > 0){
                holder.sign_pos_ll.setVisibility(View.VISIBLE);
                holder.sign_ll.setVisibility(View.VISIBLE);
                for(String level : memberUser.levelList){
                    LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                    holder.sign_ll.addView(level_ll);
                }
            }else{
                holder.sign_ll.setVisibility(View.GONE);
            }
            // The memo view is shown only for a non-empty memo; otherwise it collapses and takes
            // no space.
            if(StringUtils.isNotEmpty(memberUser.memo)){
                holder.reason_memo_tv.setVisibility(View.VISIBLE);
                holder.reason_memo_tv.setText(memberUser.memo);
            }else{
                holder.reason_memo_tv.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Cached child views of one row, stored in the row's tag so lookups happen once per inflation.
     */
    static class ViewHolder{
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
