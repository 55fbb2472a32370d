// Stand-in for the Rong IM kit's ConversationFragment (io.rong.imkit.fragment): shows one group
// conversation, given by a Uri rong://<package>/conversation/group?targetId=<id> (setUri, or the
// activity's intent data), as a list of messages with an input and a send button built in code.
// It talks to the stand-in server's IM service (http://im.example/im/send and im/fetch, chatType
// group, to = targetId) as the IM user signed in through the Hyphenate stand-in
// (EMClient.getCurrentUser()); it polls every second while shown.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.EMClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the Rong kit's ConversationFragment, which gets messages over the kit's own IM connection
 * and handles many message kinds, this stub shows plain "sender：text" rows, keeps only group text
 * messages sent to the target, and sends and fetches them with blocking form posts on one worker
 * thread. While resumed and visible, it schedules the next fetch on the main thread one second
 * after each fetch ends.
 */
public class ConversationFragment extends Fragment {
    private static final String TAG = "ConversationFragment";
    private static final String IM_URL = "http://im.example/im/";
    private static final long POLL_INTERVAL_MS = 1000;
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    private Uri uri;
    private String targetId;

    private ArrayAdapter<String> adapter;
    private final Set<String> shownIds = new HashSet<String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 只在 worker 线程读写 */
    private long lastSeq;
    private boolean polling;
    private int pollGeneration;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (uri == null && getActivity() != null && getActivity().getIntent() != null) {
            uri = getActivity().getIntent().getData();
        }
        // Only targetId is read here, and the Uri's path segment that names the conversation type
        // is ignored, so every Uri is handled as a group conversation. The Rong kit takes the type
        // from that segment.
        targetId = uri != null ? uri.getQueryParameter("targetId") : null;

        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(context);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(context);
        input.setHint("说点什么…");
        inputBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (text.length() > 0 && send(text)) {
                    input.setText("");
                }
            }
        });
        inputBar.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inputBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            startPolling();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPolling();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            stopPolling();
        } else if (isResumed()) {
            startPolling();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPolling();
        worker.shutdown();
    }

    private void startPolling() {
        if (polling) {
            return;
        }
        polling = true;
        poll(++pollGeneration);
    }

    private void stopPolling() {
        polling = false;
        pollGeneration++;
    }

    /** 在 worker 线程取新消息，回到主线程显示，再隔一秒取下一次 */
    private void poll(final int generation) {
        final String user = EMClient.getInstance().getCurrentUser();
        final String group = targetId;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final List<JsonObject> messages = new ArrayList<JsonObject>();
                if (user != null && group != null) {
                    try {
                        JsonElement data = post("fetch", "user", user, "since", String.valueOf(lastSeq));
                        JsonArray list = data != null && data.isJsonObject() && data.getAsJsonObject().has("dataList")
                                ? data.getAsJsonObject().getAsJsonArray("dataList") : new JsonArray();
                        for (JsonElement element : list) {
                            JsonObject message = element.getAsJsonObject();
                            long seq = message.get("seq").getAsLong();
                            if (seq <= lastSeq) {
                                continue;
                            }
                            lastSeq = seq;
                            if ("group".equals(string(message, "chatType")) && "txt".equals(string(message, "type"))
                                    && group.equalsIgnoreCase(string(message, "to"))) {
                                messages.add(message);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "fetch failed: " + e.getMessage());
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (JsonObject message : messages) {
                            show(string(message, "msgId"), string(message, "from"), string(message, "text"));
                        }
                        if (polling && generation == pollGeneration) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (polling && generation == pollGeneration) {
                                        poll(generation);
                                    }
                                }
                            }, POLL_INTERVAL_MS);
                        }
                    }
                });
            }
        });
    }

    /** 发送一条群消息；未登录或没有会话目标时返回 false */
    private boolean send(final String text) {
        final String user = EMClient.getInstance().getCurrentUser();
        final String group = targetId;
        if (user == null || group == null) {
            return false;
        }
        final String msgId = UUID.randomUUID().toString();
        show(msgId, user, text);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    post("send", "from", user, "to", group, "chatType", "group", "type", "txt", "text", text,
                            "attrs", "{}", "msgId", msgId, "time", String.valueOf(System.currentTimeMillis()));
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "发送失败 " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        return true;
    }

    private void show(String msgId, String from, String text) {
        if (adapter == null || !shownIds.add(msgId)) {
            return;
        }
        adapter.add(from + "：" + text);
    }

    private static JsonElement post(String op, String... nameValues) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            body.add(nameValues[i], nameValues[i + 1]);
        }
        Request request = new Request.Builder().url(IM_URL + op).post(body.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            JsonObject reply;
            try {
                reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("bad reply", e);
            }
            if (!reply.has("ret") || reply.get("ret").getAsInt() != 1) {
                throw new IOException(string(reply, "msg"));
            }
            return reply.get("data");
        }
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
