/*
 * Robolectric tests that drive PurchaseManager's purchase flow and check both the listener's
 * outcome and what PaymentStore keeps afterwards. Each test publishes a fresh ReceiptServer's
 * address under the system property "vallara.receipt.server", and some bind the in-process
 * InAppBillingService in place of the Play Store. Results come back through the shared Listener,
 * and waitForListener pumps the main looper until one arrives. store() opens the purchase database
 * lazily on the test application, and tearDown closes it.
 */
package net.vallara.internal.service.iap;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import example.receipts.ReceiptServer;

import net.vallara.error.AcbError;
import net.vallara.iap.status.Purchase;
import net.vallara.iap.status.PurchaseStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseFlowTest {
    /**
     * Raw purchase JSON, passed both parsed and as the receipt string; "gold" and "tok" are the
     * values the read-back assertions expect.
     */
    private static final String DATA = "{\"productId\":\"gold\",\"purchaseToken\":\"tok\",\"packageName\":\"pkg\"}";

    private Application app;
    private ReceiptServer server;
    private PaymentStore store;
    /**
     * JUnit builds a new instance for each test, so the listener's fields start null or false
     * every time.
     */
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReceiptServer();
        // The property must be set before any purchase starts, and tearDown clears it so the
        // address does not carry over into other tests.
        System.setProperty("vallara.receipt.server", server.getAddress());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("vallara.receipt.server");
        if (store != null) {
            // The helper exists only if the test called store().
            store.dbHelper.close();
        }
    }

    @Test
    public void purchaseReachesBillingAndEndsUnpaid() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the billing action now yields the stub's binder. With no buy intent set, the
        // stub answers user canceled, so the flow ends with a "cancelled" error.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, InAppBillingService.class),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));

        PurchaseManager.getInstance().purchase(app, "gold", PurchaseStatus.ItemKind.CONSUMABLE, listener);
        // Robolectric records the activity that purchase() starts instead of launching it, so the
        // test builds PurchaseActivity from that recorded intent to run the flow.
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity()).create();
        waitForListener();

        assertEquals("cancelled", listener.error.getKey());
        assertTrue(listener.cancelled);
        assertTrue(store().loadPurchases().isEmpty());
    }

    @Test
    public void purchaseWithoutBillingServiceFails() throws Exception {
        // bindService fails here, which gives "service_unavailable" rather than a user cancel.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");

        PurchaseManager.getInstance().purchase(app, "gold", PurchaseStatus.ItemKind.CONSUMABLE, listener);
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity()).create();
        waitForListener();

        assertEquals("service_unavailable", listener.error.getKey());
        assertFalse(listener.cancelled);
    }

    @Test
    public void receiptCheckPostsToServerAndActsOnItsAnswer() throws Exception {
        finishPurchase();
        assertTrue(server.getLastRequest().startsWith("POST /receipt/verify {"));
        assertTrue(server.getLastRequest().contains("\"product_id\":\"gold\""));
        // The server's first answer does not verify the receipt, so the purchase is not owned and
        // nothing is stored.
        assertEquals(Boolean.FALSE, listener.owned);
        assertTrue(store().loadPurchases().isEmpty());

        server.setVerified(true);
        // Reset so waitForListener waits for the second answer instead of returning at once on the
        // first.
        listener.owned = null;
        finishPurchase();
        assertEquals(Boolean.TRUE, listener.owned);
        assertEquals("gold", store().loadPurchases().get(0).sku);
    }

    @Test
    public void failedReceiptCheckKeepsPurchaseForLater() throws Exception {
        // Stopping the server first makes the verify POST fail to connect, and the purchase is
        // kept so it can be checked later.
        server.stop();
        finishPurchase();
        assertEquals("connection_failed", listener.error.getKey());
        assertFalse(listener.cancelled);
        assertEquals(1, store().loadPurchases().size());
    }

    @Test
    public void paymentStoreSavesAndReadsPurchase() throws Exception {
        // Arguments map to itemType, parsed data, receiptData, receiptSignature, googleAccount and
        // googleEventId 7, as the assertions below read them back.
        Purchase purchase = new Purchase("inapp", new JSONObject(DATA), DATA, "sig", "acct", 7);
        purchase.setLastVerifyTime(42);
        store().savePurchase(purchase, PurchaseStatus.PurchaseState.VERIFIED);

        List<Purchase> loaded = store().loadPurchases();
        assertEquals(1, loaded.size());
        Purchase read = loaded.get(0);
        assertEquals("gold", read.sku);
        assertEquals("tok", read.token);
        assertEquals("inapp", read.itemType);
        assertEquals(DATA, read.receiptData);
        assertEquals("sig", read.receiptSignature);
        assertEquals("acct", read.googleAccount);
        assertEquals(7, read.googleEventId);
        assertEquals(42, read.getLastVerifyTime());
    }

    /** Starts a subscription purchase and hands the manager the purchase billing would report. */
    private void finishPurchase() throws Exception {
        PurchaseManager.getInstance().purchase(app, "gold", PurchaseStatus.ItemKind.SUBSCRIPTION, listener);
        // Reports billing's result directly, skipping PurchaseActivity; this relies on purchase()
        // having just registered the listener.
        PurchaseManager.getInstance().onPurchaseFinished(new Purchase("subs", new JSONObject(DATA), DATA, "sig", "acct", 7), null);
        waitForListener();
    }

    private PaymentStore store() {
        if (store == null) {
            store = new PaymentStore();
            // The helper is set straight into the package-visible field, and every call within one
            // test shares it.
            store.dbHelper = new PurchaseManager.PaymentDbHelper(app);
        }
        return store;
    }

    private void waitForListener() throws InterruptedException {
        // Polls at most 400 times with 10 ms sleeps (about 4 s), running queued main-looper tasks
        // each time. It stops at the first result; on timeout it returns quietly and the
        // assertions fail.
        for (int i = 0; i < 400 && listener.owned == null && listener.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final class Listener implements PurchaseStatus.PurchaseListener {
        /**
         * Boxed so that null means onPurchaseDone has not been called yet.
         */
        Boolean owned;
        AcbError error;
        boolean cancelled;

        @Override
        public void onPurchaseDone(boolean owned) {
            this.owned = owned;
        }

        @Override
        public void onPurchaseFailed(AcbError error, boolean cancelled) {
            this.error = error;
            this.cancelled = cancelled;
        }
    }
}
