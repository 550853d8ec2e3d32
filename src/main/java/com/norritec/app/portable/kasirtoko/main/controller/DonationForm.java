/*
 * Shows a dialog with three actions: rate the app in the store, share its store link, or make an
 * in-app donation. open starts billing setup without waiting for it. If setup succeeds, it queries
 * the inventory and stores in AppSettings whether the donation item is owned. The dialog appears
 * at once, so the donate action goes through giveDonation, which launches the purchase flow only
 * once the helper reports setup done. The purchase result comes back to mPurchaseFinishedListener.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.purchase.IabHelper;
import com.norritec.app.portable.kasirtoko.purchase.IabResult;
import com.norritec.app.portable.kasirtoko.purchase.Inventory;
import com.norritec.app.portable.kasirtoko.purchase.Purchase;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

public class DonationForm {

    Context mContext;
    AppSettings appSettings;

    /**
     * Null until open runs; giveDonation and every billing callback return early while it is null.
     */
    IabHelper billingHelper;
    /**
     * Request code passed to launchPurchaseFlow to tag the result of the purchase activity.
     */
    static final int RC_REQUEST = 10003;

    public DonationForm(Context pContext) {
        mContext = pContext;
        appSettings = new AppSettings(mContext);
    }

    public void open() {
        billingHelper = new IabHelper(mContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup ends here with no message, so the inventory is not queried and
                // the stored donation flag keeps its previous value.
                if (!result.isSuccess()) {
                    return;
                }
                if (billingHelper == null) return;
                billingHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The store URI is tried first. If no app handles it,
                        // ActivityNotFoundException falls back to the store's web page for the
                        // same package.
                        if (!TextUtils.isEmpty("com.norritec.app.portable.kasirtoko")) {
                            try {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + "com.norritec.app.portable.kasirtoko")));
                            } catch (ActivityNotFoundException e) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + "com.norritec.app.portable.kasirtoko")));
                            }
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares the store link as plain text through the system chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Kasir Toko Portable");
                        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.norritec.app.portable.kasirtoko");
                        mContext.startActivity(Intent.createChooser(intent, "SHARE"));
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        giveDonation();
                    }
                });
            }
        };
        builder.negativeAction("SHARE").positiveAction("RATING").neutralAction("DONASI").contentView(R.layout.frm_donation_form);
        builder.build(mContext).show();
    }


    /**
     * Each successful query overwrites the stored flag: true when the inventory holds a purchase
     * of the donation item, false otherwise.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (billingHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Purchase donationPurchase = inventory.getPurchase("iapuserdonation");
            boolean isDonated = (donationPurchase != null);
            if (isDonated) {
                appSettings.saveBoolean("iapuserdonation", true);
            }
            else {
                appSettings.saveBoolean("iapuserdonation", false);
            }

        }
    };

    /**
     * mContext must be an Activity here, because it is cast for launchPurchaseFlow. The payload is
     * a fresh id from generateId with the PAY prefix. When setup has not finished, a toast is
     * shown instead.
     */
    public void giveDonation() {
        if (billingHelper == null) return;
        if (billingHelper.isSetupDone()) {
            String payLoad = StringFunc.generateId("PAY");
            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapuserdonation", RC_REQUEST,
                        mPurchaseFinishedListener, payLoad);
        }
        else {
            Toast.makeText(mContext, "BILLING ERROR. Tidak dapat mengirimkan donasi", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Failures return with no message, and a success for the donation item shows a thank-you
     * toast. The stored flag is not changed here; only the inventory query sets it.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                return;
            }

            if (purchase.getSku().equals("iapuserdonation")) {
                Toast.makeText(mContext, "Terima kasih atas keikhlasan anda memberikan donasi kepada kami, semoga aplikasi kami bermanfaat untuk anda dan usaha anda makin lancar", Toast.LENGTH_LONG).show();
            }
        }
    };
}
