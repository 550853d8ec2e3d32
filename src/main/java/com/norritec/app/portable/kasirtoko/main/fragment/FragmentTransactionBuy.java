/*
 * Runs the purchase screen of a point-of-sale app. It holds one open purchase transaction in
 * mTransaction and its stored cart lines in mCartList, and edits them through popup menus, modal
 * forms, barcode scanners and speech input. Nearly every change ends in updateView, which saves
 * the transaction, rebuilds the list adapter from the cart lines plus discount, tax and shipping
 * rows, and stores the transaction string so openTransaction can restore it on the next visit.
 * Status "OK" marks a finished purchase and blocks most editing, while "TEMP" and "DRAFT" swap
 * when a queued purchase is parked or brought back. Export, print and email actions write the data
 * into AppSettings keys and then broadcast an AppMessage that carries only a type and a name.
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
import com.norritec.app.portable.kasirtoko.adapter.BuyCartAdapter;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.BarcodeDeviceForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyBayarKreditBackForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyBayarKreditForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyBayarTunaiBackForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyBayarTunaiForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyCartEditForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyDataDraftPage;
import com.norritec.app.portable.kasirtoko.main.controller.BuyDataOkBySupplierPage;
import com.norritec.app.portable.kasirtoko.main.controller.BuyDataOkPage;
import com.norritec.app.portable.kasirtoko.main.controller.BuyDiscountForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyDraftForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyProductSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.BuySettingForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyShippingForm;
import com.norritec.app.portable.kasirtoko.main.controller.BuyTaxForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategorySelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.ProductInfoForm;
import com.norritec.app.portable.kasirtoko.main.controller.ReceiptForm;
import com.norritec.app.portable.kasirtoko.main.controller.SupplierForm;
import com.norritec.app.portable.kasirtoko.main.controller.SupplierSelectModal;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment that keeps its working state in fields shared by all listeners. onCreate reads the
 * arguments, onCreateView builds the views and popups and schedules the first load, and every
 * later action goes through the methods below it. Most of those methods end in updateView.
 */
public class FragmentTransactionBuy extends Fragment {

    /**
     * Builds and returns a fresh fragment and does not change the one it is called on. The uxid is
     * stored in the arguments under "transaction_uxid", the key onCreate reads back, so the caller
     * has to attach the returned instance and not this one.
     */
    public FragmentTransactionBuy open(String transactionUxid) {
        FragmentTransactionBuy fragmentSell = new FragmentTransactionBuy();
        Bundle args = new Bundle();
        args.putString("transaction_uxid", transactionUxid);
        fragmentSell.setArguments(args);
        return fragmentSell;
    }

    /**
     * Activity context, set in onCreate and set again in onCreateView. Data sources, forms, modals
     * and toasts all use it.
     */
    Context mContext;
    AppConfigs appConfigs;
    AppSettings appSettings;
    /**
     * Starts as a blank Transaction so that the header setText calls in onCreateView, and any
     * early listener, have an object to read before the delayed load replaces it.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Holds only the cart lines read from CartDataSource for the current transaction uxid. The
     * discount, tax and shipping rows that updateView adds exist only in the adapter, so the
     * "carts" JSON written by the export methods never contains them.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();
    BuyCartAdapter buyCartAdapter;
    /**
     * Cart row last chosen for editing from the bottom sheet in option(). It is reassigned on each
     * edit.
     */
    Cart mCartEdit = new Cart();
    TextView txtTransactionUxid;
    TextView txtTransactionNumber;
    TextView txtTransactionDate;
    TextView txtTransactionSupplierRealname;
    TextView txtTransactionTotal;
    ProgressView progressView;

    /**
     * True only when onCreate finds a usable transaction uxid in the arguments. It decides which
     * openTransaction overload the delayed load calls.
     */
    boolean isOpen=false;
    /**
     * Defaults to an empty LoginDetail when no "login_detail" setting exists. The supplier popup,
     * the report popup and the operator fields all read its rights, type and operator values.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Uxid passed in through open(). It is only read when isOpen is true.
     */
    String mTransactionUxidOpen = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // appConfigs and appSettings are created here because onCreateView reads appSettings at
        // once, and onCreate always runs before it.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appConfigs = new AppConfigs(mContext);
        appSettings = new AppSettings(mContext);

        Bundle args = this.getArguments();
        if (args != null) {
            if(args.containsKey("transaction_uxid")) {
                String uxid = args.getString("transaction_uxid", "");
                // A uxid of length 0 or 1, for example "" or "X", is ignored. isOpen then stays
                // false and the fragment restores the last open transaction instead.
                if (uxid.length() > 1) {
                    mTransactionUxidOpen = uxid;
                    isOpen = true;
                }
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The context is taken again here, so the later code uses the activity the view is being
        // attached to.
        mContext = getActivity();

        // The string "false" is the marker for "no login stored". Any other value is parsed as a
        // LoginDetail.
        String temp = appSettings.getString("login_detail", "false");
        if(!temp.equals("false")) {
            loginDetail = new LoginDetail(temp);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Pembelian");
        // The layout is inflated without attaching it; the fragment system adds it to the
        // container itself.
        View rootView = inflater.inflate(R.layout.f_fragment_transaction_buy, container, false);

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTransactionUxid = (TextView) rootView.findViewById(R.id.txtTransactionUxid);
        // These header values come from the blank initial transaction. updateView overwrites them
        // once the delayed load has run.
        txtTransactionUxid.setText(mTransaction.getUxid());

        txtTransactionNumber = (TextView) rootView.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());

        txtTransactionDate = (TextView) rootView.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));

