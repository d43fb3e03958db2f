/*
 * Holds a purchase request: its PurchaseInfo, an optional listener and the Handler on which
 * listener calls are posted. The notify methods do nothing without a listener and need handler
 * assigned before they are used; toString summarises the request for logs.
 */
package net.vallara.internal.service.iap;

import android.os.Handler;

import net.vallara.error.AcbError;
import net.vallara.iap.status.PurchaseStatus;

public class IapTask {
    protected PurchaseInfo info;
    PurchaseStatus.PurchaseListener listener;
    Handler handler;

    final void notifyIfCancelled(final AcbError acbError, final boolean z) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // The flag passed on is true only when the error key is exactly "cancelled";
                    // acbError must not be null, because its key is read inside the posted
                    // Runnable.
                    listener.onPurchaseFailed(acbError, "cancelled".equals(acbError.getKey()));
                }
            });
        }
    }

    final void notifyDone(final boolean z) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    listener.onPurchaseDone(z);
                }
            });
        }
    }

    /**
     * Produces, for example, "IapTask(sku=s,type=<item type>,payload={})" when info has no user
     * info, with the subclass's simple name in place of IapTask.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("(");
        sb.append("sku=");
        sb.append(this.info.sku);
        sb.append(",");
        sb.append("type=");
        sb.append(this.info.getState());
        sb.append(",");
        sb.append("payload=");
        sb.append(this.info.getPayload());
        sb.append(")");
        return sb.toString();
    }
}
