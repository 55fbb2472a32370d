/*
 * Plain user record with avatar, id, name and level labels.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class ZanUser {

    public String upic;
    public int    id;
    public String uname;
    public ArrayList<String> levelList;
}
