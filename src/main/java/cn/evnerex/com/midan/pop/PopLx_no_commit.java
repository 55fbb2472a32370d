/*
 * Shows a full-screen grid of video types followed by an "all" cell with id -1. Tapping any cell
 * sends that cell's id to the listener and dismisses at once; there is no commit step and no
 * highlight. Each getInstans call builds a new popup, so nothing carries over between shows, and
 * the bottom view only dismisses.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PopLx_no_commit extends BasePop implements View.OnClickListener {
    private static PopLx_no_commit pop;

    private GridView gridView;



    protected PopLx_no_commit(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v = LayoutInflater.from(context).inflate(R.layout.pop_lx_no_commit, null);
        v.findViewById(R.id.bottom).setOnClickListener(this);


        gridView = (GridView) v.findViewById(R.id.gv1);



    }


    private void initGridView(final List<VideoType> data){
        // This copies data so the caller's list never gains the extra entry. The "all" cell is
        // appended last, so with two types it sits at position 2.
        List<VideoType> tem = new ArrayList<>();
        tem.addAll(data);
        // extra "all" entry with id -1
        VideoType type = new VideoType();
        type.setId(-1);
        type.setName("全部");
        tem.add(type);
        gridView.setAdapter(adapter = new CommonAdapter<VideoType>(context, tem, R.layout.content_poplx) {
            @Override
            public void convert(ViewHolder helper, final VideoType item) {
                View v = helper.getView(R.id.choise);
                helper.setText(R.id.choise, item.getName());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item is captured for each row, so the id sent is that of the tapped
                        // cell, for example -1 for the "all" cell.
                        responseListener.response(item.getId());
                        dismiss();
                    }
                });
            }

        });
    }

    @Override
    protected void setWidth() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void getInstans(Context context, List<VideoType> data, View v, ResponseListener<Integer> responseListener) {
        // A new instance is built on every call; the static field only holds the latest one.
        pop = new PopLx_no_commit(context);
        // The listener is in place before showAsDropDown, so a tap on any cell always finds it
        // set.
        pop.setResponseListener(responseListener);
        pop.initGridView(data);
        pop.showAsDropDown(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom:
                dismiss();
                break;
        }
    }

    private ResponseListener<Integer> responseListener;
    private CommonAdapter<VideoType> adapter;

    private void setResponseListener(ResponseListener<Integer> responseListener) {
        this.responseListener = responseListener;
    }
}
