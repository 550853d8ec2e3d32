/*
 * Wraps Google Play's in-app billing service so the app can check support, list owned items and
 * start a purchase. startSetup binds the service; onServiceConnected then stores the binder in
 * mService, checks inapp support and sets mSetupDone. launchPurchaseFlow and queryInventoryAsync
 * use mService, so they need a connected service first, and they share mAsyncInProgress so that
 * only one of them runs at a time. queryInventoryAsync runs queryPurchases on a worker thread,
 * which pages through getPurchases and checks each item with verifyPurchase before adding it to
 * the Inventory. getResponseCode turns every service bundle into one int code.
 */
package com.norritec.app.portable.kasirtoko.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Helper over Google Play's in-app billing v3 service: binds the service, checks that billing is
 * supported, queries the owned items and starts a purchase. Each owned item must carry a signature
 * that verifies against the public key given to the constructor; otherwise the inventory query
 * fails. Listeners are called on the main thread.
 */
public class IabHelper {
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Besides the service's own answer, this code is also used for a failed bind and for a null
     * binder.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Helper codes are negative so they never collide with the service's non-negative codes, and
     * IabResult.isSuccess stays true only for 0.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1009;

    // Bundle keys of the billing service
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    /**
     * Holds the application context, which outlives any activity and is used for bindService and
     * the package name.
     */
    Context mContext;
    /**
     * Base64 of the X.509-encoded RSA public key; it is decoded again on each verifyPurchase call.
     */
    String mSignatureBase64;
    /**
     * Null until onServiceConnected runs and again after a disconnect.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    /**
     * Set by launchPurchaseFlow and queryInventoryAsync, and cleared only through flagEndAsync.
     */
    boolean mAsyncInProgress = false;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks for billing v3 support. The listener gets a failure
     * result when the service cannot be bound or does not support billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks for API version 3 support for the "inapp" item type only.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only when the binder is non-null and the support check returned OK.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The package is set so the intent is explicit and resolves only to the Play Store's
        // service; newer Android versions reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no matching service, so the listener is told at once; on true the
        // result comes later through onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Clears the in-progress mark of the last asynchronous operation. */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Asks the billing service for a buy intent for the SKU and starts it from the activity. When
     * the service refuses, the listener gets the failure at once, with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // The rejection leaves the flag untouched, so the operation already running still owns it.
        if (mAsyncInProgress) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS,
                    "Another billing operation is in progress."), null);
            return;
        }
        // Set before the remote call. Every failure path below clears it, but a successful launch
        // leaves it set, so the caller must call flagEndAsync once the purchase result reaches the
        // activity.
        mAsyncInProgress = true;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }

            // The buy intent is only read after the response code is OK.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The purchase screen's result goes to the activity's onActivityResult under
            // requestCode, not to the listener.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the owned items in the background; the listener gets the inventory on the main thread,
     * or a failure result with a null inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (mAsyncInProgress) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS,
                    "Another billing operation is in progress."), null);
            return;
        }
        mAsyncInProgress = true;
        // doInBackground runs on a worker thread and onPostExecute on the main thread, which is
        // why the listener gets its call there.
        new AsyncTask<Void, Void, Inventory>() {
            // Written by doInBackground and read in onPostExecute; the success value stays only if
            // no failure branch replaces it.
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");

            @Override
            protected Inventory doInBackground(Void... params) {
                Inventory inv = new Inventory();
                try {
                    int response = queryPurchases(inv);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                        return null;
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    return null;
                } catch (Exception e) {
                    // Catches everything else, such as a JSONException from the Purchase
                    // constructor, and reports it as a bad response.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    return null;
                }
                return inv;
            }

            @Override
            protected void onPostExecute(Inventory inv) {
                // Cleared before the listener runs, so the listener may start another billing
                // operation straight away.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inv);
            }
        }.execute();
    }

    /**
     * Adds every owned in-app item to the inventory, following continuation tokens. Returns the
     * service's response code, or IABHELPER_VERIFICATION_FAILED if any item's signature does not
     * verify.
     */
    int queryPurchases(Inventory inv) throws Exception {
        // A null token requests the first page of owned items.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // Both lists must be present; a page missing either one fails the whole query.
            if (!ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are read in parallel by index, so signature i belongs to purchase data
            // i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // One bad signature ends the query. Items added from earlier pages stay in inv,
                // but queryInventoryAsync then passes a null inventory.
                if (!verifyPurchase(purchaseData, signature)) {
                    Log.w("IabHelper", "Purchase signature verification failed");
                    return IABHELPER_VERIFICATION_FAILED;
                }
                inv.addPurchase(new Purchase(purchaseData));
            }

            // A non-empty token triggers another getPurchases call that passes it; a null or empty
            // token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** True only if the signature is a valid SHA1withRSA signature of the data under the public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // Empty data, key or signature fail before any crypto work is done.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            // X509EncodedKeySpec expects the SubjectPublicKeyInfo DER encoding of the key.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The JSON string is checked as UTF-8 bytes exactly as the service returned it; any
            // change to the string breaks the check.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** The response code of a service bundle; a missing code means OK. */
    int getResponseCode(Bundle b) {
        Object o = b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            // A Long is narrowed to int; for example, 5L gives 5.
            return (int) ((Long) o).longValue();
        }
        // A value of any other type is treated as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
