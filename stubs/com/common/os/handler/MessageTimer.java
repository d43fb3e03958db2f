/*
 * Stand-in for the outside timer/handler wrapper (com.common.os.handler.MessageTimer), not served
 * by any registry: a Handler on the given or the calling thread's Looper.
 */
package com.common.os.handler;

import android.os.Handler;
import android.os.Looper;

public class MessageTimer extends Handler {

    public MessageTimer() {
        super();
    }

    public MessageTimer(Looper looper) {
        super(looper);
    }

    public MessageTimer(Handler.Callback callback) {
        super(callback);
    }

    public MessageTimer(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
