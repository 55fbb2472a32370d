/*
 * Holder for one video comment, with private fields and only getters.
 */
package cn.evnerex.com.midan.bean;

import java.util.ArrayList;

/**
 * 视频评论(comment_video_list 的 commentList 元素)
 */
public class PingLun {
    /**
     * An int here, while the video classes keep uid as a String.
     */
    private int uid; //评论人uid
    private String uname; //评论人昵称
    private String upic; //评论人头像
    private ArrayList<String> levelList; //评论人等级图标
    private String content; //评论内容
    private String ago; //评论时间(多久以前)
    /**
     * An int score, while the video classes keep point as a String.
     */
    private int point; //评分

    public int getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getUpic() {
        return upic;
    }

    public ArrayList<String> getLevelList() {
        return levelList;
    }

    public String getContent() {
        return content;
    }

    public String getAgo() {
        return ago;
    }

    public int getPoint() {
        return point;
    }
}
