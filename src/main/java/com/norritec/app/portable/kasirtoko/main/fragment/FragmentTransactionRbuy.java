/*
 * Runs a one-screen editor for a purchase-return transaction of type "RBUY". It keeps one current
 * Transaction and its Cart lines. The user can set a supplier, add lines from the product list, a
 * category, a camera or external barcode scan, or speech, and then save, cancel, close, export or
 * print. Every change ends in updateView, which saves the transaction through
 * TransactionDataSource, rebuilds the list and stores the transaction JSON under
 * "transaction_rbuy_open" in AppConfigs, so the next visit resumes it. A status of "OK" marks a
 * saved transaction: editing popups and list taps are then withheld.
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
import com.norritec.app.portable.kasirtoko.main.controller.BuyProductSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.CategorySelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.ProductInfoForm;
import com.norritec.app.portable.kasirtoko.main.controller.RbuyBayarTunaiForm;
import com.norritec.app.portable.kasirtoko.main.controller.RbuyCartEditForm;
import com.norritec.app.portable.kasirtoko.main.controller.RbuyDataOkBySupplierPage;
import com.norritec.app.portable.kasirtoko.main.controller.RbuyDataOkPage;
import com.norritec.app.portable.kasirtoko.main.controller.RbuySettingForm;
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
import org.json.JSONObject;

/**
 * Holds the screen's working state in fields, not in the views. mTransaction and mCartList are
 * replaced by each open, new, cancel, supplier and cart path. The TextViews and buyCartAdapter are
 * refreshed from those fields only inside updateView.
 */
public class FragmentTransactionRbuy extends Fragment {

    /**
     * Set from getActivity() in onCreate and set again in onCreateView. Every data source, popup,
     * form and Toast in this class is built with it.
     */
    Context mContext;
    /**
     * Starts as a default Transaction, so the first render in onCreateView shows its empty values.
     * The delayed openTransaction call replaces it about 200 ms later.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Only the real cart lines read from CartDataSource. The tax and shipping rows that updateView
     * adds to the adapter are never put in this list, so exports and receipts built from it hold
     * product lines only.
     */
    LinkedList<Cart> mCartList = new LinkedList<Cart>();

    /**
     * Header views, found once in onCreateView and rewritten by updateView on every change.
     */
    TextView txtTransactionUxid;
    TextView txtTransactionNumber;
    TextView txtTransactionDate;
    TextView txtTransactionSupplierRealname;
    TextView txtTransactionTotal;

    /**
     * Holds the line being edited from the bottom sheet in option(). It is assigned only there,
     * just before RbuyCartEditForm opens.
     */
    Cart mCartEdit = new Cart();
    /**
     * Starts empty in onCreateView. updateView clears it and adds mCartList plus the optional tax
     * and shipping rows, so its positions can run past mCartList's size.
     */
    BuyCartAdapter buyCartAdapter;
    ProgressView progressView;

    AppConfigs appConfigs;
    AppSettings appSettings;

    /**
     * Set in onCreate from the fragment arguments. It decides which openTransaction overload runs
     * after the view is built: the one for a stored uxid or the one that resumes the in-progress
     * transaction.
     */
    boolean isOpen = false;
    /**
     * Stays an empty LoginDetail when no "login_detail" setting exists. Its rights-edit flag, type
     * and operator fields gate popup items and stamp the operator onto new or unfinished
     * transactions.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Uxid taken from the "transaction_uxid" argument. It is used only when isOpen is true.
     */
    String mTransactionUxidOpen = "";

    public FragmentTransactionRbuy() {
        // Required empty public constructor
    }

