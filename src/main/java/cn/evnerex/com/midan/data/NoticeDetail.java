/*
 * Full notice record with sign-in totals. Here isSigned uses 1 for signed and 0 for not, the
 * reverse of Notice and Group.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class NoticeDetail {
    public int sign;//签到标志1开始有0结束
    public String cuid;//创建人id
    public String uname;
    public String upic;
    public String content;
    public String pubDate;
    public int isSigned;//是否已经签到（1已签到 0未签到）
    public int unSignNum;//未签到总数
    public int memberNum;//成员总数
    public ArrayList<String> levelList;
}
