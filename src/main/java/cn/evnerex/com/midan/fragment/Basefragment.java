/*
 * Base for the app's fragments. onCreateView stores the inflater, the host activity as context and
 * the shared ImageLoader, then calls findViewById and initView in that order and returns v. A
 * subclass must therefore assign v in one of those hooks. Also provides a loading dialog pair,
 * dialogShow and dialogCancle, and startToClass to open an activity by class.
 */
package cn.evnerex.com.midan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import dmax.dialog.SpotsDialog;

public abstract class Basefragment extends Fragment{

    protected LayoutInflater inflater;

    protected View v;

    protected Context context;

    protected ImageLoader loader;
    protected SpotsDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater=inflater;
        context=getActivity();
        loader=ImageLoader.getInstance();

        // findViewById runs first so that subclasses can inflate v there, and initView can then
        // rely on the views it found.
        findViewById();
        initView();

        return v;
    }

    protected abstract void findViewById();
    protected abstract void initView();

    public void dialogShow(String msg) {

        // msg must not be null; an empty string selects the built-in default text. Each call
        // creates a new dialog and replaces the field without cancelling the previous one.
        if (!msg.equals("")){
            dialog=new SpotsDialog(context,msg);
        }else{
            dialog=new SpotsDialog(context,"\u52a0\u8f7d\u4e2d\u2026\u2026");
        }
        dialog.show();
    }
    public void dialogCancle() {
        // Cancelling is posted to the UI thread so network callbacks can call it; once the
        // fragment is detached, getActivity() is null and the call does nothing.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog!=null){
                    dialog.cancel();
                }
            }
        });

    }

    public void startToClass(Class c){
        Intent intent=new Intent(context,c);
        startActivity(intent);
    }
}
