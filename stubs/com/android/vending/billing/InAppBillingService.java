// Stand-in for the Play Store's in-app billing service (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"), which is not on this machine.
// It answers as a store where nothing is paid: nothing is owned, a buy ends without a purchase
// (user canceled) and consuming a purchase that is not owned fails (item not owned). Only a
// test's own call to setBuyIntent or setOwnedTokens makes it answer otherwise.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InAppBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static volatile PendingIntent buyIntent;
    private static final Set<String> ownedTokens = new HashSet<>();

    /** For tests only: buy requests answer with this intent from now on (null: unpaid again). */
    public static void setBuyIntent(PendingIntent intent) {
        buyIntent = intent;
    }

    /** For tests only: the store owns the purchases with these tokens, each consumable once. */
    public static void setOwnedTokens(String... tokens) {
        synchronized (ownedTokens) {
            ownedTokens.clear();
            ownedTokens.addAll(Arrays.asList(tokens));
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            PendingIntent intent = buyIntent;
            answer.putInt("RESPONSE_CODE", intent == null ? RESULT_USER_CANCELED : RESULT_OK);
            answer.putParcelable("BUY_INTENT", intent);
            return answer;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (ownedTokens) {
                return ownedTokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
