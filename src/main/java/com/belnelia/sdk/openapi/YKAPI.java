/*
 * Implements IYKAPI over HttpURLConnection. Each send call creates a JSONObjectRequest handle and
 * starts a named worker thread. That thread builds string parameters with params(), signing them
 * if the request asks for it. It then opens the connection through open(), which refuses canceled
 * calls and gives the connection to the handle. deliverResponse() or deliverFailure() passes the
 * outcome to post(). Callbacks run on the Handler captured at send time and are dropped once the
 * handle is canceled. The only state shared between requests is the volatile callbackHandler
 * field.
 */
package com.belnelia.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.belnelia.sdk.openapi.clouduploader.BaseUploadReq;
import com.belnelia.sdk.platformtools.BelneLiaSign;
import com.belnelia.sdk.platformtools.Log;
import com.volley.ext.JSONObjectRequest;
import com.volley.ext.JSONRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IYKAPI 的实现：每个请求在自己的线程上用 HttpURLConnection 发送，结果通过回调 Handler 交给监听器。
 */
class YKAPI implements IYKAPI {

    private static final String TAG = "YKAPI";

    /**
     * Volatile, so a handler set on one thread is seen by sends made from another thread.
     */
    private volatile Handler callbackHandler;

    @Override
    public void setCallBackHander(Handler handler) {
        callbackHandler = handler;
    }

    private Handler handler() {
        Handler h = callbackHandler;
        // Read once into a local so the null check and the return use the same value; when no
        // handler is set, each call makes a new main-looper Handler.
        return h != null ? h : new Handler(Looper.getMainLooper());
    }

