/*
 * Keeps the player's level and exp in the file_user_level preference store. A finished picture
 * comes in through addPictureExp, which scales its exp by a percentage taken from
 * GainExpPerDay.csv and saves the earlier level, the earlier exp and the gain. addExp then carries
 * that exp through as many level-ups as it covers, using the per-level thresholds from
 * PictureDataStore. When nothing is stored, the getters return level 1 and 0 exp.
 */
package com.norsalix.game.colorfy.framework.level;

import com.ihs.commons.utils.NotificationData;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.framework.analytics.UserSession;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.GameState;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.PathUtils;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;
import com.norsalix.game.colorfy.storage.PictureDataStore;

import java.util.List;
import java.util.Map;

public final class UserLevelManager {

    /**
     * 按 picture_num 从 GainExpPerDay.csv 查经验加成百分比，找不到则取最后一行，出错时返回 100
     */
    public static int getExpGainPercent(String category) {

        try {
            // A category the data store doesn't know gets the plain 100 percent without the table
            // being read.
            if (!PictureDataStore.getInstance().hasCategory(category)) {
                return 100;
            }

            List<Map<String, String>> tableData = FileUtils.readCsv(PathUtils.getConfigDir() + "GainExpPerDay.csv");

            // dayCount is the picture count GameState holds for UserSession.currentDay(), and it
            // must equal picture_num exactly.
            int dayCount = GameState.getInstance().getPictureNum(UserSession.currentDay());

            for (Map<String, String> row : tableData) {
                if (Integer.parseInt(row.get("picture_num")) == dayCount) {
                    return Integer.parseInt(row.get("exp_gain_percentage"));
                }
            }

            return Integer.parseInt(tableData.get(tableData.size() - 1).get("exp_gain_percentage"));

        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * Carries exp across levels recursively: with 100 needed and 80 held, adding 50 finds 20
     * remaining, raises the level, zeroes exp and recurses with 30, which is stored if below the
     * next threshold. An exact fit levels up and leaves 0; an exception stops the carry where it
     * stands.
     */
    public static void addExp(int getExp) {
        try {
            int neededExp = getRemainingExp();

            if (neededExp > getExp) {
                setCurrentExp(getCurrentExp() + getExp);
            } else {
                setUserLevel(getUserLevel() + 1);
                setCurrentExp(0);
                addExp(getExp - neededExp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a finished picture's exp, with the day's bonus, keeping the level and exp from before
     * and the exp gained for the level notice screen, and flags a level-up for the library screen.
     */
    public static void addPictureExp(Picture picture) {
        int preLevel = getUserLevel();
        PrefsUtils.putIntIn("file_user_level", "user_pre_level", preLevel);
        PrefsUtils.putIntIn("file_user_level", "user_pre_exp", getCurrentExp());
        // Integer maths truncates: exp 25 at 150 percent gives 25 * 150 / 100 = 37.
        int gainedExp = picture.getExp() * getExpGainPercent(picture.getPictureId()) / 100;
        PrefsUtils.putIntIn("file_user_level", "user_exp_gained", gainedExp);
        addExp(gainedExp);
        // Comparing with preLevel also catches a jump of several levels; isLevelUp reads this
        // flag.
        if (getUserLevel() > preLevel) {
            PrefsUtils.putBooleanIn("file_user_level", "key_level_up", true);
        }
    }

    public static boolean isLevelUp() {
        return PrefsUtils.getBooleanIn("file_user_level", "key_level_up", false);
    }

    public static int getUserLevel() {
        return PrefsUtils.getIntIn("file_user_level", "user_level", 1);
    }

    private static void setUserLevel(int setUserLevel) {
        PrefsUtils.putIntIn("file_user_level", "user_level", setUserLevel);
    }

    public static int getUserPreLevel() {
        return PrefsUtils.getIntIn("file_user_level", "user_pre_level", 1);
    }

    private static void setCurrentExp(int setExp) {
        PrefsUtils.putIntIn("file_user_level", "user_current_exp", setExp);
    }

    public static int getExpGained() {
        return PrefsUtils.getIntIn("file_user_level", "user_exp_gained", 0);
    }

    public static int getCurrentExp() {
        return PrefsUtils.getIntIn("file_user_level", "user_current_exp", 0);
    }

    public static int getPreExp() {
        return PrefsUtils.getIntIn("file_user_level", "user_pre_exp", 0);
    }

    /**
     * The level's threshold minus the stored exp; it is zero or below once the stored exp reaches
     * the threshold, and addExp then levels up at once.
     */
    private static int getRemainingExp() {
        int currentExp = getCurrentExp();
        int levelUpExp = PictureDataStore.getInstance().getExpToLevelUp(getUserLevel());
        return levelUpExp - currentExp;
    }

    /**
     * Adds the exp of the pictures already finished once the pictures are initialised after the
     * database upgrade, then stops listening.
     */
    public static final class PictureInitListener implements NotificationListener {
        @Override
        public final void onReceive(String name, NotificationData message) {
            // Goes straight through addExp, so no daily percentage applies and the pre-level,
            // pre-exp and gained values stay as they were.
            UserLevelManager.addExp(PictureRepositoryImpl.getInstance().getTotalExp());
            Notifier.removeObserver(this);
        }
    }
}
