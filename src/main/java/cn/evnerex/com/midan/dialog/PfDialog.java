/*
 * Lets the user give a star rating and posts it, with a tic token and the vid, to the mark_point
 * endpoint. getInstens reuses a static instance, storing vid and title before show. initViews
 * fills the title and mirrors each rating change into a count label. Committing sends the rating
 * as a whole number and closes the dialog at once; the server's message is shown when the reply
 * arrives.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * 评分
 */
public class PfDialog extends BaseCenterDialogFragment implements View.OnClickListener,RatingBar.OnRatingBarChangeListener{

    private RatingBar ratingBar;

    private TextView countTv;

    private static PfDialog dialog;

    private String vid;

    private String title;

    private TextView titleTv;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_pf, null);
        titleTv = (TextView) v.findViewById(R.id.title);
        titleTv.setText(title);
        ratingBar = (RatingBar) v.findViewById(R.id.ratingbar);
        countTv = (TextView) v.findViewById(R.id.count);
        ratingBar.setOnRatingBarChangeListener(this);
        v.findViewById(R.id.commit).setOnClickListener(this);
    }

    public static void getInstens(FragmentManager fragmentManager, String vid, String title){
        if (dialog == null){
            dialog = new PfDialog();
        }
        dialog.vid = vid;
        dialog.title = title;
        dialog.show(fragmentManager,"");
    }

    @Override
    public void onClick(View v) {
        // The (int) cast below truncates the rating, e.g. 3.5 stars is sent as 3.
        final float count = ratingBar.getRating();
        OkHttpUtils.post()
                .url("https://sns.app.example/cgi-bin/mark_point")
                .addParams("tic", MD5Utils.getTic())
                .addParams("vid", vid)
                .addParams("point", (int)count + "")
                .build()
                .execute(new UserDataCallback(){
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(UserData response) {
                        T.showShort(context, response.getMsg());
                    }
                });
        // Closes right away; the request continues, and the toast uses context when the reply
        // comes.
        dialog.dismiss();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Shows the raw float, e.g. 3.5 as "3.5" and 4 as "4.0".
        countTv.setText(rating + "");
    }
}