    /**
     * Builds and returns a different fragment instance carrying the uxid as an argument; this
     * instance is left as it is. The returned fragment reads the argument in onCreate, so a uxid
     * of one character or fewer opens the in-progress transaction instead.
     */
    public FragmentTransactionRbuy open(String transaction_uxid) {
        FragmentTransactionRbuy fragmentTransactionRbuy = new FragmentTransactionRbuy();
        Bundle args = new Bundle();
        args.putString("transaction_uxid", transaction_uxid);
        fragmentTransactionRbuy.setArguments(args);
        return fragmentTransactionRbuy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the activity as context before the AppConfigs and AppSettings below are created.
        // Both are built from it.
        mContext = getActivity();

        appConfigs = new AppConfigs(mContext);
        appSettings = new AppSettings(mContext);
        // getArguments() is null when the fragment was created without open(). In that case isOpen
        // stays false.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("transaction_uxid")) {
            String transaction_uxid = bundle.getString("transaction_uxid", "");
            // Only a uxid of two or more characters counts. For example, "" or "x" leaves isOpen
            // false and mTransactionUxidOpen empty.
            if (transaction_uxid.length() > 1) {
                mTransactionUxidOpen = transaction_uxid;
                isOpen = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = (Context)getActivity();

        // "false" is the default used as a sentinel. Any other stored string is parsed into a
        // LoginDetail; otherwise the empty default from the field initialiser is kept.
        String str_login_detail = appSettings.getString("login_detail","false");
        if(!str_login_detail.equals("false")) {
            loginDetail = new LoginDetail(str_login_detail);
        }

        // Needs the host activity to be a PosActivity, because the cast runs before any view is
        // inflated.
        PosActivity posActivity = (PosActivity) getActivity();
        posActivity.setActionBarTitle("Retur Pembelian");

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.f_fragment_transaction_buy, container, false);

        progressView = (ProgressView)rootView.findViewById(R.id.progressView);

        txtTransactionUxid = (TextView)rootView.findViewById(R.id.txtTransactionUxid);
        // These first values come from the default Transaction. openTransaction overwrites them
        // shortly after through updateView.
        txtTransactionUxid.setText(mTransaction.getUxid());

        txtTransactionNumber = (TextView)rootView.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());

