/*
 * Stand-in for the Play billing helper (Play billing is not reachable here). Its store starts empty,
 * checks no signature and answers every purchase screen unpaid: only a test's own call puts products
 * in PRODUCTS or makes a result paid (paidResult). Like Play billing, it runs one operation at a time
 * and throws IllegalStateException when another is asked for meanwhile.
 */
package com.android.trivialdrive.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The products the store sells, by product id. */
    public static final Map<String, SkuDetails> PRODUCTS = new LinkedHashMap<String, SkuDetails>();
    /** The purchases the store owns, by product id. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<String, Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;
    private String operation;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        purchaseListener = null;
    }

    private void start(String next) {
        if (operation != null)
            throw new IllegalStateException("Can't start " + next + " while " + operation + " is in progress.");
        operation = next;
    }

    /** Reports later, on the main thread, the asked products that the store sells and all it owns. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
            final QueryInventoryFinishedListener listener) {
        start("queryInventory");
        handler.post(() -> {
            operation = null;
            List<SkuDetails> details = new ArrayList<SkuDetails>();
            for (String sku : skus) {
                if (querySkuDetails && PRODUCTS.containsKey(sku))
                    details.add(PRODUCTS.get(sku));
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                    new Inventory(details, new ArrayList<Purchase>(OWNED.values())));
        });
    }

    /** Opens the purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        start("launchPurchaseFlow");
        if (OWNED.containsKey(sku)) {
            operation = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("productId", sku).putExtra("developerPayload", payload), requestCode);
    }

    /** False for a result that is not the purchase screen's; a paid result's purchase is then owned. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        operation = null;
        String json = data == null ? null : data.getStringExtra(PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || json == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase("inapp", json, data.getStringExtra(DATA_SIGNATURE));
            OWNED.put(purchase.getSku(), purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
        }
        return true;
    }

    /** Reports later, on the main thread: success when the store owns the purchase, which it then no longer does. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        start("consume");
        handler.post(() -> {
            operation = null;
            Purchase owned = OWNED.get(purchase.getSku());
            if (owned != null && owned.getOrderId().equals(purchase.getOrderId())) {
                OWNED.remove(purchase.getSku());
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku()));
            } else {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
            }
        });
    }

    /**
     * Only a test calls this: the paid answer of the purchase screen that purchaseScreen opened, with a
     * purchase JSON of its product and payload, and a signature. The store itself never answers paid.
     */
    public static Intent paidResult(Intent purchaseScreen, String orderId) throws JSONException {
        JSONObject json = new JSONObject().put("productId", purchaseScreen.getStringExtra("productId"))
                .put("orderId", orderId).put("developerPayload", purchaseScreen.getStringExtra("developerPayload"));
        return new Intent().putExtra(PURCHASE_DATA, json.toString()).putExtra(DATA_SIGNATURE, "stand-in-signature");
    }
}
