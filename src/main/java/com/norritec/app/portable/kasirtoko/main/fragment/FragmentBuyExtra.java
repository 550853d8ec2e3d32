/*
 * Shows a screen of buyable extra features, one row with a buy button per feature, and keeps a
 * stored true/false flag per feature in AppSettings under the same key as its in-app product id.
 * onCreateView builds the rows, creates the IabHelper and starts its asynchronous setup; when
 * setup succeeds, the inventory query rewrites every flag from what the store reports as owned.
 * Each buy method starts a purchase flow that reports to mPurchaseFinishedListener, which sets
 * that product's flag to true. Row visibility is read from the stored flags only while the view is
 * being built, so flags written later by either listener show on the next build.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.purchase.IabHelper;
import com.norritec.app.portable.kasirtoko.purchase.IabResult;
import com.norritec.app.portable.kasirtoko.purchase.Inventory;
import com.norritec.app.portable.kasirtoko.purchase.Purchase;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

/**
 * Fragment holding the billing helper, the settings object both listeners write to, and the row
 * containers hidden for owned features.
 */
public class FragmentBuyExtra extends Fragment {
    Context mContext;
    AppSettings appSettings;
    /**
     * Starts empty and is replaced in onCreateView when a stored login detail string exists.
     */
    LoginDetail loginDetail = new LoginDetail();

    LinearLayout layExtraRemoveWatermark;
    LinearLayout layExtraRatingProduct;
    LinearLayout layExtraRatingCustomer;
    LinearLayout layExtraRatingSupplier;
    LinearLayout layExtraStockLimit;
    LinearLayout layExtraEtalase;
    LinearLayout layExtraInvoice;

    /**
     * Request codes handed to launchPurchaseFlow, one per product: 20001 watermark, 20002 product
     * rating, 20003 customer rating, 20004 supplier rating, 20005 stock limit, 20006 etalase,
     * 20007 invoice print.
     */
    static final int RC_REQUEST_1 = 20001;
    static final int RC_REQUEST_2 = 20002;
    static final int RC_REQUEST_3 = 20003;
    static final int RC_REQUEST_4 = 20004;
    static final int RC_REQUEST_5 = 20005;
    static final int RC_REQUEST_6 = 20006;
    static final int RC_REQUEST_7 = 20007;

    /**
     * Null until onCreateView creates it; every buy method and both listeners return early while
     * it is null, so a button press cannot reach a helper that does not exist yet.
     */
    IabHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onCreateView; both come from getActivity(), which is why the buy
        // methods can cast it to Activity.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Settings must be built before the setup callback runs, because the inventory listener
        // writes through appSettings.
        mContext = getActivity();
        appSettings = new AppSettings(mContext);
        // "false" is the default returned when no login detail has been saved; any other value is
        // parsed into a LoginDetail.
        String ldet = appSettings.getString("login_detail", "false");
        if (!ldet.equals("false")) {
            loginDetail = new LoginDetail(ldet);
        }

        // Update title bar title
        ((PosActivity) getActivity()).setActionBarTitle("Fitur Tambahan");

        // Get view from R
        View view = inflater.inflate(R.layout.f_fragment_buy_extra, container, false);
        // Forces the inflated root to fill its parent in both directions, replacing whatever size
        // the layout file gives it.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept as fields so the flag checks near the end of this method can hide the row of each
        // owned feature.
        layExtraRemoveWatermark = (LinearLayout) view.findViewById(R.id.layExtraRemoveWatermark);
        layExtraRatingProduct = (LinearLayout) view.findViewById(R.id.layExtraRatingProduct);
        layExtraRatingCustomer = (LinearLayout) view.findViewById(R.id.layExtraRatingCustomer);
        layExtraRatingSupplier = (LinearLayout) view.findViewById(R.id.layExtraRatingSupplier);
        layExtraStockLimit = (LinearLayout) view.findViewById(R.id.layExtraStockLimit);
        layExtraEtalase = (LinearLayout) view.findViewById(R.id.layExtraEtalase);
        layExtraInvoice = (LinearLayout) view.findViewById(R.id.layExtraInvoice);

