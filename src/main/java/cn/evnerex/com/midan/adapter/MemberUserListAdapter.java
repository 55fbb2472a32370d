/*
 * Binds a list of MemberUser records to rows of the item_user layout, showing avatar, name, a role
 * icon, level badges and a memo. Rows are recycled: getView inflates a row once, caches its child
 * views in a ViewHolder stored as the view's tag, and rebinds those views on later calls. Every
 * branch below therefore resets what an earlier item may have set. The layout's checkbox and agree
 * button are hidden at inflation, and nothing here shows them again.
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
import cn.evnerex.com.midan.data.MemberUser;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class MemberUserListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    /**
     * Held by reference, not copied, and getCount and getView read it live, so changes the caller
     * makes to this list show up on the next layout pass.
     */
    List<MemberUser> dataList;
    Context context;

    public MemberUserListAdapter(Context context, List<MemberUser> dataList) {
        this.mInflater = LayoutInflater.from(context);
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
        // The position doubles as the id, so an item's id changes when entries are inserted or
        // removed ahead of it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            // Inflated with a null parent, so the root's layout_ attributes from the XML are not
            // resolved against the list.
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
            // Hidden only here at inflation; no later code touches these views, so a recycled row
            // keeps them hidden.
            holder.select_cb.setVisibility(View.GONE);
            holder.agree_btn.setVisibility(View.GONE);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        MemberUser memberUser = dataList.get(position);
        // A null entry skips all binding and returns the recycled row as its previous item drew
        // it.
        if(memberUser != null){
            if(StringUtils.isNotEmpty(memberUser.upic)){
                PublicUtils.loadImage(context, holder.avatar_iv, memberUser.upic);
            }else{
                // no address: clears a recycled row's picture and drops a load still coming for it
                PublicUtils.loadImage(context, holder.avatar_iv, null);
            }
            if(StringUtils.isNotEmpty(memberUser.uname)){
                holder.name_tv.setText(memberUser.uname);
            }else{
                // Cleared explicitly so a recycled row does not keep the previous member's name.
                holder.name_tv.setText("");
            }
            // relation 1 shows the master icon and 2 the admin icon; any other value hides the
            // icon and the badge container, which the level check below may show again.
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
            // Badges are appended, so the reused row's old ones must go first or they would pile
            // up on each rebind.
            holder.sign_ll.removeAllViews();
            // This runs after the relation check and can undo its GONE: relation 0 with two levels
            // ends with sign_pos_ll visible, pos_iv gone and two badges in sign_ll.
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
     * Cached child views of one row, kept in the row's tag so findViewById runs once per inflated
     * row rather than on every bind.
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
