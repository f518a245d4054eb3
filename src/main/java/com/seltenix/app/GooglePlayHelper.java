/*
 * Connects the native game side to Google Play in-app billing through one shared IabHelper, and
 * reports every outcome back through native callbacks. The expected call order is as follows.
 * initSdk sets up the helper, and on success it creates the product list and sets bInit.
 * addQueryProductID adds ids to that list. queryPayment sends the list to an inventory query,
 * whose listener reports product details and owned purchases. Pay starts a purchase flow whose
 * result must come back through onActivityResult. doVerifyPurchaseSuccess consumes a purchase
 * rebuilt from its data and signature. Billing calls run on the UI thread, and each native
 * callback here is invoked from a runnable posted to the GL thread.
 */
package com.seltenix.app;

import android.content.Intent;

import com.android.trivialdrive.util.IabHelper;
import com.android.trivialdrive.util.IabResult;
import com.android.trivialdrive.util.Inventory;
import com.android.trivialdrive.util.Purchase;
import com.android.trivialdrive.util.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.seltenix.frame.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;

public class GooglePlayHelper
{
    /**
     * Request code for the Play Services error dialog, kept distinct from RC_REQUEST (10001),
     * which the purchase flow uses.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST           = 9000;
    /**
     * Returns true only when Play Services reports SUCCESS. Both failure branches return false: a
     * user-recoverable error shows the resolution dialog, and any other error closes the activity.
     * It may show a dialog, so callers should invoke it from the UI thread.
     */
    public static boolean checkPlayServices(Cocos2dxActivity sActivity)
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(sActivity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, sActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported");
                sActivity.finish();
            }
            return false;
        }
        Log.i(TAG, "This device is supported PlayServices");
        return true;
    }
    
    /**
     * Hops to the UI thread, replaces any existing helper with a new one and starts asynchronous
     * setup. The setup result is examined on the UI thread and then reported to native code on the
     * GL thread. Calling it again disposes the old helper first. A successful re-setup also
     * replaces lSkuList, so product ids added earlier are dropped.
     */
    public static void initSdk()
    {
        Log.i(TAG, "initSdk");
        Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        if (sActivity == null)
        {
            Log.v(TAG, "queryPayment sActivity = null");
            return;
        }
        else
        {
            Log.v(TAG, "queryPayment runOnUiThread");
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The activity is read again because this runnable runs later than the outer
                    // check, and the activity may be gone by then.
                    final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
                    if (activity == null)
                    {
                        Log.v(TAG, "initSdk no found activity");
                        return;
                    }
                    String base64EncodedPublicKey = "";

                // Create the helper, passing it our context and the public key to verify signatures with
                Log.d(TAG, "Creating IAB helper.");
                // Disposing the previous helper stops a repeated initSdk from leaving two helpers
                // bound to billing at once.
                if (mHelper != null) {
                    mHelper.dispose();
                }
                mHelper = new IabHelper(activity, base64EncodedPublicKey);

                // enable debug logging (for a production application, you should set this to false).
                mHelper.enableDebugLogging(true, TAG);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                Log.d(TAG, "Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(final IabResult result) {
                        Log.d(TAG, "Setup finished.");
                        
                        // The setup callback can arrive well after initSdk returned, so the
                        // activity is fetched again before posting to it.
                        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
                        if (sActivity == null) {
                            Log.v(TAG, "onIabSetupFinished sActivity = null");
                            return;
                        }
                        else {
                            Log.v(TAG, "onIabSetupFinished runOnUiThread");
                            sActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // On failure, bInit is not changed and native code receives
                                    // the IabResult response code and message through onInitError.
                                    if (!result.isSuccess())
                                    {
                                        // Oh noes, there was a problem.
                                        sActivity.runOnGLThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "Problem setting up in-app billing: " + result);
                                                onInitError(result.getResponse(), result.getMessage());
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Have we been disposed of in the meantime? If so, quit.
                                        if (mHelper != null)
                                        {
                                            // The list is created before bInit becomes true, so
                                            // addQueryProductID and queryPayment never see bInit
                                            // set with a null list. Both fields are written here
                                            // on the UI thread, and those methods read them on the
                                            // same thread.
                                            lSkuList = new ArrayList<String>();
                                            bInit = true;
                                            sActivity.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(TAG, "onInitSuccess");
                                                    onInitSuccess();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
         });
        }
    }

    /**
     * Queues the id on the UI thread and adds it only after setup has succeeded. It does not check
     * for duplicates, so adding the same id twice sends it twice in the next query. Ids stay in
     * the list until onDestroy or the next successful initSdk.
     */
    public static void addQueryProductID(final String sProductID)
    {
        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        if (sActivity == null)
        {
            Log.v(TAG, "addQueryProductID sActivity = null");
            return;
        }
        else
        {
            Log.v(TAG, "addQueryProductID runOnUiThread");
            sActivity.runOnUiThread(new Runnable() {
    
                @Override
                public void run()
                {
                    if(null != mHelper && bInit)
                    {
                        Log.d(TAG, "addQueryProductID = " + sProductID);

                        lSkuList.add(sProductID);
                        return;
                    }
                    else
                    {
                        sActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "addQueryProductID fail, not init");
                                // Error code -1 means billing is not initialised, so the id was
                                // not stored and must be added again after onInitSuccess.
                                onAddQueryProductIDError(-1, "no init");
                            }
                        });
                        return;
                    }
                }
            });
        }
    }
    
    /**
     * Starts an asynchronous inventory query for every id collected so far. The true flag asks for
     * details of the listed products as well as the purchases the user owns. Results arrive in
     * mGotInventoryListener, and refusals come back through onQueryInventoryError.
     */
    public static void queryPayment()
    {
        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        if (sActivity == null)
        {
            Log.v(TAG, "queryPayment sActivity = null");
            return;
        }
        else
        {
            Log.v(TAG, "queryPayment runOnUiThread");
            sActivity.runOnUiThread(new Runnable() {
    
                @Override
                public void run()
                {
                    if(null != mHelper && bInit)
                    {
                        // query all of purchase
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        try
                        {
                            // If this throws, the next line is skipped, so bInQuery stays false
                            // when the query was never started.
                            mHelper.queryInventoryAsync(true, lSkuList, mGotInventoryListener);
                            // Pay checks this flag to refuse a purchase while the query runs, and
                            // mGotInventoryListener clears it.
                            bInQuery = true;
                        }
                        catch (IllegalStateException e)
                        {
                            // The helper runs one billing operation at a time.
                            sActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "queryPayment fail, has in billing operation");
                                    onQueryInventoryError(-2, "has in billing operation");
                                }
                            });
                        }
                    }
                    else
                    {
                        sActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "queryPayment fail, not init");
                                onQueryInventoryError(-1, "no init");
                            }
                        });
                        return;
                    }
                }
            });
        }
    }
    
    // Listener that's called when we finish querying the items and purchases we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Clears bInQuery, then posts the whole result to the GL thread. On failure native code
        // gets only onQueryInventoryError. On success it first receives each product detail, then
        // each owned purchase for verification, and onQueryInventorySuccess comes last. Native
        // code can therefore treat that final call as the end of the batch.
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // The flag is cleared before the disposal check so that an early return cannot leave
            // Pay blocked forever.
            bInQuery = false;
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
            if (sActivity == null) {
                Log.v(TAG, "onQueryInventoryFinished sActivity = null");
                return;
            }
            else {
                sActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // is failure?
                        if (result.isFailure())
                        {
                            // oh noes!
                            Log.d(TAG, "Failed to query inventory: " + result);
                            Log.v(TAG, "start onQueryInventoryError");
                            onQueryInventoryError(result.getResponse(), result.getMessage());
                            return;
                        }
                        else
                        {
                            Log.d(TAG, "Query inventory was successful.");

                            // notify all products from google svr
                            for (SkuDetails skuDetail : inventory.getAllSkuDetails())
                            {
                                doNotifySkuDetails(skuDetail);
                            }

                            // verify all of products
                            for (Purchase purchase : inventory.getAllPurchases())
                            {
                                doVerifyPurchase(purchase);
                            }
                            
                            onQueryInventorySuccess();
                            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                        }
                    }
                });
            }
        }
    };
    
    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs once a purchase flow ends. A failure is reported through onIabPurchaseError with
        // the IabResult code. A success has no callback of its own: the purchase goes straight to
        // onVerifyPurchase, carrying its data, signature, product id, order id and payload.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
            if (sActivity == null) {
                Log.v(TAG, "onIabPurchaseFinished sActivity = null");
                return;
            }
            else {
                sActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isFailure())
                        {
                            // An already-owned item only changes the log level; it is still
                            // reported to native code as a purchase error with the same response
                            // code.
                            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                            {
                                Log.d(TAG, "Already Owned: " + result);
                            }
                            else
                            {
                                Log.e(TAG, "Error purchasing: " + result);
                            }

                            onIabPurchaseError(result.getResponse(), result.getMessage());
                            return;
                        }
                        else
                        {
                            Log.d(TAG, "Purchase successful.");

                            doVerifyPurchase(purchase);
                            return;
                        }
                    }
                });
            }
        }
    };
    
    /**
     * onActivityResult must pass results for this request code to the helper, or
     * mPurchaseFinishedListener never fires.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    
    /**
     * Returns true whenever an activity exists, which only means the attempt was queued. The real
     * outcome arrives later through onIabPurchaseError or onVerifyPurchase. consumeStreamID is
     * handed to the purchase flow as developer payload and comes back from getDeveloperPayload in
     * doVerifyPurchase and in the consume callbacks.
     */
    public static boolean Pay(final String productId, final String consumeStreamID)
    {
        Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        if (sActivity == null)
        {
            Log.v(TAG, "Pay sActivity = null");
            return false;
        }
        else
        {
            Log.v(TAG, "Pay runOnUiThread");
            sActivity.runOnUiThread(new Runnable() {
    
                @Override
                public void run()
                {
                    // The activity is read again inside the runnable because it may have gone
                    // since Pay returned. In that case only a log line is written.
                    final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
                    if (sActivity == null)
                    {
                        Log.d(TAG, "Pay fail, not found activity");
                    }
                    else if(null != mHelper && bInit)
                    {
                        // Only one billing operation runs at a time. A purchase is refused while an
                        // inventory query, a purchase or a consumption is in flight.
                        if (bInQuery)
                        {
                            // bInQuery covers only inventory queries. A purchase or consumption
                            // already in flight is refused instead by the IllegalStateException
                            // that is caught below.
                            sActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Pay fail, has in query payment");
                                    onIabPurchaseError(-2, "has in query payment");
                                }
                            });
                        }
                        else
                        {
                            try
                            {
                                // This call returns at once, and the outcome reaches
                                // mPurchaseFinishedListener only after onActivityResult forwards
                                // the activity result.
                                mHelper.launchPurchaseFlow(sActivity, productId, RC_REQUEST, mPurchaseFinishedListener, consumeStreamID);
                            }
                            catch (IllegalStateException e)
                            {
                                sActivity.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "Pay fail, has in billing operation");
                                        onIabPurchaseError(-2, "has in billing operation");
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        sActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Pay fail, not init");
                                onIabPurchaseError(-1, "no init");
                            }
                        });
                    }
                }
            });
        }
        return true;
    }
    
    /**
     * Call this from the activity's onActivityResult. It returns false when no helper exists or
     * the helper does not recognise the result, leaving the caller to handle it. It returns true
     * when the result belonged to billing.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }
    
    /**
     * Disposes the helper and resets all shared state. Later calls then report -1 "no init" until
     * initSdk succeeds again.
     */
    public static void onDestroy()
    {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            // Setting the field to null is what makes pending listeners stop early, since each of
            // them returns when mHelper is null.
            mHelper = null;
        }
        if (lSkuList !=  null)
        {
            lSkuList.clear();
            lSkuList = null;
        }
        
        bInit = false;
        // Reset here so a query interrupted by disposal cannot leave Pay refusing purchases after
        // a new initSdk.
        bInQuery = false;
    }
    
    /**
     * Copies the product id, price string, title and description out of one SkuDetails entry and
     * passes them to native code unchanged.
     */
    static void doNotifySkuDetails(SkuDetails skuDetail)
    {
        String sProductId       = skuDetail.getSku();
        String sPrice           = skuDetail.getPrice();
        String sTitle           = skuDetail.getTitle();
        String sDescription     = skuDetail.getDescription();
        
        onNotifySkuDetails(sProductId, sPrice, sTitle, sDescription);
    }
    
    static void doVerifyPurchase(Purchase purchase)
    {
        // The raw purchase JSON and its signature are passed along so that native code can verify
        // them. It can later return the same pair to doVerifyPurchaseSuccess.
        String sPurchaseData    = purchase.getOriginalJson();
        String sSignature       = purchase.getSignature();
        String sProductId       = purchase.getSku();
        String sOrderId         = purchase.getOrderId();
        String sConsumeStreamId = purchase.getDeveloperPayload();
        
        onVerifyPurchase(sPurchaseData, sSignature, sProductId, sOrderId, sConsumeStreamId);
    }

    /**
     * Consumes a purchase rebuilt from its JSON and signature. Building the Purchase parses the
     * JSON before any thread hop, so malformed data throws JSONException to the caller and nothing
     * is queued. Consumption runs on the UI thread, and its result arrives in
     * mConsumeFinishedListener.
     */
    private static void doVerifyPurchaseSuccess(String sPurchase, String sSignature) throws JSONException
    {
        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        if (sActivity == null)
        {
            Log.v(TAG, "doVerifyPurchaseSuccess sActivity = null");
            return;
        }
        else
        {
            Log.d(TAG, "Purchase is gas. Starting gas consumption.");
            // The purchase is marked as an in-app item rather than a subscription, which is the
            // type consumeAsync needs.
            final Purchase purchase = new Purchase("inapp", sPurchase, sSignature);
            Log.v(TAG, "doVerifyPurchaseSuccess runOnUiThread");
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if(null != mHelper && bInit)
                    {
                        try
                        {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        catch (IllegalStateException e)
                        {
                            // The helper runs one billing operation at a time.
                            sActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "consume fail, has in billing operation");
                                    onConsumeError(-2, "has in billing operation");
                                }
                            });
                        }
                    }
                    else
                    {
                        sActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "consume fail, not init");
                                onConsumeError(-1, "no init");
                            }
                        });
                    }
                }
            });
        }
    }
    
    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports a finished consumption on the GL thread. A success sends the product id, order
        // id and developer payload, which is the consumeStreamID given to Pay. A failure sends the
        // IabResult code and message.
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
                return;
            }
            
            final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
            if (sActivity == null) return;
            sActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (result.isSuccess())
                    {
                        // successfully consumed, so report the consumed item to the native side
                        Log.d(TAG, "Consumption successful. Provisioning.");
                        String sProductId = purchase.getSku();
                        String sOrderId = purchase.getOrderId();
                        
                        String sConsumerStreamId = purchase.getDeveloperPayload();
                        
                        onConsumeSuccess(sProductId, sOrderId, sConsumerStreamId);
                    }
                    else
                    {
                        Log.e(TAG, "Error while consuming: " + result);
                        onConsumeError(result.getResponse(), result.getMessage());
                    }
                    Log.d(TAG, "End consumption flow.");
                }
            });
        }
    };
    
    /**
     * Shared helper for every billing call. It is null before initSdk and after onDestroy, and
     * each listener treats null as disposed.
     */
    static IabHelper mHelper;
    /**
     * True once setup has succeeded. It gates adding ids, querying, paying and consuming.
     */
    static boolean bInit = false;
    /**
     * True from a successfully started inventory query until its listener runs.
     */
    static boolean bInQuery = false;
    /**
     * Product ids sent with each inventory query. It is null until setup succeeds and again after
     * onDestroy.
     */
    static List<String> lSkuList = null;

    private final static String TAG                   = "GooglePlayHelper";
    
    // callback:
    static native void onInitSuccess();
    /**
     * Error codes are IabResult response codes, or -1 when billing is not initialised, or -2 when
     * another billing operation is in flight.
     */
    static native void onInitError(int nErrorCode, String sErrorMessage);
    
    /**
     * Error code -1 here means billing was not initialised when the id was added.
     */
    static native void onAddQueryProductIDError(int nErrorCode, String sErrorMessage);
    static native void onQueryInventoryError(int nErrorCode, String sErrorMessage);
    static native void onQueryInventorySuccess();
    
    /**
     * Called once for each product detail, before onQueryInventorySuccess for the same query.
     */
    private static native void onNotifySkuDetails(String sProductId, String sPrice, String sTitle, String sDescription);
    static native void onIabPurchaseError(final int nErrorCode, final String sErrorMessage);
    
    /**
     * Called for each owned purchase found by a query and for each successful purchase flow.
     */
    private static native void onVerifyPurchase(String sPurchaseData, String sSignature, String sProductId, String sOrderId, String sConsumeStreamId);
    static native void onConsumeError(int nErrorCode, String sErrorMessage);
    /**
     * Called only after the helper reports a successful consumption.
     */
    static native void onConsumeSuccess(String sProductId, String sOrderId, String sConsumeStreamId);
}
