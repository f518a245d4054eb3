/*
 * Tests the billing bridge in GooglePlayHelper, reading what reached native from
 * ShadowGooglePlayHelper.CALLS, where each call is a list of a callback name followed by its
 * arguments. Before initSdk, or after destroy, calls answer "no init" with -1. A call made while
 * another billing step runs answers with -2. A purchase goes from the purchase screen through
 * native verification to consumption. Products and paid results come from what each test sets on
 * IabHelper.
 */
package com.seltenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.trivialdrive.util.IabHelper;
import com.android.trivialdrive.util.SkuDetails;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {
    private final ActivityController<AppActivity> game = Game.launch();
    private final List<List<Object>> heard = ShadowGooglePlayHelper.CALLS;

    public GooglePlayHelperTest() {
        // CALLS is static, so it is emptied when each test instance is made; this runs after the
        // launch, so calls made at launch are dropped too.
        heard.clear();
    }

    @After
    public void stop() {
        Game.stop(game);
    }

    private void init() {
        GooglePlayHelper.initSdk();
        // Waits for onInitSuccess, so later billing calls see a set-up helper.
        Game.heard("onInitSuccess");
    }

    /** The purchase screen that Pay opened for productId. */
    private ShadowActivity.IntentForResult pay(String productId, String consumeStreamID) {
        // Pay returns true once it has opened the purchase screen, whose intent carries productId.
        assertTrue(GooglePlayHelper.Pay(productId, consumeStreamID));
        ShadowActivity.IntentForResult screen = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(productId, screen.intent.getStringExtra("productId"));
        return screen;
    }

    /** What native does once it has verified a purchase. */
    private static void confirm(String json) throws Exception {
        // Calls the private doVerifyPurchaseSuccess by reflection, with the purchase JSON and a
        // signature, as native does after verifying.
        Method verified = GooglePlayHelper.class.getDeclaredMethod("doVerifyPurchaseSuccess", String.class, String.class);
        verified.setAccessible(true);
        verified.invoke(null, json, "stand-in-signature");
    }

    @Test
    public void checkPlayServicesShowsGooglesDialog() {
        // checkPlayServices returns false here and shows a dialog whose message mentions the
        // missing Play services.
        assertFalse(GooglePlayHelper.checkPlayServices(game.get()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("without Google Play services"));
    }

    @Test
    public void billingBeforeInitAnswersNoInit() {
        GooglePlayHelper.addQueryProductID("gems");
        Game.heard("onAddQueryProductIDError", -1, "no init");
        GooglePlayHelper.queryPayment();
        Game.heard("onQueryInventoryError", -1, "no init");
        GooglePlayHelper.Pay("gems", "stream-1");
        Game.heard("onIabPurchaseError", -1, "no init");
    }

    @Test
    public void queryReportsKnownProductsAndRefusesPayMeanwhile() {
        IabHelper.PRODUCTS.put("gems", new SkuDetails("gems", "$0.99", "Gems", "A bag of gems"));
        init();
        GooglePlayHelper.addQueryProductID("gems");
        GooglePlayHelper.addQueryProductID("unknown");
        GooglePlayHelper.queryPayment();
        GooglePlayHelper.Pay("gems", "stream-1");
        Game.heard("onQueryInventorySuccess");
        // The order matters: Pay is refused with -2 at once while the query runs, and then only
        // the known product's details arrive, before onQueryInventorySuccess.
        assertEquals(Arrays.asList(Arrays.asList("onInitSuccess"), Arrays.asList("onIabPurchaseError", -2, "has in query payment"),
                Arrays.asList("onNotifySkuDetails", "gems", "$0.99", "Gems", "A bag of gems"), Arrays.asList("onQueryInventorySuccess")), heard);
    }

    @Test
    public void unpaidFailsPaidIsVerifiedThenConsumed() throws Exception {
        init();
        ShadowActivity.IntentForResult screen = pay("gems", "stream-7");
        // A cancelled purchase screen reaches native as a user-cancelled purchase error.
        shadowOf(game.get()).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        Game.heard("onIabPurchaseError", IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");

        screen = pay("gems", "stream-8");
        Intent paid = IabHelper.paidResult(screen.intent, "order-1");
        shadowOf(game.get()).receiveResult(screen.intent, Activity.RESULT_OK, paid);
        String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
        // A paid result is sent to native with the purchase JSON, the signature, the product, the
        // order id and the caller's stream id.
        Game.heard("onVerifyPurchase", json, "stand-in-signature", "gems", "order-1", "stream-8");

        confirm(json);
        Game.heard("onConsumeSuccess", "gems", "order-1", "stream-8");
        // Confirming the same purchase again fails because the item has already been consumed.
        confirm(json);
        Game.heard("onConsumeError", IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
    }

    @Test
    public void workAskedWhileAnotherRunsOrAfterDestroyIsRefused() throws Exception {
        init();
        ShadowActivity.IntentForResult screen = pay("gems", "stream-1");
        GooglePlayHelper.queryPayment();
        Game.heard("onQueryInventoryError", -2, "has in billing operation");
        GooglePlayHelper.Pay("coins", "stream-2");
        Game.heard("onIabPurchaseError", -2, "has in billing operation");

        Intent paid = IabHelper.paidResult(screen.intent, "order-1");
        shadowOf(game.get()).receiveResult(screen.intent, Activity.RESULT_OK, paid);
        String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
        // The second confirm arrives while the first consume is still running and is refused with
        // -2; the first one then succeeds.
        confirm(json);
        confirm(json);
        Game.heard("onConsumeError", -2, "has in billing operation");
        Game.heard("onConsumeSuccess", "gems", "order-1", "stream-1");
        game.destroy();
        confirm(json);
        Game.heard("onConsumeError", -1, "no init");
    }

    @Test
    public void destroyStopsBillingAndDropsLateListeners() {
        init();
        GooglePlayHelper.queryPayment();
        // Destroying during a query drops its listener, so the success never reaches native and
        // later calls answer "no init".
        game.destroy();
        Game.settle();
        assertFalse(heard.contains(Arrays.asList("onQueryInventorySuccess")));
        GooglePlayHelper.queryPayment();
        Game.heard("onQueryInventoryError", -1, "no init");
    }
}
