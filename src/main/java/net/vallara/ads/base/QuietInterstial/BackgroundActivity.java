package net.vallara.ads.base.QuietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.PendingAction;

public class BackgroundActivity extends Activity {

    private static PendingAction pendingAction = null;

    // The action the next created BackgroundActivity runs; set before starting it.
    public static void setPendingAction (PendingAction action) {
        pendingAction = action;
    }

    // Runs and clears the pending action, then closes right away.
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // The field is read into a local and cleared before the action runs, so an action that
        // sets a new pending action is not wiped.
        PendingAction task = pendingAction;
        pendingAction = null;
        if (task != null) {
            task.perform();
        }
        finish();
    }

}
