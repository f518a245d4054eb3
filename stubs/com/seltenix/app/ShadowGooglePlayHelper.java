/*
 * Stand-in for the game's native (C++) side, which is not rebuilt here: under Robolectric it receives
 * GooglePlayHelper's native callbacks and keeps each call, its name first and then its arguments, in
 * order. It verifies no purchase and never calls doVerifyPurchaseSuccess.
 */
package com.seltenix.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayHelper.class)
public class ShadowGooglePlayHelper {
    public static final List<List<Object>> CALLS = Collections.synchronizedList(new ArrayList<List<Object>>());

    /**
     * Robolectric runs each shadowed callback in place of the native method, so the call only
     * appends its name and arguments here.
     */
    private static void heard(Object... call) {
        CALLS.add(Arrays.asList(call));
    }

    @Implementation
    protected static void onInitSuccess() {
        heard("onInitSuccess");
    }

    @Implementation
    protected static void onInitError(int nErrorCode, String sErrorMessage) {
        heard("onInitError", nErrorCode, sErrorMessage);
    }

    @Implementation
    protected static void onAddQueryProductIDError(int nErrorCode, String sErrorMessage) {
        heard("onAddQueryProductIDError", nErrorCode, sErrorMessage);
    }

    @Implementation
    protected static void onQueryInventoryError(int nErrorCode, String sErrorMessage) {
        heard("onQueryInventoryError", nErrorCode, sErrorMessage);
    }

    @Implementation
    protected static void onQueryInventorySuccess() {
        heard("onQueryInventorySuccess");
    }

    @Implementation
    protected static void onNotifySkuDetails(String sProductId, String sPrice, String sTitle, String sDescription) {
        heard("onNotifySkuDetails", sProductId, sPrice, sTitle, sDescription);
    }

    @Implementation
    protected static void onIabPurchaseError(int nErrorCode, String sErrorMessage) {
        heard("onIabPurchaseError", nErrorCode, sErrorMessage);
    }

    @Implementation
    protected static void onVerifyPurchase(String sPurchaseData, String sSignature, String sProductId, String sOrderId,
            String sConsumeStreamId) {
        heard("onVerifyPurchase", sPurchaseData, sSignature, sProductId, sOrderId, sConsumeStreamId);
    }

    @Implementation
    protected static void onConsumeError(int nErrorCode, String sErrorMessage) {
        heard("onConsumeError", nErrorCode, sErrorMessage);
    }

    @Implementation
    protected static void onConsumeSuccess(String sProductId, String sOrderId, String sConsumeStreamId) {
        heard("onConsumeSuccess", sProductId, sOrderId, sConsumeStreamId);
    }
}
