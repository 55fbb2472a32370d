/*
 * Serializable detail record for one video: host details, title, playback url, covers, type,
 * status and counters. Only vid, zanNum and collNum have setters. Every other field is read only
 * through its getter.
 */
package cn.evnerex.com.midan.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频详情(video_info 返回的 data)
 */
public class VideoDetail implements Serializable {
    /**
     * Named vid here, where the list classes call it id.
     */
    private int vid; //视频id
    private String uid; //主播uid
    private String upic; //主播头像
    private String uname; //主播昵称
    private ArrayList<String> levelList; //主播等级图标
    private String title; //标题
    private String intro; //简介
    private String ago; //发布时间(多久以前)
    private String beginTime; //开始时间
    private String url; //播放地址
    private String cover; //封面
    private String coverPic; //封面图片
    private int type; //视频类型
    private int upFeature; //是否已上传正片 1是
    private int status; //状态 0已结束 1直播中
    /**
     * Kept as a String, while the comment class stores point as an int.
     */
    private String point; //评分
    private int lookNum; //观看数
    private int shareNum; //分享数
    private int commentNum; //评论数
    private int zanNum; //点赞数
    private int collNum; //收藏数

    public int getVid() {
        return vid;
    }

    /**
     * Stores the id as given; it is not checked against anything.
     */
    public void setVid(int vid) {
        this.vid = vid;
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

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getAgo() {
        return ago;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }

    public String getCoverPic() {
        return coverPic;
    }

    public int getType() {
        return type;
    }

    public int getUpFeature() {
        return upFeature;
    }

    public int getStatus() {
        return status;
    }

    public String getPoint() {
        return point;
    }

    public int getLookNum() {
        return lookNum;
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

    /**
     * Stores the like count as given; any increase or decrease is worked out by the caller.
     */
    public void setZanNum(int zanNum) {
        this.zanNum = zanNum;
    }

    public int getCollNum() {
        return collNum;
    }

    /**
     * Stores the collect count as given, in the same way as setZanNum.
     */
    public void setCollNum(int collNum) {
        this.collNum = collNum;
    }
}
