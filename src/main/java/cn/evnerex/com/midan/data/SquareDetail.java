package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class SquareDetail {
        public int uid;//发布彩蛋用户
        public String  upic;
        public String uname;
        /**
         * media is a String here but an int in Square. isCreate is 1 for the viewer's own post.
         */
        public String media;//0图片 1视频
        public String content;//内容
        public String pubDate;//时间
        public ArrayList<String> imageList;//图片列表
        public String zanNum;//点赞总数
        public String commentNum;//评论总数
        public int isZan;//查看时是否已经点赞，0未点赞，1已点赞
        public int isCreate;//是否是自己,0否1是
        public ArrayList<String> levelList;
}
