package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class ChatMember {
    /**
     * The default of 0 means no card exchange.
     */
    public int relation;//当前联系人关系  0：没有交换名片 1：已经交换名片
    public String uid;//用户id
    public String hxid;//环信id
    public String upic;//头像
    public String uname;//用户姓名
    public String memo;//手机备注名
    public ArrayList<String> levelList;
}
