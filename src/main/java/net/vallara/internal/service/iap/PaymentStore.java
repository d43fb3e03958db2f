/*
 * Persists purchases and per-sku detail strings in the SQLite tables `payment` and
 * `payment_detail`, reached through dbHelper, which must be set before any call. savePurchase and
 * savePurchaseDetail write rows with REPLACE, loadPurchases rebuilds Purchase objects from every
 * `payment` row, and deletePurchase removes a sku from both tables. Each write runs while holding
 * the private lock object.
 */
package net.vallara.internal.service.iap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import net.vallara.internal.service.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

final class PaymentStore {
    SQLiteOpenHelper dbHelper;
    private Object lock = new Object();

    final void savePurchase(net.vallara.iap.status.Purchase purchase, net.vallara.iap.status.PurchaseStatus.PurchaseState purchaseState) {
        Object[] objArr;
        // The bound values follow the column order of `payment`, because the REPLACE statement
        // lists no column names; reordering this array would shift values into the wrong columns.
        // Null signature and account are stored as empty strings.
        objArr = new Object[]{purchase.sku, purchaseState.toString(), purchase.getPurchaseInfo(), purchase.itemType, Utils.getOrDefault(purchase.receiptSignature, ""), Utils.getOrDefault(purchase.googleAccount, ""), purchase.googleEventId, purchase.getLastVerifyTime()};
        synchronized (this.lock) {
            this.dbHelper.getWritableDatabase().execSQL("REPLACE INTO `payment` VALUES(?,?,?,?,?,?,?,?)", objArr);
        }
    }

    /**
     * Returns an empty list when the table has no rows. A row whose purchase_info is not valid
     * JSON is skipped after its stack trace is printed. Signature and account come back as the
     * empty strings that savePurchase stored in place of null.
     */
    final ArrayList<net.vallara.iap.status.Purchase> loadPurchases() {
        Cursor rawQuery = this.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM `payment`", new String[0]);
        ArrayList<net.vallara.iap.status.Purchase> arrayList = new ArrayList();
        if (rawQuery.moveToFirst()) {
            do {
                try {
                    String string = rawQuery.getString(rawQuery.getColumnIndex("purchase_info"));
                    net.vallara.iap.status.Purchase purchase = new net.vallara.iap.status.Purchase(rawQuery.getString(rawQuery.getColumnIndex("item_type")), new JSONObject(string), string, rawQuery.getString(rawQuery.getColumnIndex("signature")), rawQuery.getString(rawQuery.getColumnIndex("google_account")), rawQuery.getLong(rawQuery.getColumnIndex("google_event_id")));
                    purchase.setLastVerifyTime(rawQuery.getLong(rawQuery.getColumnIndex("last_verify_time")));
                    // valueOf accepts only a PurchaseState constant name and otherwise throws
                    // IllegalArgumentException, which the JSONException handler does not catch.
                    purchase.setState(net.vallara.iap.status.PurchaseStatus.PurchaseState.valueOf(rawQuery.getString(rawQuery.getColumnIndex("state"))));
                    arrayList.add(purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        return arrayList;
    }

    final void deletePurchase(String str) {
        synchronized (this.lock) {
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            // The same sku is bound to the single placeholder of each statement, so the purchase
            // row and its detail rows are removed together while the lock is held.
            for (String sql : new String[]{"DELETE FROM `payment` WHERE `sku`=?", "DELETE FROM `payment_detail` WHERE `sku`=?"}) {
                SQLiteStatement statement = writableDatabase.compileStatement(sql);
                statement.bindString(1, str);
                statement.executeUpdateDelete();
            }
        }
    }

    final void savePurchaseDetail(String str, net.vallara.iap.status.PurchaseDetail purchaseDetail) {
        // The two bound values fill the columns of `payment_detail` in table order, because the
        // statement names no columns.
        Object[] objArr = new Object[]{str, purchaseDetail.getDetail()};
        synchronized (this.lock) {
            this.dbHelper.getWritableDatabase().execSQL("REPLACE INTO `payment_detail` VALUES(?,?)", objArr);
        }
    }
}
