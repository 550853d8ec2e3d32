/*
 * Runs the sales screen for one sale at a time. It restores or starts a transaction, then lets the
 * user add products by list, category, camera, external scanner or voice, and edit the customer,
 * discount, tax, shipping and note. Payment, drafts, printing and exports are handed to form and
 * message classes. Every change goes through updateView, which saves the transaction with
 * TransactionDataSource, redraws the cart list with extra discount, tax and shipping rows, and
 * stores the transaction as JSON under "transaction_sell_open" so the next load can resume it.
 * Status strings steer behaviour: "OK" locks most editing, while "TEMP" and "DRAFT" swap when a
 * queued sale is opened, with the displaced sale parked under "transaction_sell_temp" until
 * newTransaction brings it back.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.SellCartAdapter;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TrackingDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.BarcodeDeviceForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategorySelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerForm;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.ProductInfoForm;
import com.norritec.app.portable.kasirtoko.main.controller.ReceiptForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellBayarKreditBackForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellBayarKreditForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellBayarTunaiBackForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellBayarTunaiForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellCartEditForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellDataDraftPage;
import com.norritec.app.portable.kasirtoko.main.controller.SellDataOkByCustomerPage;
import com.norritec.app.portable.kasirtoko.main.controller.SellDataOkPage;
import com.norritec.app.portable.kasirtoko.main.controller.SellDiscountForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellDraftForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellNoteForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellProductSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.SellSettingForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellShippingForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellTaxForm;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.CartOnline;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Tracking;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.model.TransactionOnline;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.norritec.myzxingscan.BarcodeScanner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host activity must be a PosActivity, because onCreateView casts getActivity() to it to set
 * the title. The arguments written by either open method decide which of three load paths
 * onCreateView schedules: online order, stored transaction by uxid, or resume/new.
 */
public class FragmentTransactionSell extends Fragment {

    /**
     * Host activity, assigned in onCreate and again in onCreateView. Every data source, dialog,
     * form, toast and sound player in this class is built from it.
     */
    Context mContext;
    /**
     * Single interstitial reused for the fragment's lifetime. Its close listener calls initAds, so
     * a fresh ad is requested as soon as the shown one is dismissed.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Countdown length in milliseconds that initAds passes to resumeAds each time an ad is
     * requested or closed.
     */
    private static final long APP_LENGTH_MILLISECONDS = 3000;
    /**
     * Rebuilt by createTimerAds on every resumeAds call. onPause cancels it, and onResume restarts
     * a new one with the time that was left.
     */
    private CountDownTimer mCountDownTimerAds;
    /**
     * Milliseconds left on the countdown, refreshed on every 50 ms tick. This lets onResume
     * continue from the value last seen before onPause stopped the timer.
     */
    private long mTimerMillisecondsAds;
    /**
     * Set by resumeAds and cleared when the countdown finishes. onResume restarts the timer only
     * while it is still true.
     */
    private boolean mAppIsInProgress;

    /**
     * appConfigs holds the open sale snapshot, the parked sale and the number prefix. appSettings
     * holds login details, print and export payloads, ad counters, online order data and feature
     * flags.
     */
    AppConfigs appConfigs;
    AppSettings appSettings;

    /**
     * The sale on screen. updateView replaces it with the object returned by
     * TransactionDataSource.save, so any code that runs after updateView must read this field
     * again rather than keep an older reference.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Only the stored cart rows of mTransaction. The discount, tax and shipping rows exist only in
     * the adapter, so exports built from this list carry those amounts only through the
     * transaction JSON.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * Row handed to SellCartEditForm by the item sheet's edit action for product and service rows.
     */
    Cart mCartEdit = new Cart();

    SellCartAdapter sellCartAdapter;
    ProgressView progressView;
    TextView txtTransactionUxid, txtTransactionNumber, txtTransactionDate, txtTransactionCustomerRealname;
    TextView txtTransactionTotal;
    /**
     * Set in onCreate when a uxid argument longer than one character arrives. onCreateView then
     * loads that transaction, unless isOpenOnline is also set.
     */
    boolean isOpen = false;
    /**
     * Set in onCreate when both online arguments arrive with content. It takes priority over
     * isOpen when onCreateView chooses the load path.
     */
    boolean isOpenOnline = false;
    /**
     * Replaced in onCreateView from the "login_detail" setting unless that holds the "false"
     * sentinel. It supplies the operator fields and the rights and type strings that gate menu
     * items.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Uxid from the open(String) argument. It is kept until the delayed load in onCreateView
     * passes it to openTransaction(String).
     */
    String mTransactionUxidOpen = "";

    /**
     * Recomputed by every updateView call. It is true when the cart holds a BAYAR_PIUTANG row and
     * the sale has a customer. When true, payTunaiSave settles all of that customer's piutang and
     * payKreditSave refuses to run.
     */
    boolean piutangPayExists = false;
    /**
     * The current customer's piutang total from PiutangDataSource. The "+ Bayar Piutang" menu item
     * appears, and cartAddPiutang acts, only while this is above zero. customerClear and
     * newTransaction reset it to 0.
     */
    double totalPiutang = 0;

    /**
     * Request code passed to startActivityForResult for speech recognition. onActivityResult
     * matches it to pick up the spoken phrase.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * True while products are added by voice. cartAddProduct then reopens the speech prompt after
     * each edit instead of the product list. A cancelled recognition or a manual list/category
     * pick turns it off.
     */
    boolean onVoice = false;



    /**
     * Public no-argument constructor, which the platform needs to recreate fragments. All setup
     * comes from the arguments in onCreate.
     */
    public FragmentTransactionSell () {
    }

    /**
     * Builds and returns a new fragment instead of configuring this one, so the caller must attach
     * the returned object. The uxid is stored in the arguments, and onCreate reads it back only if
     * it is longer than one character.
     */
    public FragmentTransactionSell open (String transactionUxid) {
        FragmentTransactionSell fragmentSell = new FragmentTransactionSell();

        Bundle args = new Bundle();
        args.putString("transaction_uxid", transactionUxid);
        fragmentSell.setArguments(args);

        return fragmentSell;
    }

    /**
     * Puts the online order and each CartOnline into the arguments as JSON strings, since the
     * arguments hold only strings here. For example, two online carts become one JSON array string
     * holding two objects under "online_carts".
     */
    public FragmentTransactionSell open (TransactionOnline transactionOnline, LinkedList<CartOnline> cartOnlines) {
        FragmentTransactionSell fragmentSell = new FragmentTransactionSell();

        Bundle args = new Bundle();
        args.putString("online_transaction", transactionOnline.getString());
        JSONArray jsCartOnline = new JSONArray();
        for (int i = 0; i < cartOnlines.size(); i++) {
            jsCartOnline.put(cartOnlines.get(i).toJSON());
        }
        args.putString("online_carts", jsCartOnline.toString());
        fragmentSell.setArguments(args);

        return fragmentSell;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is attached by the time onCreate runs, so getActivity gives the context both
        // settings helpers need.
        mContext = getActivity();
        appConfigs = new AppConfigs(mContext);
        appSettings = new AppSettings(mContext);

        Bundle bundle = this.getArguments();
        if (bundle != null) {

            // Both keys must be present. The transaction string must be longer than one character
            // and the cart string non-empty; an empty array "[]" has length 2 and passes. The
            // values are copied into appSettings because openTransactionOnline reads them from
            // there, not from the arguments.
            if (bundle.containsKey("online_transaction") && bundle.containsKey("online_carts")) {
                String onlineTransaction = bundle.getString("online_transaction", "");
                String onlineCarts = bundle.getString("online_carts", "");
                if (onlineTransaction.length() > 1 && onlineCarts.length() > 0) {
                    appSettings.saveString("online_transaction", onlineTransaction);
                    appSettings.saveString("online_carts", onlineCarts);
                    isOpenOnline = true;
                }
            }

            if (bundle.containsKey("transaction_uxid")) {
                String uxid = bundle.getString("transaction_uxid", "");
                // A uxid of length 0 or 1 leaves isOpen false, so the fragment resumes the
                // snapshot or starts a new sale instead.
                if (uxid.length() > 1) {
                    mTransactionUxidOpen = uxid;
                    isOpen = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken again here so the view-building code uses the activity the view is being created
        // for.
        mContext = getActivity();
        // The string "false" is the stored sentinel for no login. In that case the default
        // LoginDetail built with the field stays in use.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if (!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Penjualan");

        // Inflated with attachToRoot false so that the container attaches the returned layout
        // itself.
        View layout = inflater.inflate(R.layout.f_fragment_transaction_sell, container, false);

        // The Mobile Ads SDK is initialised before the interstitial is created. The ad unit comes
        // from a string resource.
        MobileAds.initialize(mContext, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_unit_id));
        // Reloading on close keeps an ad ready for the next showInterstitial call.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                initAds();
            }
        });

        progressView = (ProgressView) layout.findViewById(R.id.progressView);

