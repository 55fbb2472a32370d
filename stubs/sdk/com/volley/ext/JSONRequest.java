/*
 * Stand-in for the third-party HTTP request library (com.volley.ext), JSONRequest: the handle of
 * an HTTP request whose reply is JSON. Whoever runs the request registers its connection with
 * setConnection() and checks isCanceled(); cancel() marks it and drops the connection in flight.
 * Also the upload progress callback.
 */
package com.volley.ext;

import java.net.HttpURLConnection;

public class JSONRequest {

    /** Progress of a request body being sent: bytes sent so far, of total. */
    public interface UploadListener {
        void onUploadProgress(long cur, long total);
    }

    private volatile boolean canceled;
    private volatile HttpURLConnection connection;

    /** Stops the request: no reply will be delivered, and an open connection is closed. */
    public void cancel() {
        canceled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The connection now carrying this request (closed at once if already canceled). */
    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
        if (canceled && connection != null) {
            connection.disconnect();
        }
    }
}
