/*
 * Shows a two-button dialog in which each button shows a short toast, "1" or "2", and then closes
 * it. One static instance is reused by getInstance.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.T;

public class QCZDialog extends BaseCenterDialogFragment implements View.OnClickListener{

    private static QCZDialog dialog;

    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_bf_q_cz, null);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
    }

    public static void getInstance(FragmentManager fragmentManager){
        if (dialog == null){
            dialog = new QCZDialog();
        }
        dialog.show(fragmentManager, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn1:
                T.showShort(context, "1");
                break;
            case R.id.btn2:
                T.showShort(context, "2");
                break;
        }
        // Every click closes, including ids not in the switch.
        dismiss();
    }
}
