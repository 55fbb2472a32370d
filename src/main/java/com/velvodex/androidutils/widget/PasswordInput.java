/*
 * Provides a six-box numeric password pad. Each digit button and the delete button pass one string
 * to input, which fills the boxes left to right and moves focus along with them. pos and pwList
 * are kept in step and hold the count and the digits typed so far. On the sixth digit the digits
 * are joined and handed to the input-finish listener, and the pad resets for a new entry. Both
 * listeners must be set before use, because they are called without a null check.
 */
package com.velvodex.androidutils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvodex.androidutils.R;

import java.util.ArrayList;
import java.util.List;

public class PasswordInput extends RelativeLayout{
    Context context;

    /**
     * Index of the next box to fill, 0 to 5; input keeps it equal to pwList.size() on every path.
     */
    int pos;

    OnInputFinishListener  onInputFinishListener ;
    OnPWForgotListener  onPWForgotListener ;

    /**
     * The six entry boxes in display order; input indexes into them by pos.
     */
    List<EditText> etList;
    /**
     * Digits typed so far, in order, one string per filled box.
     */
    List<String> pwList;

    ImageButton one_btn;
    ImageButton two_btn;
    ImageButton three_btn;
    ImageButton four_btn;
    ImageButton five_btn;
    ImageButton six_btn;
    ImageButton seven_btn;
    ImageButton eight_btn;
    ImageButton nine_btn;
    ImageButton zero_btn;
    ImageButton del_btn;

    TextView forgot_tv;

    public PasswordInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Inflation has to come first, because every findViewById call below looks up views in the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.password_input, this);
        pwList = new ArrayList<>();

        TextView forgot_tv = (TextView)findViewById(R.id.forgot_tv);

        etList = new ArrayList<EditText>();
        EditText one_et = (EditText)findViewById(R.id.one_et);
        etList.add(one_et);
        EditText two_et = (EditText)findViewById(R.id.two_et);
        etList.add(two_et);
        EditText three_et = (EditText)findViewById(R.id.three_et);
        etList.add(three_et);
        EditText four_et = (EditText)findViewById(R.id.four_et);
        etList.add(four_et);
        EditText five_et = (EditText)findViewById(R.id.five_et);
        etList.add(five_et);
        EditText six_et = (EditText)findViewById(R.id.six_et);
        etList.add(six_et);

        one_btn = (ImageButton)findViewById(R.id.one_btn);
        two_btn = (ImageButton)findViewById(R.id.two_btn);
        three_btn = (ImageButton)findViewById(R.id.three_btn);
        four_btn = (ImageButton)findViewById(R.id.four_btn);
        five_btn = (ImageButton)findViewById(R.id.five_btn);
        six_btn = (ImageButton)findViewById(R.id.six_btn);
        seven_btn = (ImageButton)findViewById(R.id.seven_btn);
        eight_btn = (ImageButton)findViewById(R.id.eight_btn);
        nine_btn = (ImageButton)findViewById(R.id.nine_btn);
        zero_btn = (ImageButton)findViewById(R.id.zero_btn);
        del_btn = (ImageButton)findViewById(R.id.del_btn);

        // Forgot-password taps go straight to the listener, so setOnPWForgotListener has to be
        // called before the view can be tapped.
        forgot_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPWForgotListener.onPWForgot();
            }
        });

        one_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("1");
            }
        });
        two_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("2");
            }
        });
        three_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("3");
            }
        });
        four_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("4");
            }
        });
        five_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("5");
            }
        });
        six_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("6");
            }
        });
        seven_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("7");
            }
        });
        eight_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("8");
            }
        });
        nine_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("9");
            }
        });
        zero_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("0");
            }
        });
        // The delete button sends the marker "del", which input treats as a backspace rather than
        // a digit.
        del_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input("del");
            }
        });
    }

    /**
     * Handles one key press, where input is either a single digit string or "del".
     */
    private void input(String input) {
        // Backspace at pos 0 is ignored because nothing has been typed. Otherwise pos steps back
        // to the last filled box, that box is cleared and refocused, and the digit at the same
        // index is dropped. For example, after typing 1, 2, 3 pos is 3; delete makes it 2 and
        // removes "3".
        if (input.equals("del")) {
            if (pos != 0) {
                --pos;
                etList.get(pos).requestFocus();
                etList.get(pos).setText("");
                pwList.remove(pos);
            }
        } else {
            // The digit is recorded at the same index as the box it fills, which keeps pwList and
            // the boxes in the same order.
            pwList.add(input);
            etList.get(pos).setText(input);
            // pos 5 is the sixth box, so this digit completes the password; after typing 1 2 3 4 5
            // 6 the loop builds "123456" for the listener.
            if (pos == 5) {
                String pw = "";
                for (String str :pwList) {
                    pw += str;
                }
                onInputFinishListener.onInputFinish(pw);
                // After the callback, every box and the digit list are cleared and focus returns
                // to the first box, so the next entry starts from pos 0.
                for (EditText et :etList) {
                    et.setText("");
                }
                pwList.clear();
                pos = 0;
                etList.get(0).requestFocus();
            } else {
                ++pos;
                etList.get(pos).requestFocus();
            }
        }

    }

    /**
     * The listener receives the six digits as one string each time the last box is filled.
     */
    public void setOnInputFinishListener(OnInputFinishListener listener) {
        onInputFinishListener = listener;
    }

    public void setOnPWForgotListener(OnPWForgotListener listener) {
        onPWForgotListener = listener;
    }

    /**
     * 输入完成后回调
     */
    public interface OnInputFinishListener {
        /**
         * @param psd 密码
         */
        void onInputFinish(String psd);
    }

    /**
     * 忘记密码回调
     */
    public interface OnPWForgotListener {

        void onPWForgot();
    }
}
