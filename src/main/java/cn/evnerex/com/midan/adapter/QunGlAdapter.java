/*
 * Reuses ZaiXianAdapter for a list of LiveGroup.MemberInfo entries, adding only a constructor that
 * passes the list through.
 */
package cn.evnerex.com.midan.adapter;

import android.content.Context;

import cn.evnerex.com.midan.bean.LiveGroup;

import java.util.ArrayList;

/**
 * 申请直播页面的群管理员列表（最多三人）：与在线列表同样的头像、名字、等级行
 */
public class QunGlAdapter extends ZaiXianAdapter {

    public QunGlAdapter(Context context, ArrayList<LiveGroup.MemberInfo> memberInfos) {
        super(context, memberInfos);
    }
}
