/*
 * Stand-in for Google Play's billing service, bound by the app for the intent
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: billing is
 * supported, nothing is owned, and a buy request is recorded and handed a buy intent that nothing
 * completes. Only a test's own call to addOwnedPurchase makes a purchase owned, so that the app's
 * report-and-consume path can run.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();
    /** Each buy request as "sku|developerPayload", in order. */
    public final List<String> buyRequests = new ArrayList<>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: Play reports this purchase as owned until it is consumed. */
    public synchronized void addOwnedPurchase(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    public synchronized int ownedCount() {
        return ownedData.size();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Unlike Play, which rejects an unsupported apiVersion or type, this stub always answers
        // RESULT_OK.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyRequests.add(sku + "|" + developerPayload);
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Unlike Play, this sends every owned purchase at once, with no INAPP_PURCHASE_ITEM_LIST
        // or continuation token.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            String token;
            try {
                token = new JSONObject(ownedData.get(i)).optString("purchaseToken");
            } catch (JSONException e) {
                continue;
            }
            if (token.equals(purchaseToken)) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
