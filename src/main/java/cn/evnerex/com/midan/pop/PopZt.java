/*
 * Shows a full-screen visibility picker whose commit button reads "私密" or "公开" according to the zt
 * flag. rb1, rb2 and rb3 report null, true and false straight away, and each then dismisses.
 * Commit reports whether the button text ends in "公开", and the bottom view just dismisses.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.interfaces.ResponseListener;

public class PopZt extends BasePop implements View.OnClickListener {

    private static PopZt pop;

    private Button button;

    private ResponseListener<Boolean> responseListener;

    protected PopZt(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v = LayoutInflater.from(context).inflate(R.layout.pop_zt, null);

        button = (Button) v.findViewById(R.id.commit);

        v.findViewById(R.id.bottom).setOnClickListener(this);
        button.setOnClickListener(this);
        v.findViewById(R.id.rb1).setOnClickListener(this);
        v.findViewById(R.id.rb2).setOnClickListener(this);
        v.findViewById(R.id.rb3).setOnClickListener(this);
    }

    @Override
    protected void setWidth() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * This reuses one instance while the same screen asks (another screen gets a new one), but the
     * button text is reset from zt on every show, so it never carries over.
     */
    public static void getInstans(Context context, View v, boolean zt, ResponseListener<Boolean> responseListener) {
        // The context is compared by reference, so a call from another screen gets a popup built
        // with its own context.
        if (pop == null || pop.context != context)
            pop = new PopZt(context);
        // The button text is set before showing, so commit reads a value that matches this call's
        // zt.
        pop.setZt(zt);
        pop.setResponseListener(responseListener);
        pop.showAsDropDown(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb1:
                if (responseListener != null) {
                    // null is a third answer next to true and false, so a listener must accept it.
                    responseListener.response(null);
                }
                dismiss();
                break;
            case R.id.rb2:
                if (responseListener != null) {
                    responseListener.response(true);
                }
                dismiss();
                break;
            case R.id.rb3:
                if (responseListener != null) {
                    responseListener.response(false);
                }
                dismiss();
                break;
            case R.id.bottom:
                dismiss();
                break;
            case R.id.commit:
                // The answer comes from the button text. When zt is true the text is "私密" and
                // commit reports false; when zt is false the text is "公开" and commit reports true.
                String result = button.getText().toString();
                if (responseListener != null) {
                    responseListener.response(result.endsWith("公开"));
                }
                dismiss();
                break;
        }
    }

    private void setZt(boolean zt) {
        // This is the only place that writes the button text, so the commit result depends only on
        // the last zt passed in.
        button.setText(zt ? "私密" : "公开");
    }

    private void setResponseListener(ResponseListener<Boolean> responseListener) {
        this.responseListener = responseListener;
    }
}
