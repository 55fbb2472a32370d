/*
 * Plain applicant record: id, avatar, name, reason text and level labels.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class ApplyUser {
    public int id;
    public String  upic;
    public String uname;
    public String reason;
    public ArrayList<String> levelList;
}
