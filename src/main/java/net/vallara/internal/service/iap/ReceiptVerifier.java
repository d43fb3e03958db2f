/*
 * Verifies a purchase's receipt against a receipt server and reports either a VerifyResult or an
 * AcbError to a ServiceCallback. verify captures a Handler on the calling thread. Then, on the
 * IapUtils worker looper, it builds the request JSON from the purchase and calls sendRequest,
 * which posts to the server synchronously and reads the reply's meta code. Outcomes go through
 * deliverResult, directly or via reportError, which posts the callback back to the captured
 * thread. There are two request shapes: a detail request, and a full request that also carries
 * account, event id and user info.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import net.vallara.error.AcbError;
import net.vallara.iap.status.Purchase;
import net.vallara.internal.service.ServiceEnvironment;
import net.vallara.internal.service.http.HttpConnection;
import net.vallara.internal.service.http.HttpRequest;
import net.vallara.internal.service.http.HttpTask;
import net.vallara.internal.service.binding.ServiceCallback;
import net.vallara.internal.service.binding.ServiceLogger;
import net.vallara.internal.service.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

final class ReceiptVerifier {
    final Context context;
    private Handler handler;
    ServiceCallback<VerifyResult> listener;
    final ServiceLogger logger;
    final Purchase purchase;

    /**
     * Outcome of a completed verification. valid is true for an accepted receipt and false for one
     * the server calls ReceiptInvalid. time is the connection's response time for accepted
     * receipts and 0 otherwise, and extra is the whole response body.
     */
    static final class VerifyResult {
        final JSONObject extra;
        final long time;
        final boolean valid;

        VerifyResult(boolean z, long j, JSONObject jSONObject, byte b) {
            this(z, j, jSONObject);
        }

        private VerifyResult(boolean z, long j, JSONObject jSONObject) {
            this.valid = z;
            this.time = j;
            this.extra = jSONObject;
        }

        public final String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getClass().getSimpleName());
            stringBuilder.append("(");
            stringBuilder.append("valid=");
            stringBuilder.append(this.valid);
            stringBuilder.append(",");
            stringBuilder.append("on=");
            stringBuilder.append(this.time);
            stringBuilder.append(",");
            stringBuilder.append("extra=");
            stringBuilder.append(this.extra);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }
    }

    /**
     * Test environments use the test receipt server; all others the main one. Both addresses are
     * settings of the ServiceEnvironment.
     */
    static String getVerifyUrl() {
        // With a receipt server setting S, the normal URL is S + "/receipt/verify", and verify's
        // detail request goes to S + "/receipt/verify_detail".
        if (Utils.isTestEnvironment(ServiceEnvironment.getInstance())) {
            return ServiceEnvironment.getInstance().getTestReceiptServer() + "/receipt/verify";
        }
        return ServiceEnvironment.getInstance().getReceiptServer() + "/receipt/verify";
    }

    ReceiptVerifier(Context context, Purchase purchase, ServiceCallback<VerifyResult> serviceCallback) {
        this.context = context;
        this.purchase = purchase;
        this.listener = serviceCallback;
        this.logger = new ServiceLogger(context, getClass().getSimpleName());
    }

    /**
     * Attaches the response body, when given, under the "response" user-info key, and always
     * delivers a null result.
     */
    private void reportError(String str, String str2, Object obj) {
        AcbError acbError = new AcbError(str, str2);
        if (obj != null) {
            acbError.addUserInfo("response", obj);
        }
        deliverResult(null, acbError);
    }

    /**
     * Posts through the Handler captured in verify, so it must not run before verify; with no
     * listener nothing is posted.
     */
    private void deliverResult(final VerifyResult verifyResult, final AcbError acbError) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    ReceiptVerifier.this.listener.complete(verifyResult, acbError);
                }
            });
        }
    }

    /**
     * Performs the POST synchronously on the calling thread (the worker looper when reached
     * through verify) and turns the reply into a VerifyResult or an AcbError.
     */
    final void sendRequest(String str, JSONObject jSONObject) {
        // Key used below for malformed, retryable and unrecognised replies.
        String str2 = "bad_response_received";
        this.logger.log("connecting with", str, "(", jSONObject, ") sku:", this.purchase.sku, Thread.currentThread().getName());
        HttpConnection connection = new HttpConnection(str, HttpRequest.Method.POST, jSONObject);
        connection.connect();
        if (connection.getState() == HttpTask.State.FINISHED) {
            JSONObject body = connection.getResponseJson();
            // A finished connection without a parseable JSON body is reported with the response
            // summary.
            if (body == null) {
                reportError(str2, connection.responseSummary + " Server Response Json is null", null);
                return;
            }
            this.logger.log("connection succeeded, body:", body.toString());
            JSONObject meta;
            int code;
            try {
                // The body must hold a "meta" object with an integer "code"; if either is missing,
                // the error carries the parse message and the body.
                meta = body.getJSONObject("meta");
                code = meta.getInt("code");
            } catch (JSONException e) {
                reportError(str2, connection.responseSummary + "Server Response Json exception:" + e.getMessage(), body);
                return;
            }
            this.logger.log("meta code:", String.valueOf(code));
            if (code == 200) {
                String successType = meta.optString("success_type");
                this.logger.log("response:", successType);
                // A 200 whose success_type is "NeedRetry", compared case-insensitively, is
                // reported as an error with that type as its message; any other success_type,
                // including none, is accepted as valid.
                if ("NeedRetry".equalsIgnoreCase(successType)) {
                    reportError(str2, successType, body);
                    return;
                } else {
                    deliverResult(new VerifyResult(true, connection.getResponseTime(), body), null);
                    return;
                }
            } else if (code == 400) {
                String errorType = meta.optString("error_type");
                if ("ParameterError".equalsIgnoreCase(errorType)) {
                    // ParameterError maps to the "developer_error" key instead of
                    // bad_response_received.
                    reportError("developer_error", errorType, body);
                    return;
                } else if ("ReceiptInvalid".equalsIgnoreCase(errorType)) {
                    // A receipt the server rejects is a normal result, not an error: valid is
                    // false, time is 0 and the body is kept in extra.
                    deliverResult(new VerifyResult(false, 0, body), null);
                    return;
                } else {
                    reportError(str2, "meta=400 Server Response Error:" + errorType, body);
                    return;
                }
            } else if (code == 500) {
                reportError(str2, "meta=500 Server Internal error", body);
                return;
            } else {
                return;
            }
        }
        // On failure the connection's own error is passed on; when it has none, one is built from
        // failureMessage under bad_response_received.
        if (connection.getState() == HttpTask.State.FAILED) {
            AcbError acbError = connection.getError();
            StringBuilder stringBuilder = new StringBuilder("connection failed: ");
            stringBuilder.append(acbError);
            this.logger.log(stringBuilder.toString());
            if (acbError == null) {
                acbError = new AcbError("bad_response_received", connection.failureMessage, (byte) 0);
            }
            deliverResult(null, acbError);
        }
    }

    final void verify(final boolean z) {
        // Captures the calling thread's Looper for delivery, so verify must be called on a thread
        // with a Looper; the request itself is built and sent on the worker looper.
        this.handler = new Handler();
        new Handler(IapUtils.getWorkerLooper()).post(new Runnable() {
            public final void run() {
                // z selects the detail request, which carries only platform, source, receipt and
                // bundle_id and goes to the verify URL with "_detail" appended.
                if (z) {
                    ReceiptVerifier receiptVerifier = ReceiptVerifier.this;
                    Map hashMap = new HashMap();
                    // The receipt object carries the raw receipt data, the sku as product_id and
                    // the signature.
                    hashMap.put("receipt_data", receiptVerifier.purchase.receiptData);
                    hashMap.put("product_id", receiptVerifier.purchase.sku);
                    hashMap.put("receipt_signature", receiptVerifier.purchase.receiptSignature);
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("platform", "Android");
                        jSONObject.put("source", "google");
                        jSONObject.put("receipt", new JSONObject(hashMap));
                        jSONObject.put("bundle_id", receiptVerifier.context.getPackageName());
                    } catch (JSONException e) {
                        // A JSONException is only logged; the request is still sent with whatever
                        // keys were added before it.
                        receiptVerifier.logger.log("err:" + e.getMessage());
                    }
                    receiptVerifier.sendRequest(getVerifyUrl() + "_detail", jSONObject);
                    return;
                }
                ReceiptVerifier receiptVerifier = ReceiptVerifier.this;
                Map hashMap2 = new HashMap();
                hashMap2.put("receipt_data", receiptVerifier.purchase.receiptData);
                hashMap2.put("product_id", receiptVerifier.purchase.sku);
                hashMap2.put("receipt_signature", receiptVerifier.purchase.receiptSignature);
                JSONObject jSONObject2 = new JSONObject(hashMap2);
                JSONObject jSONObject3 = new JSONObject();
                try {
                    // device_id is always sent as an empty string, while user_info is added only
                    // when the purchase has user info.
                    jSONObject3.put("device_id", "");
                    jSONObject3.put("google_account", receiptVerifier.purchase.googleAccount);
                    jSONObject3.put("google_event_id", receiptVerifier.purchase.googleEventId);
                    jSONObject3.put("platform", "Android");
                    jSONObject3.put("source", "google");
                    jSONObject3.put("receipt", jSONObject2);
                    jSONObject3.put("bundle_id", receiptVerifier.context.getPackageName());
                    if (receiptVerifier.purchase.getUserInfo() != null) {
                        jSONObject3.put("user_info", receiptVerifier.purchase.getUserInfo());
                    }
                } catch (JSONException e2) {
                    receiptVerifier.logger.log("err:" + e2.getMessage());
                }
                receiptVerifier.sendRequest(getVerifyUrl(), jSONObject3);
            }
        });
    }
}
