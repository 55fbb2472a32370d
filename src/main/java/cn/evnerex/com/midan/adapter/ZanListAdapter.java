/*
 * Shows a list of Zan records as rows of a list widget, one row per record, in list order. Rows
 * are recycled: a new row is inflated only when no old view is offered, and its child views are
 * cached in a ViewHolder kept as the view's tag. Each row shows an avatar, a name and a time. It
 * then shows either the comment text, cut to fit an estimated width, or a like icon. Last comes
 * either a cover image or a shortened text preview. The list is kept by reference, not copied, so
 * later changes to it appear after the adapter is notified.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.string.StringUtils;

import java.util.List;

public class ZanListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    Context context;
    List<Zan> zanList;

    public ZanListAdapter(Context context, List<Zan> zanList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.zanList = zanList;

    }

    @Override
    public int getCount() {
        // The list must not be null. The row count is read fresh on every call.
        return zanList.size();
    }

    @Override
    public Object getItem(int position) {
        return zanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null convertView means no row is free for reuse, so the layout is inflated and its
        // views are looked up once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_zan, null);
            holder = new ViewHolder();
            // 头像
            holder.avatar_iv = (ImageView) convertView
                    .findViewById(R.id.avatar_iv);
            // 评论（或者喜欢）
            holder.content_tv = (TextView) convertView
                    .findViewById(R.id.content_tv);
            holder.s_content_tv = (TextView) convertView.findViewById(R.id.s_content_tv);
            // 名字
            holder.name_tv = (TextView) convertView
                    .findViewById(R.id.name_tv);
            // 喜欢
            holder.like_iv = (ImageView) convertView
                    .findViewById(R.id.like_iv);

            // 时间
            holder.time_tv = (TextView) convertView
                    .findViewById(R.id.time_tv);
            // 封面
            holder.cover_iv = (ImageView) convertView
                    .findViewById(R.id.cover_iv);
            convertView.setTag(holder);
        } else {
            // A reused row still shows the previous record, so every field below must be reset or
            // overwritten.
            holder = (ViewHolder) convertView.getTag();
        }

        Zan zan = zanList.get(position);

        if (zan != null) {
            if (StringUtils.isNotEmpty(zan.upic)) {
                PublicUtils.loadImage(
                        context,
                        holder.avatar_iv,
                        zan.upic);
            } else {
                // Cancelling any pending load on this recycled view keeps a late image from an
                // earlier row from replacing the placeholder.
                ImageLoader.getInstance().cancelDisplayTask(holder.avatar_iv);
                holder.avatar_iv.setImageResource(R.mipmap.app_logo);
            }
            if (StringUtils.isNotEmpty(zan.uname)) {
                holder.name_tv.setText(zan.uname);
            } else {
                // The name is cleared so a recycled row never keeps a stale name.
                holder.name_tv.setText("");
            }
            //评论（喜欢）
            if (StringUtils.isNotEmpty(zan.content)) {//如果是评论
                // A non-empty content marks a comment, so the like icon is hidden and the text is
                // shown instead.
                holder.like_iv.setVisibility(View.GONE);//喜欢即点赞icon消失
                holder.content_tv.setVisibility(View.VISIBLE);
                try {
                    String content = zan.content;
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int disWidth = context.getResources().getDimensionPixelSize(R.dimen.square_item_distance);
                    int fontWidth = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);

                    // The budget is the number of default-size characters that fit in the
                    // available width, doubled, minus 2. For example, with screen 1080, margin 120
                    // and font 40: 960 / 40 = 24, then 24 * 2 - 2 = 46.
                    int totleCharWidth = (screenWidth - disWidth) / fontWidth * 2 - 2;
                    int charWidth = 0;
                    for(int i=0;i<content.length()-1;i++){
                        if(content.charAt(i) == ' '){
                            charWidth += 1;
                        }else if(content.charAt(i)<=127){
                            charWidth += 2;
                        }else{
                            charWidth += 4;
                        }
                        if(charWidth/4 > totleCharWidth){
                            // The character that went over the budget is dropped. With a budget of
                            // 46 and all wide characters, the check first passes at i = 46, so 46
                            // characters are kept and "..." is appended.
                            content = content.substring(0, i)+"...";
                            break;
                        }
                    }
                    // Only the text before the first newline is kept. If that newline comes before
                    // the cut, the appended "..." is dropped as well.
                    int newLineIndex = content.indexOf('\n');
                    if(newLineIndex!=-1){
                        content = content.substring(0, newLineIndex);
                    }

                    holder.content_tv.setText(content);
                } catch (Exception e) {
                    // Any failure while measuring or cutting is logged and not rethrown, so
                    // getView still returns the row.
                    DebugUtils.printException(e);
                }
            } else {//喜欢即点赞
                // An empty content means a plain like: the icon is shown and the comment text is
                // hidden.
                holder.like_iv.setVisibility(View.VISIBLE);
                holder.content_tv.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(zan.pubDate)) {
                holder.time_tv.setText(zan.pubDate);
            }


            // The cover image takes precedence. The text preview is used only when there is no
            // cover.
            if (StringUtils.isNotEmpty(zan.cover)) {
                holder.cover_iv.setVisibility(View.VISIBLE);
                holder.s_content_tv.setVisibility(View.GONE);
                PublicUtils.loadImage(
                        context,
                        holder.cover_iv,
                        zan.cover);
            }else if(StringUtils.isNotEmpty(zan.pubcontent)){
                holder.cover_iv.setVisibility(View.GONE);
                holder.s_content_tv.setVisibility(View.VISIBLE);
                try {
                    String content = zan.pubcontent;
                    // This budget is the fixed preview width divided by the font size, with no
                    // doubling and no ellipsis. For example, 200 / 40 = 5, so a run of wide
                    // characters is cut to 5.
                    int totleCharWidth = context.getResources().getDimensionPixelSize(R.dimen.s_content_width);
                    int fontWidth = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
                    totleCharWidth = totleCharWidth/fontWidth;
                    int charWidth = 0;
                    for(int i=0;i<content.length()-1;i++){
                        if(content.charAt(i) == ' '){
                            charWidth += 1;
                        }else if(content.charAt(i)<=127){
                            charWidth += 2;
                        }else{
                            charWidth += 4;
                        }
                        if(charWidth/4 > totleCharWidth){
                            content = content.substring(0, i);
                            break;
                        }
                    }
                    int newLineIndex = content.indexOf('\n');
                    if(newLineIndex!=-1){
                        content = content.substring(0, newLineIndex);
                    }

                    holder.s_content_tv.setText(content);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
            }
        }


        return convertView;
    }

    /**
     * Holds the row's child views so each lookup runs once per inflated row, not once per bind.
     */
    static class ViewHolder {
        // 头像
        ImageView avatar_iv;
        // 名字
        TextView name_tv;
        // 喜欢
        ImageView like_iv;
        // 评论（喜欢）
        TextView content_tv;
        /**
         * Shows the shortened pubcontent preview when the record has no cover.
         */
        TextView s_content_tv;
        // 时间
        TextView time_tv;
        // 封面
        ImageView cover_iv;
    }
}
