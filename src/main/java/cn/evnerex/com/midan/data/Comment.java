/*
 * Plain record of one comment: author uid, avatar, name, text, date string and level labels.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class Comment {
    public int id;
    public int uid;
    public String  upic;
    public String uname;
    public String content;
    public String pubDate;
    public ArrayList<String> levelList;
}
