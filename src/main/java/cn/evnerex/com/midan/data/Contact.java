/*
 * Plain record of one contact, carrying both id and userid, a memo and level labels.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class Contact {
    public int id;
    public int userid;
    public String uname;
    public String upic;
    public String memo;
    public int relation;// 0没交换过 1已交换过
    public ArrayList<String> levelList;

}
