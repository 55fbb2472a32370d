/*
 * Shows a message in a styled dialog with either one confirm button or a yes/no pair. The
 * constructor loads the layout and makes the single button dismiss by default. Each getInstens
 * overload sets the text, picks which buttons show, wires listeners and then calls show. Both
 * modes toggle visibility on the same views, and the single-button overloads do not reset what a
 * two-button call changed on the same instance.
 */
package cn.evnerex.com.midan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;

/**
 * 确认窗
 */
public class ConfirmDialog extends Dialog {
    private String msg = "";
    private TextView content_tv;

    //操作按钮
    private Button commit;

    private LinearLayout ll_yes_no;
    private Button btn_yes;
    private Button btn_no;

    private Context context;

    public ConfirmDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        setContentView(R.layout.dialog_msg);
        content_tv = (TextView) findViewById(R.id.content_tv);

        commit = (Button) findViewById(R.id.commit); //确定按钮

        // Default action for the single button: just close the dialog.
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ll_yes_no = (LinearLayout) findViewById(R.id.ll_yes_no);
        btn_yes = (Button) findViewById(R.id.btn_yes);
        btn_no = (Button) findViewById(R.id.btn_no);

    }


    //单按钮
    public void getInstens(String msg, View.OnClickListener commitClick
    ) {
        this.msg = msg;
        content_tv.setText(msg);
        // Replaces the default dismiss listener, so commitClick has to dismiss the dialog itself
        // if it should close.
        commit.setOnClickListener(commitClick); //覆盖确定按钮监听事件
        show();
    }

    //单按钮

    public void getInstens(String msg) {
        // Keeps the constructor's listener, so the button only dismisses.
        this.msg = msg;
        content_tv.setText(msg);
        show();
    }

    //双按钮
    public void getInstens(String msg, View.OnClickListener yes, View.OnClickListener no
    ) {
        this.msg = msg;
        content_tv.setText(msg);
        // Hides the single button and shows the yes/no row; the given listeners decide whether the
        // dialog closes.
        commit.setVisibility(View.GONE);
        ll_yes_no.setVisibility(View.VISIBLE);
        btn_yes.setOnClickListener(yes);
        btn_no.setOnClickListener(no);
        show();
    }

    //双按钮，自定义按钮文字
    public void getInstens(String msg, String yes, View.OnClickListener yesClick, String no, final View.OnClickListener noClick
    ) {
        this.msg = msg;
        content_tv.setText(msg);
        commit.setVisibility(View.GONE);
        ll_yes_no.setVisibility(View.VISIBLE);

        btn_yes.setText(yes);
        btn_yes.setOnClickListener(yesClick);

        btn_no.setText(no);
        // Wraps the no listener. With a non-null noClick only that runs, and the dialog stays open
        // unless it dismisses; with null, the button just dismisses.
        btn_no.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                //自定义 否按钮
                if(noClick!=null){
                    noClick.onClick(view);
                    return;
                }
                dismiss();
            }
        });

        show();
    }

}
