/*
 * Queue request wrapping one RemoteUIDownloadTask. The queue's completion and error hooks are
 * forwarded to a Listener, which receives the local path on success. Two requests count as the
 * same when both url and localPath match.
 */
package net.vallara.ads.expressad.download;

import android.text.TextUtils;

import net.vallara.ads.common.task.QueueRequest;
import net.vallara.error.AcbError;

public final class RemoteUIRequest extends QueueRequest {

    public interface Listener {

        void onFailed();

        void onSuccess(String localPath);
    }

    public RemoteUIRequest(String url, String localPath) {
        super(new RemoteUIDownloadTask(url, localPath));
    }

    Listener listener;

    @Override
    public final void onError(AcbError error) {
        super.onError(error);
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public final boolean isSameRequest(QueueRequest request) {
        // The casts assume the queue compares this only with other RemoteUIRequests; any other
        // request type throws ClassCastException.
        RemoteUIDownloadTask thisTask = (RemoteUIDownloadTask) operation;
        RemoteUIDownloadTask otherTask = (RemoteUIDownloadTask) ((RemoteUIRequest) request).operation;
        return TextUtils.equals(thisTask.localPath, otherTask.localPath)
                && TextUtils.equals(thisTask.url, otherTask.url);
    }

    @Override
    public final void onCompleted() {
        super.onCompleted();
        if (listener != null) {
            listener.onSuccess(((RemoteUIDownloadTask) operation).localPath);
        }
    }

    public final String getUrl() {
        return ((RemoteUIDownloadTask) operation).url;
    }
}
