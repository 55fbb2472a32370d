/*
 * Serializable record for one upcoming live item: host details, cover, title, intro, label, start
 * time, subscription counts and intro images. Only id has a setter, setID. getId and getID return
 * the same field. subNum and num together give subscribers against the cap, for example 8 of 20.
 */
package cn.evnerex.com.midan.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 直播预告列表项(fore_show_list, member_broad_cast_list, video_index 的列表元素)
 */
public class VideoInfo implements Serializable {
    private int id; //视频id
    private String uid; //主播uid
    private String upic; //主播头像
    private String uname; //主播昵称
    private ArrayList<String> levelList; //主播等级图标
    private float ulevel; //主播评分
    private String cover; //封面
    private String title; //标题
    private String intro; //简介
    private String label; //标签
    private String ago; //发布时间(多久以前)
    private String beginTime; //开始时间
    private boolean pub; //是否公开
    private int subNum; //订阅人数
    private int num; //订阅人数上限
    private ArrayList<String> imageList; //介绍图片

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

    public String getUpic() {
        return upic;
    }

    public String getUname() {
        return uname;
    }

    public ArrayList<String> getLevelList() {
        return levelList;
    }

    public float getUlevel() {
        return ulevel;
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

    public boolean isPub() {
        return pub;
    }

    public int getSubNum() {
        return subNum;
    }

    public int getNum() {
        return num;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this object.
     */
    public ArrayList<String> getImageList() {
        return imageList;
    }
}
