/*
 * Serializable holder for one live broadcast or video list item, so it can be passed as a
 * Serializable extra. id can be changed through setID. Every other field is read only through its
 * getter. getId and getID return the same id, and getCuid returns the same field as getUid.
 */
package cn.evnerex.com.midan.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 直播/视频列表项(broad_cast_list, member_broad_cast_list, works 的列表元素)
 */
public class DVideoInfo implements Serializable {
    private int id; //视频id
    private String uid; //主播uid
    private String upic; //主播头像
    private String uname; //主播昵称
    private ArrayList<String> levelList; //主播等级图标
    private float ulevel; //主播评分
    private String point; //积分
    private String cover; //封面
    private String title; //标题
    private String intro; //简介
    private String label; //标签
    private String ago; //发布时间(多久以前)
    private String beginTime; //开始时间
    private int status; //状态 0已结束 1直播中
    private boolean pub; //是否公开
    private int upFeature; //是否已上传正片 1是
    private int shareNum; //分享数
    private int commentNum; //评论数
    private int zanNum; //点赞数

    public int getId() {
        return id;
    }

    /**
     * 同 getId(): 列表页跳转和请求都用这个id
     */
    public int getID() {
        return id;
    }

    /**
     * Writes the one field that both getId and getID read.
     */
    public void setID(int ID) {
        this.id = ID;
    }

    public String getUid() {
        return uid;
    }

    /**
     * 创建者即主播: 同 getUid()
     */
    public String getCuid() {
        // Reads uid, so the creator and the host are the same value in this class.
        return uid;
    }

    public String getUpic() {
        return upic;
    }

    public String getUname() {
        return uname;
    }

    public ArrayList<String> getLevelList() {
        return levelList;
    }

    /**
     * A float score, while point is kept as a String.
     */
    public float getUlevel() {
        return ulevel;
    }

    public String getPoint() {
        return point;
    }

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getLabel() {
        return label;
    }

    public String getAgo() {
        return ago;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPub() {
        return pub;
    }

    public int getUpFeature() {
        return upFeature;
    }

    public int getShareNum() {
        return shareNum;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public int getZanNum() {
        return zanNum;
    }
}
