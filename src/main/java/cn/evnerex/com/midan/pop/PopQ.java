/*
 * Shows a small menu of four buttons below an anchor view. Each tap sends an integer code to the
 * listener (1 for apply_btn, 2 for member_btn, 3 for message_btn, 4 for quit_btn) and dismisses.
 * Every getInstans call builds a fresh popup. When identitySign is 3, the apply and member buttons
 * and their companion views are hidden, leaving only message and quit.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.interfaces.ResponseListener;

public class PopQ extends BasePop implements View.OnClickListener {
    private static PopQ pop;

    private Button apply_btn, memeber_btn, message_btn, quit_btn;

    /**
     * This is a raw type, so each code reaches the listener as a boxed Integer.
     */
    private ResponseListener responseListener;

    private int identity_sign;
    protected PopQ(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v= LayoutInflater.from(context).inflate(R.layout.pop_q,null);
        apply_btn= (Button) v.findViewById(R.id.apply_btn);
        memeber_btn= (Button) v.findViewById(R.id.member_btn);
        message_btn= (Button) v.findViewById(R.id.message_btn);
        quit_btn= (Button) v.findViewById(R.id.quit_btn);

        apply_btn.setOnClickListener(this);
        memeber_btn.setOnClickListener(this);
        message_btn.setOnClickListener(this);
        quit_btn.setOnClickListener(this);

    }

    @Override
    protected void setWidth() {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public static void getInstans(Context context, View v, int identitySign, ResponseListener responseListener){
        // Because each call builds a new instance, buttons hidden by an earlier call are visible
        // again here.
        pop=new PopQ(context);
        pop.responseListener=responseListener;
        pop.identity_sign=identitySign;
        pop.showAsDropDown(v);
        // Only the value 3 hides anything; every other value shows all four buttons.
        if(identitySign==3) {
            pop.apply_btn.setVisibility(View.GONE);
            pop.memeber_btn.setVisibility(View.GONE);
            pop.v.findViewById(R.id.apply_btn_vi).setVisibility(View.GONE);
            pop.v.findViewById(R.id.member_btn_vi).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch reports to the listener before dismissing, so the listener runs while the
        // popup is still showing.
        switch (v.getId()){
            case R.id.apply_btn:
                responseListener.response(1);
                dismiss();
                break;
            case R.id.member_btn:
                responseListener.response(2);
                dismiss();
                break;
            case R.id.message_btn:
                responseListener.response(3);
                dismiss();
                break;
            case R.id.quit_btn:
                responseListener.response(4);
                dismiss();
                break;
        }
    }
}
