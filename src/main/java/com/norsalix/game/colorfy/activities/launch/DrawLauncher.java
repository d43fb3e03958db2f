/*
 * Starts the app's main screens by Intent. The home launch clears the task. Drawing and
 * picture-view launches pass the picture id and the DrawSource type name, plus its extra only when
 * that is non-empty. Drawing launches also add one to a per-day counter in preferences. DrawSource
 * pairs a source type with an optional extra string and maps them to report names such as "Home_"
 * plus the extra.
 */
package com.norsalix.game.colorfy.activities.launch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norsalix.game.colorfy.activities.DrawingActivity;
import com.norsalix.game.colorfy.activities.MainActivity;
import com.norsalix.game.colorfy.activities.PictureActivity;
import com.norsalix.game.colorfy.framework.analytics.UserSession;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.Picture;

public final class DrawLauncher {
    public static void startHomeActivity(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the task's existing activities, leaving home
        // as the only one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    public static void startDrawActivity(Context context, Picture picture, DrawSource source) {
        Intent drawIntent = new Intent(context, DrawingActivity.class);
        drawIntent.putExtra("PICTURE_ID", picture.getPictureId());
        // The enum constant's name is sent, such as "DAILY_CHANGE", not the getSourceName value.
        drawIntent.putExtra("show_draw_source", source.type.toString());
        if (source.hasExtra()) {
            drawIntent.putExtra("show_draw_source_extra", source.extra);
        }
        context.startActivity(drawIntent);
        // The key changes with UserSession.currentDay, so the count restarts each day: a third
        // launch in a day reads 2 and stores 3.
        String today_set_key = "key_user_today_enter_count_prefix_" + UserSession.currentDay();
        PrefsUtils.putInt(today_set_key, PrefsUtils.getInt(today_set_key, 0) + 1);
    }

    public static void startPictureActivity(Context context, String pictureId, DrawSource source) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra("PICTURE_ID", pictureId);
        intent.putExtra("show_draw_source", source.type.toString());
        if (source.hasExtra()) {
            intent.putExtra("show_draw_source_extra", source.extra);
        }
        context.startActivity(intent);
    }

    public final static class DrawSource {
        public enum DrawSourceType {
            FREE_PICTURE,
            HOME_CATEGORY,
            CATEGORY_ALL_PICTURE,
            MY_ART_SOURCE,
            REFRESH_MAIN,
            DAILY_CHANGE,
            LEVEL_DAILY_CHALLENGE
        }

        public DrawSourceType type;
        public String extra;

        /**
         * Plain string joining is used, so HOME_CATEGORY with extra "x" gives "Home_x" and with a
         * null extra gives "Home_null".
         */
        public final String getSourceName() {
            String result = "";
            switch (type) {
                case FREE_PICTURE:
                    result = "carousel_reward";
                    break;
                case HOME_CATEGORY:
                    result = "Home_" + extra;
                    break;
                case CATEGORY_ALL_PICTURE:
                    result = "Category_" + extra;
                    break;
                case MY_ART_SOURCE:
                    result = "myArt";
                    break;
                case REFRESH_MAIN:
                    result = "refresh_main";
                    break;
                case DAILY_CHANGE:
                    result = "daily_change";
                    break;
                case LEVEL_DAILY_CHALLENGE:
                    result = "level_daily_challenge";
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * extra starts null and can only be set through the public field.
         */
        public DrawSource(DrawSourceType t) {
            this.type = t;
            this.extra = null;
        }

        /**
         * Both null and an empty string count as no extra.
         */
        public final boolean hasExtra() {
            return !TextUtils.isEmpty(this.extra);
        }
    }
}
