/*
 * Plain record of one signer: uid, name, avatar and level labels.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class NoticeSign {
    public int uid;//uid
    public String uname;
    public String upic;//签到人头像地址
    public ArrayList<String> levelList;
}
