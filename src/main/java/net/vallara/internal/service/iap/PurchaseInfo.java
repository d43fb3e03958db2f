/*
 * Serializable description of a requested purchase (sku, product ids, item kind and optional user
 * info) with helpers that render the kind as an item-type string and the user info as a JSON
 * payload.
 */
package net.vallara.internal.service.iap;

import java.io.Serializable;
import java.util.ArrayList;

import net.vallara.iap.status.PurchaseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseInfo implements Serializable {
    ArrayList<String> productIds;
    public String sku;
    int state;
    public JSONObject userInfo;

    final String getState() {
        // Only a state equal to PurchaseStatus.ItemKind.SUBSCRIPTION counts as a subscription;
        // every other value gets the non-subscription item type.
        return IapUtils.getItemType(this.state == PurchaseStatus.ItemKind.SUBSCRIPTION);
    }

    final String getPayload() {
        // With a null userInfo the payload is "{}"; otherwise it is {"userInfo":{...}}.
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.userInfo != null) {
                jSONObject.put("userInfo", this.userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }
}
