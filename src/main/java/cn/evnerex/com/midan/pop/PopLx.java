/*
 * Shows a full-screen category filter made of a grid of video types, an extra "all" cell with id
 * -1, and two radio buttons. Tapping a cell records its id and position, and redraws the grid to
 * move the highlight. Commit puts categoryId and upFeature into one map, hands that map to the
 * listener and dismisses. While the same screen asks, one static instance is reused, so the map,
 * the highlight and the last category id carry over between shows.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopLx extends BasePop implements View.OnClickListener {
    private static PopLx pop;


    private RadioButton rb1, rb2;
    private GridView gridView;

    private Map<String, String> map;

    /**
     * This is the adapter position of the highlighted cell, and -1 means none is highlighted. It
     * lives on the reused instance, so it survives between shows from the same screen.
     */
    private int choise = -1;
    private String categoryId = "";

    protected PopLx(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v = LayoutInflater.from(context).inflate(R.layout.pop_lx, null);
        v.findViewById(R.id.bottom).setOnClickListener(this);
        v.findViewById(R.id.commit).setOnClickListener(this);


        gridView = (GridView) v.findViewById(R.id.gv1);

        rb1 = (RadioButton) v.findViewById(R.id.rb1);
        rb2 = (RadioButton) v.findViewById(R.id.rb2);

        // rb1 starts checked, so a commit made without touching the buttons sends upFeature "1".
        rb1.setChecked(true);
        // The map is made once per instance. Each commit overwrites both keys and passes the same
        // object to the listener.
        map = new HashMap<>();
    }



    private void initGridView(final List<VideoType> data){
        // This copies data, so the extra entry never lands in the caller's list. The "all" cell is
        // appended last, so with three types it sits at position 3.
        List<VideoType> tem = new ArrayList<>();
        tem.addAll(data);
        // extra "all" entry with id -1
        VideoType type = new VideoType();
        type.setId(-1);
        type.setName("全部");
        tem.add(type);
        gridView.setAdapter(adapter = new CommonAdapter<VideoType>(context, tem, R.layout.content_poplx) {
            @Override
            public void convert(final ViewHolder helper, final VideoType item) {
                View v = helper.getView(R.id.choise);
                helper.setText(R.id.choise, item.getName());
                // Only the row whose position equals choise gets the pressed background, and at -1
                // none does. The else branch resets every other cell to white, so no cell keeps an
                // earlier highlight.
                if(helper.getPosition() == choise){
                    v.setBackgroundResource(R.drawable.fl_btn_pre);
                }else{
                    v.setBackgroundColor(PopLx.this.context.getResources().getColor(R.color.white));
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is stored as a string, so tapping the "all" cell yields "-1". The
                        // redraw then moves the highlight to this position.
                        categoryId = "" + item.getId();
                        choise = helper.getPosition();
                        adapter.notifyDataSetChanged();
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

    /**
     * This reuses one instance while the same screen asks; another screen gets a new one, built
     * with its own context. The grid is rebuilt and the listener replaced on every call.
     */
    public static void getInstans(Context context, List<VideoType> data, View v, ResponseListener<Map<String, String>> responseListener) {
        // The context is compared by reference, so a call from a different screen builds a fresh
        // popup and drops the old selection.
        if (pop == null || pop.context != context)
            pop = new PopLx(context);
        pop.initGridView(data);
        pop.setResponseListener(responseListener);
        pop.showAsDropDown(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom:
                dismiss();
                break;

            case R.id.commit:
                // categoryId holds the id of the last tapped cell, or its start value if no cell
                // has been tapped on this instance.
                map.put("categoryId", categoryId);
                if (rb1.isChecked()) {
                    map.put("upFeature", "1");
                } else {
                    map.put("upFeature", "0");
                }
                // getInstans sets responseListener before the popup is shown.
                responseListener.response(map);
                dismiss();
                break;
        }
    }

    private ResponseListener<Map<String, String>> responseListener;
    private CommonAdapter<VideoType> adapter;

    void setResponseListener(ResponseListener<Map<String, String>> responseListener) {
        this.responseListener = responseListener;
    }
}