        txtTransactionSupplierRealname = (TextView) rootView.findViewById(R.id.txtTransactionSupplierRealname);
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());

        txtTransactionTotal = (TextView) rootView.findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // Built once per view. Its items are cleared and added again on every tap of the supplier
        // button, so the listener below only ever sees the current item values.
        final MyPopup myPopupSupplier = new MyPopup(mContext);
        myPopupSupplier.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                // Each item's value string picks the action. The checks are separate ifs, but the
                // values differ, so only one branch runs per tap.
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                final String vActionId = menuItem.getValue();
                if(vActionId.equals("supplier_select")) {
                    // A picked supplier is passed on by uxid only. supplierSet then reads the full
                    // record from the database again.
                    new SupplierSelectModal(mContext)
                            .open(new SupplierSelectModal.OnSelect() {
                                @Override
                                public void onClick(Supplier supplier) {
                                    // supplierSet copies the supplier into both the supplier and
                                    // the shipping fields, then saves and redraws.
                                    supplierSet(supplier.getUxid());
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                if(vActionId.equals("supplier_delete")) {
                    supplierClear();
                }
                if(vActionId.equals("supplier_new")) {
                    // A supplier created in the form is put on the transaction at once, through
                    // the same supplierSet path as a picked one.
                    new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
                        @Override
                        public void onFinish(Supplier supplier) {
                            supplierSet(supplier.getUxid());
                        }
                    });
                }

            }
        });
        ImageButton buttonSupplier = (ImageButton) rootView.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing first keeps the items from piling up across taps, because the same
                // popup object is reused.
                myPopupSupplier.clear();
                // An unfinished transaction always gets the three supplier actions. A finished
                // ("OK") one gets them only when the login's edit right is "1". Otherwise no popup
                // appears and the tap does nothing.
                if(!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItem;
                    myPopupItem = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem);
                    myPopupSupplier.show(view);
                } else {
                    // Same three items as the unfinished branch, offered on a finished purchase
                    // only to logins whose edit right equals "1".
                    if(loginDetail.getRightsEdit().equals("1")) {
                        MyPopupItem myPopupItem;
                        myPopupItem = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem);
                        myPopupItem = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem);
                        myPopupItem = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem);
                        myPopupSupplier.show(view);
                    }
                }

            }
        });

        // Popup for adding lines and charges to the cart. Like the supplier popup, it is filled
        // again on each button tap.
        final MyPopup myPopupCart = new MyPopup(mContext);
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                final String vActionId = menuItem.getValue();
                if(vActionId.equals("cart_add_product")) {
                    // Manual product picking clears the voice flag. After the new line is edited,
                    // cartAddProduct then reopens the product picker rather than the speech
                    // prompt.
                    onVoice = false;
                    new BuyProductSelectModal(mContext)
                            .open(new BuyProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    // An empty category name tells cartAddProduct to reopen the
                                    // unfiltered product picker after each line.
                                    cartAddProduct(product, "");
                                }

                                @Override
                                public void onClose() {

                                }

                            });
                }
                if(vActionId.equals("cart_add_category")) {
                    onVoice = false;
                    new CategorySelectModal(mContext)
                            .open(new CategorySelectModal.OnSelect() {
                                @Override
                                public void onClick(final Category category) {
                                    // The product picker is filtered by the chosen category's
                                    // name. The same name is passed on so that the follow-up
                                    // picker in cartAddProduct stays within that category.
                                    new BuyProductSelectModal(mContext)
                                            .open(category.getName(), new BuyProductSelectModal.OnSelect() {
                                                @Override
                                                public void onClick(Product product) {
                                                    // Passing the category name keeps the add-edit-pick
                                                    // loop inside this category until the user closes
                                                    // the picker.
                                                    cartAddProduct(product, category.getName());
                                                }

                                                @Override
                                                public void onClose() {

                                                }
                                            });
                                }
                            });
                }
                if(vActionId.equals("cart_add_barcode")) {

                    // Each scanned code goes to cartAddBarcode, which opens the camera scanner
                    // again after every scan, whether or not the product was found.
                    new BarcodeScanner(mContext)
                            .open("FragmentBuy", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String code) {
                                    cartAddBarcode(code);
                                }
                            });

                }
                if(vActionId.equals("cart_ext_barcode")) {
                    // Codes from an external scanner go to cartAddExtBarcode, which reopens this
                    // form after every code in the same way.
                    new BarcodeDeviceForm(mContext)
                            .open(new BarcodeDeviceForm.OnBarcode() {
                                @Override
                                public void onScan(String code) {
                                    cartAddExtBarcode(code);
                                }
                            });
                }
                if(vActionId.equals("cart_add_voice")) {
                    // onVoice is not set here. onActivityResult sets it only once speech
                    // recognition returns a result.
                    promptSpeechInput();
                }
                if(vActionId.equals("cart_add_discount")) {
                    // The discount, shipping and tax forms receive the live transaction and hand
                    // back a transaction and cart list. updateView saves these and shows them.
                    new BuyDiscountForm(mContext).open(mTransaction, new BuyDiscountForm.OnDiscount() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }
                if(vActionId.equals("cart_add_shipping")) {
                    // The shipping form is opened with edit rather than open. Its result goes
                    // through updateView like the other charge forms.
                    new BuyShippingForm(mContext).edit(mTransaction, new BuyShippingForm.OnShipping() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }
                if(vActionId.equals("cart_add_tax")) {
                    new BuyTaxForm(mContext).open(mTransaction, new BuyTaxForm.OnTax() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }

            }

        });

        ImageButton buttonCart = (ImageButton) rootView.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                myPopupCart.clear();
                // A finished transaction gets no cart popup, so a tap on the cart button then does
                // nothing.
                if(!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItem;
                    myPopupItem = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_discount", "+ Diskon");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_shipping", "+ Pengiriman");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_tax", "+ Pajak");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_barcode", "Camera Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_ext_barcode", "External Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_voice", "Perintah Suara");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupCart.show(view);
                }

            }
        });

        // Popup for payment, queuing and cancelling an unfinished transaction.
        MyPopup myPopupSave = new MyPopup(mContext);
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                final String vActionId = menuItem.getValue();

                // Every action here, cancel included, needs getValue() above 0. With a value of 0
                // only the toast is shown, so an empty purchase cannot be cancelled from this
                // menu.
                if(mTransaction.getValue() > 0) {
                    if (vActionId.equals("tunai")) {
                        payTunaiSave();
                    }
                    if (vActionId.equals("part")) {
                        payKreditSave();
                    }
                    if (vActionId.equals("draft")) {
                        // draftSave hands the transaction to the draft form and, once that form
                        // responds, moves the screen on to the next transaction.
                        draftSave();
                    }
                    if (vActionId.equals("close")) {
                        // The status is not "OK" on this path, so transactionClose asks to cancel
                        // and clears the cart, rather than just moving on.
                        transactionClose();
                    }
                } else {
                    Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
                }

            }

        });
        // Popup for a finished transaction. Its single "close" action has no value check.
        MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                final String vActionId = menuItem.getValue();

                if (vActionId.equals("close")) {
                    transactionClose();
                }

            }

        });
        ImageButton buttonSave = (ImageButton) rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The status picks the menu. A finished purchase can only be closed, while an
                // unfinished one can be paid, queued or cancelled.
                if(mTransaction.getStatus().equals("OK")) {

                    myPopupClose.clear();

                    MyPopupItem myPopupItem;
                    myPopupItem = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(myPopupItem);

                    myPopupClose.show(view);

                } else {

                    myPopupSave.clear();

                    MyPopupItem myPopupItem;
                    myPopupItem = new MyPopupItem(1, "tunai", "Bayar Tunai");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "part", "Bayar Kredit");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "draft", "Simpan Ke Antrian");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    // Uses the same "close" value as the finished-transaction menu.
                    // transactionClose tells the two cases apart by status.
                    myPopupItem = new MyPopupItem(1, "close", "Batalkan Transaksi");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    myPopupSave.show(view);

                }
            }
        });

        // Report popup that opens saved transaction lists and, for account logins, the purchase
        // settings.
        MyPopup myPopupReport = new MyPopup(mContext);
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                String vActionId = menuItem.getValue();

                if (vActionId.equals("buy_transaction_draft")) {
                    // Picking a transaction from any of the three list pages goes to
                    // openTransaction(uxid). That call parks the current unfinished transaction
                    // first.
                    new BuyDataDraftPage(mContext).open(new BuyDataDraftPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }
                if (vActionId.equals("buy_transaction_ok")) {
                    new BuyDataOkPage(mContext).open(new BuyDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }
                if (vActionId.equals("buy_transaction_ok_supplier")) {
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            // Transactions are listed for the chosen supplier only. Selecting one
                            // opens it the same way as the other lists.
                            new BuyDataOkBySupplierPage(mContext).open(supplier, new BuyDataOkBySupplierPage.OnSelect() {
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
                if (vActionId.equals("buy_settings")) {
                    new BuySettingForm(mContext).open(new BuySettingForm.OnSetting() {
                        @Override
                        public void onSave() {
                            // Only an unfinished transaction gets a new number after the settings
                            // are saved, built from the "BUY_cfg_prefix" setting with "PO" as
                            // default. A finished purchase keeps its number.
                            if(!mTransaction.getStatus().equals("OK")) {
                                String trxPrefix = appConfigs.getString("BUY_cfg_prefix", "PO");
                                mTransaction.setNumber(appConfigs.getBuyNumber(trxPrefix));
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
        ImageButton buttonReport = (ImageButton) rootView.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                myPopupReport.clear();
                MyPopupItem myPopupItem;
                myPopupItem = new MyPopupItem(1, "buy_transaction_draft", "Data Antrian");
                myPopupReport.addMyPopupItem(myPopupItem);
                myPopupItem = new MyPopupItem(1, "buy_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(myPopupItem);
                myPopupItem = new MyPopupItem(1, "buy_transaction_ok_supplier", "Data Transaksi Supplier");
                myPopupReport.addMyPopupItem(myPopupItem);
                // The settings entry is added only when the login type is "account". Other logins
                // see just the three list entries.
                if(loginDetail.getType().equals("account")) {
                    myPopupItem = new MyPopupItem(1, "buy_settings", "Pengaturan Transaksi");
                    myPopupReport.addMyPopupItem(myPopupItem);
                }
                myPopupReport.show(view);

            }
        });

        // Share popup for receipts, exports and printing.
        MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem menuItem = source.getMyPopupItem(pos);
                String vActionId = menuItem.getValue();

                // Share actions need getValue() above 0 here. The export methods they call also
                // check getTotal() above 0, so both must hold before a message is sent.
                if(mTransaction.getValue() > 0) {
                    if (vActionId.equals("print")) {
                        transactionPrint();
                    }
                    if (vActionId.equals("email_xls")) {
                        transactionEmailXLS();
                    }
                    if (vActionId.equals("xls")) {
                        transactionXLS();
                    }
                    if (vActionId.equals("email_pdf")) {
                        transactionEmailPDF();
                    }
                    if (vActionId.equals("pdf")) {
                        transactionPDF();
                    }
                    if (vActionId.equals("receipt")) {
                        // The digital receipt form gets the live transaction and the stored cart
                        // lines. Its close callback does nothing here.
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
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
        ImageButton buttonShare = (ImageButton) rootView.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While "sw_print_receipt_temp_enable" is true (the default), the full menu is
                // shown whatever the status. When it is false, an unfinished transaction gets only
                // the two Excel items.
                if(appSettings.getBoolean("sw_print_receipt_temp_enable", true)) {
                    myPopupShare.clear();

                    MyPopupItem myPopupItem;
                    myPopupItem = new MyPopupItem(1, "receipt", "Nota Digital");
                    myPopupShare.addMyPopupItem(myPopupItem);

                    myPopupItem = new MyPopupItem(1, "xls", "Export Excel");
                    myPopupShare.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                    myPopupShare.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "pdf", "Export PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "email_pdf", "Kirim Email PDF");
                    myPopupShare.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "print", "Print");
                    myPopupShare.addMyPopupItem(myPopupItem);
                    myPopupShare.show(view);

                } else {
                        // With the setting off, a finished transaction still gets the receipt,
                        // Excel, PDF and print items.
                        if(mTransaction.getStatus().equals("OK")) {

                            myPopupShare.clear();

                            MyPopupItem myPopupItem;
                            myPopupItem = new MyPopupItem(1, "receipt", "Nota Digital");
                            myPopupShare.addMyPopupItem(myPopupItem);

                            myPopupItem = new MyPopupItem(1, "xls", "Export Excel");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupItem = new MyPopupItem(1, "pdf", "Export PDF");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupItem = new MyPopupItem(1, "email_pdf", "Kirim Email PDF");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupItem = new MyPopupItem(1, "print", "Print");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupShare.show(view);

                        } else {

                            // Only the Excel export and Excel email are offered for an unfinished
                            // transaction while the setting is off.
                            myPopupShare.clear();
                            MyPopupItem myPopupItem;
                            myPopupItem = new MyPopupItem(1, "xls", "Export Excel");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                            myPopupShare.addMyPopupItem(myPopupItem);
                            myPopupShare.show(view);

                        }
                    }


            }
        });


        // List of cart rows, followed by any discount, tax and shipping rows that updateView adds
        // after them.
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter starts empty and is filled only by updateView. The scheduled load is what
        // first puts rows into it.
        buyCartAdapter = new BuyCartAdapter(mContext, R.layout.a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(buyCartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped row may be one of the discount, tax or shipping rows built in
                // updateView. option() branches on its product type.
                final Cart mCart = buyCartAdapter.getItem(i);

                // Rows of a finished transaction cannot be edited or deleted, so the tap is
                // ignored.
                if(!mTransaction.getStatus().equals("OK")) {
                    option(mCart);
                }
            }
        });


        // The first load runs 200 ms after this method returns, on a Handler tied to the calling
        // thread's looper. Until then the header shows the blank initial transaction and the list
        // is empty.
        if (isOpen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction(mTransactionUxidOpen);
                }
            }, 200); //delay is in milliseconds
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no uxid in the arguments, the last transaction stored under
                    // "transaction_buy_open" is restored, or a new one is started.
                    openTransaction();
                }
            }, 200); //delay is in milliseconds
        }
        // Records this screen's navigation id under "page_id" each time the view is built.
        appSettings.saveInteger("page_id", R.id.nav_buy);
        // Makes the root view fill its parent in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /**
     * Central refresh. The transaction is saved first, and the object the save returns replaces
     * mTransaction, so the header shows the stored version. The list is then rebuilt and the
     * transaction string is persisted. Callers may pass the fields themselves or objects returned
     * by a form.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {

        mTransaction = transaction;
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Saved on every refresh, so any in-memory change made before updateView, such as a status
        // flip or a cleared field, is written to storage here.
        mTransaction = transactionDataSource.save(mTransaction);
        transactionDataSource.close();

        // The caller's list becomes the field by reference; no copy is made here.
        mCartList = cartList;
        // The adapter is rebuilt in a fixed order: cart lines first, then discount, tax and
        // shipping rows.
        buyCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());
        for (int i = 0; i < mCartList.size(); i++) {
            Cart mCart = mCartList.get(i);
            // Each cart object is given the transaction's supplier uxid and name, or blanks when
            // there is no supplier. This changes only the objects in memory; this method does not
            // write them back to the cart store.
            if (!TextUtils.isEmpty(mTransaction.getSupplierUxid())) {
                mCart.setSupplierUxid(mTransaction.getSupplierUxid());
                mCart.setSupplierRealname(mTransaction.getSupplierRealname());
            } else {
                mCart.setSupplierUxid("");
                mCart.setSupplierRealname("");
            }
            buyCartAdapter.add(mCart);
        }

        // A discount row appears only when the discount value is above 0. A value below 100 is
        // shown as a percentage: 10 gives "Diskon " plus toStr(10) plus "%". A value of 100 or
        // more, such as 5000, is shown just as "Diskon". The row's amount always comes from
        // getDiscountPrice.
        if(mTransaction.getDiscountValue() > 0) {
            Cart discount = new Cart();
            discount.setProductType("DISCOUNT");
            if (mTransaction.getDiscountValue() < 100) {
                discount.setProductName("Diskon " + StringFunc.toStr(mTransaction.getDiscountValue()) + "%");
            } else {
                discount.setProductName("Diskon");
            }
            discount.setBaseValue(mTransaction.getDiscountPrice());
            buyCartAdapter.add(discount);
        }

        // The tax row is shown only for a percent above 0. Its label uses the percent, and its
        // amount comes from getTaxValue.
        if(mTransaction.getTaxPercent() > 0) {
            Cart tax = new Cart();
            tax.setProductType("TAX");
            tax.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
            tax.setBaseValue(mTransaction.getTaxValue());
            buyCartAdapter.add(tax);
        }

        // The shipping row is shown only when the cost is above 0, and it uses the cost as its
        // amount.
        if(mTransaction.getShippingCost() > 0) {
            Cart shipping = new Cart();
            shipping.setProductType("SHIPPING");
            shipping.setProductName("Biaya pengiriman");
            shipping.setBaseValue(mTransaction.getShippingCost());
            buyCartAdapter.add(shipping);
        }

        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
        // This runs on every refresh, so "transaction_buy_open" always holds the last transaction
        // shown. openTransaction() reads it the next time the screen opens.
        appConfigs.saveString("transaction_buy_open", mTransaction.getString());
    }

    /**
     * Restores the transaction stored under "transaction_buy_open", or starts a new "BUY"
     * transaction numbered from the configured prefix. Either way the cart lines for its uxid are
     * read and updateView saves and shows the result.
     */
    public void openTransaction() {

        String trxPrefix = appConfigs.getString("BUY_cfg_prefix", "PO");

        String tempTransaction = appConfigs.getString("transaction_buy_open", "");
        if (!TextUtils.isEmpty(tempTransaction)) {
            mTransaction = new Transaction(tempTransaction);
            // A restored unfinished transaction takes the current login's operator fields, so
            // whoever reopens it is recorded. A finished one keeps its original operator.
            if (!mTransaction.getStatus().equals("OK")) {
                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
            }
        } else {
            // When nothing is stored, a fresh transaction of type "BUY" is built. Its number comes
            // from getBuyNumber with the configured prefix, and its operator fields come from the
            // current login.
            mTransaction = new Transaction();
            mTransaction.setType("BUY");
            mTransaction.setNumber(appConfigs.getBuyNumber(trxPrefix));

            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

        }

        // The cart lines are looked up by whatever uxid the restored or new transaction carries.
        // updateView then saves the transaction.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);

    }

    /**
     * Opens a saved transaction by uxid. The last open transaction is loaded from settings first
     * so it can be parked. If the uxid is not found in storage, that loaded transaction stays
     * current and is simply shown again.
     */
    public void openTransaction(String transactionUxid) {

        String tempTransaction = appConfigs.getString("transaction_buy_open", "");
        if (!TextUtils.isEmpty(tempTransaction)) {
            mTransaction = new Transaction(tempTransaction);
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if (transactionDataSource.existsByUxid(transactionUxid)) {
            // Parking: a "TEMP" transaction becomes "DRAFT" and is saved, with its uxid as draft
            // name if it has none. It is also written to "transaction_buy_temp", so newTransaction
            // can bring it back. For example, with A as TEMP, opening DRAFT B saves A as DRAFT,
            // and B is later saved as TEMP by updateView.
            if (mTransaction.getStatus().equals("TEMP")) {
                if(TextUtils.isEmpty(mTransaction.getDraftName())) {
                    mTransaction.setDraftName(mTransaction.getUxid());
                }
                mTransaction.setStatus("DRAFT");
                transactionDataSource.save(mTransaction);
                appConfigs.saveString("transaction_buy_temp", mTransaction.getString());
            }
            // The requested transaction replaces the current one.
            mTransaction = transactionDataSource.infoByUxid(transactionUxid);
            // Only a "DRAFT" is switched to "TEMP", and only in memory until updateView saves it.
            // An "OK" transaction stays "OK" and therefore stays locked.
            if (mTransaction.getStatus().equals("DRAFT")) {
                mTransaction.setStatus("TEMP");
            }
        }
        transactionDataSource.close();

        // Cart lines are read after the transactions have been swapped, so they belong to the
        // transaction just opened.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);

    }

    /**
     * Runs after payment, queuing or closing. It resumes a transaction parked under
     * "transaction_buy_temp", switching "DRAFT" back to "TEMP", or it starts a new numbered "BUY"
     * transaction with the current operator.
     */
    public void newTransaction() {

        String trxPrefix = appConfigs.getString("BUY_cfg_prefix", "PO");

        String tempTransaction = appConfigs.getString("transaction_buy_temp", "");
        if (!TextUtils.isEmpty(tempTransaction)) {
            mTransaction = new Transaction(tempTransaction);
            if(mTransaction.getStatus().equals("DRAFT")) {
                mTransaction.setStatus("TEMP");
            }
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("BUY");
            mTransaction.setNumber(appConfigs.getBuyNumber(trxPrefix));

            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());

        }
        // The parked copy is deleted whichever branch ran, so a parked transaction is resumed at
        // most once.
        appConfigs.delete("transaction_buy_temp");

        // Loads the cart lines of the resumed or new transaction; updateView then saves it as the
        // open one.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);

    }

    /**
     * Does nothing for a finished transaction. Otherwise it clears the supplier and shipping
     * contact fields, the shipping cost and the tax percent, and deletes every cart line stored
     * under this uxid. The uxid, number and status, and any field not set here, such as the
     * discount value, keep their values.
     */
    public void cancelTransaction() {

        if(!mTransaction.getStatus().equals("OK")) {

            //reset data
            mTransaction.setSupplierUxid("");
            mTransaction.setSupplierRealname("");
            mTransaction.setSupplierCode("");
            mTransaction.setSupplierPhone("");
            mTransaction.setSupplierCompany("");
            mTransaction.setSupplierEmail("");
            mTransaction.setSupplierAddress1("");
            mTransaction.setSupplierAddress2("");
            mTransaction.setSupplierAddress3("");
            mTransaction.setSupplierAddress4("");
            mTransaction.setSupplierAddress5("");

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

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // Cart lines are deleted by transaction uxid, so every stored line of this purchase
            // goes, not just those shown.
            cartDataSource.deleteByTransactionUxid(mTransaction.getUxid());
            // The list is read back after the delete, so the view shows exactly what is left in
            // storage.
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();
            updateView(mTransaction, mCartList);
        }

    }

    /**
     * Once the value is 0, updateView stops adding the discount row, because that row needs a
     * value above 0. The save inside updateView stores the zeroed value.
     */
    public void transactionDiscountDelete() {
        mTransaction.setDiscountValue(0);
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Zeroing the percent hides the tax row, for the same reason as the discount. The cart lines
     * are read again before the refresh.
     */
    public void transactionTaxDelete() {
        mTransaction.setTaxPercent(0);
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * A shipping cost of 0 removes the shipping row on the next refresh.
     */
    public void transactionShippingDelete() {
        mTransaction.setShippingCost(0);
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Cash payment. The form's result is saved and shown, then a follow-up form offers print,
     * receipt, PDF email and close. Only close moves on to newTransaction and the auto-backup
     * check, so the paid transaction stays on screen until then.
     */
    public void payTunaiSave() {
        new BuyBayarTunaiForm(mContext).open(mTransaction, new BuyBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {

                updateView(transaction, cartList);

                // Uses mTransaction, which updateView has just replaced with the saved version
                // returned by the store.
                new BuyBayarTunaiBackForm(mContext).open(mTransaction, new BuyBayarTunaiBackForm.OnFinish() {
                    @Override
                    public void onPrint() {
                        transactionPrint();
                    }

                    @Override
                    public void onShare() {
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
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
                        // Loads a parked or new transaction before the backup check counts the
                        // stored rows.
                        newTransaction();
                        checkAutoBackup();
                    }

                });


            }
        });
    }

    /**
     * Credit payment needs a supplier uxid on the transaction. Without one only a toast is shown.
     * After payment it follows the same print, share, email and close flow as cash.
     */
    public void payKreditSave() {

        if(!TextUtils.isEmpty(mTransaction.getSupplierUxid())) {

            new BuyBayarKreditForm(mContext).open(mTransaction, new BuyBayarKreditForm.OnPay() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {

                    updateView(transaction, cartList);

                    new BuyBayarKreditBackForm(mContext).open(mTransaction, new BuyBayarKreditBackForm.OnFinish() {
                        @Override
                        public void onPrint() {
                            transactionPrint();
                        }

                        @Override
                        public void onShare() {
                            new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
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
                            // As with cash, only closing the follow-up form moves the screen to
                            // the next transaction and may start a backup.
                            newTransaction();
                            checkAutoBackup();
                        }

                    });


                }
            });

        } else {

            Toast.makeText(mContext, "Pilih dulu suppliernya", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Queues the current purchase through the draft form. The form's returned transaction and list
     * are not used here; the screen moves straight on to a parked or new transaction, which
     * updateView then stores as the open one.
     */
    public void draftSave() {
        new BuyDraftForm(mContext).open(mTransaction, new BuyDraftForm.OnDraft() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                newTransaction();
                checkAutoBackup();
            }
        });
    }

    /**
     * Reads the supplier by uxid and copies eleven supplier fields onto the transaction. Nine
     * contact fields are then mirrored into the shipping fields; the shipping code is not changed.
     * The cart lines are read again so updateView can stamp the supplier on each row.
     */
    public void supplierSet(String supplierUxid) {
        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplier = supplierDataSource.infoByUxid(supplierUxid);
        supplierDataSource.close();

        mTransaction.setSupplierUxid(supplier.getUxid());
        mTransaction.setSupplierRealname(supplier.getRealname());
        mTransaction.setSupplierCode(supplier.getCode());
        mTransaction.setSupplierPhone(supplier.getPhone());
        mTransaction.setSupplierCompany(supplier.getCompany());
        mTransaction.setSupplierEmail(supplier.getEmail());
        mTransaction.setSupplierAddress1(supplier.getAddress1());
        mTransaction.setSupplierAddress2(supplier.getAddress2());
        mTransaction.setSupplierAddress3(supplier.getAddress3());
        mTransaction.setSupplierAddress4(supplier.getAddress4());
        mTransaction.setSupplierAddress5(supplier.getAddress5());

        // Shipping details are filled from the supplier's values set just above, so the shipping
        // contact defaults to the supplier's contact.
        mTransaction.setShippingRealname(mTransaction.getSupplierRealname());
        mTransaction.setShippingPhone(mTransaction.getSupplierPhone());
        mTransaction.setShippingCompany(mTransaction.getSupplierCompany());
        mTransaction.setShippingEmail(mTransaction.getSupplierEmail());
        mTransaction.setShippingAddress1(mTransaction.getSupplierAddress1());
        mTransaction.setShippingAddress2(mTransaction.getSupplierAddress2());
        mTransaction.setShippingAddress3(mTransaction.getSupplierAddress3());
        mTransaction.setShippingAddress4(mTransaction.getSupplierAddress4());
        mTransaction.setShippingAddress5(mTransaction.getSupplierAddress5());

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Blanks the supplier fields and then copies those blanks into the matching shipping fields,
     * so the shipping contact is cleared as well. The shipping code is left as it is.
     */
    public void supplierClear() {
        mTransaction.setSupplierUxid("");
        mTransaction.setSupplierRealname("");
        mTransaction.setSupplierCode("");
        mTransaction.setSupplierPhone("");
        mTransaction.setSupplierCompany("");
        mTransaction.setSupplierEmail("");
        mTransaction.setSupplierAddress1("");
        mTransaction.setSupplierAddress2("");
        mTransaction.setSupplierAddress3("");
        mTransaction.setSupplierAddress4("");
        mTransaction.setSupplierAddress5("");

        mTransaction.setShippingRealname(mTransaction.getSupplierRealname());
        mTransaction.setShippingPhone(mTransaction.getSupplierPhone());
        mTransaction.setShippingCompany(mTransaction.getSupplierCompany());
        mTransaction.setShippingEmail(mTransaction.getSupplierEmail());
        mTransaction.setShippingAddress1(mTransaction.getSupplierAddress1());
        mTransaction.setShippingAddress2(mTransaction.getSupplierAddress2());
        mTransaction.setShippingAddress3(mTransaction.getSupplierAddress3());
        mTransaction.setShippingAddress4(mTransaction.getSupplierAddress4());
        mTransaction.setShippingAddress5(mTransaction.getSupplierAddress5());

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // After the refresh, updateView blanks the supplier on every cart row because the
        // transaction's supplier uxid is now empty.
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        updateView(mTransaction, mCartList);
    }

    /**
     * Both branches ask for confirmation first. For a finished purchase, "yes" just moves to the
     * next transaction. For an unfinished one, "yes" clears it through cancelTransaction and
     * leaves it as the open transaction.
     */
    public void transactionClose() {

        if (mTransaction.getStatus().equals("OK")) {

            new Confirm(mContext)
                    .open("Tutup transaksi ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            newTransaction();
                        }

                        @Override
                        public void onNo() {

                        }
                    });

        } else {

            new Confirm(mContext)
                    .open("Batalkan transaksi ?", new Confirm.OnConfirm() {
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

    /**
     * The AppMessage carries only a type and a name, so the transaction string and the carts JSON
     * travel through the "transaction" and "carts" settings keys. These keys are written before
     * the total check, so they are updated even when the total is 0 and no message goes out.
     */
    public void transactionPrint() {
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            // Only real cart lines are serialized. Discount, tax and shipping rows exist only in
            // the adapter.
            jsonArray.put(cart.toJSON());
        }
        appSettings.saveString("carts", jsonArray.toString());

        // A message is sent only for a total above 0. A total of 0 gives the "empty list" toast
        // instead.
        if (mTransaction.getTotal() > 0) {

            AppMessage appMessage = new AppMessage();
            appMessage.setType("PRINT");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);

        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as transactionPrint, through a new AppSettings instance, with message type
     * "EMAIL_XLS". The five export methods differ only in that type.
     */
    public void transactionEmailXLS() {
        AppSettings settings = new AppSettings(mContext);
        settings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            jsonArray.put(cart.toJSON());
        }
        settings.saveString("carts", jsonArray.toString());

        // The message is sent only for a total above 0; otherwise the same "empty list" toast is
        // shown.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_XLS");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the same two keys, then sends type "XLS" when the total is above 0.
     */
    public void transactionXLS() {
        AppSettings settings = new AppSettings(mContext);
        settings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            jsonArray.put(cart.toJSON());
        }
        settings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("XLS");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the same two keys, then sends type "EMAIL_PDF". The cash and credit follow-up forms
     * also call this for their email action.
     */
    public void transactionEmailPDF() {
        AppSettings settings = new AppSettings(mContext);
        settings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            jsonArray.put(cart.toJSON());
        }
        settings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("EMAIL_PDF");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the same two keys, then sends type "PDF" when the total is above 0.
     */
    public void transactionPDF() {
        AppSettings settings = new AppSettings(mContext);
        settings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            jsonArray.put(cart.toJSON());
        }
        settings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessage = new AppMessage();
            appMessage.setType("PDF");
            appMessage.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessage);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds a product, then opens the edit form for the new line. Once the edit responds, after 200
     * ms it reopens the next input: the same category picker if categoryName is set, the speech
     * prompt if onVoice is true, or else the full picker. This keeps an add-edit-pick loop going
     * until the user closes a picker.
     */
    public void cartAddProduct(Product product, final String categoryName) {
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // The line returned by add is the one handed to the edit form below. The list is then read
        // again so it includes that line.
        final Cart cart = cartDataSource.add(mTransaction, product);
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // The transaction is refreshed from storage after the add, so the header total includes
        // the new line before updateView saves it.
        mTransaction = transactionDataSource.refresh(mTransaction);
        transactionDataSource.close();

        updateView(mTransaction, mCartList);


        // updateView stamps the supplier only on the objects in the list, so the returned line is
        // stamped here too before it goes to the edit form.
        if (!TextUtils.isEmpty(mTransaction.getSupplierUxid())) {
            cart.setSupplierUxid(mTransaction.getSupplierUxid());
            cart.setSupplierRealname(mTransaction.getSupplierRealname());
        }
        new BuyCartEditForm(mContext).open(cart, new BuyCartEditForm.OnEdit() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {

                updateView(transaction, cartList);

                // The next picker or prompt opens 200 ms after the edit form responds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(categoryName)) {

                            new BuyProductSelectModal(mContext)
                                    .open(categoryName, new BuyProductSelectModal.OnSelect() {
                                        @Override
                                        public void onClick(Product product) {
                                            cartAddProduct(product, categoryName);
                                        }

                                        @Override
                                        public void onClose() {

                                        }
                                    });

                        } else {

                            // onVoice is true only after a speech result. Voice entry therefore
                            // returns to the speech prompt, while manual entry returns to the
                            // picker.
                            if(onVoice) {
                                promptSpeechInput();
                            } else {

                                new BuyProductSelectModal(mContext)
                                        .open(new BuyProductSelectModal.OnSelect() {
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
                }, 200); //delay is in milliseconds


            }
        });

    }

    /**
     * Handles one camera-scanned code. A found product is added, refreshed and shown, a success
     * sound plays and the line opens for editing; after that edit the scanner reopens after 1000
     * ms. An unknown code shows a toast, plays the error sound and reopens the scanner after 1000
     * ms. Scanning continues until the user leaves the scanner.
     */
    public void cartAddBarcode(String barcode) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        // Existence is checked separately from the lookup. The product from infoByCode is used
        // only when exists is true.
        boolean exists = productDataSource.existsByCode(barcode);
        Product product = productDataSource.infoByCode(barcode);
        productDataSource.close();
        if (exists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            final Cart cart = cartDataSource.add(mTransaction, product);
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            mTransaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(mTransaction, mCartList);
            playOk();

            // As in cartAddProduct, the supplier is set on the returned line object before it is
            // edited.
            if (!TextUtils.isEmpty(mTransaction.getSupplierUxid())) {
                cart.setSupplierUxid(mTransaction.getSupplierUxid());
                cart.setSupplierRealname(mTransaction.getSupplierRealname());
            }
            new BuyCartEditForm(mContext).open(cart, new BuyCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {

                    updateView(transaction, cartList);
                    // The scanner reopens only once the edit form has responded, then waits a
                    // further second.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new BarcodeScanner(mContext)
                                    .open("FragmentBuy", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String code) {
                                            cartAddBarcode(code);
                                        }
                                    });


                        }
                    }, 1000); //delay is in milliseconds

                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            // Reopening after a miss lets the user scan the next code without going back through
            // the menu.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeScanner(mContext)
                            .open("FragmentBuy", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String code) {
                                    cartAddBarcode(code);
                                }
                            });

                }
            }, 1000); //delay is in milliseconds

        }
    }

    /**
     * Same flow as cartAddBarcode, but each next code comes from the external-scanner form rather
     * than the camera. Both found and unknown codes reopen that form after 1000 ms.
     */
    public void cartAddExtBarcode(String barcode) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean exists = productDataSource.existsByCode(barcode);
        Product product = productDataSource.infoByCode(barcode);
        productDataSource.close();
        if (exists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // The line is added to the current transaction, and the list is read again so it
            // includes the new line.
            final Cart cart = cartDataSource.add(mTransaction, product);
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            mTransaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(mTransaction, mCartList);
            playOk();

            if (!TextUtils.isEmpty(mTransaction.getSupplierUxid())) {
                cart.setSupplierUxid(mTransaction.getSupplierUxid());
                cart.setSupplierRealname(mTransaction.getSupplierRealname());
            }
            new BuyCartEditForm(mContext).open(cart, new BuyCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {

                    updateView(transaction, cartList);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reopens the external-scanner form for the next code once the edited
                            // line has been saved.
                            new BarcodeDeviceForm(mContext).open(new BarcodeDeviceForm.OnBarcode() {
                                @Override
                                public void onScan(String code) {
                                    cartAddExtBarcode(code);
                                }
                            });

                        }
                    }, 1000); //delay is in milliseconds

                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeDeviceForm(mContext).open(new BarcodeDeviceForm.OnBarcode() {
                        @Override
                        public void onScan(String code) {
                            cartAddExtBarcode(code);
                        }
                    });

                }
            }, 1000); //delay is in milliseconds

        }
    }

    /**
     * Shows a bottom sheet for one list row. Product rows of type "BARANG" or "JASA" use the sheet
     * that includes product info; the discount, tax and shipping rows use the plain cart sheet.
     * Each action then branches on the row's product type.
     */
    private void option(final Cart cart) {
        Activity mActivity = getActivity();
        int sheet_id = R.menu.sheet_cart;
        if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
            sheet_id = R.menu.sheet_cart_with_info;
        }

        new BottomSheet.Builder(mActivity)
                .title(cart.getProductName())
                .sheet(sheet_id)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.edit:
                                if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                                    // The product row is kept in mCartEdit and passed to the edit
                                    // form. The result is saved and shown through updateView.
                                    mCartEdit = cart;
                                    new BuyCartEditForm(mContext).open(mCartEdit, new BuyCartEditForm.OnEdit() {
                                        @Override
                                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                            updateView(transaction, cartList);
                                        }
                                    });
                                } else {
                                    // Editing a charge row opens the transaction-level form for
                                    // that charge, since these rows are built from transaction
                                    // fields and not from stored lines.
                                    if(cart.getProductType().equals("TAX")) {
                                        new BuyTaxForm(mContext).open(mTransaction, new BuyTaxForm.OnTax() {
                                            @Override
                                            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                                updateView(transaction, cartList);
                                            }
                                        });
                                    } else if(cart.getProductType().equals("SHIPPING")) {
                                        new BuyShippingForm(mContext).edit(mTransaction, new BuyShippingForm.OnShipping() {
                                            @Override
                                            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                                updateView(transaction, cartList);
                                            }
                                        });
                                    } else if(cart.getProductType().equals("DISCOUNT")) {
                                        new BuyDiscountForm(mContext).open(mTransaction, new BuyDiscountForm.OnDiscount() {
                                            @Override
                                            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                                updateView(transaction, cartList);
                                            }
                                        });
                                    }
                                }
                                break;
                            case R.id.delete:
                                if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                                    // Product rows are deleted by their own uxid after
                                    // confirmation. The list is then read again from storage and
                                    // shown.
                                    new Confirm(mContext)
                                            .open("Yakin ingin hapus produk " + cart.getProductName() + " dari daftar belanja ?", new Confirm.OnConfirm() {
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

                                    // Deleting a charge row zeroes the matching transaction field
                                    // through its delete method. Each charge has its own
                                    // confirmation text.
                                    if(cart.getProductType().equals("TAX")) {

                                        new Confirm(mContext)
                                                .open("Yakin ingin hapus pajak ?", new Confirm.OnConfirm() {
                                                    @Override
                                                    public void onYes() {
                                                        transactionTaxDelete();
                                                    }

                                                    @Override
                                                    public void onNo() {

                                                    }
                                                });

                                    } else if(cart.getProductType().equals("SHIPPING")) {

                                        new Confirm(mContext)
                                                .open("Yakin ingin hapus biaya pengiriman ?", new Confirm.OnConfirm() {
                                                    @Override
                                                    public void onYes() {
                                                        transactionShippingDelete();
                                                    }

                                                    @Override
                                                    public void onNo() {

                                                    }
                                                });

                                    } else if(cart.getProductType().equals("DISCOUNT")) {

                                        new Confirm(mContext)
                                                .open("Yakin ingin hapus diskon ?", new Confirm.OnConfirm() {
                                                    @Override
                                                    public void onYes() {
                                                        transactionDiscountDelete();
                                                    }

                                                    @Override
                                                    public void onNo() {

                                                    }
                                                });

                                    } else {

                                        // A row of any other type is deleted by uxid at once,
                                        // without confirmation.
                                        CartDataSource cartDataSource = new CartDataSource(mContext);
                                        cartDataSource.open();
                                        cartDataSource.deleteByUxid(cart.getUxid());
                                        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                                        cartDataSource.close();
                                        updateView(mTransaction, mCartList);

                                    }
                                }
                                break;
                            case R.id.info:


                                // Product details are read by the cart row's product uxid and
                                // shown in a read-only info form.
                                ProductDataSource productDataSource = new ProductDataSource(mContext);
                                productDataSource.open();
                                Product product = productDataSource.infoByUxid(cart.getProductUxid());
                                productDataSource.close();

                                new ProductInfoForm(mContext)
                                        .open(product);



                                break;
                        }
                    }
                })
                .show();
    }

    //Audio
    private void playOk() {
        // Plays the "ok.mp3" asset once. The asset is opened as a file descriptor with start
        // offset and length, because a packaged asset sits inside the app's package file. prepare
        // runs synchronously. The player releases itself when playback ends, and any exception
        // releases it at once.
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("ok.mp3");
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed right after setDataSource, because the player already
            // has the data source it needs.
            afd.close();
            mPlayer.prepare();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Release on completion frees the player's native resources, since no
                    // reference to the player is kept after this method returns.
                    mp.release();
                }
            });
            mPlayer.setVolume(1.0f, 1.0f);
            mPlayer.setLooping(false);
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
        }
    }

    /**
     * Same steps as playOk, using the "error.mp3" asset. The barcode handlers call it when a
     * scanned code matches no product.
     */
    private void playError() {
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("error.mp3");
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPlayer.prepare();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.setVolume(1.0f, 1.0f);
            mPlayer.setLooping(false);
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.release();
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
        }
    }

    /**
     * Backs up when the stored transaction row count is a multiple of the interval (default 50),
     * if auto backup is on (default true). With 150 rows, 150 % 50 = 0, so a backup starts; with
     * 151 rows the remainder is 1 and nothing happens. A count of 0 also gives remainder 0. A
     * stored interval of 0 makes the modulo throw ArithmeticException.
     */
    private void checkAutoBackup() {
        int DEFAULT_BACKUP_INTERVAL = 50;
        int mBackupInterval = appSettings.getInteger("configs_backup_interval", DEFAULT_BACKUP_INTERVAL);
        if (appSettings.getBoolean("configs_backup_auto", true)) {
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            int transactionRows = transactionDataSource.rowCount();
            transactionDataSource.close();
            int remainder = transactionRows % mBackupInterval;
            if (remainder == 0) {
                // startActivity returns at once, so the "excel" and "pdf" folders of the
                // "KasirToko" app directory are emptied right after the backup screen is launched,
                // not after the backup finishes.
                startActivity(new Intent(mContext, GoogleDriveBackupActivity.class));
                // delete excel and pdf files
                String appName = "KasirToko";
                AppDir appDir = new AppDir(appName);
                appDir.emptyAllFileAtDir("excel");
                appDir.emptyAllFileAtDir("pdf");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only passes the call to the base class; no fields or data sources are released here.
        super.onDestroy();
    }

    /**
     * Check Internet Connectivity
     */
    private boolean isOnline(Context context) {
        // Returns true when an active network is connected or connecting. getActiveNetworkInfo
        // returns null when no network is active, and that case gives false.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    //Voice
    boolean onVoice = false;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult. The
     * onVoice flag declared with it marks voice entry, so after each added line cartAddProduct
     * reopens the speech prompt.
     */
    private final int REQ_CODE_SPEECH_INPUT = 200;
    /**
     * Starts system speech recognition with the free-form model, the device's default locale and a
     * spoken-name prompt. When no activity can handle the intent, a toast is shown and onVoice is
     * left unchanged.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Ucapkan nama produk");
        try {
            // Started from the fragment, so the result is delivered to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(mContext,
                    "Maaf android anda tidak support perintah suara",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only the speech request code. On RESULT_OK with data, the first recognition result
     * becomes the search text in the product picker. onVoice is set true so a picked product leads
     * back to the speech prompt. Closing the picker also prompts again. A cancelled or empty
     * result sets onVoice false and ends the voice loop.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Recognition results come as a list of candidate transcriptions, and only the
                    // first one is used for the search.
                    String voicedProductName = result.get(0);
                    onVoice = true;
                    new BuyProductSelectModal(mContext)
                            .search(voicedProductName, new BuyProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, "");
                                }

                                @Override
                                public void onClose() {
                                    promptSpeechInput();
                                }
                            });

                } else {
                    // Clearing the flag makes the next product edit return to the picker rather
                    // than the speech prompt.
                    onVoice = false;
                }
                break;
            }
        }
    }

}
