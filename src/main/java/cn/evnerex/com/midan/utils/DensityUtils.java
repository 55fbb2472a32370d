package cn.evnerex.com.midan.utils;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class DensityUtils {

    /**
     * dp 转 px
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * dip 转 px (同 dp2px)
     */
    public static int dipToPx(Context context, float dipValue) {
        return dp2px(context, dipValue);
    }
}
