package cn.evnerex.com.midan.utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 小组详情(team_info 返回的 data)
 */
public class GroupInfo implements Serializable {
    public int id;                      //小组id
    public String title;                //小组名称
    public String cover;                //小组封面
    public String intro;                //小组简介
    public int uid;                     //创建人uid
    public String uname;                //创建人昵称
    public String usign;                //创建人签名
    public ArrayList<String> levelList; //创建人等级图标
    public int relation;                //我与小组的关系 1创建者 2成员 3访客
    public int manager;                 //是否管理员 1是
    public int isNewMessage;            //是否有新消息 1有
    public String groupid;              //小组的聊天群id
    public boolean jinyan;              //是否全员禁言
    public boolean isTutorGroup;        //是否导师小组
}
