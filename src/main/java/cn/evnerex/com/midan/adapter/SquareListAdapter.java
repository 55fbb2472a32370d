/*
 * Binds Square posts to item_square rows. Each row shows the author's avatar, name and level
 * badges, a text preview cut to about two lines, the publish time, a like count and icon, and up
 * to three rows of picture thumbnails. getView inflates a row once, caches its views in a
 * ViewHolder tag and rebinds them for each position. A tap on the like icon is not handled here;
 * it posts a Message to the Handler supplied by the caller, which decides what follows and how the
 * list is refreshed.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Square;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.string.StringUtils;
import com.norromex.show.sdk.StickerTextView;

import java.util.List;

public class SquareListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    List<Square> squareList;
    Context context;
    /**
     * Receives the like-tap messages; it must be non-null by the time any like icon is tapped.
     */
    Handler mHandler;

    public SquareListAdapter(Context context, List<Square> squareList, Handler mHandler) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.squareList = squareList;
        this.mHandler = mHandler;
    }

    @Override
    public int getCount() {
        return squareList.size();
    }

    @Override
    public Object getItem(int position) {
        return squareList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when posts are inserted or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_square,null);
            holder = new ViewHolder();
            holder.avatar_iv = (ImageView)convertView.findViewById(R.id.avatar_iv);
            holder.name_tv = (TextView)convertView.findViewById(R.id.name_tv);
            holder.sign_ll = (LinearLayout)convertView.findViewById(R.id.sign_ll);
            holder.content_tv = (StickerTextView) convertView.findViewById(R.id.content_tv);
            holder.image_content_one_ll = (LinearLayout) convertView.findViewById(R.id.image_content_one_ll);
            holder.image_content_two_ll = (LinearLayout) convertView.findViewById(R.id.image_content_two_ll);
            holder.image_content_three_ll = (LinearLayout) convertView.findViewById(R.id.image_content_three_ll);
            holder.time_tv = (TextView)convertView.findViewById(R.id.time_tv);
            holder.good_number_tv = (TextView)convertView.findViewById(R.id.good_number_tv);
            holder.good_iv = (ImageView)convertView.findViewById(R.id.good_iv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the like listener can capture it; the listener reads square.id and
        // square.isZan when tapped, not when bound.
        final Square square = squareList.get(position);
        if(square != null){
            if(StringUtils.isNotEmpty(square.upic)){
                PublicUtils.loadImage(context, holder.avatar_iv, square.upic);
            }
            if(StringUtils.isNotEmpty(square.uname)){
                holder.name_tv.setText(square.uname);
            }
            // Badges are appended, so the old ones are cleared first. Unlike the member lists, the
            // strip's visibility is never toggled here.
            holder.sign_ll.removeAllViews();
            if(square.levelList != null && square.levelList.size() > 0){
                for(String level : square.levelList){
                    LinearLayout level_ll = PublicUtils.createLevelImage(context, level);
                    holder.sign_ll.addView(level_ll);
                }
            }
            if(StringUtils.isNotEmpty(square.content)){
                try{
                    String content = square.content;
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    int screenWidth = wm.getDefaultDisplay().getWidth();
                    int dis = context.getResources().getDimensionPixelSize(R.dimen.square_item_distance);
                    int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);

                    // Roughly how many characters fit in two lines, minus two. For example, screen
                    // width 1080, inset 120 and font size 40 give (960 / 40) * 2 - 2 = 46, so a
                    // 60-character post becomes its first 46 characters plus "...".
                    int total = (screenWidth - dis) / fontSize * 2 - 2;
                    if(content.length() > total){
                        content = content.substring(0, total) + "...";
                    }
                    // The newline cut comes after the length cut, so it can remove the "..." too:
                    // "ab\ncd" becomes "ab", and a long post with a line break before character 46
                    // shows only its first line.
                    int index = content.indexOf('\n');
                    if(index != -1){
                        content = content.substring(0, index);
                    }
                    holder.content_tv.setText(content);
                }catch(Exception e){
                    DebugUtils.printException(e);
                }
            }else{
                holder.content_tv.setText("");
            }

            if(StringUtils.isNotEmpty(square.pubDate)){
                holder.time_tv.setText(square.pubDate);
            }
            if(StringUtils.isNotEmpty(square.zanNum)){
                holder.good_number_tv.setText(square.zanNum);
            }
            // isZan equal to 1 shows the selected like icon; any other value shows the plain one.
            if(square.isZan == 1){
                holder.good_iv.setImageResource(R.drawable.good_select);
            }else{
                holder.good_iv.setImageResource(R.drawable.good);
            }
            // A new listener is bound on every call so that it captures this row's post, not the
            // one the recycled view last showed.
            holder.good_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = new Message();
                    // The handler receives arg1 set to 99, the post id in arg2 and the like state
                    // at tap time, boxed, in obj. Sending at the front of the queue runs it ahead
                    // of messages already waiting.
                    msg.arg1 = 99;
                    msg.arg2 = square.id;
                    msg.obj = square.isZan;
                    mHandler.sendMessageAtFrontOfQueue(msg);
                }
            });

            // All three picture rows are emptied before refilling. imageList is iterated with no
            // null check, so it must be non-null for any non-null Square.
            holder.image_content_one_ll.removeAllViews();
            holder.image_content_two_ll.removeAllViews();
            holder.image_content_three_ll.removeAllViews();

            //动态根据数量添加图片
            for(int i = 0;i < square.imageList.size();i++){
                String url = square.imageList.get(i);
                LinearLayout image_ll = PublicUtils.createImageItem(context, url);
                // Three per row for the first two rows, then the rest in the third: seven images
                // go 3, 3 and 1, and from the seventh on every image lands in the third row.
                if(i < 3){
                    holder.image_content_one_ll.addView(image_ll);
                }else if(i >= 3 && i < 6){
                    holder.image_content_two_ll.addView(image_ll);
                }else{
                    holder.image_content_three_ll.addView(image_ll);
                }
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
        TextView content_tv;
        LinearLayout image_content_one_ll;
        LinearLayout image_content_two_ll;
        LinearLayout image_content_three_ll;
        TextView time_tv;
        TextView good_number_tv;
        ImageView good_iv;
    }

}
