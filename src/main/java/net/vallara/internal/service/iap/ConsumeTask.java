/*
 * Consumes one purchase through the Play billing service and reports the outcome to a
 * ServiceCallback on the thread that started the work. consume captures a Handler for that thread
 * and rejects non-consumable purchases at once. Otherwise it connects the shared billing client
 * from PurchaseManager. Once connected, the blocking consume call runs on the IapUtils worker
 * looper, its outcome is logged, and deliver posts the purchase with a null error on success or an
 * AcbError on failure. deliver posts through the Handler set in consume, so consume must be called
 * first, on a thread with a Looper.
 */
package net.vallara.internal.service.iap;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.error.AcbError;
import net.vallara.iap.status.Purchase;
import net.vallara.internal.service.binding.ServiceCallback;
import net.vallara.internal.service.binding.ServiceLogger;

final class ConsumeTask {
    final Purchase purchase;
    private Handler handler;

    /**
     * Runs the billing call synchronously on the caller's thread and returns null on success. A
     * null or empty token fails with "missing_token" without calling the service. Response code 0
     * means success, any other code is turned into an error key by IapUtils.getErrorKey, and a
     * RemoteException keeps its message in the error.
     */
    static AcbError consumePurchase(Purchase purchase, IInAppBillingService billingService) {
        String str = purchase.token;
        if (TextUtils.isEmpty(str)) {
            return new AcbError("missing_token", null, (byte) 0);
        }
        try {
            // The first argument is the billing API version, 3.
            int responseCode = billingService.consumePurchase(3, purchase.packageName, str);
            if (responseCode == 0) {
                return null;
            }
            return new AcbError(IapUtils.getErrorKey(responseCode), null, (byte) 0);
        } catch (RemoteException e) {
            return new AcbError("remote_exception_during_initialization", e.getMessage(), (byte) 0);
        }
    }

    ConsumeTask(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * Does nothing when serviceCallback is null; otherwise the callback receives this task's
     * purchase and the given error on the thread whose Handler consume captured.
     */
    final void deliver(final AcbError acbError, final ServiceCallback<Purchase> serviceCallback) {
        if (serviceCallback != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    serviceCallback.complete(ConsumeTask.this.purchase, acbError);
                }
            });
        }
    }

    final void consume(final ServiceCallback<Purchase> serviceCallback) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none;
        // every later delivery, including the one made from the worker thread, returns to this
        // thread.
        this.handler = new Handler();
        // A purchase that is not consumable is rejected here with "non-consumable", before the
        // billing service is contacted.
        if (!this.purchase.isConsumable()) {
            deliver(new AcbError("invalid_consumption_attempt", "non-consumable", (byte) 0), serviceCallback);
            return;
        }
        BillingClient billingClient = PurchaseManager.getInstance().getBillingClient();
        final ServiceLogger serviceLogger = new ServiceLogger(billingClient.context, getClass().getSimpleName());
        billingClient.connect(new ServiceCallback<IInAppBillingService>() {
            public final void complete(IInAppBillingService billingService, AcbError acbError) {
                final IInAppBillingService connectedService = billingService;
                if (acbError != null) {
                    // A connection failure is reported as "service_unavailable"; the connection's
                    // own error is not passed on.
                    ConsumeTask.this.deliver(new AcbError("service_unavailable", null, (byte) 0), serviceCallback);
                    return;
                }
                new Handler(IapUtils.getWorkerLooper()).post(new Runnable() {
                    public final void run() {
                        serviceLogger.log(new Object[]{"Consuming sku:", purchase.sku, "token:", purchase.token});
                        AcbError error = ConsumeTask.consumePurchase(purchase, connectedService);
                        ServiceLogger logger = serviceLogger;
                        Object[] objArr = new Object[1];
                        StringBuilder stringBuilder;
                        if (error == null) {
                            stringBuilder = new StringBuilder("consumed ");
                            stringBuilder.append(purchase.sku);
                        } else {
                            stringBuilder = new StringBuilder("consume failed ");
                            stringBuilder.append(purchase.sku);
                            stringBuilder.append(": ");
                            stringBuilder.append(error);
                        }
                        objArr[0] = stringBuilder.toString();
                        logger.log(objArr);
                        ConsumeTask.this.deliver(error, serviceCallback);
                    }
                });
            }
        });
    }
}
