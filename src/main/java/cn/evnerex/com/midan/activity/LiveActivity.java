/*
 * Hosts the live list fragment and a bottom bar that switches to the group, chat, square and
 * account screens. It records itself in MiDanApp.liveActivity and shows two badges: one for unread
 * chat messages from the Hyphenate chat client, one driven by MiDanApp.hasNew. The badges are set
 * on creation and again on every resume, so they reflect changes made while another screen was in
 * front.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.fragment.ZBListFragment;

import com.hyphenate.chat.EMClient;
import com.velvodex.androidutils.activity.ActivityUtils;

public class LiveActivity extends FragmentActivity {

    private ZBListFragment spFragment;
    ImageView new_chat_iv;
    ImageView new_zan_iv;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        MiDanApp.liveActivity = this;
        setContentView(R.layout.activity_live);
        new_chat_iv = (ImageView) findViewById(R.id.new_chat_iv);
        new_zan_iv = (ImageView) findViewById(R.id.new_zan_iv);
        if (MiDanApp.hasNew) {
            new_zan_iv.setVisibility(View.VISIBLE);
        } else {
            new_zan_iv.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        spFragment = new ZBListFragment();
        fragmentTransaction.add(R.id.content, spFragment);
        // commitAllowingStateLoss lets the add go through even if state was already saved, at the
        // cost of it not being restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Zero animations make switching between these tab screens instant.
        overridePendingTransition(0, 0);
        if (EMClient.getInstance().chatManager().getUnreadMsgsCount() > 0) {
            new_chat_iv.setVisibility(View.VISIBLE);
        } else {
            new_chat_iv.setVisibility(View.GONE);
        }
        if (MiDanApp.hasNew) {
            new_zan_iv.setVisibility(View.VISIBLE);
        } else {
            new_zan_iv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only back is consumed, finishing without a transition; every other key returns false as
        // not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            handled = true;
        }
        return handled;
    }


    public void group(View view) {
        // REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
        // stacking a new one; the other bar buttons work the same way.
        ActivityUtils.startActivity(context, GroupActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void chat(View view) {
        ActivityUtils.startActivity(context, ChatActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void square(View view) {
        ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void account(View view) {
        ActivityUtils.startActivity(context, AccountActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
