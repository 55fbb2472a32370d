/*
 * Shows a small dropdown menu of two text items, anchored below a view and sized 90 by 70 dp, that
 * opens or closes on each call to showPopupWindow. The constructor inflates the layout and finds
 * both items, so setClickListener can be called any time after construction to pass taps on the
 * first and second item to the caller's listeners.
 */
package cn.evnerex.com.midan.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.DensityUtils;

public class SearchPopWindow extends PopupWindow {
    private View conentView;
    private TextView tv1,tv2;

    public SearchPopWindow(final Activity context) {

        conentView = View.inflate(context,R.layout.zb_search_pop, null);
        // The sizes are given in dp and converted to pixels, so the popup keeps the same physical
        // size on screens of different density.
        int h = DensityUtils.dp2px(context,70);
        int w = DensityUtils.dp2px(context,90);
        // 设置SelectPicPopupWindow弹出窗体的宽
        this.setWidth(w);
        // 设置SelectPicPopupWindow弹出窗体的高

        this.setHeight(h);
        // 设置SelectPicPopupWindow弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        this.setBackgroundDrawable(dw);
        // 设置SelectPicPopupWindow的View
        this.setContentView(conentView);
        // 刷新状态
        this.update();

        tv1 = (TextView) conentView.findViewById(R.id.tv1);
        tv2 = (TextView) conentView.findViewById(R.id.tv2);




    }


    /**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        // Calling this while the popup is showing closes it instead, so one trigger view both
        // opens and closes the menu.
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent);
        } else {
            this.dismiss();
        }
    }



    /**
     * Each tap calls the matching listener with no null check, so neither listener may be null if
     * its item can be tapped.
     */
    public void setClickListener(final View.OnClickListener item1,final View.OnClickListener item2){

        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item1.onClick(v);
            }
        });

        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item2.onClick(v);
            }
        });
    }
}
