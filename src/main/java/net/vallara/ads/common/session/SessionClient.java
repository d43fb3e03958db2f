package net.vallara.ads.common.session;

import android.content.Context;
import android.net.Uri;

/**
 * The session provider of the app, answering "METHOD_IS_SESSION_START" with
 * "EXTRA_IS_SESSION_START"; an app without one answers nothing, which counts as no session.
 */
public final class SessionClient {

    private SessionClient() {
    }

    public static Uri getInstance(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".diverse_session");
    }
}