    @Override
    public JSONObjectRequest sendHttpReq(final BaseHttpReq req, final BaseHttpListener listener) {
        final JSONObjectRequest call = new JSONObjectRequest();
        // Captured before the thread starts, so a later setCallBackHander does not move the
        // callbacks of requests already sent.
        final Handler handler = handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed argument check is reported as status 0 with null headers, and no
                // connection is made.
                if (!req.checkArgs()) {
                    deliverFailure(call, handler, listener, 0, null, "invalid arguments",
                            new IllegalArgumentException(req.getClass().getName()));
                    return;
                }
                HttpURLConnection conn = null;
                try {
                    String query = encodeForm(params(req));
                    String url = req.getUrl();
                    if (req.isPost()) {
                        conn = open(call, url, req.getTimeOut());
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        byte[] body = query.getBytes("UTF-8");
                        // The fixed length is the UTF-8 byte count, not the character count, and
                        // it has to be set before the output stream is opened.
                        conn.setFixedLengthStreamingMode(body.length);
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    } else {
                        if (query.length() > 0) {
                            // Appends with & when the URL already has a query, e.g. rest.json?x=1
                            // becomes rest.json?x=1&a=b; an empty query adds nothing.
                            url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
                        }
                        conn = open(call, url, req.getTimeOut());
                        conn.setRequestMethod("GET");
                    }
                    deliverResponse(call, handler, listener, conn);
                } catch (IOException e) {
                    // Catches network errors and the canceled exception thrown by open; post()
                    // then drops the callback if the call was canceled.
                    deliverFailure(call, handler, listener, 0, null, null, e);
                } finally {
                    // Runs after deliverResponse has read the whole body into a string, so
                    // disconnecting cannot cut the response short.
                    if (conn != null) conn.disconnect();
                }
            }
        }, TAG).start();
        return call;
    }

    @Override
    public JSONObjectRequest sendHttpFileForm(final BaseUploadReq req, final Map<String, String> params, final String[] fileInfo,
                                              final BaseHttpListener listener, final JSONRequest.UploadListener uploadListener) {
        final JSONObjectRequest call = new JSONObjectRequest();
        final Handler handler = handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Index 3 is read right after this check, so an array with fewer than four entries
                // fails here instead of throwing on the worker thread.
                if (!req.checkArgs() || fileInfo == null || fileInfo.length < 4) {
                    deliverFailure(call, handler, listener, 0, null, "invalid arguments",
                            new IllegalArgumentException(req.getClass().getName()));
                    return;
                }
                File file = new File(fileInfo[3]);
                // Checked before any connection is made, so a missing path or a directory fails
                // without network traffic.
                if (!file.isFile()) {
                    deliverFailure(call, handler, listener, 0, null, "file not found " + fileInfo[3],
                            new IOException("file not found"));
                    return;
                }
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    Map<String, String> fields = params(req);
                    // The caller's fields are added after signing, so they are not covered by the
                    // signature and they replace same-named signed keys.
                    if (params != null) fields.putAll(params);

                    String boundary = "----YKAPIFormBoundary" + System.currentTimeMillis();
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> e : fields.entrySet()) {
                        if (e.getKey() == null || e.getValue() == null) continue;
                        sb.append("--").append(boundary).append("\r\n");
                        sb.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n");
                        sb.append(e.getValue()).append("\r\n");
                    }
                    sb.append("--").append(boundary).append("\r\n");
                    // A null file name falls back to the local file's name, and a null MIME type
                    // falls back to application/octet-stream.
                    sb.append("Content-Disposition: form-data; name=\"").append(fileInfo[0])
                            .append("\"; filename=\"").append(fileInfo[1] != null ? fileInfo[1] : file.getName()).append("\"\r\n");
                    sb.append("Content-Type: ").append(fileInfo[2] != null ? fileInfo[2] : "application/octet-stream").append("\r\n\r\n");
                    byte[] head = sb.toString().getBytes("UTF-8");
                    // The leading CRLF ends the file content before the closing boundary.
                    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                    long fileLength = file.length();

                    conn = open(call, req.getUrl(), req.getTimeOut());
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // The bytes written must equal head plus file plus tail; e.g. a 300-byte head,
                    // a 1,000,000-byte file and a 50-byte tail give 1,000,350.
                    conn.setFixedLengthStreamingMode(head.length + fileLength + tail.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(head);
                    in = new FileInputStream(file);
                    byte[] buffer = new byte[16 * 1024];
                    long sent = 0;
                    int len;
                    // Sends 16 KB chunks and checks for cancellation before each one, so a
                    // canceled upload stops within one chunk. Progress is reported on this worker
                    // thread; e.g. a 40 KB file reports 16384, 32768, then 40960.
                    while ((len = in.read(buffer)) > 0) {
                        if (call.isCanceled()) throw new IOException("canceled");
                        out.write(buffer, 0, len);
                        sent += len;
                        if (uploadListener != null) uploadListener.onUploadProgress(sent, fileLength);
                    }
                    out.write(tail);
                    out.close();
                    deliverResponse(call, handler, listener, conn);
                } catch (IOException e) {
                    deliverFailure(call, handler, listener, 0, null, null, e);
                } finally {
                    // The file stream is closed quietly, so an error on close cannot replace the
                    // outcome already delivered.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (conn != null) conn.disconnect();
                }
            }
        }, TAG).start();
        return call;
    }

    /** 请求参数；需要签名时加上 opensysparams */
    private static Map<String, String> params(BaseHttpReq req) {
        Map<String, String> params = new HashMap<>();
        Map map = req.toMap();
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Non-null keys and values are turned into strings with String.valueOf; null
                // entries are dropped, so encoding never sees null.
                if (e.getKey() != null && e.getValue() != null) {
                    params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        if (req.isSign()) {
            // Uses the credentials stored by YKAPIFactory.init, so signed requests depend on init
            // having run first; action takes part in the signature.
            BelneLiaSign.sign(req.action, params, YKAPIFactory.getClientId(), YKAPIFactory.getClientSecret());
        }
        return params;
    }

    /**
     * Joins URL-encoded UTF-8 pairs with &; an empty map gives an empty string, which the GET
     * branch treats as no query.
     */
    private static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static HttpURLConnection open(JSONObjectRequest call, String url, int timeout) throws IOException {
        // Checked before connecting, so a request canceled while its parameters were being built
        // never opens a connection.
        if (call.isCanceled()) throw new IOException("canceled");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        call.setConnection(conn);
        return conn;
    }

    private static void deliverResponse(JSONObjectRequest call, Handler handler, final BaseHttpListener listener,
                                        HttpURLConnection conn) throws IOException {
        // Blocks until the status line arrives; a read timeout or a connection error shows up here
        // as an IOException.
        final int status = conn.getResponseCode();
        final Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // Keeps only the first value of each header and skips the null key that holds the
            // status line.
            if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
        // A status of 400 or above reads the error stream, which may be null and then gives an
        // empty body.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        final String body = in == null ? "" : readAll(in);
        JSONObject json = null;
        JSONException error = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            error = e;
        }
        // Only a body that parses as a JSON object succeeds, whatever the status. A 500 with a
        // JSON body goes to onSuccess, while a 200 with plain text goes to onFailure with its
        // status, headers and raw body.
        if (json == null) {
            deliverFailure(call, handler, listener, status, headers, body, error);
            return;
        }
        final JSONObject response = json;
        post(call, handler, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(status, headers, response);
            }
        });
    }

    private static void deliverFailure(JSONObjectRequest call, Handler handler, final BaseHttpListener listener, final int status,
                                       final Map<String, String> headers, final String data, final Throwable error) {
        // Logged even when the call was canceled and the callback is dropped.
        Log.e(TAG, "request failed " + status + " " + data + " " + error);
        post(call, handler, new Runnable() {
            @Override
            public void run() {
                listener.onFailure(status, headers, data, error);
            }
        });
    }

    /** 已取消的请求不再回调 */
    private static void post(final JSONObjectRequest call, Handler handler, final Runnable r) {
        // Checked here and again on the handler, so a cancel that happens between posting and
        // running also suppresses the callback.
        if (call.isCanceled()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) r.run();
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            // The body is decoded as UTF-8 whatever charset the response declares, and the stream
            // is closed in every case.
            return bos.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
