package net.vallara.trident.utils;

import android.util.Log;

public final class TridentLog {

    public static void log(String message) {
        Log.d("Trident", message);
    }
}
