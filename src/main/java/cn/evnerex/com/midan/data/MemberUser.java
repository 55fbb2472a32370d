/*
 * Plain group-member record. The value 0 means opposite things in isFreshman (yes) and relation
 * (not exchanged).
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class MemberUser {
    public int id;
    public int uid;
    public String upic;
    public String uname;
    public int isFreshman;//0是1不是
    public String memo;
    public int  relation;// 0没交换过 1已交换过
    public ArrayList<String> levelList;//"老师",预科,基础,智趣,提高",
}
