package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class Info {
    public String sign;//用户签名
    public String uname;//用户uname(昵称)
    public String upic;//头像
    /**
     * The default of 0 matches neither listed type.
     */
    public int utype;//用户类型（1：学生 2：机构）
    public ArrayList<String> levelList;
}
