package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import net.vallara.error.AcbError;
import net.vallara.iap.status.Purchase;
import net.vallara.iap.status.PurchaseStatus;
import net.vallara.internal.service.binding.ServiceCallback;
import net.vallara.internal.service.binding.ServiceLogger;

/**
 * Entry of in-app purchases: starts PurchaseActivity for a purchase, has the receipt checked by
 * the receipt server, keeps the purchase in the PaymentStore and consumes consumable items. The
 * listener hears the outcome on the main thread.
 */
public final class PurchaseManager {
    /**
     * Created lazily under the class lock on first use.
     */
    private static PurchaseManager instance;

    private final ServiceLogger logger = new ServiceLogger("PurchaseManager");
    private Context context;
    private BillingClient billingClient;
    private PaymentStore paymentStore;
    private IapTask purchaseTask;

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public synchronized void purchase(Context context, String sku, int itemKind, PurchaseStatus.PurchaseListener listener) {
        // The billing client and store are rebuilt only when the application context changes.
        // Otherwise repeated purchases share one database helper.
        if (this.context != context.getApplicationContext()) {
            this.context = context.getApplicationContext();
            billingClient = new BillingClient();
            billingClient.context = this.context;
            paymentStore = new PaymentStore();
            paymentStore.dbHelper = new PaymentDbHelper(this.context);
        }
        PurchaseInfo info = new PurchaseInfo();
        info.sku = sku;
        info.state = itemKind;
        IapTask task = new PurchaseStatus();
        task.info = info;
        task.listener = listener;
        task.handler = new Handler(Looper.getMainLooper());
        // Holds a single purchase, and a later purchase() call replaces it.
        purchaseTask = task;
        Intent intent = new Intent(this.context, PurchaseActivity.class);
        // NEW_TASK is required when starting an activity from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    BillingClient getBillingClient() {
        return billingClient;
    }

    /** Hands the running purchase to the activity that carries it out. */
    synchronized void setPurchaseActivity(PurchaseActivity activity) {
        // Requires purchase() to have run first. With no purchase under way, purchaseTask is null
        // and this throws NullPointerException.
        activity.purchaseInfo = purchaseTask.info;
    }

    /**
     * A purchase the billing service reported is kept until the receipt server has checked it:
     * a valid one is kept as verified (a consumable is then consumed), an invalid one is removed.
     */
    synchronized void onPurchaseFinished(final Purchase purchase, AcbError error) {
        final IapTask task = purchaseTask;
        // Taken and cleared here, so the verify callbacks below use this local task rather than
        // the field.
        purchaseTask = null;
        if (error != null) {
            logger.log("purchase failed:", error);
            task.notifyIfCancelled(error, false);
            return;
        }
        // Saved before the receipt check, so the purchase stays stored even if the check never
        // completes.
        paymentStore.savePurchase(purchase, PurchaseStatus.PurchaseState.SHOULD_VERIFY);
        new ReceiptVerifier(context, purchase, new ServiceCallback<ReceiptVerifier.VerifyResult>() {
            @Override
            public void complete(ReceiptVerifier.VerifyResult result, AcbError verifyError) {
                logger.log("verified:", result, verifyError);
                if (verifyError != null) {
                    // Kept as SHOULD_VERIFY, so the receipt can be checked again later.
                    task.notifyIfCancelled(verifyError, false);
                    return;
                }
                if (!result.valid) {
                    // Rows are keyed by sku, so this removes the stored purchase of that item.
                    paymentStore.deletePurchase(purchase.sku);
                    task.notifyDone(false);
                    return;
                }
                purchase.setLastVerifyTime(result.time);
                paymentStore.savePurchase(purchase, PurchaseStatus.PurchaseState.VERIFIED);
                // The listener is told before consuming. A failed consume leaves the item stored
                // as VERIFIED.
                task.notifyDone(true);
                if (purchase.isConsumable()) {
                    new ConsumeTask(purchase).consume(new ServiceCallback<Purchase>() {
                        @Override
                        public void complete(Purchase consumed, AcbError consumeError) {
                            // A consumed item is spent, so it can be bought again.
                            if (consumeError == null) {
                                paymentStore.deletePurchase(consumed.sku);
                            }
                        }
                    });
                }
            }
        }).verify(false);
    }

    /** The purchases database; its tables hold the columns PaymentStore writes, in that order. */
    static final class PaymentDbHelper extends SQLiteOpenHelper {
        PaymentDbHelper(Context context) {
            // Version 1. onUpgrade does nothing, so raising the version leaves the existing tables
            // unchanged.
            super(context, "payment.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // sku is the primary key, so the table holds one row per item.
            db.execSQL("CREATE TABLE `payment` (`sku` TEXT PRIMARY KEY, `state` TEXT, `purchase_info` TEXT, `item_type` TEXT, "
                    + "`signature` TEXT, `google_account` TEXT, `google_event_id` INTEGER, `last_verify_time` INTEGER)");
            // Also keyed by sku, with one detail row per item.
            db.execSQL("CREATE TABLE `payment_detail` (`sku` TEXT PRIMARY KEY, `detail` TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
