/*
 * Sends statistics and live-stream notifications to the server and does not wait for a result.
 * Every public method maps to one interface name plus key/value pairs. The private post() turns
 * these into a form POST on a new thread, always starting with the tic parameter. The outcome is
 * only written to the debug log, so callers get nothing back. The user-bound calls read the shared
 * MiDanApp.uid at the moment they are called.
 */
package cn.evnerex.com.midan.utils;

import cn.evnerex.com.midan.MiDanApp;

import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播/视频的统计与通知: 每个方法在工作线程中向服务器发一个POST, 不关心结果(只记日志)
 */
public class ToolKit {

    private static final String BASE_URL = "https://sns.example/cgi-bin/";

    /**
     * 观看次数加一
     */
    public static void addLook(String vid) {
        post("add_look", "vid", vid);
    }

    /**
     * 当前用户进入直播间(在线列表)
     */
    public static void addOnline(String vid) {
        post("add_online", "uid", MiDanApp.uid, "vid", vid);
    }

    /**
     * 当前用户离开直播间(在线列表)
     */
    public static void delOnline(String vid) {
        post("del_online", "uid", MiDanApp.uid, "vid", vid);
    }

    /**
     * 给当前用户加积分
     *
     * @param type 积分类型
     */
    public static void point(String type) {
        point(type, MiDanApp.uid);
    }

    /**
     * 给指定用户加积分
     *
     * @param type 积分类型
     * @param uid  用户id
     */
    public static void point(String type, String uid) {
        post("point", "uid", uid, "type", type);
    }

    /**
     * 分享次数加一
     *
     * @param id 被分享的内容id
     */
    public static void addShare(String id) {
        post("add_share", "id", id);
    }

    /**
     * 通知服务器直播开始
     */
    public static void startLiveNew(String uid, String vid) {
        post("start_live_new", "uid", uid, "vid", vid);
    }

    /**
     * 直播结束, 保存录像地址
     */
    public static void stopLive(String vid, String url) {
        post("stop_live", "vid", vid, "url", url);
    }

    /**
     * 通知服务器直播结束
     */
    public static void stopLiveNew(String uid, String vid) {
        post("stop_live_new", "uid", uid, "vid", vid);
    }

    /**
     * @param name      接口名
     * @param keyValues 参数名, 参数值, 参数名, 参数值...
     */
    private static void post(final String name, String... keyValues) {
        // Built on the calling thread, so a later change to MiDanApp.uid does not affect a request
        // already started; e.g. post("point", "uid", "7", "type", "a") sends tic, uid=7, type=a.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("tic", MD5Utils.getTic()));
        // Steps two at a time while a value still follows its key, so an odd trailing key is
        // dropped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.add(new NameValuePair(keyValues[i], keyValues[i + 1]));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RetInfo retInfo = NetworkUtils.httpRequest(null, BASE_URL + name, "POST", params);
                // A null result is logged as no response; otherwise the code and data are logged.
                if (retInfo == null) {
                    DebugUtils.printMessage("ToolKit", name + " failed: no response");
                } else {
                    DebugUtils.printMessage("ToolKit", name + " " + retInfo.code + ": " + retInfo.data);
                }
            }
        }).start();
    }
}
