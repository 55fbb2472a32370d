// Part of the stand-in for the Hyphenate (Easemob) IM SDK (com.hyphenate.chat): the calls to the IM
// service of the stand-in server, http://im.example/im/<op>, form POST, reply {"ret":1,"msg","data"}.
package com.hyphenate.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class ImApi {
    private static final String BASE_URL = "http://im.example/im/";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .build();

    private ImApi() {
    }

    /**
     * POST op with the given name/value pairs; returns the reply's "data" (may be null).
     * A reply with ret != 1 is an IOException carrying the reply's msg.
     */
    static JsonElement post(String op, String... nameValues) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            body.add(nameValues[i], nameValues[i + 1]);
        }
        Request request = new Request.Builder().url(BASE_URL + op).post(body.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("im/" + op + ": HTTP " + response.code());
            }
            JsonObject reply;
            try {
                reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("im/" + op + ": bad reply", e);
            }
            int ret = reply.has("ret") ? reply.get("ret").getAsInt() : -1;
            if (ret != 1) {
                String msg = reply.has("msg") && !reply.get("msg").isJsonNull() ? reply.get("msg").getAsString() : "";
                throw new IOException("im/" + op + ": " + msg);
            }
            return reply.get("data");
        }
    }
}
