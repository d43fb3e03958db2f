/*
 * Runs one in-app purchase as an untitled activity with no transition animation. onCreate
 * registers with PurchaseManager and asks the shared BillingClient for the billing service. Once
 * the service is available, a buy intent is fetched on a background handler thread and launched
 * for a result with request code 10001. onActivityResult checks that request code, the result and
 * response codes, and the returned data and signature, then builds a Purchase. Results and errors
 * are reported through deliverResult, which passes them to PurchaseManager and finishes the
 * activity.
 */
package net.vallara.internal.service.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.error.AcbError;
import net.vallara.internal.service.binding.ServiceCallback;
import net.vallara.internal.service.binding.ServiceLogger;
import net.vallara.iap.status.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseActivity
		extends Activity {

	PurchaseInfo purchaseInfo;
	ServiceLogger logger;
	/**
	 * Static, so one purchase thread is reused across activity instances; it is only recreated
	 * when it is missing or has stopped.
	 */
	static HandlerThread workerThread = null;

	@Override
	protected final void onActivityResult(int requestCode, final int resultCode, Intent data) {
		logger.log("onActivityResult() " + requestCode + "," + resultCode + "," + data);

		// 10001 is the request code passed to startIntentSenderForResult, so any other code is
		// reported as a mismatch.
		if (requestCode != 10001) {
			deliverResult(null, "request_code_not_match");
		} else {
			if (data == null) {
				logger.log("Null data in IAB activity result.");
				deliverResult(null, "bad_response_received");
				return;
			}

			// This response code comes from the extras and is separate from the activity's
			// resultCode; both must signal success below.
			int responseCode = IapUtils.getResponseCode(data.getExtras());
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			logger.log("onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
			logger.log("Data Extras:" + data.getExtras());
			logger.log("- RESPONSE_CODE:", String.valueOf(responseCode));
			logger.log("- RESPONSE_INAPP_PURCHASE_DATA:", purchaseData);
			logger.log("- RESPONSE_INAPP_SIGNATURE:", dataSignature);
			logger.log("- KEY_ACCOUNT:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"));
			logger.log("- KEY_LAST_EVENT_ID:" + data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0));
			logger.log("- KEY_USE_DEFAULT_LOGGER:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_USE_DEFAULT_LOGGER"));
			logger.log("Expected item type: ", purchaseInfo.getState());

			// Success needs both RESULT_OK and a response code of 0. For example, RESULT_CANCELED
			// with response 0 takes the else branch and is reported with whatever key
			// IapUtils.getErrorKey gives for 0.
			if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				// do-while(false) lets each failure deliver its error and break out without
				// further nesting.
				do {
					if (purchaseData == null || dataSignature == null) {
						logger.log("BUG: either purchaseData or dataSignature is null.");
						deliverResult(null, "unknown_error");
						break;
					}
					JSONObject json;
					try {
						json = new JSONObject(purchaseData);
					} catch (JSONException e) {
						e.printStackTrace();
						deliverResult(null, "bad_response_received");
						break;
					}

					// The Purchase combines the expected item type, the parsed JSON, the raw data
					// and signature, and the account and last-event-id extras; the last-event-id
					// is 0 when absent.
					final Purchase result = new Purchase(purchaseInfo.getState(),
							json,
							purchaseData,
							dataSignature,
							data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"),
							data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0));

					deliverResult(result, null);
				} while (false);

			} else {
				String reason = IapUtils.getErrorKey(responseCode);
				logger.log("Payment failed:", reason);
				deliverResult(null, reason);
			}
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		logger = new ServiceLogger(this.getClass().getSimpleName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(0, 0);
		PurchaseManager.getInstance().setPurchaseActivity(this);
		final String packageName = getPackageName();
		final String developerPayload = purchaseInfo.getPayload();
		logger.log("onCreate() purchasing:" + purchaseInfo.sku,
				"oldSKUs:" + purchaseInfo.productIds,
				"developerPayload:", developerPayload);

		ServiceCallback<IInAppBillingService> callback = new ServiceCallback<IInAppBillingService>() {
			@Override
			public final void complete(final IInAppBillingService service, AcbError error) {
				logger.log("serviceConnect error?", error);
				// Any connection error, including service_disconnected from BillingClient, is
				// reported as service_unavailable.
				if (error != null) {
					deliverResult(null, "service_unavailable");
				} else {
					if (workerThread == null || !workerThread.isAlive()) {
						workerThread = new HandlerThread("GooglePurchaseThread");
						workerThread.start();
					}
					// The buy-intent request runs on the worker looper, off the thread that
					// completed the callback.
					Handler handler = new Handler(workerThread.getLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							final String orderType = purchaseInfo.getState();
							logger.log("Constructing buy intent:", purchaseInfo.sku);
							try {
								Bundle buyIntentBundle;
								// With no old product IDs, a plain buy intent is requested at API
								// version 3. With old IDs, getBuyIntentToReplaceSkus at version 5
								// asks to replace those SKUs with the new one.
								if (purchaseInfo.productIds == null || purchaseInfo.productIds.isEmpty()) {
									buyIntentBundle = service.getBuyIntent(3, packageName, purchaseInfo.sku, orderType, developerPayload);
								} else {
									buyIntentBundle = service.getBuyIntentToReplaceSkus(5, packageName, purchaseInfo.productIds, purchaseInfo.sku, orderType, developerPayload);
								}
								logger.log("buyIntentBundle:", buyIntentBundle.toString());
								int responseCode = IapUtils.getResponseCode(buyIntentBundle);
								if (responseCode == 0) {
									// BUY_INTENT holds the PendingIntent whose sender opens the
									// purchase screen.
									PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
									if (pendingIntent == null) {
										logger.log("pendingIntent is null:", purchaseInfo.sku);
										deliverResult(null, "send_intent_failed");
										return;
									}
									IntentSender intentSender = pendingIntent.getIntentSender();
									logger.log("Launching buy intent " + intentSender);
									// The purchase result comes back to onActivityResult with
									// request code 10001.
									startIntentSenderForResult(intentSender, 10001, new Intent(), 0, 0, 0);
								} else {
									String errorMsg = IapUtils.getErrorKey(responseCode);
									logger.log("Unable to buy item, Error response:", errorMsg);
									deliverResult(null, errorMsg);
								}
							} catch (IntentSender.SendIntentException e) {
								logger.log("SendIntentException while launching purchase flow:", purchaseInfo.sku);
								deliverResult(null, "send_intent_failed");
							} catch (RemoteException e) {
								logger.log("RemoteException while launching purchase flow:", purchaseInfo.sku);
								deliverResult(null, "remote_exception_during_initialization");
							} catch (Exception e) {
								logger.log("Exception while launching purchase flow:", purchaseInfo.sku, "err:", e.getMessage());
								deliverResult(null, "unknown_error");
							}
						}
					});

				}
			}
		};

		PurchaseManager.getInstance().getBillingClient().connect(callback);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Suppresses the exit animation, matching the zero transition set in onCreate.
		overridePendingTransition(0, 0);
		logger.log("onDestroy");
	}

	/**
	 * A null error means success; a non-null key is wrapped in an AcbError. The activity finishes
	 * after reporting, whatever the outcome.
	 */
	final void deliverResult(Purchase result, String error) {
		AcbError acbError = null;
		if (error != null) {
			acbError = new AcbError(error);
		}
		PurchaseManager.getInstance().onPurchaseFinished(result, acbError);
		finish();
	}

}
