/*
 * Plain record of one chat group: members in dataList, descriptive strings, a jinyan flag and an
 * isNewMessage marker.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class ChatGroup {
    public ArrayList<ChatMember> dataList;
    public int id;
    public String cover;
    public String title;
    public String groupid;
    public String intro;
    public boolean jinyan;
    public int isNewMessage;//是否有新消息
}
