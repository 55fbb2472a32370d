/*
 * Lets the user tick entries of MiDanApp.zanUserList, copies the ticked ones into
 * MiDanApp.zanUserSelectList and opens InviteGroupSelectActivity without extras, whose default
 * path reads that shared list as the invitees. selectList holds one flag per entry in list order
 * and is the same object the adapter receives.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.InviteSelectListAdapter;

import com.velvodex.androidutils.activity.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteUserSelectActivity extends MiDanActivity {

    Button all_btn;

    ListView invite_select_lv;

    /**
     * False at start, so the first press of the all button ticks every entry and relabels the
     * button.
     */
    boolean selectAll;

    List<Boolean> selectList = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_invite_select);
        all_btn = (Button) findViewById(R.id.all_btn);
        invite_select_lv = (ListView) findViewById(R.id.invite_select_lv);
        for (int i = 0; i < MiDanApp.zanUserList.size(); i++) {
            selectList.add(false);
        }
        InviteSelectListAdapter inviteSelectListAdapter = new InviteSelectListAdapter(this, MiDanApp.zanUserList, selectList);
        invite_select_lv.setAdapter(inviteSelectListAdapter);
    }

    @Override
    protected void handleWidget() {

    }

    @Override
    protected void fetchData() {

    }

    public void all(View v) {
        // The list is cleared and refilled in place, keeping its size equal to zanUserList, then a
        // new adapter is set so the rows redraw.
        selectList.clear();
        if (selectAll) {
            all_btn.setText(R.string.contact_all);
            for (int i = 0; i < MiDanApp.zanUserList.size(); i++) {
                selectList.add(false);
            }
        } else {
            all_btn.setText(R.string.contact_all_cancel);
            for (int i = 0; i < MiDanApp.zanUserList.size(); i++) {
                selectList.add(true);
            }
        }
        selectAll = !selectAll;
        InviteSelectListAdapter inviteSelectListAdapter = new InviteSelectListAdapter(this, MiDanApp.zanUserList, selectList);
        invite_select_lv.setAdapter(inviteSelectListAdapter);

    }

    public void cancel(View v) {
        finish();
    }

    public void invite(View v) {
        // A fresh list each time, so selections from an earlier visit do not carry over; the next
        // screen opens only if at least one entry is ticked.
        MiDanApp.zanUserSelectList = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i)) {
                MiDanApp.zanUserSelectList.add(MiDanApp.zanUserList.get(i));
            }
        }
        if (MiDanApp.zanUserSelectList != null && MiDanApp.zanUserSelectList.size() > 0) {
            ActivityUtils.startActivity(this, InviteGroupSelectActivity.class);
            finish();
        }
    }
}
