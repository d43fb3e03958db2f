/*
 * Stand-in for the outside ihs framework's privacy consent (obfuscated com.ihs.app.framework.c_2,
 * not served by any registry): the stored consent status, to be confirmed until the user agrees in
 * a plain dialog showing the policy link; listeners hear each change.
 */
package com.ihs.app.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class c_2 {

    /** Dialog style. */
    public enum a_2 {
        AGREE_STYLE
    }

    /** Consent status. */
    public enum b_2 {
        TO_BE_CONFIRMED, ACCEPTED
    }

    /** Status listener. */
    public interface d {
        void a(b_2 oldStatus, b_2 newStatus);
    }

    private static final String KEY_STATUS = "privacy_status";
    private static final List<d> listeners = new CopyOnWriteArrayList<>();

    private c_2() {
    }

    public static b_2 c() {
        return b_2.valueOf(prefs().getString(KEY_STATUS, b_2.TO_BE_CONFIRMED.name()));
    }

    public static void a(d listener) {
        listeners.add(listener);
    }

    public static void b(d listener) {
        listeners.remove(listener);
    }

    /** Shows the policy link with an agree button (the one style, AGREE_STYLE). */
    public static void a(Activity activity, a_2 style, String privacyUrl) {
        TextView link = new TextView(activity);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        link.setPadding(padding, padding, padding, padding);
        link.setText(privacyUrl);
        Linkify.addLinks(link, Linkify.WEB_URLS);
        new AlertDialog.Builder(activity)
                .setTitle("Privacy Policy")
                .setView(link)
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setStatus(b_2.ACCEPTED);
                    }
                })
                .show();
    }

    private static void setStatus(b_2 status) {
        b_2 oldStatus = c();
        prefs().edit().putString(KEY_STATUS, status.name()).apply();
        for (d listener : listeners) {
            listener.a(oldStatus, status);
        }
    }

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences("framework_privacy", Context.MODE_PRIVATE);
    }
}
