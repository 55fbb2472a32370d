/*
 * Fetches the app's permission group list from the server once the network is up, caches it in a
 * static map keyed by group gid, and answers ability checks against it. authGroup registers a
 * NetWorkHelper callback; when connectivity returns and no list is held yet, it resets the retry
 * count and starts authOnThread, which claims the isAccessing flag under a lock on map before
 * calling getAuthGroupList. The response callback fills the map, sets hasAccessList and stops the
 * helper, or retries with a growing delay. isSDKAuth and checkSDKAuth only read the cache, so
 * before a list arrives they report no permission or throw.
 */
package com.belnelia.sdk.platformtools;

import com.belnelia.sdk.openapi.ESDKAbility;
import com.belnelia.sdk.openapi.HttpApiListener;
import com.belnelia.sdk.openapi.SendAppAuthorize.Req;
import com.belnelia.sdk.openapi.SendAppAuthorize.Resp;
import com.belnelia.sdk.openapi.YKAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class AppAuthorize {

    private static NetWorkHelper helper;
    /**
     * Shared by the response callback, which fills it, and by both check methods, which read it;
     * it is also the lock object that guards isAccessing.
     */
    private static final Map<String, Resp.Group> map = new HashMap<>();
    /**
     * Caps the requests started from one reconnect at 10: the first attempt plus nine retries.
     */
    private static final int tryMaxTime = 10;
    /**
     * Counts failed attempts in the current round; each reconnect resets it so every round gets a
     * full set of retries.
     */
    private static int tryTime = 0;
    /**
     * Set once a usable answer arrives (success, or code -110 or -107); after that, fetches and
     * reconnect handling stop.
     */
    private static boolean hasAccessList = false;
    /**
     * Keeps a single fetch in flight, and is cleared whenever a fetch round ends without that
     * answer.
     */
    private static boolean isAccessing = false;

    public static void authGroup() {

        helper = new NetWorkHelper(YKAPIFactory.getContext()) {
            @Override
            public void onNetWorkChange(boolean hasInternetOld, boolean isWIFIOld, boolean hasInternetNew, boolean isWIFINew) {
                // Only gaining connectivity matters; losing it is ignored.
                if (hasInternetNew == true) {
                    if (hasAccessList) {
                        helper.unWork();
                    } else {
                        tryTime = 0;
                        authOnThread();
                    }
                }
            }
        };
        helper.work();
    }


    private static void authOnThread() {
        // The flag is checked three times: cheaply here to avoid starting a thread, again on the
        // thread, and finally under the lock, where it is also set, so two racing callers cannot
        // both start a fetch.
        if (isAccessing) {
            return;
        }
        new Thread() {
            @Override
            public void run() {

                if (isAccessing) {
                    return;
                }

                synchronized (map) {
                    if (isAccessing) {
                        return;
                    }
                    isAccessing = true;
                }

                getAuthGroupList();

            }
        }.start();
    }

    private static void getAuthGroupList() {

        // Also runs at the start of every retry, so a retry loop stops once connectivity is gone.
        if (!helper.hasInternet()) {
            isAccessing = false;
            return;
        }

        if (hasAccessList) {
            isAccessing = false;
            return;
        }

        Req req = new Req();
        req.clientid = YKAPIFactory.getClientId();


        Resp resp = new Resp();
        YKAPIFactory.createYkAPI().sendHttpReq(req, new HttpApiListener<Req, Resp>(req, resp) {

            @Override
            public void onApiResp() {

                // Emptied before each response is handled, so after a failed response the map
                // holds nothing.
                map.clear();

                if (resp.jsonResponse.isSuccess()) {
                    for (Resp.Group group : resp.groups) {
                        map.put(group.gid, group);
                    }
                    Log.d("AppAuthorize", " 获取SDK能力列表 " + map);
                    hasAccessList = true;
                    helper.unWork();
                    isAccessing = false;
                } else {

                    Log.e("AppAuthorize", " 获取SDK能力列表失败 " + resp.jsonResponse.desc);

                    // These two codes stop retrying and still mark the list as fetched, leaving
                    // map empty, so every later check fails.
                    if (resp.jsonResponse.code == -110) {
                        hasAccessList = true;
                        helper.unWork();
                    } else if (resp.jsonResponse.code == -107) {
                        Log.e("AppAuthorize", " 请开通分组权限[" + req.action + "]");
                        hasAccessList = true;
                        helper.unWork();
                    } else {
                        tryTime++;
                        if (tryTime < tryMaxTime) {
                            // The delay grows linearly: 500 ms after the first failure, 1000 ms
                            // after the second, up to 4500 ms after the ninth; after the tenth
                            // failure tryTime reaches 10 and the round ends.
                            int ms = tryTime * 500;
                            try {
                                Thread.sleep(ms);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.e("AppAuthorize", " try++ " + tryTime);
                            // The retry is a recursive call from inside the response callback, so
                            // the sleep above blocks whichever thread delivers that callback.
                            getAuthGroupList();
                        } else {
                            Log.e("AppAuthorize", " 获取SDK能力列表失败 " + resp.jsonResponse.desc);
                            isAccessing = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * 校验 SADK能力= 是否有权限
     * */
    public static boolean isSDKAuth(ESDKAbility ab) {

        boolean auth = false;

        // True only when a list is held and the ability's abid maps to a group with status 1; a
        // missing group or any other status gives false.
        if(!hasAccessList) {
            Log.e("AppAuthorize", "获取能力列表失败");
        }else{
            Resp.Group group = map.get(ab.abid);
            if (group != null && group.status == 1) {
                auth = true;
            }

            if(!auth){
                Log.e("AppAuthorize", "无此SDK能力" + ab +"权限");
            }else{
                Log.d("AppAuthorize", "SDK能力"+ab + "权限通过");
            }
        }

        return auth;
    }

    /**
     * 校验 SADK能力= 是否有权限
     * */
    public static void checkSDKAuth(ESDKAbility ab) {

        boolean auth = false;

        // Same rule as isSDKAuth, but a missing list or permission raises a RuntimeException
        // instead of returning false.
        if(!hasAccessList) {
            throw new RuntimeException("获取能力列表失败");
        }else{
            Resp.Group group = map.get(ab.abid);
            if (group != null && group.status == 1) {
                auth = true;
            }

            if(!auth){
                throw new RuntimeException("无此SDK能力" + ab +"权限");
            }else{
                Log.d("AppAuthorize", "SDK能力"+ab + "权限通过");
            }
        }

    }

}
