/*
 * Shows a full-screen sort panel. rg1 picks a time span, and four separate radio buttons, rb4 to
 * rb7, pick an order that hideRadio keeps exclusive. Commit turns the checked time button into
 * "week", "week2" or "month" and the checked order button into one of four orderBy codes, sends
 * both in a new map and dismisses. The instance is built with the context of the first call and
 * reused for later calls from any screen, so the chosen buttons carry over between shows while the
 * listener is replaced each time.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import java.util.HashMap;
import java.util.Map;

public class PopPx extends BasePop implements View.OnClickListener {
    private static PopPx pop;
    private RadioGroup rg1, rg2, rg3;
    private RadioButton rb4, rb5, rb6, rb7;
    private ResponseListener<Map<String, String>> responseListener;

    public PopPx(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v = LayoutInflater.from(context).inflate(R.layout.pop_px, null);
        v.findViewById(R.id.bottom).setOnClickListener(this);
        v.findViewById(R.id.commit).setOnClickListener(this);


        rg1 = (RadioGroup) v.findViewById(R.id.rg1);

        rb4 = (RadioButton) v.findViewById(R.id.rb4);
        rb5 = (RadioButton) v.findViewById(R.id.rb5);
        rb6 = (RadioButton) v.findViewById(R.id.rb6);
        rb7 = (RadioButton) v.findViewById(R.id.rb7);

        rb4.setOnClickListener(this);
        rb5.setOnClickListener(this);
        rb6.setOnClickListener(this);
        rb7.setOnClickListener(this);

        // These are the defaults, so a commit made without touching anything sends time "week" and
        // orderBy "bf_desc".
        rg1.check(R.id.rb1);
        rb4.setChecked(true);
    }

    @Override
    protected void setWidth() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void getInstans(Context context, View v, ResponseListener<Map<String, String>> responseListener) {
        if (pop == null)
            pop = new PopPx(context);
        pop.setResponseListener(responseListener);
        pop.showAsDropDown(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // A click on an order button first checks that button itself, and hideRadio then
            // clears the other three. Clicking a button that is already checked leaves it checked.
            case R.id.rb4:
                hideRadio(v.getId());
                break;
            case R.id.rb5:
                hideRadio(v.getId());
                break;
            case R.id.rb6:
                hideRadio(v.getId());
                break;
            case R.id.rb7:
                hideRadio(v.getId());
                break;

            case R.id.bottom:
                dismiss();
                break;
            case R.id.commit:
                String time = "";
                // When rg1 has nothing checked, getCheckedRadioButtonId returns -1, no case
                // matches, and time stays empty.
                switch (rg1.getCheckedRadioButtonId()) {
                    case R.id.rb1:
                        time = "week";
                        break;
                    case R.id.rb2:
                        time = "week2";
                        break;
                    case R.id.rb3:
                        time = "month";
                        break;
                }
                String orderBy = "";
                // The buttons are tested in order from rb4 to rb7, so if two were checked, the
                // earlier one would win.
                if (rb4.isChecked()) {
                    orderBy = "bf_desc";
                }
                else if(rb5.isChecked()){
                    orderBy = "bf_asc";
                }
                else if(rb6.isChecked()){
                    orderBy = "point_desc";
                }
                else if(rb7.isChecked()){
                    orderBy = "point_asc";
                }
                // A fresh map is built on each commit, so no later commit changes a map the
                // listener has already received.
                Map<String, String> map = new HashMap<>();
                map.put("time", time);
                map.put("orderBy", orderBy);
                // Without a listener, commit still dismisses the popup but reports nothing.
                if (responseListener != null) {
                    responseListener.response(map);
                }
                dismiss();
                break;
        }
    }

    // the sort buttons are not in one RadioGroup, so uncheck the others by hand
    private void hideRadio(int resId) {
        // Each case clears the three buttons other than resId; for example, rb6 clears rb7, rb4
        // and rb5. An unknown id changes nothing.
        switch (resId) {
            case R.id.rb4:
                rb5.setChecked(false);
                rb6.setChecked(false);
                rb7.setChecked(false);
                break;
            case R.id.rb5:
                rb4.setChecked(false);
                rb6.setChecked(false);
                rb7.setChecked(false);
                break;
            case R.id.rb6:
                rb7.setChecked(false);
                rb4.setChecked(false);
                rb5.setChecked(false);
                break;
            case R.id.rb7:
                rb6.setChecked(false);
                rb4.setChecked(false);
                rb5.setChecked(false);
                break;
        }
    }

    /**
     * This setter is public, so callers can swap the listener on the shared instance before the
     * next commit.
     */
    public void setResponseListener(ResponseListener<Map<String, String>> responseListener) {
        this.responseListener = responseListener;
    }
}
