/*
 * Row holder used by CommonAdapter. The private constructor inflates the layout and stores the
 * holder as the root view's tag. get builds a holder for a null convertView, or takes it back from
 * the tag and updates its position. getView finds a child by id once and caches it in a
 * SparseArray. The setters return this so calls can be chained.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * CommonAdapter 的行持有者：一行布局只inflate一次，查找过的控件按id缓存
 */
public class ViewHolder {

    private final SparseArray<View> mViews;
    private int mPosition;
    private View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.mPosition = position;
        this.mViews = new SparseArray<View>();
        // Inflating with the parent but without attaching keeps the root's layout params from the
        // parent and leaves adding the row to the list view.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * 取得一行的ViewHolder，convertView为空时新建，否则复用其中的ViewHolder
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // Expects a convertView that this class created; any other tag fails the cast.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * 通过控件的id获取控件，没有则加入缓存
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // If the id is not in the layout, null is cached and returned, so the lookup is repeated
        // on later calls.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: the type the caller expects must match the view at that id, or a
        // ClassCastException is raised where the result is used.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    /**
     * 显示控件（设为VISIBLE）
     */
    public ViewHolder setVisibility(int viewId) {
        // Only makes the view visible; this holder offers no call to hide a view.
        getView(viewId).setVisibility(View.VISIBLE);
        return this;
    }

    public ViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        getView(viewId).setOnLongClickListener(listener);
        return this;
    }

    public int getPosition() {
        return mPosition;
    }
}
