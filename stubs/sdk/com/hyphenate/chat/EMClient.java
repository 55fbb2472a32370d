// Stand-in for the Hyphenate (Easemob) IM SDK's EMClient (com.hyphenate.chat): the IM client, here a
// client of the stand-in server's IM service (http://im.example/im/...). login keeps the user id
// (lower-cased) at once, fetches what the server holds for it and then polls every second while signed in;
// logout stops that (each user's conversations stay, see EMChatManager). Server
// calls run on one background thread; EMCallBack and message listeners are called on the main thread.
package com.hyphenate.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyphenate.EMCallBack;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * login and logout both go through stopLocked, which bumps session, clears the user and cancels
 * polling. Every sync carries the session it started under, so results from an earlier sign-in are
 * thrown away. The first login fetch, polling, sends and syncNow all share the single daemon
 * worker thread, so they never run at the same time.
 */
public class EMClient {
    private static final String TAG = "EMClient";
    /** 查询前同步的最长等待 */
    private static final long SYNC_TIMEOUT_MS = 3000;
    private static final long POLL_INTERVAL_MS = 1000;

    private static EMClient instance;

    private volatile String currentUser;
    /** 每次登录 / 退出加一；旧会话的同步结果作废 */
    private volatile int session;
    private ScheduledFuture<?> poll;

    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EMClient-sync");
            thread.setDaemon(true);
            return thread;
        }
    });

    private EMClient() {
    }

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    /**
     * Does nothing in this stub, where the SDK's init sets up the client from the context and
     * options.
     */
    public void init(Context context, EMOptions options) {
    }

    /**
     * 登录：立即记下用户（小写）并开始每秒同步；首次同步完成后在主线程回调
     * onSuccess，IM 服务未应答时回调 onError（仍保持登录，之后的轮询会继续尝试）。
     */
    public void login(String user, String pwd, final EMCallBack callback) {
        final String name = user.toLowerCase(Locale.ROOT);
        final int loginSession;
        synchronized (this) {
            stopLocked();
            loginSession = session;
            currentUser = name;
            chatManager.use(name);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                IOException failure = null;
                try {
                    chatManager.sync(name, loginSession);
                } catch (IOException e) {
                    Log.w(TAG, "first sync failed: " + e.getMessage());
                    failure = e;
                }
                synchronized (EMClient.this) {
                    if (!isSession(loginSession)) {
                        return;
                    }
                    poll = worker.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            sync();
                        }
                    }, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                }
                if (callback == null) {
                    return;
                }
                final String error = failure == null ? null : failure.getMessage();
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onSuccess();
                        } else {
                            callback.onError(2, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * unbindToken is ignored here; this only stops polling and signs out locally.
     */
    public void logout(boolean unbindToken) {
        synchronized (this) {
            stopLocked();
        }
    }

    /** 当前登录的 IM 用户 id（小写）；未登录时为 null */
    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    // ---- 内部 ----

    private void stopLocked() {
        session++;
        currentUser = null;
        if (poll != null) {
            poll.cancel(false);
            poll = null;
        }
        chatManager.use(null);
    }

    boolean isSession(int s) {
        return session == s;
    }

    /** One im/fetch for the signed-in user, on the calling (background) thread. */
    private void sync() {
        String user = currentUser;
        int s = session;
        if (user == null) {
            return;
        }
        try {
            chatManager.sync(user, s);
        } catch (IOException e) {
            Log.w(TAG, "sync failed: " + e.getMessage());
        }
    }

    /** 查询前的同步：在后台线程执行，调用方最多等 SYNC_TIMEOUT_MS。未登录时什么也不做。 */
    void syncNow() {
        if (currentUser == null) {
            return;
        }
        Future<?> future = worker.submit(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
        try {
            future.get(SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "sync not finished: " + e);
        }
    }

    void runInBackground(Runnable task) {
        worker.execute(task);
    }

    void postToMain(Runnable task) {
        mainHandler.post(task);
    }
}