        txtTransactionDate = (TextView)rootView.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));

        txtTransactionSupplierRealname = (TextView)rootView.findViewById(R.id.txtTransactionSupplierRealname);
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());

        txtTransactionTotal = (TextView)rootView.findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // One popup instance is reused on every tap. The button handler below clears and refills
        // it, and this listener acts on the chosen item's value string.
        final MyPopup myPopupSupplier = new MyPopup(mContext);
        myPopupSupplier.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if(value.equals("supplier_select")) {
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            // Passes only the uxid. supplierSet reads the supplier again from
                            // SupplierDataSource before copying its fields.
                            supplierSet(supplier.getUxid());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

                if(value.equals("supplier_delete")) {
                    supplierClear();
                }

                if(value.equals("supplier_new")) {
                    // A newly created supplier is attached to the transaction straight away
                    // through the same supplierSet path as a selected one.
                    new SupplierForm(mContext).add(new SupplierForm.OnSupplier() {
                        @Override
                        public void onFinish(Supplier supplier) {
                            supplierSet(supplier.getUxid());
                        }
                    });
                }
            }
        });
        ImageButton buttonSupplier = (ImageButton)rootView.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so repeated taps do not pile up duplicate items in the reused
                // popup.
                myPopupSupplier.clear();

                // An unfinished transaction always gets the three supplier actions. A saved one
                // ("OK") gets them only when getRightsEdit() is "1"; otherwise the tap shows
                // nothing.
                if(!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItem1 = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem1);

                    MyPopupItem myPopupItem2 = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem2);

                    MyPopupItem myPopupItem3 = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                    myPopupSupplier.addMyPopupItem(myPopupItem3);

                    myPopupSupplier.show(view);
                } else {
                    if (loginDetail.getRightsEdit().equals("1")) {
                        MyPopupItem myPopupItem1 = new MyPopupItem(1, "supplier_select", "Pilih Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem1);

                        MyPopupItem myPopupItem2 = new MyPopupItem(1, "supplier_delete", "Hapus Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem2);

                        MyPopupItem myPopupItem3 = new MyPopupItem(1, "supplier_new", "Tambah Supplier");
                        myPopupSupplier.addMyPopupItem(myPopupItem3);

                        myPopupSupplier.show(view);
                    }
                }
            }
        });

        // Cart popup for the ways a line can be added. Each route ends in a cartAdd method that
        // opens the edit form and then reopens the same route.
        final MyPopup myPopupCart = new MyPopup(mContext);
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if(value.equals("cart_add_product")) {
                    // Cleared for manual picks so that, after the edit form, cartAddProduct
                    // reopens the product picker rather than the speech prompt.
                    onVoice = false;
                    new BuyProductSelectModal(mContext).open(new BuyProductSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            // An empty category name tells cartAddProduct to reopen the full
                            // product picker after each edit.
                            cartAddProduct(product, "");
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                }

                if(value.equals("cart_add_category")) {
                    onVoice = false;
                    new CategorySelectModal(mContext).open(new CategorySelectModal.OnSelect() {
                        @Override
                        public void onClick(final Category category) {
                            new BuyProductSelectModal(mContext).open(category.getName(), new BuyProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    // The category name is passed on so that, after each edit,
                                    // cartAddProduct reopens the picker filtered to that same
                                    // category.
                                    cartAddProduct(product, category.getName());
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        }
                    });
                }

                if(value.equals("cart_add_barcode")) {
                    // The "FragmentRbuy" tag is passed to BarcodeScanner as it stands, and each
                    // completed scan goes to cartAddBarcode.
                    new BarcodeScanner(mContext).open("FragmentRbuy", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String output) {
                            cartAddBarcode(output);
                        }
                    });
                }

                if(value.equals("cart_ext_barcode")) {
                    new BarcodeDeviceForm(mContext).open(new BarcodeDeviceForm.OnBarcode() {
                        @Override
                        public void onScan(String output) {
                            cartAddExtBarcode(output);
                        }
                    });
                }

                // Speech input does not set onVoice here. onActivityResult sets it once a result
                // actually arrives.
                if(value.equals("cart_add_voice")) {
                    promptSpeechInput();
                }
            }
        });
        ImageButton buttonCart = (ImageButton)rootView.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myPopupCart.clear();

                // Adding lines is possible only before the transaction is saved. For an "OK"
                // transaction the tap does nothing at all.
                if(!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItem1 = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(myPopupItem1);

                    MyPopupItem myPopupItem2 = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(myPopupItem2);

                    MyPopupItem myPopupItem3 = new MyPopupItem(1, "cart_add_barcode", "Camera Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem3);

                    MyPopupItem myPopupItem4 = new MyPopupItem(1, "cart_ext_barcode", "External Barcode Scanner");
                    myPopupCart.addMyPopupItem(myPopupItem4);

                    MyPopupItem myPopupItem5 = new MyPopupItem(1, "cart_add_voice", "Perintah Suara");
                    myPopupCart.addMyPopupItem(myPopupItem5);

                    myPopupCart.show(view);
                }
            }
        });

        // Save popup for unfinished transactions. Both its actions, including cancel, are blocked
        // with a toast while mTransaction.getValue() is 0 or less.
        MyPopup myPopupSave = new MyPopup(mContext);
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if(mTransaction.getValue()>0) {
                    if(value.equals("tunai")) payTunaiSave();

                    if(value.equals("close")) transactionClose();
                } else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Close popup for saved transactions. It carries only the "close" item, which
        // transactionClose turns into starting a new transaction.
        MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if(value.equals("close")) transactionClose();
            }
        });

        ImageButton buttonSave = (ImageButton)rootView.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses the popup by status: a saved transaction can only be closed, while an
                // unfinished one can be saved or cancelled.
                if(mTransaction.getStatus().equals("OK")) {
                    myPopupClose.clear();

                    MyPopupItem myPopupItem1 = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(myPopupItem1);
                    myPopupClose.show(view);
                } else {
                    myPopupSave.clear();

                    MyPopupItem myPopupItem1 = new MyPopupItem(1, "tunai", "Simpan Retur");
                    myPopupSave.addMyPopupItem(myPopupItem1);

                    MyPopupItem myPopupItem2 = new MyPopupItem(1, "close", "Batalkan Transaksi");
                    myPopupSave.addMyPopupItem(myPopupItem2);

                    myPopupSave.show(view);
                }
            }
        });


        // Report popup. Picking a stored transaction from either list leads to
        // openTransaction(uxid), which sets aside an unfinished current transaction before
        // switching.
        final MyPopup myPopupReport = new MyPopup(mContext);
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if(value.equals("buy_transaction_ok")) {
                    new RbuyDataOkPage(mContext).open(new RbuyDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if(value.equals("buy_transaction_ok_supplier")) {
                    new SupplierSelectModal(mContext).open(new SupplierSelectModal.OnSelect() {
                        @Override
                        public void onClick(Supplier supplier) {
                            new RbuyDataOkBySupplierPage(mContext).open(supplier, new RbuyDataOkBySupplierPage.OnSelect() {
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

                if(value.equals("buy_settings")) {
                    new RbuySettingForm(mContext).open(new RbuySettingForm.OnSetting() {
                        @Override
                        public void onSave() {
                            // Renumbers only an unfinished transaction, using the possibly changed
                            // prefix with "RB" as default. A saved transaction keeps the number it
                            // was stored with.
                            if(!mTransaction.getStatus().equals("OK")) {
                                String prefix_rbuy = appConfigs.getString("RBUY_cfg_prefix","RB");
                                mTransaction.setNumber(appConfigs.getRbuyNumber(prefix_rbuy));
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

        ImageButton buttonReport = (ImageButton)rootView.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myPopupReport.clear();

                MyPopupItem myPopupItem1 = new MyPopupItem(1, "buy_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(myPopupItem1);

                MyPopupItem myPopupItem2 = new MyPopupItem(1, "buy_transaction_ok_supplier", "Data Transaksi Supplier");
                myPopupReport.addMyPopupItem(myPopupItem2);

                // The settings entry appears only when the login type is "account". The two data
                // lists are offered to every user.
                if(loginDetail.getType().equals("account")) {
                    MyPopupItem myPopupItem3 = new MyPopupItem(1, "buy_settings", "Pengaturan Transaksi");
                    myPopupReport.addMyPopupItem(myPopupItem3);
                }
                myPopupReport.show(view);
            }
        });

        // Share popup. Every action is blocked with a toast while mTransaction.getValue() is 0 or
        // less; the export methods then also check getTotal().
        MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();

                if(mTransaction.getValue()>0) {
                    if(value.equals("print")) {
                        transactionPrint();
                    }

                    if(value.equals("email_xls")) {
                        transactionEmailXLS();
                    }

                    if(value.equals("xls")) {
                        transactionXLS();
                    }

                    if(value.equals("email_pdf")) {
                        transactionEmailPDF();
                    }

                    if(value.equals("pdf")) {
                        transactionPDF();
                    }

                    if(value.equals("receipt")) {


                        // Shows the receipt from the current mTransaction and mCartList, so tax
                        // and shipping appear only as transaction fields, not as list lines.
                        new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                            @Override
                            public void onClose() {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }

            }
        });

        ImageButton buttonShare = (ImageButton)rootView.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With "sw_print_receipt_temp_enable" true (the default), all six share items show
                // whatever the status. With it false, a saved transaction still gets all six, but
                // an unfinished one gets only the two Excel items.
                if(appSettings.getBoolean("sw_print_receipt_temp_enable",true)) {

                    myPopupShare.clear();

                    MyPopupItem myPopupItem1 = new MyPopupItem(1, "receipt", "Nota Digital");
                    myPopupShare.addMyPopupItem(myPopupItem1);

                    MyPopupItem myPopupItem2 = new MyPopupItem(1, "xls", "Export Excel");
                    myPopupShare.addMyPopupItem(myPopupItem2);

                    MyPopupItem myPopupItem3 = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                    myPopupShare.addMyPopupItem(myPopupItem3);

                    MyPopupItem myPopupItem4 = new MyPopupItem(1, "pdf", "Export PDF");
                    myPopupShare.addMyPopupItem(myPopupItem4);

                    MyPopupItem myPopupItem5 = new MyPopupItem(1, "email_pdf", "Kirim Email PDF");
                    myPopupShare.addMyPopupItem(myPopupItem5);

                    MyPopupItem myPopupItem6 = new MyPopupItem(1, "print", "Print");
                    myPopupShare.addMyPopupItem(myPopupItem6);

                    myPopupShare.show(view);

                } else {

                    if (mTransaction.getStatus().equals("OK")) {

                        myPopupShare.clear();

                        MyPopupItem myPopupItem1 = new MyPopupItem(1, "receipt", "Nota Digital");
                        myPopupShare.addMyPopupItem(myPopupItem1);

                        MyPopupItem myPopupItem2 = new MyPopupItem(1, "xls", "Export Excel");
                        myPopupShare.addMyPopupItem(myPopupItem2);

                        MyPopupItem myPopupItem3 = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                        myPopupShare.addMyPopupItem(myPopupItem3);

                        MyPopupItem myPopupItem4 = new MyPopupItem(1, "pdf", "Export PDF");
                        myPopupShare.addMyPopupItem(myPopupItem4);

                        MyPopupItem myPopupItem5 = new MyPopupItem(1, "email_pdf", "Kirim Email PDF");
                        myPopupShare.addMyPopupItem(myPopupItem5);

                        MyPopupItem myPopupItem6 = new MyPopupItem(1, "print", "Print");
                        myPopupShare.addMyPopupItem(myPopupItem6);

                        myPopupShare.show(view);
                    } else {
                        myPopupShare.clear();

                        MyPopupItem myPopupItem2 = new MyPopupItem(1, "xls", "Export Excel");
                        myPopupShare.addMyPopupItem(myPopupItem2);

                        MyPopupItem myPopupItem3 = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                        myPopupShare.addMyPopupItem(myPopupItem3);

                        myPopupShare.show(view);
                    }
                }
            }
        });

        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        // The adapter starts empty; updateView fills it once openTransaction runs.
        buyCartAdapter = new BuyCartAdapter(mContext, R.layout.a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(buyCartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row from the adapter, not from mCartList, so the tax and shipping rows
                // can also be tapped and reach option().
                Cart cart = (Cart)buyCartAdapter.getItem(position);

                // Rows of a saved transaction ignore taps, so no line can be edited or deleted
                // after saving.
                if(!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }
            }
        });

        // The open is posted 200 ms later on a Handler created on the main thread, so it runs
        // after onCreateView has returned the inflated view.
        if(isOpen) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction(mTransactionUxidOpen);
                }
            }, 200);
        } else {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction();
                }
            }, 200);
        }

        // Records this page's menu id in settings under "page_id".
        appSettings.saveInteger("page_id", R.id.nav_rbuy);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /**
     * Central refresh. It saves the given transaction, keeps the saved copy that save returns,
     * replaces mCartList, and rebuilds the adapter as the cart lines, then a "TAX" row when the
     * tax percent is above 0, then a "SHIPPING" row when the shipping cost is above 0. It then
     * shows the total and stores the transaction JSON as the open transaction. Because it saves on
     * every call, even just reopening a transaction writes it back.
     */
    private void updateView(Transaction transaction,
                            LinkedList<Cart> cartList) {

        mTransaction = transaction;

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Reassigned from save's return value so the header and the stored JSON show what was
        // actually saved.
        mTransaction = transactionDataSource.save(mTransaction);
        transactionDataSource.close();

        mCartList = cartList;
        // Cleared before re-adding; without this each refresh would append a second copy of every
        // row.
        buyCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionSupplierRealname.setText(mTransaction.getSupplierRealname());

        // Copies list entries one by one. The adapter holds its own list, separate from mCartList.
        for(int i=0; i<mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            buyCartAdapter.add(cart);
        }

        if(mTransaction.getTaxPercent()>0) {
            Cart cart_tax = new Cart();
            cart_tax.setProductType("TAX");
            // The label is "Pajak " plus StringFunc.toStr of the percent plus "%". The row's
            // amount is the stored tax value, not recomputed here.
            cart_tax.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent())+"%");
            cart_tax.setBaseValue(mTransaction.getTaxValue());
            buyCartAdapter.add(cart_tax);
        }

        if(mTransaction.getShippingCost()>0) {
            Cart cart_shipping = new Cart();
            cart_shipping.setProductType("SHIPPING");
            cart_shipping.setProductName("Biaya pengiriman");
            cart_shipping.setBaseValue(mTransaction.getShippingCost());
            buyCartAdapter.add(cart_shipping);
        }

        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));
        // Written last, after the saved copy has replaced mTransaction, so the stored JSON matches
        // the saved transaction. openTransaction() and openTransaction(uxid) read this key back.
        appConfigs.saveString("transaction_rbuy_open", mTransaction.getString());
    }

    /**
     * Resumes the transaction stored under "transaction_rbuy_open", or starts a new RBUY numbered
     * from getRbuyNumber with the configured prefix (default "RB"). It then loads that
     * transaction's cart lines by uxid and hands both to updateView, which saves them.
     */
    public void openTransaction() {
        String prefix_rbuy = appConfigs.getString("RBUY_cfg_prefix","RB");
        String json = appConfigs.getString("transaction_rbuy_open","");
        if(!TextUtils.isEmpty(json)) {
            mTransaction = new Transaction(json);
            // Only an unfinished transaction is stamped with the current operator, so a saved one
            // keeps the operator it was saved with.
            if(!mTransaction.getStatus().equals("OK")) {
                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
            }
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("RBUY");
            mTransaction.setNumber(appConfigs.getRbuyNumber(prefix_rbuy));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Switches to a stored transaction by uxid. It first reloads the open transaction from
     * AppConfigs. If the uxid exists, an unfinished ("TEMP") current transaction is put aside
     * under "transaction_rbuy_temp" and the stored one takes its place. If the uxid is not found,
     * the current transaction stays and is simply reloaded.
     */
    public void openTransaction(String transaction_uxid) {

        String json = appConfigs.getString("transaction_rbuy_open","");
        if(!TextUtils.isEmpty(json)) {
            mTransaction = new Transaction(json);
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if(transactionDataSource.existsByUxid(transaction_uxid)) {
            // Only status "TEMP" is put aside. A current "OK" transaction is dropped here because
            // it can be reopened from the data lists.
            if(mTransaction.getStatus().equals("TEMP"))
                appConfigs.saveString("transaction_rbuy_temp", mTransaction.getString());
            mTransaction = transactionDataSource.infoByUxid(transaction_uxid);
        }
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // Lines are read for whichever transaction ended up current, found or not.
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Starts the next transaction after one is saved or closed. It resumes the transaction put
     * aside by openTransaction(uxid) if there is one; otherwise it creates a new RBUY with the
     * next number and the current operator.
     */
    public void newTransaction() {
        String prefix_rbuy = appConfigs.getString("RBUY_cfg_prefix","RB");
        String json = appConfigs.getString("transaction_rbuy_temp","");
        if(!TextUtils.isEmpty(json)) {
            mTransaction = new Transaction(json);
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("RBUY");
            mTransaction.setNumber(appConfigs.getRbuyNumber(prefix_rbuy));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // The set-aside transaction is deleted right after being read, so it is resumed at most
        // once; a later call starts a fresh one.
        appConfigs.delete("transaction_rbuy_temp");

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Clears the current unfinished transaction in place. It keeps its uxid, number and supplier
     * fields, blanks the customer and shipping fields, zeroes the shipping cost and tax percent,
     * and deletes all of its cart lines. A saved transaction is left untouched.
     */
    public void cancelTransaction() {
        if(!mTransaction.getStatus().equals("OK")) {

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
            mTransaction.setShippingCost(0.0);
            mTransaction.setTaxPercent(0.0);

            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // Deleting by transaction uxid removes every line at once; the list read right after
            // is the empty result shown by updateView.
            cartDataSource.deleteByTransactionUxid(mTransaction.getUxid());
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            updateView(mTransaction, mCartList);
        }
    }

    /**
     * Hands the transaction to the payment form. Its response is applied through updateView before
     * the receipt opens, so the receipt shows the saved transaction and lines. Closing the receipt
     * starts the next transaction and then checks for an automatic backup.
     */
    public void payTunaiSave() {
        new RbuyBayarTunaiForm(mContext).open(mTransaction, new RbuyBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
                Toast.makeText(mContext, "Transaksi retur telah disimpan", Toast.LENGTH_SHORT).show();
                new ReceiptForm(mContext).open(mTransaction, mCartList, new ReceiptForm.OnStruk() {
                    @Override
                    public void onClose() {
                        // New Transaction
                        newTransaction();
                        checkAutoBackup();
                    }
                });
            }
        });
    }

    /**
     * Attaches a supplier by uxid. It copies the stored supplier's fields onto the transaction,
     * then copies those values into the shipping fields so the return ships to the supplier. The
     * shipping code is not set here and keeps its previous value. It reloads the lines and
     * refreshes.
     */
    public void supplierSet(String supplier_uxid) {
        SupplierDataSource supplierDataSource = new SupplierDataSource(mContext);
        supplierDataSource.open();
        Supplier supplier = supplierDataSource.infoByUxid(supplier_uxid);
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
     * Blanks every supplier field. The shipping fields are then copied from those blanks, so
     * shipping name, phone, company, email and addresses are cleared too; the shipping code is
     * left as it was.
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
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);
    }

    /**
     * Both branches ask for confirmation first. "OK" leads to newTransaction, which keeps the
     * saved one in storage; anything else leads to cancelTransaction, which deletes the lines.
     */
    public void transactionClose() {
        if(mTransaction.getStatus().equals("OK")) {
            new Confirm(mContext).open("Tutup transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    newTransaction();
                }

                @Override
                public void onNo() {

                }
            });
        } else {
            new Confirm(mContext).open("Batalkan transaksi ?", new Confirm.OnConfirm() {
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
     * Stores the transaction JSON under "transaction" and the cart lines as a JSON array under
     * "carts" in AppSettings, then sends a "PRINT"/"TRANSACTION" AppMessage. The data is stored
     * before the message is sent, and it is stored even when a zero total leads to the toast
     * instead.
     */
    public void transactionPrint() {
        appSettings.saveString("transaction", mTransaction.getString());

        JSONArray jsonArray = new JSONArray();
        // Only the real cart lines are serialised; the adapter's tax and shipping rows are not in
        // mCartList.
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject jsonObject = cart.toJSON();
            jsonArray.put(jsonObject);
        }
        appSettings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PRINT");
            message.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off as transactionPrint, with message type "EMAIL_XLS". It writes through a new
     * local AppSettings built from mContext instead of the field.
     */
    public void transactionEmailXLS() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject jsonObject = cart.toJSON();
            jsonArray.put(jsonObject);
        }
        appSettings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("EMAIL_XLS");
            message.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off as transactionPrint, with message type "XLS". It also needs a total above 0
     * before sending.
     */
    public void transactionXLS() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject jsonObject = cart.toJSON();
            jsonArray.put(jsonObject);
        }
        appSettings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("XLS");
            message.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off as transactionPrint, with message type "EMAIL_PDF".
     */
    public void transactionEmailPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject jsonObject = cart.toJSON();
            jsonArray.put(jsonObject);
        }
        appSettings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("EMAIL_PDF");
            message.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same hand-off as transactionPrint, with message type "PDF".
     */
    public void transactionPDF() {
        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject jsonObject = cart.toJSON();
            jsonArray.put(jsonObject);
        }
        appSettings.saveString("carts", jsonArray.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage message = new AppMessage();
            message.setType("PDF");
            message.setName("TRANSACTION");

            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one line for the product, reloads the lines, and refreshes the transaction from the
     * database so its totals include the new line. It then opens the edit form for that line.
     * After the form responds and 200 ms pass, it reopens the picker that led here, so adding
     * continues until the user closes that picker.
     */
    public void cartAddProduct(Product product, final String categoryName) {

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        Cart cart = cartDataSource.add(mTransaction, product);
        LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Refreshed after the cart write and before updateView; otherwise updateView would save
        // and show the totals from before the line was added.
        mTransaction = transactionDataSource.refresh(mTransaction);
        transactionDataSource.close();

        updateView(mTransaction, cartList);

        new RbuyCartEditForm(mContext).open(cart, new RbuyCartEditForm.OnEdit() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Route back: a category name reopens that category; with none, onVoice
                        // chooses between the speech prompt and the full product picker.
                        if(!TextUtils.isEmpty(categoryName)) {
                            new BuyProductSelectModal(mContext).open(categoryName, new BuyProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, categoryName);
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        } else {
                            if(onVoice) {
                                promptSpeechInput();
                            } else {
                                new BuyProductSelectModal(mContext).open(new BuyProductSelectModal.OnSelect() {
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
     * Looks up a scanned code. On a hit it adds the line like cartAddProduct, plays the ok sound
     * and opens the edit form, then reopens the camera scanner 1000 ms after the edit responds. On
     * a miss it shows a toast, plays the error sound and reopens the scanner after 1000 ms, so
     * scanning goes on for as long as scans keep completing.
     */
    public void cartAddBarcode(String output) {

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByCode(output);
        // Both lookups run before the check. The product found here is used only when existsByCode
        // was true.
        Product product = productDataSource.infoByCode(output);
        productDataSource.close();

        if(productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            Cart cart = cartDataSource.add(mTransaction, product);
            LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            mTransaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(mTransaction, cartList);

            playOk();

            new RbuyCartEditForm(mContext).open(cart, new RbuyCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                    updateView(transaction, cartList);

                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new BarcodeScanner(mContext).open("FragmentRbuy", new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String output) {
                                    cartAddBarcode(output);
                                }
                            });
                        }
                    }, 1000);
                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeScanner(mContext).open("FragmentRbuy", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String output) {
                            cartAddBarcode(output);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Same flow as cartAddBarcode, but for the external scanner form. Each hit, after the edit,
     * and each miss reopens BarcodeDeviceForm after 1000 ms instead of the camera.
     */
    public void cartAddExtBarcode(String output) {

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByCode(output);
        Product product = productDataSource.infoByCode(output);
        productDataSource.close();

        if(productExists) {
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            Cart cart = cartDataSource.add(mTransaction, product);
            LinkedList<Cart> cartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            mTransaction = transactionDataSource.refresh(mTransaction);
            transactionDataSource.close();

            updateView(mTransaction, cartList);

            playOk();

            new RbuyCartEditForm(mContext).open(cart, new RbuyCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                    updateView(transaction, cartList);

                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new BarcodeDeviceForm(mContext).open(new BarcodeDeviceForm.OnBarcode() {
                                @Override
                                public void onScan(String output) {
                                    cartAddExtBarcode(output);
                                }
                            });
                        }
                    }, 1000);
                }
            });
        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();

            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeDeviceForm(mContext).open(new BarcodeDeviceForm.OnBarcode() {
                        @Override
                        public void onScan(String output) {
                            cartAddExtBarcode(output);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Shows a bottom sheet for a tapped row. Product lines ("BARANG" or "JASA") get the sheet with
     * an info entry and are deleted only after confirmation. Other rows, such as the tax and
     * shipping rows, get the plain sheet and are deleted at once. Edit acts only on product lines.
     */
    private void option(final Cart cart) {
        Activity activity = getActivity();
        int sheet = R.menu.sheet_cart;
        if(cart.getProductType().equals("BARANG") ||
                cart.getProductType().equals("JASA")) {
            sheet = R.menu.sheet_cart_with_info;
        }
        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(sheet).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case R.id.delete:
                        if(cart.getProductType().equals("BARANG") ||
                                cart.getProductType().equals("JASA")) {
                            new Confirm(mContext).open("Yakin ingin hapus produk "+cart.getProductName()+" dari daftar retur ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    CartDataSource cartDataSource = new CartDataSource(mContext);
                                    cartDataSource.open();
                                    // Deletes by the row's own uxid, reloads the transaction's
                                    // lines and refreshes. The transaction itself is passed to
                                    // updateView as it is.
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
                            CartDataSource cartDataSource = new CartDataSource(mContext);
                            cartDataSource.open();
                            cartDataSource.deleteByUxid(cart.getUxid());
                            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                            cartDataSource.close();

                            updateView(mTransaction, mCartList);
                        }
                        break;
                    case R.id.edit:
                        if(cart.getProductType().equals("BARANG") ||
                                cart.getProductType().equals("JASA")) {
                            // Kept in mCartEdit while the form is open; the form's response goes
                            // straight to updateView.
                            mCartEdit = cart;
                            new RbuyCartEditForm(mContext).open(mCartEdit, new RbuyCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                    updateView(transaction, cartList);
                                }
                            });
                        }
                        break;
                    case R.id.info:
                        ProductDataSource productDataSource = new ProductDataSource(mContext);
                        productDataSource.open();
                        // Looks the product up by the line's product uxid and shows it in
                        // ProductInfoForm.
                        Product product = productDataSource.infoByUxid(cart.getProductUxid());
                        productDataSource.close();

                        new ProductInfoForm(mContext).open(product);
                        break;
                }
            }
        }).show();
    }

    /**
     * Plays the bundled "ok.mp3" once at full volume. The player releases itself on completion,
     * and any failure while loading or starting is only printed, so a missing asset never
     * interrupts the scan flow.
     */
    private void playOk() {

        MediaPlayer mediaPlayer = new MediaPlayer();
        AssetFileDescriptor descriptor;

        try {
            descriptor = mContext.getAssets().openFd("ok.mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
            // The descriptor is closed right after setDataSource has received it, before prepare
            // runs.
            descriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as playOk but plays "error.mp3". It is used when a scanned code matches no product.
     */
    private void playError() {

        MediaPlayer mediaPlayer = new MediaPlayer();
        AssetFileDescriptor descriptor;

        try {
            descriptor = mContext.getAssets().openFd("error.mp3");
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
            descriptor.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after each saved return. When "configs_backup_auto" is true (the default), it counts
     * transactions and starts GoogleDriveBackupActivity when the count is a multiple of
     * "configs_backup_interval" (default 50). It then empties the "excel" and "pdf" folders under
     * "KasirToko". For example, with interval 50, 100 rows gives 100 % 50 = 0 and triggers; 101
     * does not. An interval of 0 makes the modulo throw ArithmeticException.
     */
    private void checkAutoBackup() {
        int backup_interval = appSettings.getInteger("configs_backup_interval",50);
        if(appSettings.getBoolean("configs_backup_auto",true)) {

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            // rowCount covers whatever TransactionDataSource counts, so the trigger depends on
            // that table's total, not on returns alone.
            int row = transactionDataSource.rowCount();
            transactionDataSource.close();

            if((row % backup_interval)==0) {
                startActivity(new Intent(mContext, GoogleDriveBackupActivity.class));

                AppDir appDir = new AppDir("KasirToko");

                String dir_name = "excel";
                appDir.emptyAllFileAtDir(dir_name);

                dir_name = "pdf";
                appDir.emptyAllFileAtDir(dir_name);

            }
        }
    }

    /**
     * Only calls super; the fragment keeps no resources open between calls, because every data
     * source here is closed right after use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when an active network exists and is connected or connecting, and false when
     * getActiveNetworkInfo() returns null.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Request code that links promptSpeechInput to the matching case in onActivityResult.
     */
    private final int REQ_CODE_SPEECH_INPUT = 400;
    /**
     * Starts the speech recogniser for free-form input in the device's default locale, with a
     * prompt asking for a product name. If no activity handles the intent, it shows a toast and
     * the add flow stops there.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Ucapkan nama produk");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(mContext,
                    "Maaf android anda tidak support perintah suara",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set to true once a speech result arrives, so cartAddProduct's loop reopens the speech prompt
     * after each edit. It is set back to false on a cancelled or failed recognition and whenever
     * the product or category picker is chosen.
     */
    boolean onVoice = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled recognition or missing data clears onVoice, so the next add after an
                // edit falls back to the product picker.
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Assumes the results list has at least one entry when the result is
                    // RESULT_OK.
                    String vtext = result.get(0);
                    onVoice = true;
                    new BuyProductSelectModal(mContext).search(vtext, new BuyProductSelectModal.OnSelect() {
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
                    onVoice = false;
                }
                break;
            }

        }
    }
}
