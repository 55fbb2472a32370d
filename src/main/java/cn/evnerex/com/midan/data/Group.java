/*
 * Plain record of one group with theme and founder ids. isSigned starts at 1, the not-signed
 * value, so a fresh instance reads as not signed.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class Group {
    public int id;
    public int tid;//主题活动id(无主题id)
    public int cuid;//创始人id
    public String title;
    public String uname;
    public String cover;
    public String upic;
    public String content;
    public int isSigned = 1;//是否签到 0已签到 1未签到
    public int isNewMessage;//是否有新消息
    public ArrayList<String> levelList;
}
