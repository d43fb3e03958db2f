/*
 * Downloads one URL through HttpConnection, writes the body to a target file and reports through
 * SyncListener. After a successful, non-304 response is saved, the Date and ETag headers are
 * stored in the "cg_folder_sync" preferences under the URL, and then onFinished(true) fires. A 304
 * gives onFinished(false), while an empty URL, an HTTP failure or a failed save goes through
 * onError to onFailed. cancel stops the connection and drops the listener, so later results are
 * logged but not reported.
 */
package com.norsalix.game.colorfy.framework.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ihs.commons.logging.Logger;

import net.vallara.common.http.HttpResponse;
import net.vallara.error.AcbError;
import net.vallara.internal.service.http.HttpConnection;

public final class FolderSyncTask implements HttpResponse.HttpResponseListener {

    private final String logTag = "CGFile", ifModifiedSinceHeader = "If-Modified-Since",
            ifNoneMatchHeader = "If-None-Match";
    public HttpConnection dataConnection;
    public String targetPath;
    public SyncListener listener;

    public interface SyncListener {
        void onFinished(boolean hasNewSource);

        void onFailed(AcbError error);
    }

    public FolderSyncTask(String url, String targetPath) {
        dataConnection = new HttpConnection(url);
        this.targetPath = targetPath;
        // An empty or null path is replaced by com.ihs.b.a.a_2.a(url), the same rule
        // FolderSyncPool uses.
        if (TextUtils.isEmpty(targetPath)) {
            this.targetPath = com.ihs.b.a.a_2.a(url);
        }

        // Registers this object so the connection's result comes back to onResponse or onError.
        dataConnection.setListener(this);
    }

    public final void start() {
        Logger.debug(logTag, "start sync " + dataConnection.getUrl() + " ** " + Thread.currentThread().getName());
        // An empty URL never reaches the network and is reported as error 404; with no listener
        // set, nothing is reported or logged.
        if (TextUtils.isEmpty(dataConnection.getUrl())) {
            if (listener != null) {
                onError(dataConnection.response, new AcbError(404, "Url Empty."));
            }
        } else {
            dataConnection.start();
        }
    }

    @Override
    public final void onResponse(HttpResponse response) {
        int httpCode = response.statusCode;
        if (response.isSuccess()) {
            // Inside the success branch a 304 reports false, meaning nothing new was written.
            if(httpCode != 304){
                Logger.debug(logTag, "onConnectionFinished -> " + httpCode + " $$ " + response.url);
                boolean ok = com.ihs.b.a.a_2.a(targetPath, response.body);

                if (ok) {
                    Logger.debug(logTag, "Success to save file");
                    CacheHeaders headers = new CacheHeaders();
                    // The response's Date header, not a Last-Modified header, is what gets stored
                    // as the If-Modified-Since value.
                    headers.lastModified = response.headers.get("Date");
                    headers.etag = response.headers.get("ETag");
                    String url = response.url;
                    String headerString = headers.toString();
                    SharedPreferences preferences = com.ihs.app.framework.AppContextHolder.getContext().getSharedPreferences("cg_folder_sync", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Keyed by response.url, so each URL keeps one entry that is overwritten on
                    // every successful save.
                    editor.putString(url, headerString);
                    editor.apply();

                    if (listener != null) {
                        listener.onFinished(true);
                    }
                } else {
                    // A failed write goes through onError, so it reaches onFailed just like an
                    // HTTP error.
                    onError(response, new AcbError(999, "Failed to save file."));
                }
            }else{
                if (listener != null) {
                    listener.onFinished(false);
                }
            }
        } else {
            // Passes the HTTP status code and message on as the error.
            onError(response, new AcbError(httpCode, response.message));
        }
    }

    @Override
    public final void onError(HttpResponse response, AcbError error) {
        Logger.debug(logTag, "onConnectionFailed -> " + error.toString() + " $$ " + response.url);
        if (listener != null) {
            listener.onFailed(error);
        }
    }

    /**
     * The listener is dropped after the connection is cancelled, so a response that still arrives
     * is logged but not reported.
     */
    public final void cancel() {
        dataConnection.cancel();
        listener = null;
    }

    /**
     * toString gives {"If-Modified-Since":"<Date>","If-None-Match":<ETag>}, with only the date
     * wrapped in quotes; with both fields null it reads
     * {"If-Modified-Since":"null","If-None-Match":null}.
     */
    final class CacheHeaders {
        String lastModified;
        String etag;

        @Override
        public final String toString() {
            return "{" +
                    "\"" + ifModifiedSinceHeader + "\":" + "\"" + lastModified + "\","
                    + "\"" + ifNoneMatchHeader + "\":" + etag +
                    "}";
        }
    }
}
