package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.evnerex.com.midan.R;

public class MenuPop extends BasePop {
    private static MenuPop menuPop;
    protected MenuPop(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        v= LayoutInflater.from(context).inflate(R.layout.pop_menu,null);
    }

    @Override
    protected void setWidth() {
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * A call creates the instance with that context; calls while it is shown reuse it, and its
     * dismissal lets it go, so it keeps no screen alive. Every call shows the popup below v.
     */
    public static MenuPop getInstans(Context context, View v){
        if(menuPop==null){
            menuPop=new MenuPop(context);
            menuPop.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    menuPop=null;
                }
            });
        }
        menuPop.showAsDropDown(v);
        return menuPop;
    }

}
