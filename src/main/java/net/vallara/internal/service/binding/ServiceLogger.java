/*
 * Writes debug log lines under the AcbService tag, with an optional suffix. The context
 * constructor reads ServiceUtils.isLogEnabled once; logWithContext checks it on every call; the
 * tag-only constructor always logs. log joins its arguments with single spaces, so log("a", 1)
 * prints "a 1".
 */
package net.vallara.internal.service.binding;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class ServiceLogger {
	private final String tag;
	private final boolean enabled;

	public ServiceLogger(Context context, String tag) {
		this.enabled = ServiceUtils.isLogEnabled(context);
		this.tag = TextUtils.isEmpty(tag) ? "AcbService" : "AcbService-" + tag;
	}

	public ServiceLogger(String tag) {
		this.enabled = true;
		this.tag = TextUtils.isEmpty(tag) ? "AcbService" : "AcbService-" + tag;
	}

	public static void logWithContext(Context context, final String msg) {
		if (!ServiceUtils.isLogEnabled(context)) {
			return;
		}
		Log.println(Log.DEBUG, "AcbService", msg);
	}

	public final void log(Object... values) {
		if (enabled) {
			Log.println(Log.DEBUG, tag, TextUtils.join(" ", values));
		}
	}

}
