package net.vallara.iap.status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the billing service reported: its receipt (the purchase data and its signature) and
 * the fields read from it.
 */
public final class Purchase {
    public final String itemType;
    public final String sku;
    public final String token;
    public final String packageName;
    public final String receiptData;
    public final String receiptSignature;
    public final String googleAccount;
    public final long googleEventId;
    /**
     * Kept so the payload can be read on demand.
     */
    private final JSONObject json;
    private long lastVerifyTime;
    /**
     * NONE until setState is called.
     */
    private PurchaseStatus.PurchaseState state = PurchaseStatus.PurchaseState.NONE;

    public Purchase(String itemType, JSONObject json, String purchaseData, String signature, String googleAccount, long googleEventId) {
        this.itemType = itemType;
        this.json = json;
        // Missing fields read as the empty string, not null.
        this.sku = json.optString("productId");
        // Falls back to "token" when "purchaseToken" is absent, and gives the empty string if
        // neither is present.
        this.token = json.optString("purchaseToken", json.optString("token"));
        this.packageName = json.optString("packageName");
        this.receiptData = purchaseData;
        this.receiptSignature = signature;
        this.googleAccount = googleAccount;
        this.googleEventId = googleEventId;
    }

    /** In-app items are consumable; subscriptions are not. */
    public boolean isConsumable() {
        // Any other type, null included, is not consumable.
        return "inapp".equals(itemType);
    }

    /** The purchase data as the billing service sent it. */
    public String getPurchaseInfo() {
        return receiptData;
    }

    public String getPayload() {
        return json.optString("developerPayload");
    }

    /** The user info the purchase was started with, carried in its payload; null when none. */
    public JSONObject getUserInfo() {
        try {
            // A payload that isn't a JSON object gives null, and so does one without "userInfo".
            return new JSONObject(getPayload()).optJSONObject("userInfo");
        } catch (JSONException e) {
            return null;
        }
    }

    public long getLastVerifyTime() {
        return lastVerifyTime;
    }

    public void setLastVerifyTime(long time) {
        lastVerifyTime = time;
    }

    public void setState(PurchaseStatus.PurchaseState state) {
        this.state = state;
    }
}