        // The header fields first show the placeholder Transaction the field was built with. Real
        // values replace them once the delayed load below reaches updateView.
        txtTransactionUxid              = (TextView) layout.findViewById(R.id.txtTransactionUxid);
        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber            = (TextView) layout.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate              = (TextView) layout.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname  = (TextView) layout.findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        txtTransactionTotal     = (TextView) layout.findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Built once per view. Its items are cleared and re-added on each button tap, so this
        // listener only matches the item values "customer_select", "customer_delete" and
        // "customer_new".
        final MyPopup myPopupCustomer = new MyPopup(mContext);
        myPopupCustomer.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                if (popupItemValue.equals("customer_select")) {
                    // Both the select and the new-customer paths end in customerSet with the
                    // customer's uxid. customerSet reloads the record from the database rather
                    // than using the passed object's fields.
                    CustomerSelectModal customerSelectModal = new CustomerSelectModal(mContext);
                    customerSelectModal.open(new CustomerSelectModal.OnSelect() {
                        @Override
                        public void onClick(Customer customer) {
                            customerSet(customer.getUxid());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

                if (popupItemValue.equals("customer_delete"))
                    customerClear();

                if (popupItemValue.equals("customer_new")) {
                    CustomerForm customerForm = new CustomerForm(mContext);
                    customerForm.add(new CustomerForm.OnCustomer() {
                        @Override
                        public void onFinish(Customer customer) {
                            customerSet(customer.getUxid());
                        }
                    });
                }
            }
        });

        ImageButton btnCustomer = (ImageButton) layout.findViewById(R.id.buttonCustomer);
        btnCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is shared across taps, so it is cleared first. Without this, items
                // from earlier taps would pile up.
                myPopupCustomer.clear();

                // An unfinished sale always offers the three customer actions. A finished one
                // offers them only when getRightsEdit() is "1"; otherwise the tap shows nothing.
                if (!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItem = new MyPopupItem(1, "customer_select", "Pilih Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "customer_new", "Tambah Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);

                    myPopupCustomer.show(v);
                } else {
                    if (loginDetail.getRightsEdit().equals("1")) {
                        MyPopupItem myPopupItem = new MyPopupItem(1, "customer_select", "Pilih Customer");
                        myPopupCustomer.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                        myPopupCustomer.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "customer_new", "Tambah Customer");
                        myPopupCustomer.addMyPopupItem(myPopupItem);

                        myPopupCustomer.show(v);
                    }
                }
            }
        });

        // Cart popup, reused the same way as the customer popup. The listener dispatches on the
        // item value, and each form callback ends in updateView.
        final MyPopup myPopupCart = new MyPopup(mContext);
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                if (popupItemValue.equals("cart_add_product")) {
                    // Choosing from the list turns voice mode off, so that after the edit form
                    // cartAddProduct reopens the product list and not the speech prompt.
                    onVoice = false;
                    SellProductSelectModal sellProductSelectModal = new SellProductSelectModal(mContext);
                    sellProductSelectModal.open(new SellProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            cartAddProduct(product, "");
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                }

                if (popupItemValue.equals("cart_add_category")) {
                    onVoice = false;
                    CategorySelectModal categorySelectModal = new CategorySelectModal(mContext);
                    categorySelectModal.open(new CategorySelectModal.OnSelect() {
                        @Override
                        public void onClick(Category category) {
                            // The category is copied into a final local so the inner listener can
                            // use it. Passing its name to cartAddProduct makes the follow-up
                            // chooser reopen filtered to the same category.
                            final Category _category = category;
                            final SellProductSelectModal sellProductSelectModal = new SellProductSelectModal(mContext);
                            sellProductSelectModal.open(category.getName(), new SellProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, _category.getName());
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        }
                    });
                }

                if (popupItemValue.equals("cart_add_barcode")) {
                    // Each scanned code goes to cartAddBarcode, which reopens the camera scanner
                    // itself. A single menu tap can therefore add many products in a row.
                    BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                    barcodeScanner.open("FragmentSell", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String code) {
                            cartAddBarcode(code);
                        }
                    });
                }

                if (popupItemValue.equals("cart_add_discount")) {
                    // The discount, shipping, tax and note forms each return a transaction and
                    // cart list. These are fed to updateView, which saves and redraws them.
                    new SellDiscountForm(mContext).open(mTransaction, new SellDiscountForm.OnDiscount() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                if (popupItemValue.equals("cart_add_shipping")) {
                    new SellShippingForm(mContext).edit(mTransaction, new SellShippingForm.OnShipping() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                if (popupItemValue.equals("cart_add_tax")) {
                    SellTaxForm sellTaxForm = new SellTaxForm(mContext);
                    sellTaxForm.open(mTransaction, new SellTaxForm.OnTax() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                if (popupItemValue.equals("cart_ext_barcode")) {
                    // The external-scanner form passes each code to cartAddExtBarcode, which
                    // reopens this form after every attempt.
                    BarcodeDeviceForm barcodeDeviceForm = new BarcodeDeviceForm(mContext);
                    barcodeDeviceForm.open(new BarcodeDeviceForm.OnBarcode() {
                        @Override
                        public void onScan(String code) {
                            cartAddExtBarcode(code);
                        }
                    });
                }

                if (popupItemValue.equals("cart_add_note")) {
                    SellNoteForm sellNoteForm = new SellNoteForm(mContext);
                    sellNoteForm.edit(mTransaction, new SellNoteForm.OnNote() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                            updateView(transaction, carts);
                        }
                    });
                }

                // cartAddPiutang checks totalPiutang again, so the item does nothing if the total
                // fell to zero after the menu was built.
                if (popupItemValue.equals("cart_add_piutang"))
                    cartAddPiutang();


                if (popupItemValue.equals("cart_add_voice")) {
                    // The recognised phrase arrives later through onActivityResult.
                    promptSpeechInput();
                }
            }
        });
        ImageButton btnCart = (ImageButton) layout.findViewById(R.id.buttonCart);
        btnCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupCart.clear();

                // An unfinished sale offers: piutang payment (only when the customer owes),
                // product, category, discount (only when getRightsSellPriceEdit() is "1"),
                // shipping, tax, both scanners, note and voice. A finished sale offers only
                // shipping and note.
                if (!mTransaction.getStatus().equals("OK")) {

                    if (totalPiutang > 0) {
                        MyPopupItem myPopupItem = new MyPopupItem(1, "cart_add_piutang", "+ Bayar Piutang");
                        myPopupCart.addMyPopupItem(myPopupItem);
                    }

                    MyPopupItem myPopupItem = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    if (loginDetail.getRightsSellPriceEdit().equals("1")) {
                        myPopupItem = new MyPopupItem(1, "cart_add_discount", "+ Diskon");
                        myPopupCart.addMyPopupItem(myPopupItem);
                    }

                    myPopupItem = new MyPopupItem(1, "cart_add_shipping", "+ Pengiriman");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_tax", "+ Pajak");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_barcode", "Camera Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_ext_barcode", "External Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_note", "Edit Catatan");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_voice", "Perintah Suara");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupCart.show(v);
                } else {
                    MyPopupItem myPopupItem = new MyPopupItem(1, "cart_add_shipping", "Pengiriman");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "cart_add_note", "Edit Catatan");
                    myPopupCart.addMyPopupItem(myPopupItem);

                    myPopupCart.show(v);
                }
            }
        });

        // Save popup for unfinished sales. It offers tunai, kredit, draft and cancel.
        final MyPopup myPopupSave = new MyPopup(mContext);
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                // Every action here, including cancel, needs getValue() above zero. With an empty
                // cart the user only sees a toast.
                if (mTransaction.getValue() > 0) {
                    if (popupItemValue.equals("tunai"))
                        payTunaiSave();

                    if (popupItemValue.equals("part"))
                        payKreditSave();

                    if (popupItemValue.equals("draft"))
                        draftSave();

                    if (popupItemValue.equals("close"))
                        transactionClose();
                } else {
                    Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Close popup for finished sales. It has no value check, so a finished sale can always be
        // closed.
        final MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                if (popupItemValue.equals("close"))
                    transactionClose();
            }
        });
        ImageButton btnSave = (ImageButton) layout.findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same button opens one of two popups depending on whether the sale is
                // finished.
                if (mTransaction.getStatus().equals("OK")) {
                    myPopupClose.clear();

                    MyPopupItem myPopupItem = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(myPopupItem);

                    myPopupClose.show(v);
                } else {
                    myPopupSave.clear();

                    MyPopupItem myPopupItem = new MyPopupItem(1, "tunai", "Bayar Tunai");
                    myPopupSave.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "part", "Bayar Kredit");
                    myPopupSave.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "draft", "Simpan Ke Antrian");
                    myPopupSave.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "close", "Batalkan Transaksi");
                    myPopupSave.addMyPopupItem(myPopupItem);

                    myPopupSave.show(v);
                }
            }
        });

        // Report popup. It opens queued or finished sales, filtered by customer if chosen, and the
        // sale settings.
        final MyPopup myPopupReport = new MyPopup(mContext);
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                if (popupItemValue.equals("sell_transaction_draft")) {
                    SellDataDraftPage sellDataDraftPage = new SellDataDraftPage(mContext);
                    sellDataDraftPage.open(new SellDataDraftPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            // Each listing ends in openTransaction(uxid). That method parks the
                            // current TEMP sale before loading the chosen one.
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (popupItemValue.equals("sell_transaction_ok")) {
                    SellDataOkPage sellDataOkPage = new SellDataOkPage(mContext);
                    sellDataOkPage.open(new SellDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if (popupItemValue.equals("sell_transaction_ok_customer")) {
                    final CustomerSelectModal customerSelectModal = new CustomerSelectModal(mContext);
                    customerSelectModal.open(new CustomerSelectModal.OnSelect() {
                        @Override
                        public void onClick(Customer customer) {
                            SellDataOkByCustomerPage sellDataOkByCustomerPage = new SellDataOkByCustomerPage(mContext);
                            sellDataOkByCustomerPage.open(customer, new SellDataOkByCustomerPage.OnSelect() {
                                @Override
                                public void onClick(Transaction transaction) {
                                    openTransaction(transaction.getUxid());
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

                if (popupItemValue.equals("sell_settings")) {
                    SellSettingForm sellSettingForm = new SellSettingForm(mContext);
                    sellSettingForm.open(new SellSettingForm.OnSetting() {
                        @Override
                        public void onSave() {
                            // After the settings are saved, an unfinished sale gets a new number
                            // from the possibly changed prefix (default "INV"). A finished sale
                            // keeps its number.
                            if (!mTransaction.getStatus().equals("OK")) {
                                String sellPrefix = appConfigs.getString("SELL_cfg_prefix", "INV");
                                String number = appConfigs.getSellNumber(sellPrefix);
                                mTransaction.setNumber(number);

                                updateView(mTransaction, mCartList);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        ImageButton btnReport = (ImageButton) layout.findViewById(R.id.buttonReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupReport.clear();

                MyPopupItem myPopupItem = new MyPopupItem(1, "sell_transaction_draft", "Data Antrian");
                myPopupReport.addMyPopupItem(myPopupItem);

                myPopupItem = new MyPopupItem(1, "sell_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(myPopupItem);

                myPopupItem = new MyPopupItem(1, "sell_transaction_ok_customer", "Data Transaksi Customer");
                myPopupReport.addMyPopupItem(myPopupItem);

                // The settings entry is shown only for logins whose type is "account".
                if (loginDetail.getType().equals("account")) {
                    myPopupItem = new MyPopupItem(1, "sell_settings", "Pengaturan Transaksi");
                    myPopupReport.addMyPopupItem(myPopupItem);
                }

                myPopupReport.show(v);
            }
        });

        // Share popup. Its listener routes to print, export and email methods, or opens the
        // ReceiptForm.
        final MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String popupItemValue = myPopupItem.getValue();

                // Every share action needs getValue() above zero. Most export methods also check
                // getTotal() above zero themselves before sending.
                if (mTransaction.getValue() > 0) {

                    if (popupItemValue.equals("invoice"))
                        invoicePrint();

                    if (popupItemValue.equals("surat_jalan"))
                        suratJalanPrint();

                    if (popupItemValue.equals("printAddr"))
                        addressPrint();

                    if (popupItemValue.equals("printStruk"))
                        transactionPrint();

                    if (popupItemValue.equals("email_xls"))
                        transactionEmailXLS();

                    if (popupItemValue.equals("xls"))
                        transactionXLS();

                    if (popupItemValue.equals("email_pdf"))
                        transactionEmailPDF();

                    if (popupItemValue.equals("pdf"))
                        transactionPDF();

                    if (popupItemValue.equals("penawaran_email_pdf"))
                        penawaranEmailPDF();

                    if (popupItemValue.equals("penawaran_pdf"))
                        penawaranPDF();

                    if (popupItemValue.equals("receipt")) {
                        ReceiptForm receiptForm = new ReceiptForm(mContext);
                        receiptForm.open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }

                } else {
                    Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton btnShare = (ImageButton) layout.findViewById(R.id.buttonShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With "sw_print_receipt_temp_enable" true (the default), the full list is shown
                // whatever the status. When it is false, the full list appears only for finished
                // sales, and unfinished ones get just the two penawaran entries.
                if (appSettings.getBoolean("sw_print_receipt_temp_enable", true)) {
                    myPopupShare.clear();

                    MyPopupItem myPopupItem = new MyPopupItem(1, "receipt", "Nota Digital");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "printStruk", "Print Struk");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "invoice", "Print Invoice");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "surat_jalan", "Print Surat Jalan");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "printAddr", "Print Alamat");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "pdf", "Export Invoice PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "email_pdf", "Kirim Email Invoice PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "penawaran_pdf", "Surat Penawaran PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "penawaran_email_pdf", "Email Surat Penawaran PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "xls", "Export Invoice Excel");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Invoice Excel");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupShare.show(v);
                } else {
                    if (mTransaction.getStatus().equals("OK")) {
                        myPopupShare.clear();

                        MyPopupItem myPopupItem = new MyPopupItem(1, "receipt", "Nota Digital");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "printStruk", "Print Struk");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "invoice", "Print Invoice");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "surat_jalan", "Print Surat Jalan");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "printAddr", "Print Alamat");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "pdf", "Export Invoice PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "email_pdf", "Kirim Email Invoice PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "penawaran_pdf", "Surat Penawaran PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "penawaran_email_pdf", "Email Surat Penawaran PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "xls", "Export Invoice Excel");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Invoice Excel");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupShare.show(v);
                    } else {
                        myPopupShare.clear();

                        MyPopupItem myPopupItem = new MyPopupItem(1, "penawaran_pdf", "Surat Penawaran PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupItem = new MyPopupItem(1, "penawaran_email_pdf", "Email Surat Penawaran PDF");
                        myPopupShare.addMyPopupItem(myPopupItem);

                        myPopupShare.show(v);
                    }
                }
            }
        });

        ListView listView = (ListView) layout.findViewById(R.id.listView);
        // The adapter starts empty. updateView clears it and refills it on every load or change.
        sellCartAdapter = new SellCartAdapter(mContext, R.layout.a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(sellCartAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cart cart = sellCartAdapter.getItem(position);

                // Rows of a finished sale cannot be changed: the tap is ignored and no option
                // sheet opens.
                if (!mTransaction.getStatus().equals("OK"))
                    option(cart);
            }
        });

        // Loading is posted 200 ms later on the main thread, so it runs after onCreateView has
        // returned the layout. Only the online path shows the progress view. With neither flag
        // set, openTransaction() resumes the snapshot or starts a new sale.
        if (isOpenOnline) {

            progressView.setVisibility(View.VISIBLE);
            final Handler handlerOnline = new Handler();
            handlerOnline.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransactionOnline();
                    progressView.setVisibility(View.GONE);
                }
            }, 200);

        } else if (isOpen) {
            final Handler handlerOpen = new Handler();
            handlerOpen.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction(mTransactionUxidOpen);
                }
            }, 200);

        } else {
            final Handler handlerNew = new Handler();
            handlerNew.postDelayed(new Runnable() {
                @Override
                public void run() {

                    openTransaction();
                }
            }, 200);
        }

        // Records this screen's navigation id under "page_id".
        appSettings.saveInteger("page_id", R.id.nav_sell);

        // initAds uses mInterstitialAd, so it must run after the interstitial is created above.
        initAds();

        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    /**
     * Single point where the sale is saved and shown. It saves the transaction, stamps customer
     * data on the in-memory carts, rebuilds the list with extra rows, and writes the JSON
     * snapshot. It never writes cart rows to the database itself.
     */
    private void updateView (Transaction transaction, LinkedList<Cart> carts) {
        mTransaction = transaction;

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The saved object replaces mTransaction, so the header, list and snapshot below all
        // reflect what the data source returned.
        mTransaction = transactionDataSource.save(mTransaction);
        transactionDataSource.close();

        mCartList = carts;

        // The adapter is emptied and refilled in full on each call, so stale rows from earlier
        // states never remain.
        sellCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());

        // Reset before the loop. Deleting the last BAYAR_PIUTANG row, or clearing the customer,
        // therefore turns the flag off on the next call.
        piutangPayExists = false;
        for (int i = 0; i < mCartList.size(); i ++) {
            Cart cart = mCartList.get(i);

            // Each cart object gets the sale's customer uxid and name, or blanks when there is no
            // customer. This only changes the objects in memory.
            if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
                cart.setCustomerUxid(mTransaction.getCustomerUxid());
                cart.setCustomerRealname(mTransaction.getCustomerRealname());
            } else {
                cart.setCustomerUxid("");
                cart.setCustomerRealname("");
            }

            if (cart.getProductType().equals("BAYAR_PIUTANG") && !TextUtils.isEmpty(mTransaction.getCustomerUxid()))
                piutangPayExists = true;

            sellCartAdapter.add(cart);
        }

        // The extra rows follow the stored rows in the order discount, tax, shipping. Their types
        // are what option() checks to route delete and edit to transaction fields. For example, a
        // discount value of 10 is labelled as "Diskon" plus 10 and "%", while 15000 is labelled
        // just "Diskon". The amount always comes from getDiscountPrice.
        if (mTransaction.getDiscountValue() > 0) {
            Cart cart = new Cart();
            cart.setProductType("DISCOUNT");

            if (mTransaction.getDiscountValue() < 100)
                cart.setProductName("Diskon "+ StringFunc.toStr(mTransaction.getDiscountValue()) + "%");
            else
                cart.setProductName("Diskon");

            cart.setSaleValue(mTransaction.getDiscountPrice());
            sellCartAdapter.add(cart);
        }

        // A tax row appears only for a percent above zero. Its label shows the percent and its
        // amount is getTaxValue.
        if (mTransaction.getTaxPercent() > 0) {
            Cart cart = new Cart();
            cart.setProductType("TAX");
            cart.setProductName("Pajak "+ StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
            cart.setSaleValue(mTransaction.getTaxValue());
            sellCartAdapter.add(cart);
        }

        // A shipping row appears only when the cost is above zero, and it shows that cost as its
        // amount.
        if (mTransaction.getShippingCost() > 0) {
            Cart cart = new Cart();
            cart.setProductType("SHIPPING");
            cart.setProductName("Biaya pengiriman");
            cart.setSaleValue(mTransaction.getShippingCost());
            sellCartAdapter.add(cart);
        }

        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // All three open methods read this snapshot back as the current sale. Saving it last means
        // it always matches what was just drawn.
        appConfigs.saveString("transaction_sell_open", mTransaction.getString());
    }

    /**
     * Resumes the sale from the last snapshot, or starts a fresh SELL transaction numbered from
     * the configured prefix. Then it loads the carts, the customer's piutang total and the view.
     */
    public void openTransaction () {
        String sellPrefix = appConfigs.getString("SELL_cfg_prefix", "INV");
        String transactionStr = appConfigs.getString("transaction_sell_open", "");

        if (!TextUtils.isEmpty(transactionStr)) {
            mTransaction = new Transaction(transactionStr);

            // An unfinished resumed sale is reassigned to the logged-in operator. A finished one
            // keeps the operator it was completed by.
            if (!mTransaction.getStatus().equals("OK")) {
                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
            }
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(sellPrefix));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        mCartList = dataSource.listAllByTransactionUxid(mTransaction.getUxid());
        dataSource.close();

        // The piutang total is refreshed only for an unfinished sale with a customer. Otherwise
        // the field keeps its previous value.
        if (!mTransaction.getStatus().equals("OK") && !TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            totalPiutang = piutangDataSource.totalPiutangCustomerUxid(mTransaction.getCustomerUxid());
            piutangDataSource.close();
        }

        // A brand-new sale is passed to TransactionDataSource.save here, as soon as it is opened.
        updateView(mTransaction, mCartList);
    }

    /**
     * Loads a stored sale by uxid. If the sale currently on screen is TEMP, it is parked first so
     * that newTransaction can restore it later.
     */
    public void openTransaction (String transactionUxid) {
        // Starts from the snapshot so the sale on screen can be parked. Without a snapshot, the
        // field's current value is used.
        String transactionStr = appConfigs.getString("transaction_sell_open", "");

        if (!TextUtils.isEmpty(transactionStr))
            mTransaction = new Transaction(transactionStr);

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // If the uxid is unknown, nothing is parked and nothing is loaded. mTransaction stays the
        // current sale, and its carts are reloaded below.
        if (transactionDataSource.existsByUxid(transactionUxid)) {
            // The TEMP sale on screen is saved as DRAFT. It keeps its draft name, or gets its own
            // uxid when it has none. Its JSON goes under "transaction_sell_temp" for
            // newTransaction.
            if (mTransaction.getStatus().equals("TEMP")) {
                if (TextUtils.isEmpty(mTransaction.getDraftName()))
                    mTransaction.setDraftName(mTransaction.getUxid());

                mTransaction.setStatus("DRAFT");
                transactionDataSource.save(mTransaction);
                appConfigs.saveString("transaction_sell_temp", mTransaction.getString());
            }
            mTransaction = transactionDataSource.infoByUxid(transactionUxid);

            // A loaded draft becomes TEMP in memory, and updateView below saves that status. For
            // example: opening queued sale B while A is TEMP saves A as DRAFT and parks it, and B
            // becomes TEMP. Closing B later through newTransaction restores A as TEMP.
            if (mTransaction.getStatus().equals("DRAFT"))
                mTransaction.setStatus("TEMP");
        }
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        if (!mTransaction.getStatus().equals("OK") && !TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            totalPiutang = piutangDataSource.totalPiutangCustomerUxid(mTransaction.getCustomerUxid());
            piutangDataSource.close();
        }

        updateView(mTransaction, mCartList);
    }

    /**
     * Turns the online order held in appSettings into a new local sale, with a newly added
     * customer and cart rows built from the order's lines.
     */
    public void openTransactionOnline () {
        String sellPrefix = appConfigs.getString("SELL_cfg_prefix", "INV");
        String transactionStr = appConfigs.getString("transaction_sell_open", "");

        if (!TextUtils.isEmpty(transactionStr)) {
            mTransaction = new Transaction(transactionStr);
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(sellPrefix));
        }

        // A TEMP sale on screen is saved as DRAFT, named by its number, so it stays in the queue.
        // It is not written to "transaction_sell_temp", so newTransaction will not bring it back
        // by itself.
        if (mTransaction.getStatus().equals("TEMP")) {

            mTransaction.setDraftName(mTransaction.getNumber());
            mTransaction.setStatus("DRAFT");

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            transactionDataSource.save(mTransaction);
            transactionDataSource.close();

            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(sellPrefix));

            String onlineTransaction = appSettings.getString("online_transaction", "");
            TransactionOnline transactionOnline = new TransactionOnline(onlineTransaction);

            // The customer is built from the order's fields, with its code set to its own uxid. It
            // is stored through addEmail before its uxid and details are copied onto the sale.
            Customer customer = new Customer();
            customer.setEmail(transactionOnline.getCustomerEmail());
            customer.setRealname(transactionOnline.getCustomerRealname());
            customer.setCode(customer.getUxid());
            customer.setPhone(transactionOnline.getCustomerPhone());
            customer.setCompany(transactionOnline.getCustomerCompany());
            customer.setAddress1(transactionOnline.getCustomerAddress1());
            customer.setAddress2(transactionOnline.getCustomerAddress2());
            customer.setAddress3(transactionOnline.getCustomerAddress3());
            customer.setAddress4(transactionOnline.getCustomerAddress4());
            customer.setAddress5(transactionOnline.getCustomerAddress5());

            CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
            customerDataSource.open();
            customerDataSource.addEmail(customer);
            customerDataSource.close();

            mTransaction.setNote(transactionOnline.getNote());
            mTransaction.setCustomerUxid(customer.getUxid());
            mTransaction.setCustomerRealname(customer.getRealname());
            mTransaction.setCustomerCode(customer.getCode());
            mTransaction.setCustomerPhone(customer.getPhone());
            mTransaction.setCustomerCompany(customer.getCompany());
            mTransaction.setCustomerEmail(customer.getEmail());
            mTransaction.setCustomerAddress1(customer.getAddress1());
            mTransaction.setCustomerAddress2(customer.getAddress2());
            mTransaction.setCustomerAddress3(customer.getAddress3());
            mTransaction.setCustomerAddress4(customer.getAddress4());
            mTransaction.setCustomerAddress5(customer.getAddress5());

            // Shipping details come from the online order itself, not from the customer record.
            mTransaction.setShippingRealname(transactionOnline.getShippingRealname());
            mTransaction.setShippingPhone(transactionOnline.getShippingPhone());
            mTransaction.setShippingCompany(transactionOnline.getShippingCompany());
            mTransaction.setShippingEmail(transactionOnline.getShippingEmail());
            mTransaction.setShippingAddress1(transactionOnline.getShippingAddress1());
            mTransaction.setShippingAddress2(transactionOnline.getShippingAddress2());
            mTransaction.setShippingAddress3(transactionOnline.getShippingAddress3());
            mTransaction.setShippingAddress4(transactionOnline.getShippingAddress4());
            mTransaction.setShippingAddress5(transactionOnline.getShippingAddress5());

            String onlineCarts = appSettings.getString("online_carts", "");
            try {
                // Each array element is parsed into a CartOnline. The local product is looked up
                // by uxid with markup pricing, and a row is added. The order's name is used only
                // when the row has no name. The order's amount and note then overwrite the row,
                // which is saved again.
                JSONArray jsCarts = new JSONArray(onlineCarts);

                ProductDataSource productDataSource = new ProductDataSource(mContext);
                productDataSource.open();

                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();

                if (jsCarts.length() > 0) {
                    for (int i = 0; i < jsCarts.length(); i++) {
                        String cartOnlineStr  = jsCarts.getString(i);
                        CartOnline cartOnline = new CartOnline(cartOnlineStr);

                        Product product = productDataSource.infoByUxidMarkUp(cartOnline.getProductUxid());
                        Cart cart = cartDataSource.add(mTransaction, product);
                        if (TextUtils.isEmpty(cart.getProductName()))
                            cart.setProductName(cartOnline.getProductName());
                        cart.setAmount(cartOnline.getAmount());
                        cart.setNote(cartOnline.getNote());
                        cartDataSource.save(cart);
                    }
                }

                cartDataSource.close();
                productDataSource.close();
            } catch (JSONException e) {
            }
        } else {
            // No TEMP sale to park: the same import runs directly into a new numbered SELL
            // transaction.
            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(sellPrefix));

            String onlineTransaction = appSettings.getString("online_transaction", "");
            TransactionOnline transactionOnline = new TransactionOnline(onlineTransaction);

            Customer customer = new Customer();
            customer.setEmail(transactionOnline.getCustomerEmail());
            customer.setRealname(transactionOnline.getCustomerRealname());
            customer.setCode(customer.getUxid());
            customer.setPhone(transactionOnline.getCustomerPhone());
            customer.setCompany(transactionOnline.getCustomerCompany());
            customer.setAddress1(transactionOnline.getCustomerAddress1());
            customer.setAddress2(transactionOnline.getCustomerAddress2());
            customer.setAddress3(transactionOnline.getCustomerAddress3());
            customer.setAddress4(transactionOnline.getCustomerAddress4());
            customer.setAddress5(transactionOnline.getCustomerAddress5());

            CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
            customerDataSource.open();
            customerDataSource.addEmail(customer);
            customerDataSource.close();

            mTransaction.setNote(transactionOnline.getNote());
            mTransaction.setCustomerUxid(customer.getUxid());
            mTransaction.setCustomerRealname(customer.getRealname());
            mTransaction.setCustomerCode(customer.getCode());
            mTransaction.setCustomerPhone(customer.getPhone());
            mTransaction.setCustomerCompany(customer.getCompany());
            mTransaction.setCustomerEmail(customer.getEmail());
            mTransaction.setCustomerAddress1(customer.getAddress1());
            mTransaction.setCustomerAddress2(customer.getAddress2());
            mTransaction.setCustomerAddress3(customer.getAddress3());
            mTransaction.setCustomerAddress4(customer.getAddress4());
            mTransaction.setCustomerAddress5(customer.getAddress5());

            mTransaction.setShippingRealname(transactionOnline.getShippingRealname());
            mTransaction.setShippingPhone(transactionOnline.getShippingPhone());
            mTransaction.setShippingCompany(transactionOnline.getShippingCompany());
            mTransaction.setShippingEmail(transactionOnline.getShippingEmail());
            mTransaction.setShippingAddress1(transactionOnline.getShippingAddress1());
            mTransaction.setShippingAddress2(transactionOnline.getShippingAddress2());
            mTransaction.setShippingAddress3(transactionOnline.getShippingAddress3());
            mTransaction.setShippingAddress4(transactionOnline.getShippingAddress4());
            mTransaction.setShippingAddress5(transactionOnline.getShippingAddress5());

            String onlineCarts = appSettings.getString("online_carts", "");
            try {
                JSONArray jsCarts = new JSONArray(onlineCarts);

                ProductDataSource productDataSource = new ProductDataSource(mContext);
                productDataSource.open();

                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();

                if (jsCarts.length() > 0) {
                    for (int i = 0; i < jsCarts.length(); i++) {
                        String cartOnlineStr  = jsCarts.getString(i);
                        CartOnline cartOnline = new CartOnline(cartOnlineStr);

                        Product product = productDataSource.infoByUxidMarkUp(cartOnline.getProductUxid());
                        Cart cart = cartDataSource.add(mTransaction, product);
                        if (TextUtils.isEmpty(cart.getProductName()))
                            cart.setProductName(cartOnline.getProductName());
                        cart.setAmount(cartOnline.getAmount());
                        cart.setNote(cartOnline.getNote());
                        cartDataSource.save(cart);
                    }
                }

                cartDataSource.close();
                productDataSource.close();
            } catch (JSONException e) {
            }
        }

        // Carts are reloaded from the database, so the list shows exactly the rows the import
        // stored.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Starts the next sale after closing, paying or saving a draft. A sale parked by
     * openTransaction(String) comes back with DRAFT changed to TEMP. Otherwise a fresh SELL
     * transaction is created with the next number and the current operator.
     */
    public void newTransaction () {
        String sellPrefix = appConfigs.getString("SELL_cfg_prefix", "INV");
        String transactionTemp = appConfigs.getString("transaction_sell_temp", "");

        if (!TextUtils.isEmpty(transactionTemp)) {
            mTransaction = new Transaction(transactionTemp);
            if (mTransaction.getStatus().equals("DRAFT")) {
                mTransaction.setStatus("TEMP");
            }
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("SELL");
            mTransaction.setNumber(appConfigs.getSellNumber(sellPrefix));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // The parked key is removed in both branches, so a parked sale is restored only once.
        appConfigs.delete("transaction_sell_temp");

        // Reset first, so a sale without a customer cannot keep the previous customer's total.
        totalPiutang = 0;
        if (!mTransaction.getStatus().equals("OK") && !TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            totalPiutang = piutangDataSource.totalPiutangCustomerUxid(mTransaction.getCustomerUxid());
            piutangDataSource.close();
        }

        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        mCartList = dataSource.listAllByTransactionUxid(mTransaction.getUxid());
        dataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Empties an unfinished sale in place. Customer, shipping, shipping cost, tax, discount and all
     * cart rows are cleared, but uxid and number are kept, so the same transaction is reused. A
     * finished (OK) sale is never touched here.
     */
    public void cancelTransaction () {
        // Carts are deleted in the database before the list is read again, so the reloaded list
        // normally comes back empty. The discount value, tax percent and shipping cost are zeroed,
        // so updateView adds no extra rows.
        if (!mTransaction.getStatus().equals("OK")) {
            mTransaction.setCustomerUxid("");
            mTransaction.setCustomerRealname("");
            mTransaction.setCustomerCode("");
            mTransaction.setCustomerPhone("");
            mTransaction.setCustomerCompany("");
            mTransaction.setCustomerEmail("");
            mTransaction.setCustomerAddress1("");
            mTransaction.setCustomerAddress2("");
            mTransaction.setCustomerAddress3("");
            mTransaction.setCustomerAddress4("");
            mTransaction.setCustomerAddress5("");

            mTransaction.setShippingRealname("");
            mTransaction.setShippingCode("");
            mTransaction.setShippingPhone("");
            mTransaction.setShippingCompany("");
            mTransaction.setShippingEmail("");
            mTransaction.setShippingAddress1("");
            mTransaction.setShippingAddress2("");
            mTransaction.setShippingAddress3("");
            mTransaction.setShippingAddress4("");
            mTransaction.setShippingAddress5("");
            mTransaction.setShippingCost(0);

            mTransaction.setTaxPercent(0);
            mTransaction.setDiscountValue(0);


            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.deleteByTransactionUxid(mTransaction.getUxid());
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            updateView(mTransaction, mCartList);
        }
    }

    /**
     * The discount exists only on the transaction. Zeroing it and passing the sale through
     * updateView saves the change and drops the discount row from the list.
     */
    public void transactionDiscountDelete () {
        mTransaction.setDiscountValue(0);

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Tax is removed the same way: the percent is zeroed and updateView saves the sale and omits
     * the tax row.
     */
    public void transactionTaxDelete () {
        mTransaction.setTaxPercent(0);

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * A zero shipping cost makes updateView skip the shipping row. The shipping address fields are
     * not touched.
     */
    public void transactionShippingDelete () {
        mTransaction.setShippingCost(0);

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Opens the tunai payment form. On confirmation it saves and tracks the sale, settles piutang
     * if a payment row is present, then opens the follow-up form for printing and sharing.
     */
    public void payTunaiSave () {

        SellBayarTunaiForm sellPayTunaiForm = new SellBayarTunaiForm(mContext);
        sellPayTunaiForm.open(mTransaction, new SellBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {

                // updateView runs first because it saves the paid sale and recomputes
                // piutangPayExists from the returned carts. The check below depends on that fresh
                // value.
                updateView(transaction, carts);
                saveTracking(transaction);

                if (piutangPayExists) {
                    // Only when a BAYAR_PIUTANG row was paid are all of the customer's piutang
                    // entries settled.
                    piutangBayarAll(transaction);
                }

                SellBayarTunaiBackForm sellBayarTunaiBackForm = new SellBayarTunaiBackForm(mContext);
                // The follow-up form offers invoice, delivery note, receipt print, digital receipt
                // and email. Closing it starts the next sale.
                sellBayarTunaiBackForm.open(mTransaction, new SellBayarTunaiBackForm.OnFinish() {
                    @Override
                    public void onPrintInvoice() {
                        invoicePrint();
                    }

                    @Override
                    public void onPrintSuratJalan() {
                        suratJalanPrint();
                    }

                    @Override
                    public void onPrint() {
                        transactionPrint();
                    }

                    @Override
                    public void onShare() {
                        ReceiptForm receiptForm = new ReceiptForm(mContext);
                        receiptForm.open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }

                    @Override
                    public void onEmail() {
                        transactionEmailPDF();
                    }

                    @Override
                    public void onClose() {
                        newTransaction();

                        // 500 ms after the next sale loads, a count is added under key "OnSaveTrs"
                        // with trigger 3. Every third close then tries to show an ad; other closes
                        // run the backup check.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAds("OnSaveTrs", 3);
                            }
                        }, 500);
                    }
                });

            }
        });
    }

    /**
     * Opens the kredit payment form, which works like the tunai flow but never settles piutang.
     */
    public void payKreditSave () {

        // This check runs before the customer check. A cart with a piutang payment row is refused
        // even when a customer is set.
        if (piutangPayExists) {
            Toast.makeText(mContext, "Pembayaran Piutang tidak boleh disimpan secara Kredit", Toast.LENGTH_SHORT).show();
            return;
        }

        // Kredit needs a customer. Without one, the user only gets a toast.
        if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            SellBayarKreditForm sellPayKreditForm = new SellBayarKreditForm(mContext);
            sellPayKreditForm.open(mTransaction, new SellBayarKreditForm.OnPay() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {

                    updateView(transaction, carts);
                    saveTracking(transaction);

                    SellBayarKreditBackForm sellBayarKreditBackForm = new SellBayarKreditBackForm(mContext);
                    sellBayarKreditBackForm.open(mTransaction, new SellBayarKreditBackForm.OnFinish() {
                        @Override
                        public void onPrintInvoice() {
                            invoicePrint();
                        }

                        @Override
                        public void onPrintSuratJalan() {
                            suratJalanPrint();
                        }

                        @Override
                        public void onPrint() {
                            transactionPrint();
                        }

                        @Override
                        public void onShare() {
                            ReceiptForm receiptForm = new ReceiptForm(mContext);
                            receiptForm.open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                                @Override
                                public void onClose() {

                                }
                            });
                        }

                        @Override
                        public void onEmail() {
                            transactionEmailPDF();
                        }

                        @Override
                        public void onClose() {
                            newTransaction();

                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAds("OnSaveTrs", 3);
                                }
                            }, 500);
                        }
                    });
                }
            });
        } else {
            Toast.makeText(mContext, "Pilih dulu customernya", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After the draft form responds, newTransaction loads the parked sale or a fresh one.
     * checkAutoBackup may then start a backup.
     */
    public void draftSave () {
        SellDraftForm sellDraftForm = new SellDraftForm(mContext);
        sellDraftForm.open(mTransaction, new SellDraftForm.OnDraft() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                newTransaction();
                checkAutoBackup();
            }
        });
    }

    /**
     * Loads the customer by uxid and copies the record onto the sale.
     */
    public void customerSet (String customerUxid) {
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        Customer customer = customerDataSource.infoByUxid(customerUxid);
        customerDataSource.close();

        mTransaction.setCustomerUxid(customer.getUxid());
        mTransaction.setCustomerRealname(customer.getRealname());
        mTransaction.setCustomerCode(customer.getCode());
        mTransaction.setCustomerPhone(customer.getPhone());
        mTransaction.setCustomerCompany(customer.getCompany());
        mTransaction.setCustomerEmail(customer.getEmail());
        mTransaction.setCustomerAddress1(customer.getAddress1());
        mTransaction.setCustomerAddress2(customer.getAddress2());
        mTransaction.setCustomerAddress3(customer.getAddress3());
        mTransaction.setCustomerAddress4(customer.getAddress4());
        mTransaction.setCustomerAddress5(customer.getAddress5());

        // Shipping details are overwritten with the customer's details, replacing any shipping
        // address entered earlier. The shipping code and cost are left as they were.
        mTransaction.setShippingRealname(mTransaction.getCustomerRealname());
        mTransaction.setShippingPhone(mTransaction.getCustomerPhone());
        mTransaction.setShippingCompany(mTransaction.getCustomerCompany());
        mTransaction.setShippingEmail(mTransaction.getCustomerEmail());
        mTransaction.setShippingAddress1(mTransaction.getCustomerAddress1());
        mTransaction.setShippingAddress2(mTransaction.getCustomerAddress2());
        mTransaction.setShippingAddress3(mTransaction.getCustomerAddress3());
        mTransaction.setShippingAddress4(mTransaction.getCustomerAddress4());
        mTransaction.setShippingAddress5(mTransaction.getCustomerAddress5());

        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        mCartList = dataSource.listAllByTransactionUxid(mTransaction.getUxid());
        dataSource.close();

        // updateView re-stamps every cart with the new customer. The piutang total is read
        // afterwards, for the uxid given, whatever the sale's status. The cart menu uses it on its
        // next tap.
        updateView(mTransaction, mCartList);

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        totalPiutang = piutangDataSource.totalPiutangCustomerUxid(customerUxid);
        piutangDataSource.close();
    }

    /**
     * Removes the customer and everything tied to the customer: the piutang total, the customer
     * and shipping address fields, and any BAYAR_PIUTANG rows.
     */
    public void customerClear () {

        totalPiutang = 0;

        mTransaction.setCustomerUxid("");
        mTransaction.setCustomerRealname("");
        mTransaction.setCustomerCode("");
        mTransaction.setCustomerPhone("");
        mTransaction.setCustomerCompany("");
        mTransaction.setCustomerEmail("");
        mTransaction.setCustomerAddress1("");
        mTransaction.setCustomerAddress2("");
        mTransaction.setCustomerAddress3("");
        mTransaction.setCustomerAddress4("");
        mTransaction.setCustomerAddress5("");

        // Shipping fields are copied from the customer fields that were just blanked, so they end
        // up blank too. The shipping code is not touched.
        mTransaction.setShippingRealname(mTransaction.getCustomerRealname());
        mTransaction.setShippingPhone(mTransaction.getCustomerPhone());
        mTransaction.setShippingCompany(mTransaction.getCustomerCompany());
        mTransaction.setShippingEmail(mTransaction.getCustomerEmail());
        mTransaction.setShippingAddress1(mTransaction.getCustomerAddress1());
        mTransaction.setShippingAddress2(mTransaction.getCustomerAddress2());
        mTransaction.setShippingAddress3(mTransaction.getCustomerAddress3());
        mTransaction.setShippingAddress4(mTransaction.getCustomerAddress4());
        mTransaction.setShippingAddress5(mTransaction.getCustomerAddress5());

        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        mCartList = dataSource.listAllByTransactionUxid(mTransaction.getUxid());

        // Piutang payment rows need a customer, so they are deleted here. The loop walks the list
        // loaded before the deletions, and the list is reloaded afterwards.
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            if (cart.getProductType().equals("BAYAR_PIUTANG"))
                dataSource.deleteByUxid(cart.getUxid());
        }

        mCartList = dataSource.listAllByTransactionUxid(mTransaction.getUxid());
        dataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * A finished sale is closed after a confirm dialog, and the next sale starts; the finished one
     * stays stored. An unfinished sale is instead emptied through cancelTransaction, keeping its
     * uxid and number.
     */
    public void transactionClose () {
        if (mTransaction.getStatus().equals("OK")) {
            Confirm confirm = new Confirm(mContext);
            confirm.open("Tutup transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    newTransaction();
                }

                @Override
                public void onNo() {

                }
            });
        } else {
            Confirm confirm = new Confirm(mContext);
            confirm.open("Batalkan transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    cancelTransaction();
                }

                @Override
                public void onNo() {

                }
            });
        }
    }

    public void transactionPrint() {
        // The message carries only a type and a name, so the sale and its carts are written to
        // settings under "transaction" and "carts" before it is sent. They are written even when
        // the total is zero and only a toast follows.
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PRINT");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation about the printer connection, then writes the same "transaction" and
     * "carts" payload and sends PRINT with name INVOICE. Unlike transactionPrint, there is no
     * total check here.
     */
    public void invoicePrint() {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Pastikan OTG telah terhubung ke Printer LX-310. Yakin print Invoice ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                appSettings.saveString("transaction", mTransaction.getString());

                JSONArray jsCarts = new JSONArray();
                for (int i = 0; i < mCartList.size(); i ++) {
                    jsCarts.put(mCartList.get(i).toJSON());
                }
                appSettings.saveString("carts", jsCarts.toString());

                AppMessage message = new AppMessage();
                message.setType("PRINT");
                message.setName("INVOICE");
                AppMessageSender messageSender = new AppMessageSender(mContext);
                messageSender.send(message);
            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Same confirm-then-send flow as invoicePrint, but the message name is SURAT_JALAN.
     */
    public void suratJalanPrint() {
        Confirm confirm = new Confirm(mContext);
        confirm.open("Pastikan OTG telah terhubung ke Printer LX-310. Yakin print Surat Jalan ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                appSettings.saveString("transaction", mTransaction.getString());

                JSONArray jsCarts = new JSONArray();
                for (int i = 0; i < mCartList.size(); i ++) {
                    jsCarts.put(mCartList.get(i).toJSON());
                }
                appSettings.saveString("carts", jsCarts.toString());

                AppMessage message = new AppMessage();
                message.setType("PRINT");
                message.setName("SURAT_JALAN");
                AppMessageSender messageSender = new AppMessageSender(mContext);
                messageSender.send(message);
            }

            @Override
            public void onNo() {

            }
        });
    }

    /**
     * Builds a plain-text address label locally: recipient from the shipping fields, sender from
     * the login's store details. It stores the text under "PRINT_DATA" and sends PRINT with name
     * DATA.
     */
    public void addressPrint() {

        // Line width in characters, default 32. It is passed to every doubleLine and center call
        // so the rules match the printer width.
        int printDigit = appSettings.getInteger("printDigit", 32);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PrintUtils.doubleLine(printDigit) + "\n");
        stringBuilder.append("KEPADA : "+ "\n");

        String line;
        line = mTransaction.getShippingRealname() +" "+ mTransaction.getShippingCompany();
        stringBuilder.append(line + "\n");
        // Empty shipping address lines, phone and email are skipped, so the label has no blank
        // lines in the recipient block.
        if (!TextUtils.isEmpty(mTransaction.getShippingAddress1()))
            stringBuilder.append(mTransaction.getShippingAddress1() + "\n");
        if (!TextUtils.isEmpty(mTransaction.getShippingAddress2()))
            stringBuilder.append(mTransaction.getShippingAddress2() + "\n");
        if (!TextUtils.isEmpty(mTransaction.getShippingAddress3()))
            stringBuilder.append(mTransaction.getShippingAddress3() + "\n");
        if (!TextUtils.isEmpty(mTransaction.getShippingAddress4()))
            stringBuilder.append(mTransaction.getShippingAddress4() + "\n");
        if (!TextUtils.isEmpty(mTransaction.getShippingAddress5()))
            stringBuilder.append(mTransaction.getShippingAddress5() + "\n");
        if (!TextUtils.isEmpty(mTransaction.getShippingPhone())) {
            line = "Telp. "+ mTransaction.getShippingPhone();
            stringBuilder.append(line + "\n");
        }
        if (!TextUtils.isEmpty(mTransaction.getShippingEmail())) {
            line = "Email "+ mTransaction.getShippingEmail();
            stringBuilder.append(line + "\n");
        }

        stringBuilder.append(PrintUtils.doubleLine(printDigit) + "\n");
        stringBuilder.append(PrintUtils.doubleLine(printDigit) + "\n");

        stringBuilder.append("PENGIRIM : "+ "\n");
        stringBuilder.append(loginDetail.getStoreName() + "\n");
        if (!TextUtils.isEmpty(loginDetail.getStoreAddress1())) {
            stringBuilder.append(loginDetail.getStoreAddress1() + "\n");
            if (!TextUtils.isEmpty(loginDetail.getStoreAddress2())) {
                stringBuilder.append(loginDetail.getStoreAddress2() + "\n");
            }
            if (!TextUtils.isEmpty(loginDetail.getStoreAddress3())) {
                stringBuilder.append(loginDetail.getStoreAddress3() + "\n");
            }
            if (!TextUtils.isEmpty(loginDetail.getStoreAddress4())) {
                stringBuilder.append(loginDetail.getStoreAddress4() + "\n");
            }
            if (!TextUtils.isEmpty(loginDetail.getStoreAddress5())) {
                stringBuilder.append(loginDetail.getStoreAddress5() + "\n");
            }
        } else {
            stringBuilder.append(loginDetail.getStoreAddress() + "\n");
        }
        stringBuilder.append(loginDetail.getStorePhone() + "\n");

        stringBuilder.append(PrintUtils.doubleLine(printDigit) + "\n");


        // A fixed credit line is added unless the "iapremovewatermark" flag is set.
        if (!appSettings.getBoolean("iapremovewatermark", false)) {
            stringBuilder.append("Powered By Kasir Toko Portable" + "\n");
        }
        // Three centred blank lines end the text.
        stringBuilder.append(PrintUtils.center(" ", printDigit) + "\n");
        stringBuilder.append(PrintUtils.center(" ", printDigit) + "\n");
        stringBuilder.append(PrintUtils.center(" ", printDigit) + "\n");


        // This local AppSettings hides the field for the rest of the method. Both are built from
        // mContext.
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("PRINT_DATA", stringBuilder.toString());

        AppMessage message = new AppMessage();
        message.setType("PRINT");
        message.setName("DATA");
        AppMessageSender messageSender = new AppMessageSender(mContext);
        messageSender.send(message);

    }

    /**
     * Writes the sale and carts to settings, then sends EMAIL_XLS with name TRANSACTION, but only
     * when the total is above zero.
     */
    public void transactionEmailXLS () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("EMAIL_XLS");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same payload as the email variant. It sends type XLS and shows the empty-cart toast when the
     * total is zero.
     */
    public void transactionXLS () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("XLS");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Also used by the follow-up forms after payment. It sends EMAIL_PDF once the payload is
     * stored and the total is above zero.
     */
    public void transactionEmailPDF () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("EMAIL_PDF");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the payload and sends type PDF with name TRANSACTION when the total is above zero.
     */
    public void transactionPDF () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PDF");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used for unfinished sales too, since the share popup offers penawaran entries whatever the
     * status. It sends PENAWARAN_EMAIL_PDF when the total is above zero.
     */
    public void penawaranEmailPDF () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PENAWARAN_EMAIL_PDF");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the payload and sends PENAWARAN_PDF when the total is above zero; otherwise it shows
     * a toast.
     */
    public void penawaranPDF () {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsCarts = new JSONArray();
        for (int i = 0; i < mCartList.size(); i ++) {
            jsCarts.put(mCartList.get(i).toJSON());
        }
        appSettings.saveString("carts", jsCarts.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PENAWARAN_PDF");
            message.setName("TRANSACTION");
            AppMessageSender messageSender = new AppMessageSender(mContext);
            messageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one row carrying the customer's whole piutang total. The sale is refreshed from the
     * database and passed to updateView, which then sets piutangPayExists because a customer is
     * present.
     */
    public void cartAddPiutang () {
        if (totalPiutang > 0) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.addPiutang(mTransaction, totalPiutang);
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            Transaction transaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(transaction, carts);
        }
    }

    /**
     * Adds the product and redraws, then opens the edit form for the new row. After the edit it
     * reopens a chooser, so products can be added one after another until the user closes the
     * chooser.
     */
    public void cartAddProduct (Product product, final String categoryName) {
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        final Cart cart = cartDataSource.add(mTransaction, product);
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The transaction returned by refresh, not mTransaction, goes into updateView, so the
        // saved sale reflects the row just added.
        Transaction transaction = transactionDataSource.refresh(mTransaction);
        transactionDataSource.close();

        updateView(transaction, carts);

        // Customer data is set on the row returned by add, which is not among the list objects
        // updateView stamped. The edit form then receives it with the customer.
        if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
            cart.setCustomerUxid(mTransaction.getCustomerUxid());
            cart.setCustomerRealname(mTransaction.getCustomerRealname());
        }

        SellCartEditForm sellCartEditForm = new SellCartEditForm(mContext);
        sellCartEditForm.open(cart, new SellCartEditForm.OnEdit() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {

                updateView(transaction, carts);

                final Handler handler = new Handler();
                // After a 200 ms pause: a category pick reopens the same category; voice mode
                // reopens the speech prompt; otherwise the full product list opens. Each path
                // leads back into this method.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!TextUtils.isEmpty(categoryName)) {
                            SellProductSelectModal selectModal = new SellProductSelectModal(mContext);
                            selectModal.open(categoryName, new SellProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, categoryName);
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        } else {
                            if (onVoice)
                                promptSpeechInput();
                            else {
                                SellProductSelectModal selectModal = new SellProductSelectModal(mContext);
                                selectModal.open(new SellProductSelectModal.OnSelect() {
                                    @Override
                                    public void onClick(Product product) {
                                        cartAddProduct(product, "");
                                    }

                                    @Override
                                    public void onClose() {

                                    }
                                });
                            }
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Looks up a camera-scanned code. A known product is added with a success sound and the edit
     * form; an unknown code gets a toast and an error sound. Either way the scanner reopens 1000
     * ms later.
     */
    public void cartAddBarcode (String code) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        // Both lookups run in one open session. The product is used only when existsByCode
        // reported a match.
        boolean productExists = productDataSource.existsByCode(code);
        Product product = productDataSource.infoByCodeMarkUp(code);
        productDataSource.close();

        if (productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            final Cart cart = cartDataSource.add(mTransaction, product);
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            Transaction transaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(transaction, carts);
            playOk();

            // As in cartAddProduct, the returned row gets the customer before it goes to the edit
            // form.
            if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
                cart.setCustomerUxid(mTransaction.getCustomerUxid());
                cart.setCustomerRealname(mTransaction.getCustomerRealname());
            }

            SellCartEditForm sellCartEditForm = new SellCartEditForm(mContext);
            sellCartEditForm.open(cart, new SellCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {

                    updateView(transaction, carts);

                    final Handler handler = new Handler();
                    // The camera scanner reopens after the edit. Scanning continues until the user
                    // leaves the scanner without a code.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                            barcodeScanner.open("FragmentSell", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String code) {
                                    cartAddBarcode(code);
                                }
                            });
                        }
                    }, 1000);

                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            // An unknown code does not end the loop: the scanner reopens after the same 1000 ms
            // pause.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                    barcodeScanner.open("FragmentSell", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String code) {
                            cartAddBarcode(code);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Same flow as cartAddBarcode, but every retry reopens the external-scanner form instead of
     * the camera.
     */
    public void cartAddExtBarcode (String code) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByCode(code);
        Product product = productDataSource.infoByCodeMarkUp(code);
        productDataSource.close();

        if (productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            final Cart cart = cartDataSource.add(mTransaction, product);
            LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            Transaction transaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(transaction, carts);
            playOk();

            if (!TextUtils.isEmpty(mTransaction.getCustomerUxid())) {
                cart.setCustomerUxid(mTransaction.getCustomerUxid());
                cart.setCustomerRealname(mTransaction.getCustomerRealname());
            }

            SellCartEditForm sellCartEditForm = new SellCartEditForm(mContext);
            sellCartEditForm.open(cart, new SellCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {

                    updateView(transaction, carts);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BarcodeDeviceForm barcodeDeviceForm = new BarcodeDeviceForm(mContext);
                            barcodeDeviceForm.open(new BarcodeDeviceForm.OnBarcode() {
                                @Override
                                public void onScan(String code) {
                                    cartAddExtBarcode(code);
                                }
                            });
                        }
                    }, 1000);

                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BarcodeDeviceForm barcodeDeviceForm = new BarcodeDeviceForm(mContext);
                    barcodeDeviceForm.open(new BarcodeDeviceForm.OnBarcode() {
                        @Override
                        public void onScan(String code) {
                            cartAddExtBarcode(code);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Shows a bottom sheet for one list row. Product (BARANG) and service (JASA) rows get the
     * sheet with info, BAYAR_PIUTANG rows their own sheet, and all other types the plain one.
     * Actions then branch on the row type.
     */
    private void option(final Cart cart) {
        final Activity activity = getActivity();

        int menuResource = R.menu.sheet_cart;
        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA"))
            menuResource = R.menu.sheet_cart_with_info;

        if (cart.getProductType().equals("BAYAR_PIUTANG"))
            menuResource = R.menu.sheet_cart_bayar_piutang;

        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(menuResource).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // BARANG, JASA and BAYAR_PIUTANG rows are deleted from the database after a
                    // confirm dialog. The list-only TAX, SHIPPING and DISCOUNT rows instead zero
                    // their transaction field. Any other type is deleted at once, without a
                    // dialog.
                    case R.id.delete:
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus produk "+ cart.getProductName() + " dari daftar belanja ?", new Confirm.OnConfirm() {

                                @Override
                                public void onYes() {
                                    CartDataSource cartDataSource = new CartDataSource(mContext);
                                    cartDataSource.open();
                                    cartDataSource.deleteByUxid(cart.getUxid());
                                    mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                    cartDataSource.close();

                                    updateView(mTransaction, mCartList);
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else {
                            if (cart.getProductType().equals("BAYAR_PIUTANG")) {
                                Confirm confirm = new Confirm(mContext);
                                confirm.open("Yakin ingin hapus "+ cart.getProductName() + " ?", new Confirm.OnConfirm() {

                                    @Override
                                    public void onYes() {
                                        CartDataSource cartDataSource = new CartDataSource(mContext);
                                        cartDataSource.open();
                                        cartDataSource.deleteByUxid(cart.getUxid());
                                        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                        cartDataSource.close();

                                        updateView(mTransaction, mCartList);
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                });
                            } else {
                                if (cart.getProductType().equals("TAX")) {
                                    Confirm confirm = new Confirm(mContext);
                                    confirm.open("Yakin ingin hapus pajak ?", new Confirm.OnConfirm() {
                                        @Override
                                        public void onYes() {
                                            transactionTaxDelete();
                                        }

                                        @Override
                                        public void onNo() {

                                        }
                                    });
                                } else {
                                    if (cart.getProductType().equals("SHIPPING")) {
                                        Confirm confirm = new Confirm(mContext);
                                        confirm.open("Yakin ingin hapus biaya pengiriman ?", new Confirm.OnConfirm() {
                                            @Override
                                            public void onYes() {
                                                transactionShippingDelete();
                                            }

                                            @Override
                                            public void onNo() {

                                            }
                                        });
                                    } else {
                                        if (cart.getProductType().equals("DISCOUNT")) {
                                            Confirm confirm = new Confirm(mContext);
                                            confirm.open("Yakin ingin hapus diskon ?", new Confirm.OnConfirm() {
                                                @Override
                                                public void onYes() {
                                                    transactionDiscountDelete();
                                                }

                                                @Override
                                                public void onNo() {

                                                }
                                            });
                                        } else {
                                            CartDataSource cartDataSource = new CartDataSource(mContext);
                                            cartDataSource.open();
                                            cartDataSource.deleteByUxid(cart.getUxid());
                                            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                            cartDataSource.close();

                                            updateView(mTransaction, mCartList);
                                        }

                                    }
                                }
                            }
                        }

                    break;
                    // Product and service rows open the cart edit form. Tax, shipping and discount
                    // rows open their transaction forms. Rows of other types, including
                    // BAYAR_PIUTANG, do nothing on edit.
                    case R.id.edit: {
                        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                            mCartEdit = cart;
                            SellCartEditForm sellCartEditForm = new SellCartEditForm(mContext);
                            sellCartEditForm.open(mCartEdit, new SellCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                    updateView(transaction, carts);
                                }
                            });
                        } else {
                            if (cart.getProductType().equals("TAX")) {
                                SellTaxForm sellTaxForm = new SellTaxForm(mContext);
                                sellTaxForm.open(mTransaction, new SellTaxForm.OnTax() {
                                    @Override
                                    public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                        updateView(transaction, carts);
                                    }
                                });
                            } else {
                                if (cart.getProductType().equals("SHIPPING")) {
                                    SellShippingForm sellShippingForm = new SellShippingForm(mContext);
                                    sellShippingForm.edit(mTransaction, new SellShippingForm.OnShipping() {
                                        @Override
                                        public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                            updateView(transaction, carts);
                                        }
                                    });
                                } else {
                                    if (cart.getProductType().equals("DISCOUNT")) {
                                        new SellDiscountForm(mContext).open(mTransaction, new SellDiscountForm.OnDiscount() {
                                            @Override
                                            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                                updateView(transaction, carts);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // The product is reloaded by the row's product uxid, so the info form shows
                    // the catalogue record rather than the cart copy.
                    case R.id.info: {
                        ProductDataSource productDataSource = new ProductDataSource(mContext);
                        productDataSource.open();
                        Product product = productDataSource.infoByUxid(cart.getProductUxid());
                        productDataSource.close();

                        ProductInfoForm productInfoForm = new ProductInfoForm(mContext);
                        productInfoForm.open(product);
                    }
                    break;
                }
            }
        }).show();
    }

    /**
     * Plays the asset "ok.mp3" once. The player is released when playback completes, or at once if
     * any setup step throws.
     */
    private void playOk () {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor file = mContext.getAssets().openFd("ok.mp3");
            mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The asset descriptor is closed once setDataSource has taken the data, before prepare
            // runs.
            file.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Same one-shot playback as playOk, using the asset "error.mp3" for unknown barcodes.
     */
    private void playError () {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor file = mContext.getAssets().openFd("error.mp3");
            mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            file.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Starts the backup activity when auto backup is on (default true) and the transaction row
     * count is a multiple of the interval (default 50). For example, 100 rows with interval 50
     * triggers a backup; 101 rows does not.
     */
    private void checkAutoBackup () {
        int configs_backup_interval = appSettings.getInteger("configs_backup_interval", 50);
        if (appSettings.getBoolean("configs_backup_auto", true)) {

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            int trsCount = transactionDataSource.rowCount();
            transactionDataSource.close();

            if(trsCount % configs_backup_interval == 0) {
                Intent backupIntent = new Intent(mContext, GoogleDriveBackupActivity.class);
                startActivity(backupIntent);

                // After the backup activity is started, the "excel" and "pdf" folders of the app
                // directory are emptied.
                AppDir appDir = new AppDir("KasirToko");
                appDir.emptyAllFileAtDir("excel");
                appDir.emptyAllFileAtDir("pdf");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when there is an active network that is connected or connecting. No active
     * network gives false.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void saveTracking (Transaction transaction) {
        String strLat = appSettings.getString("USER_LATITUDE", "0");
        String strLon = appSettings.getString("USER_LONGITUDE", "0");

        // Skips tracking when the stored latitude and longitude strings are equal, as with both
        // "0" defaults when no location was saved.
        if(!strLat.equals(strLon)) {
            // The tracking row copies the sale's type, uxid, value, profit, date parts, timestamp
            // and note, along with the stored coordinates.
            Tracking tracking = new Tracking();
            tracking.setType(transaction.getType());
            tracking.setReferenceUxid(transaction.getUxid());
            tracking.setValue(transaction.getValue());
            tracking.setProfit(transaction.getProfit());

            tracking.setDay(transaction.getDay());
            tracking.setMonth(transaction.getMonth());
            tracking.setYear(transaction.getYear());
            tracking.setDate(transaction.getDate());
            tracking.setTimestamp(transaction.getTimestamp());

            tracking.setNote(transaction.getNote());

            tracking.setLatitude(strLat);
            tracking.setLongitude(strLon);

            TrackingDataSource trackingDataSource = new TrackingDataSource(mContext);
            trackingDataSource.open();
            trackingDataSource.save(tracking);
            trackingDataSource.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start countdown when returning to the app
        if (mAppIsInProgress) {
            resumeAds(mTimerMillisecondsAds);
        }
    }

    /**
     * mTimerMillisecondsAds keeps the last tick's value after the cancel, so onResume can continue
     * from it.
     */
    @Override
    public void onPause() {
        mCountDownTimerAds.cancel();
        super.onPause();
    }

    /**
     * Cancels any running timer before building a new one, so at most one countdown from this
     * method is live. Each 50 ms tick records the remaining time.
     */
    private void createTimerAds(long milliseconds) {
        if (mCountDownTimerAds != null) {
            mCountDownTimerAds.cancel();
        }
        mCountDownTimerAds = new CountDownTimer(milliseconds, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimerMillisecondsAds = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                mAppIsInProgress = false;
            }
        };
    }

    /**
     * Shows the ad only when one has finished loading; otherwise nothing appears.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Requests an ad only if none is loading or loaded, which avoids duplicate requests. It always
     * restarts the 3000 ms countdown.
     */
    private void initAds () {
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        resumeAds(APP_LENGTH_MILLISECONDS);
    }

    /**
     * Marks the countdown as running, builds a fresh timer for the given time, and starts it.
     */
    private void resumeAds(long milliseconds) {
        mAppIsInProgress = true;
        mTimerMillisecondsAds = milliseconds;
        createTimerAds(mTimerMillisecondsAds);
        mCountDownTimerAds.start();
    }

    /**
     * Returns true if any one of the eight purchase flags is set. Each flag defaults to false.
     */
    private boolean isPremiumUser() {
        return (
                appSettings.getBoolean("iapuserdonation", false) ||
                        appSettings.getBoolean("iapremovewatermark", false) ||
                        appSettings.getBoolean("iapratingproduct", false) ||
                        appSettings.getBoolean("iapratingcustomer", false) ||
                        appSettings.getBoolean("iapratingsupplier", false) ||
                        appSettings.getBoolean("iapstocklimit", false) ||
                        appSettings.getBoolean("iapetalase", false) ||
                        appSettings.getBoolean("iapinvoiceprint", false)
        );
    }

    /**
     * For non-premium users, a per-key counter is stored and incremented. When the count is a
     * multiple of trigger, an ad is shown if online; otherwise the backup check runs. With trigger
     * 3, counts 4 and 5 run checkAutoBackup and count 6 tries the ad. Premium users always get the
     * backup check.
     */
    private void showAds(String key, int trigger) {
        if (!isPremiumUser()) {
            int clickAdsTriggerCount = appSettings.getInteger("click_ads_trigger_count_" + key, 0);
            clickAdsTriggerCount++;
            appSettings.saveInteger("click_ads_trigger_count_" + key, clickAdsTriggerCount);

            if (clickAdsTriggerCount % trigger == 0) {
                if (isOnline(mContext)) {
                    Toast.makeText(mContext, "Silahkan beli salah satu Fitur Tambahan agar tidak muncul iklan", Toast.LENGTH_SHORT).show();
                    showInterstitial();
                }
            } else {
                checkAutoBackup();
            }

        } else {
            checkAutoBackup();
        }
    }

    /**
     * For each piutang of the sale's customer, saves a payment equal to its saldo, dated like the
     * sale. It then writes the payment total back through setBayar.
     */
    private void piutangBayarAll (Transaction _transaction) {

        if (!TextUtils.isEmpty(_transaction.getCustomerUxid())) {
            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();

            LinkedList<Piutang> piutangs = piutangDataSource.listAllByCustomerUxid(_transaction.getCustomerUxid());

            PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
            piutangBayarDataSource.open();
            for (int q = 0; q < piutangs.size(); q++) {
                Piutang piutang = piutangs.get(q);

                PiutangBayar piutangBayar = new PiutangBayar();
                piutangBayar.setNilai(piutang.getSaldo());
                piutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                piutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());
                piutangBayar.setPiutangUxid(piutang.getUxid());

                piutangBayar.setDay(_transaction.getDay());
                piutangBayar.setMonth(_transaction.getMonth());
                piutangBayar.setYear(_transaction.getYear());
                piutangBayar.setDate(_transaction.getDate());
                piutangBayar.setTimestamp(_transaction.getTimestamp());
                piutangBayarDataSource.save(piutangBayar);

                // The total is read after the save, so it includes the new payment. For example,
                // with 20000 already paid and saldo 30000, a 30000 payment is stored and setBayar
                // receives 50000.
                double paid = piutangBayarDataSource.totalPiutangBayar(piutang.getUxid());
                piutangDataSource.setBayar(piutang.getUxid(), paid);

            }
            piutangBayarDataSource.close();
            piutangDataSource.close();
        }
    }

    /**
     * Starts free-form speech recognition in the default locale. If no recogniser activity exists,
     * the user gets a toast and nothing else happens.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ucapkan nama produk");

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(mContext, "Maaf android anda tidak support perintah suara", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Only a successful result with data is used, and only the first phrase is taken.
                // Anything else turns voice mode off.
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String phraseSpoken = result.get(0);

                    onVoice = true;
                    SellProductSelectModal modal = new SellProductSelectModal(mContext);
                    // The phrase becomes a product search. Closing the search reopens the speech
                    // prompt, so the voice loop continues until recognition is cancelled.
                    modal.search(phraseSpoken, new SellProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            cartAddProduct(product, "");
                        }

                        @Override
                        public void onClose() {
                            promptSpeechInput();
                        }
                    });

                }else {
                    onVoice = false;
                }
                break;
            }

        }
    }
}
