/*
 * Plain record of one like or comment row. ZanListAdapter reads every field except id, bid and
 * uid.
 */
package cn.evnerex.com.midan.data;

public class Zan {
    public int id;
    public String uname;
    public String upic;
    public int bid;
    public int uid;
    public String content;
    public String pubDate;
    public String pubcontent;
    public String cover;
}
