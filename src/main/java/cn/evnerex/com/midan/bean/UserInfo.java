package cn.evnerex.com.midan.bean;

public class UserInfo {
    /**
     * uid starts as an empty string and userType starts as 1.
     */
    public String uid ="";//用户uid
    public int userType =1; //1学生 2老师 3管理员
    public String nickname;//昵称
    public String headimgurl;//头像
}