        ImageButton extraRemoveWatermark = (ImageButton) view.findViewById(R.id.buttonExtraRemoveWatermark);
        // Each button calls the buy method for its own product; the seven listeners differ only in
        // which method they call.
        extraRemoveWatermark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyRemoveWatermark();
            }
        });

        ImageButton extraRatingProduct = (ImageButton) view.findViewById(R.id.buttonExtraRatingProduct);
        extraRatingProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyRatingProduct();
            }
        });

        ImageButton extraRatingCustomer = (ImageButton) view.findViewById(R.id.buttonExtraRatingCustomer);
        extraRatingCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyRatingCustomer();
            }
        });

        ImageButton extraRatingSupplier = (ImageButton) view.findViewById(R.id.buttonExtraRatingSupplier);
        extraRatingSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyRatingSupplier();
            }
        });

        ImageButton extraStockLimit = (ImageButton) view.findViewById(R.id.buttonExtraStockLimit);
        extraStockLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyStockLimit();
            }
        });

        ImageButton extraEtalase = (ImageButton) view.findViewById(R.id.buttonExtraEtalase);
        extraEtalase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyEtalase();
            }
        });

        ImageButton extraInvoice = (ImageButton) view.findViewById(R.id.buttonExtraInvoice);
        extraInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentBuyExtra.this.buyInvoice();
            }
        });

        // App-specific public key from the Play console, used to verify purchase signatures
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs once the asynchronous setup ends; on failure it returns without querying, so
            // the stored flags keep their last values and isSetupDone() stays false, which makes
            // the buy methods show the billing error toast.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                billingHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

        // Info block shown above the rows; it is hidden as soon as any one feature's flag is true.
        LinearLayout layExtraInfo = (LinearLayout) view.findViewById(R.id.layExtraInfo);

        // Reads the flag as it is stored right now; the inventory query started above finishes
        // later, so a flag it changes takes effect only when this view is built again.
        if(appSettings.getBoolean("iapremovewatermark",false)){
            layExtraRemoveWatermark.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        if(appSettings.getBoolean("iapratingproduct",false)){
            layExtraRatingProduct.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        if(appSettings.getBoolean("iapratingcustomer",false)){
            layExtraRatingCustomer.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        if(appSettings.getBoolean("iapratingsupplier",false)){
            layExtraRatingSupplier.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        if(appSettings.getBoolean("iapstocklimit",false)){
            layExtraStockLimit.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        // The etalase extra is always hidden
        layExtraEtalase.setVisibility(View.GONE);
        layExtraInfo.setVisibility(View.GONE);

        // Invoice printing uses the key "iapinvoiceprint", the same string passed as the product
        // id in buyInvoice.
        if(appSettings.getBoolean("iapinvoiceprint",false)){
            layExtraInvoice.setVisibility(View.GONE);
            layExtraInfo.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Called with the owned-items snapshot after setup succeeds. For each of the seven product ids
     * it writes true when the inventory holds a purchase and false otherwise, so it both grants
     * and withdraws features. Example: an inventory with only "iapstocklimit" leaves that flag
     * true and sets the other six to false.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // A failed query leaves every stored flag unchanged.
                return;
            }

            // Reused for each product in turn; it only records whether getPurchase found a
            // purchase for the id just asked about.
            boolean mIsPremium;

            // getPurchase returns null when the id is not among the owned items, which is what
            // turns into a false flag below.
            Purchase premiumPurchase = inventory.getPurchase("iapremovewatermark");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapremovewatermark",true);
            } else {
                appSettings.saveBoolean("iapremovewatermark",false);
            }

            premiumPurchase = inventory.getPurchase("iapratingproduct");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapratingproduct",true);
            } else {
                appSettings.saveBoolean("iapratingproduct",false);
            }

            premiumPurchase = inventory.getPurchase("iapratingcustomer");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapratingcustomer",true);
            } else {
                appSettings.saveBoolean("iapratingcustomer",false);
            }

            premiumPurchase = inventory.getPurchase("iapratingsupplier");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapratingsupplier",true);
            } else {
                appSettings.saveBoolean("iapratingsupplier",false);
            }

            premiumPurchase = inventory.getPurchase("iapstocklimit");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapstocklimit",true);
            } else {
                appSettings.saveBoolean("iapstocklimit",false);
            }

            // The etalase flag is kept in step with the inventory like the others, even though its
            // row on this screen is hidden regardless.
            premiumPurchase = inventory.getPurchase("iapetalase");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapetalase",true);
            } else {
                appSettings.saveBoolean("iapetalase",false);
            }

            // Last of the seven ids; each block writes its own key, so the order of the blocks
            // does not matter.
            premiumPurchase = inventory.getPurchase("iapinvoiceprint");
            mIsPremium = (premiumPurchase != null);
            if(mIsPremium){
                appSettings.saveBoolean("iapinvoiceprint",true);
            } else {
                appSettings.saveBoolean("iapinvoiceprint",false);
            }
        }
    };

    /**
     * Receives the result of a purchase flow started by one of the buy methods. On success it sets
     * only the bought product's flag to true and shows a long toast; unlike the inventory listener
     * it never sets a flag to false.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                // A failed or cancelled purchase changes no flag and shows no toast.
                return;
            }

            // The checks are separate ifs keyed on the product id, so a purchase of an id outside
            // these seven falls through all of them with no flag written.
            if (purchase.getSku().equals("iapremovewatermark")) {
                appSettings.saveBoolean("iapremovewatermark",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapratingproduct")) {
                appSettings.saveBoolean("iapratingproduct",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapratingcustomer")) {
                appSettings.saveBoolean("iapratingcustomer",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapratingsupplier")) {
                appSettings.saveBoolean("iapratingsupplier",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapstocklimit")) {
                appSettings.saveBoolean("iapstocklimit",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapetalase")) {
                appSettings.saveBoolean("iapetalase",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }

            if (purchase.getSku().equals("iapinvoiceprint")) {
                appSettings.saveBoolean("iapinvoiceprint",true);
                Toast.makeText(mContext, "Terima kasih telah melakukan pembelian fitur, silahkan jalankan ulang aplikasinya", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Starts the purchase of "iapremovewatermark" with request code 20001. The other six buy
     * methods follow the same steps and differ only in product id and request code.
     */
    public void buyRemoveWatermark() {
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        // isSetupDone() stays false while the asynchronous setup is still running or after it
        // failed; in both cases only an error toast is shown.
        if(billingHelper.isSetupDone()){
            // A new id is generated for each attempt and passed to the flow as the developer
            // payload.
            String payload = StringFunc.generateId("PAY");

            // Clears the helper's in-progress marker first so the new flow is not refused while an
            // earlier asynchronous operation, such as the inventory query, is still marked as
            // running.
            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapremovewatermark", RC_REQUEST_1,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapratingproduct" with request code 20002, otherwise the same as buyRemoveWatermark.
     */
    public void buyRatingProduct(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapratingproduct", RC_REQUEST_2,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapratingcustomer" with request code 20003, otherwise the same as buyRemoveWatermark.
     */
    public void buyRatingCustomer(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapratingcustomer", RC_REQUEST_3,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapratingsupplier" with request code 20004, otherwise the same as buyRemoveWatermark.
     */
    public void buyRatingSupplier(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapratingsupplier", RC_REQUEST_4,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapstocklimit" with request code 20005, otherwise the same as buyRemoveWatermark.
     */
    public void buyStockLimit(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapstocklimit", RC_REQUEST_5,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapetalase" with request code 20006; its button sits in a row that onCreateView always
     * hides.
     */
    public void buyEtalase(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapetalase", RC_REQUEST_6,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buys "iapinvoiceprint" with request code 20007, otherwise the same as buyRemoveWatermark.
     */
    public void buyInvoice(){
        // if we were disposed of in the meantime, quit.
        if (billingHelper == null) return;

        if(billingHelper.isSetupDone()){
            String payload = StringFunc.generateId("PAY");

            billingHelper.flagEndAsync();
            billingHelper.launchPurchaseFlow((Activity)mContext, "iapinvoiceprint", RC_REQUEST_7,
                    mPurchaseFinishedListener, payload);
        } else {
            Toast.makeText(mContext,"BILLING ERROR",Toast.LENGTH_LONG).show();
        }
    }
}
