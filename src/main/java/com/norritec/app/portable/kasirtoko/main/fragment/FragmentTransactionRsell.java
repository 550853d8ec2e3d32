/*
 * Drives a point-of-sale screen that edits one transaction of type "RSELL" and its cart rows. Two
 * fields hold the state: mTransaction and mCartList. Shortly after the view is built, an
 * openTransaction overload loads them, and every method that changes them ends by calling
 * updateView. updateView saves the transaction, redraws the list and totals, and stores the
 * transaction JSON under "transaction_rsell_open" so the draft can be resumed later. Popup menus
 * on five buttons lead into cart entry flows, saving or cancelling, report pages and exports. A
 * transaction whose status is "OK" is treated as finished, and most editing menus are withheld for
 * it.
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
import com.norritec.app.portable.kasirtoko.adapter.SellCartAdapter;
import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.BarcodeDeviceForm;
import com.norritec.app.portable.kasirtoko.main.controller.CategorySelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerForm;
import com.norritec.app.portable.kasirtoko.main.controller.CustomerSelectModal;
import com.norritec.app.portable.kasirtoko.main.controller.ProductInfoForm;
import com.norritec.app.portable.kasirtoko.main.controller.ReceiptForm;
import com.norritec.app.portable.kasirtoko.main.controller.RsellBayarTunaiForm;
import com.norritec.app.portable.kasirtoko.main.controller.RsellCartEditForm;
import com.norritec.app.portable.kasirtoko.main.controller.RsellDataOkByCustomerPage;
import com.norritec.app.portable.kasirtoko.main.controller.RsellDataOkPage;
import com.norritec.app.portable.kasirtoko.main.controller.RsellSettingForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellProductSelectModal;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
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

public class FragmentTransactionRsell extends Fragment {

    /**
     * Shows mCartList plus up to two extra rows that updateView builds for tax and shipping. List
     * positions therefore index this combined list, not mCartList, so a click on the tax or
     * shipping row hands option() one of those generated Cart objects.
     */
    SellCartAdapter sellCartAdapter;

    /**
     * Set from getActivity() in both onCreate and onCreateView. Every data source, popup, form and
     * toast in this class is built with it.
     */
    Context mContext;
    AppConfigs appConfigs;
    AppSettings appSettings;

    /**
     * Found in onCreateView and rewritten by every updateView call. Their first values come from
     * the empty Transaction made in the constructor.
     */
    TextView txtTransactionUxid,
            txtTransactionNumber,
            txtTransactionDate,
            txtTransactionCustomerRealname,
            txtTransactionTotal;
    ProgressView progressView;

    /**
     * The transaction being edited. openTransaction, newTransaction and updateView replace the
     * whole object rather than changing fields in place, so a reference kept by another object can
     * go out of date after any of these calls.
     */
    Transaction mTransaction;
    /**
     * Cart rows loaded from CartDataSource by the transaction uxid. It never holds the generated
     * tax or shipping rows, so the exports and the receipt get only real cart lines.
     */
    LinkedList<Cart> mCartList;
    /**
     * Only written when the edit action of the bottom sheet is chosen; it holds the cart passed to
     * RsellCartEditForm.
     */
    Cart mCartEdit;

    /**
     * True only when the fragment arguments carried a uxid longer than one character. onCreateView
     * uses it to pick which openTransaction overload runs.
     */
    boolean isOpen = false;
    /**
     * Starts as an empty LoginDetail and is replaced in onCreateView when settings hold a stored
     * login. Its edit rights and type decide which menu items appear and which operator is stamped
     * on new transactions.
     */
    LoginDetail loginDetail;
    /**
     * Holds the uxid requested through the arguments. It stays "" unless onCreate accepts a value.
     */
    String mTransactionUxidOpen;
    /**
     * Marks that cart entry started from speech. A speech result sets it to true. The product and
     * category menu items reset it, and so does a cancelled recognition. cartAddProduct reads it
     * after an edit to choose between a new speech prompt and the product picker.
     */
    boolean onVoice;

    /**
     * Builds and returns a different fragment instance instead of configuring the receiver. The
     * caller must show the returned object; onCreate later reads the "transaction_uxid" argument
     * from it.
     */
    public FragmentTransactionRsell open(String transactionUxid) {

        FragmentTransactionRsell fragmentTransactionSell = new FragmentTransactionRsell();

        Bundle bundle = new Bundle();
        bundle.putString("transaction_uxid", transactionUxid);
        fragmentTransactionSell.setArguments(bundle);

        return fragmentTransactionSell;

    }

    /**
     * Fills every field with an empty default, so onCreateView can read mTransaction and
     * loginDetail before any data is loaded. An empty mTransactionUxidOpen means no particular
     * transaction was requested.
     */
    public FragmentTransactionRsell() {
        // Required empty public constructor
        mTransaction = new Transaction();
        mCartList = new LinkedList<Cart>();
        mCartEdit = new Cart();
        loginDetail = new LoginDetail();
        mTransactionUxidOpen = "";
        onVoice = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context must be in place before the two settings wrappers below are built, because
        // onCreateView reads appSettings at once.
        mContext = getActivity();

        appConfigs = new AppConfigs(mContext);
        appSettings = new AppSettings(mContext);
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if (bundle.containsKey("transaction_uxid")) {
                String transactionUxid = bundle.getString("transaction_uxid", "");
                // An empty or one-character uxid is ignored. isOpen then stays false and the
                // no-argument openTransaction resumes the stored draft instead.
                if (transactionUxid.length() > 1) {
                    mTransactionUxidOpen = transactionUxid;
                    isOpen = true;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        // "false" acts as a marker for no stored login. In that case loginDetail keeps the empty
        // object from the constructor, and its getters decide the menu contents.
        String strLoginDetail = appSettings.getString("login_detail", "false");
        if (!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }
        ((PosActivity) getActivity()).setActionBarTitle("Retur Penjualan");

        View v = inflater.inflate(R.layout.f_fragment_transaction_sell, container, false);

        progressView = (ProgressView) v.findViewById(R.id.progressView);
        txtTransactionUxid = (TextView) v.findViewById(R.id.txtTransactionUxid);
        // These first values come from the constructor's empty Transaction. Real data appears only
        // after the delayed openTransaction call reaches updateView.
        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber = (TextView) v.findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate = (TextView) v.findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname = (TextView) v.findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        txtTransactionTotal = (TextView) v.findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        /**
         * transaction customer
         */
        final MyPopup myPopupCustomer = new MyPopup(mContext);
        // Items are told apart by their value strings. Picking a customer and creating one both
        // end in customerSet with the uxid, which reloads the customer from the database instead
        // of using the object passed to the callback.
        myPopupCustomer.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();

                if(value.equals("customer_select")) {
                    new CustomerSelectModal(mContext).open(
                        new CustomerSelectModal.OnSelect() {
                            @Override
                            public void onClick(Customer customer) {
                                customerSet(customer.getUxid());
                            }
                            @Override
                            public void onCancel() {

                            }
                        }
                    );
                }

                if(value.equals("customer_delete")) {
                    customerClear();
                }

                if(value.equals("customer_new")) {
                    new CustomerForm(mContext).add(
                        new CustomerForm.OnCustomer() {
                            @Override
                            public void onFinish(Customer customer) {
                                customerSet(customer.getUxid());
                            }
                        }
                    );
                }

            }
        });
        ImageButton buttonCustomer = (ImageButton) v.findViewById(R.id.buttonCustomer);
        // The items are cleared and rebuilt on every click. The popup opens for any transaction
        // not yet "OK", and for an "OK" one only when the login's edit rights equal "1". In every
        // other case the click does nothing. Both branches add the same three items.
        buttonCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPopupItem myPopupItem;
                myPopupCustomer.clear();
                if(!mTransaction.getStatus().equals("OK")) {
                    myPopupItem = new MyPopupItem(1, "customer_select", "Pilih Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "customer_new", "Tambah Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupCustomer.show(view);
                } else if (loginDetail.getRightsEdit().equals("1")) {
                    myPopupItem = new MyPopupItem(1, "customer_select", "Pilih Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "customer_delete", "Hapus Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "customer_new", "Tambah Customer");
                    myPopupCustomer.addMyPopupItem(myPopupItem);
                    myPopupCustomer.show(view);
                }
            }
        });

        /**
         * transaction cart
         */
        final MyPopup myPopupCart = new MyPopup(mContext);

        // Every add path ends in cartAddProduct, cartAddBarcode or cartAddExtBarcode. Each of
        // these opens the next entry step again after an edit, so adding items works as a loop
        // until the user closes the picker or scanner.
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();

                if(value.equals("cart_add_product")) {
                    // Reset so that, after the edit form, cartAddProduct reopens the product
                    // picker rather than a speech prompt left over from an earlier voice session.
                    onVoice = false;
                    new SellProductSelectModal(mContext).open(
                        new SellProductSelectModal.OnSelect() {
                            @Override
                            public void onClick(Product product) {
                                cartAddProduct(product, "");
                            }
                            @Override
                            public void onClose() {

                            }
                        }
                    );
                }

                if(value.equals("cart_add_category")) {
                    onVoice = false;
                    // The category name is passed on to cartAddProduct. After each edit the picker
                    // then reopens filtered to the same category, not the full product list.
                    new CategorySelectModal(mContext).open( new CategorySelectModal.OnSelect() {
                        @Override
                        public void onClick(final Category category) {
                            new SellProductSelectModal(mContext).open(category.getName(), new SellProductSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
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
                    // Each successful scan calls cartAddBarcode, which reopens the camera scanner
                    // about a second later, whether or not the product is found.
                    new BarcodeScanner(mContext).open(
                        "FragmentRsell", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                cartAddBarcode(barcode);
                            }
                        }
                    );
                }

                if(value.equals("cart_ext_barcode")) {
                    // The same loop as the camera scanner, but through BarcodeDeviceForm, and
                    // handled by cartAddExtBarcode.
                    new BarcodeDeviceForm(mContext).open(
                            new BarcodeDeviceForm.OnBarcode() {
                                @Override
                                public void onScan(String bcd) {
                                    cartAddExtBarcode(bcd);
                                }
                            }
                    );
                }

                if(value.equals("cart_add_voice")) {
                    // The recognised text comes back asynchronously through onActivityResult under
                    // REQ_CODE_SPEECH_INPUT.
                    promptSpeechInput();
                }

            }
        });

        ImageButton buttonCart = (ImageButton) v.findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPopupItem myPopupItem;
                myPopupCart.clear();
                // Items are added only while the transaction is not "OK". For a finished
                // transaction the button does nothing, so no cart rows can be added to it from
                // here.
                if(!mTransaction.getStatus().equals("OK")) {
                    myPopupItem = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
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

        /**
         * transaction button save
         */
        final MyPopup myPopupSave = new MyPopup(mContext);
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();
                // Both actions of this popup need getValue() above zero. With an empty cart, for
                // example a value of 0, even the cancel item only shows the toast and does not
                // call transactionClose.
                if(mTransaction.getValue() > 0) {
                    if (value.equals("tunai")) {
                        payTunaiSave();
                    }

                    if (value.equals("close")) {
                        transactionClose();
                    }

                } else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }

            }
        });

        final MyPopup myPopupClose = new MyPopup(mContext);
        // Used only for transactions whose status is "OK", so there is no value check here.
        // Closing leads to newTransaction after the user confirms.
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();
                if (value.equals("close")) {
                    transactionClose();
                }
            }
        });

        ImageButton buttonSave = (ImageButton) v.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPopupItem myPopupItem;
                // A finished transaction can only be closed. A draft can be saved through
                // payTunaiSave or cancelled through transactionClose.
                if(mTransaction.getStatus().equals("OK")) {
                    myPopupClose.clear();
                    myPopupItem = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(myPopupItem);
                    myPopupClose.show(view);
                } else {
                    myPopupSave.clear();
                    myPopupItem = new MyPopupItem(1, "tunai", "Simpan Retur");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    myPopupItem = new MyPopupItem(1, "close", "Batalkan Transaksi");
                    myPopupSave.addMyPopupItem(myPopupItem);
                    myPopupSave.show(view);
                }
            }
        });

        /**
         * transaction sell report
         */
        final MyPopup myPopupReport = new MyPopup(mContext);
        // Both data pages return a transaction, and its uxid goes to openTransaction(String). That
        // method stashes the current draft first if its status is "TEMP", so newTransaction can
        // return to it later.
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();

                if(value.equals("sell_transaction_ok")) {
                    new RsellDataOkPage(mContext).open(new RsellDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            openTransaction(transaction.getUxid());
                        }
                    });
                }

                if(value.equals("sell_transaction_ok_customer")) {
                    new CustomerSelectModal(mContext).open(
                        new CustomerSelectModal.OnSelect() {
                            @Override
                            public void onClick(Customer customer) {
                                new RsellDataOkByCustomerPage(mContext).open(customer, new RsellDataOkByCustomerPage.OnSelect() {
                                    @Override
                                    public void onClick(Transaction transaction) {
                                        openTransaction(transaction.getUxid());
                                    }
                                });
                            }
                            @Override
                            public void onCancel() {

                            }
                        }
                    );
                }

                if(value.equals("sell_settings")) {
                    new RsellSettingForm(mContext).open(
                        new RsellSettingForm.OnSetting() {
                            @Override
                            public void onSave() {
                                // The number is renewed only for transactions not yet "OK". It
                                // uses the "RSELL_cfg_prefix" setting, default "RS", so a finished
                                // transaction keeps the number it was saved with.
                                if(!mTransaction.getStatus().equals("OK")) {
                                    String prefNumberPrefix = appConfigs.getString("RSELL_cfg_prefix", "RS");
                                    mTransaction.setNumber(appConfigs.getRsellNumber(prefNumberPrefix));
                                    updateView(mTransaction, mCartList);
                                }
                            }
                            @Override
                            public void onCancel() {

                            }
                        }
                    );
                }

            }
        });



        ImageButton buttonReport = (ImageButton) v.findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPopupItem myPopupItem;
                myPopupReport.clear();
                myPopupItem = new MyPopupItem(1, "sell_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(myPopupItem);
                myPopupItem = new MyPopupItem(1, "sell_transaction_ok_customer", "Data Transaksi Customer");
                myPopupReport.addMyPopupItem(myPopupItem);
                // The settings item is offered only when the login type is "account". Other logins
                // see just the two data pages.
                if(loginDetail.getType().equals("account")) {
                    myPopupItem = new MyPopupItem(1, "sell_settings", "Pengaturan Transaksi");
                    myPopupReport.addMyPopupItem(myPopupItem);
                }
                myPopupReport.show(view);
            }
        });

        /**
         * transaction sell share
         */
        final MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actId) {
                String value = source.getMyPopupItem(pos).getValue();

                // The share actions first need getValue() above zero. Each export method below
                // also checks getTotal() above zero before it sends anything.
                if(mTransaction.getValue() > 0) {

                    if (value.equals("print")) {
                        transactionPrint();
                    }

                    if (value.equals("email_xls")) {
                        transactionEmailXLS();
                    }

                    if (value.equals("xls")) {
                        transactionXLS();
                    }

                    if (value.equals("email_pdf")) {
                        transactionEmailPDF();
                    }

                    if (value.equals("pdf")) {
                        transactionPDF();
                    }

                    if (value.equals("receipt")) {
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

        ImageButton buttonShare = (ImageButton) v.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPopupItem myPopupItem;
                // "sw_print_receipt_temp_enable" defaults to true. When it is on, every status
                // gets all six items. When it is off, a finished transaction still gets all six,
                // while a draft gets only the two Excel items.
                if (appSettings.getBoolean("sw_print_receipt_temp_enable", true)) {
                    myPopupShare.clear();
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
                    if (mTransaction.getStatus().equals("OK")) {
                        myPopupShare.clear();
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
                        myPopupShare.clear();
                        myPopupItem = new MyPopupItem(1, "xls", "Export Excel");
                        myPopupShare.addMyPopupItem(myPopupItem);
                        myPopupItem = new MyPopupItem(1, "email_xls", "Kirim Email Excel");
                        myPopupShare.addMyPopupItem(myPopupItem);
                        myPopupShare.show(view);
                    }
                }
            }
        });

        /**
         * cart menu
         */
        ListView listView = (ListView) v.findViewById(R.id.listView);

        // Starts empty. The first updateView, run by the delayed openTransaction, fills it.
        sellCartAdapter = new SellCartAdapter(mContext, R.layout.a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(sellCartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cart cart = sellCartAdapter.getItem(position);
                // Editing rows is blocked once the status is "OK". The generated tax and shipping
                // rows also pass this check and reach option().
                if(!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }
            }
        });

        // The load is posted 200 ms later on a Handler created on the calling thread. Until then
        // the screen shows the constructor defaults set above.
        if(isOpen) {
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction(mTransactionUxidOpen);
                }
            }, 200);
        } else {
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openTransaction();
                }
            }, 200);
        }

        // Stores R.id.nav_rsell under "page_id" in app settings.
        appSettings.saveInteger("page_id", R.id.nav_rsell);

        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;

    }


    /**
     * Works in a fixed order. It saves the given transaction through TransactionDataSource.save
     * and keeps the object that save returns, redraws the header and list, adds the generated
     * rows, and finally stores the transaction JSON. Every caller therefore writes to the
     * database, even one that only opens or reloads a transaction.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        mTransaction = transaction;
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        mTransaction = transactionDataSource.save(mTransaction);
        transactionDataSource.close();

        // The list is kept by reference. Later changes made through mCartList change the caller's
        // list too.
        mCartList = cartList;

        // Clearing first stops repeated calls from stacking duplicate rows and makes sure the tax
        // and shipping rows are added only once.
        sellCartAdapter.clear();

        txtTransactionUxid.setText(mTransaction.getUxid());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        for(int i = 0; i<(mCartList.size()); i++) {
            Cart cart = mCartList.get(i);
            sellCartAdapter.add(cart);
        }
        // The tax row exists only on screen. Its label joins "Pajak ", the tax percent as
        // formatted by StringFunc.toStr, and "%"; its amount comes from getTaxValue(). With a
        // percent of 0 no row is shown.
        if (mTransaction.getTaxPercent() > 0) {
            Cart cart = new Cart();
            cart.setProductType("TAX");
            cart.setProductName("Pajak " + StringFunc.toStr(mTransaction.getTaxPercent()) + "%");
            cart.setSaleValue(mTransaction.getTaxValue());
            sellCartAdapter.add(cart);
        }
        // Like the tax row, this shipping row is added only when the cost is above zero and is
        // never written to CartDataSource.
        if (mTransaction.getShippingCost() > 0) {
            Cart cart = new Cart();
            cart.setProductType("SHIPPING");
            cart.setProductName("Biaya pengiriman");
            cart.setSaleValue(mTransaction.getShippingCost());
            sellCartAdapter.add(cart);
        }
        txtTransactionTotal.setText(StringFunc.toStrUSD(mTransaction.getTotal()));

        // This is the key that openTransaction() reads to resume work. Without this step,
        // returning to the screen would start a new transaction instead of the current one.
        appConfigs.saveString("transaction_rsell_open", mTransaction.getString());

    }


    /**
     * Resumes the draft stored under "transaction_rsell_open" when there is one. Otherwise it
     * creates a new "RSELL" transaction numbered from the configured prefix, default "RS". In both
     * cases it then reloads the carts by uxid and goes through updateView, which saves the
     * transaction again.
     */
    public void openTransaction() {

        String prefNumberPrefix = appConfigs.getString("RSELL_cfg_prefix", "RS");

        String transactionjson = appConfigs.getString("transaction_rsell_open", "");
        if (!TextUtils.isEmpty(transactionjson)) {
            mTransaction = new Transaction(transactionjson);
            // The current operator is stamped on a resumed draft only while it is not "OK". A
            // finished transaction keeps the operator it was saved with.
            if(!mTransaction.getStatus().equals("OK")) {
                mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
                mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
                mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
            }
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("RSELL");
            mTransaction.setNumber(appConfigs.getRsellNumber(prefNumberPrefix));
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
     * Loads the stored open transaction first, so mTransaction is the current draft when the
     * requested uxid does not exist. If the uxid is not found and nothing is stored, mTransaction
     * stays whatever it held before, and that object is then reloaded and saved.
     */
    public void openTransaction(String transactionUxid) {

        String transactionjson = appConfigs.getString("transaction_rsell_open", "");
        if (!TextUtils.isEmpty(transactionjson)) {
            mTransaction = new Transaction(transactionjson);
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        if (transactionDataSource.existsByUxid(transactionUxid)) {
            // A draft in "TEMP" status is stashed under "transaction_rsell_temp" before it is
            // replaced. newTransaction later restores it instead of creating a new transaction.
            if (mTransaction.getStatus().equals("TEMP")) {
                appConfigs.saveString("transaction_rsell_temp", mTransaction.getString());
            }
            mTransaction = transactionDataSource.infoByUxid(transactionUxid);
        }
        transactionDataSource.close();

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);

    }

    /**
     * Restores the draft stashed by openTransaction(String) when one exists, and otherwise builds
     * a new "RSELL" transaction with the current operator. Called after a finished transaction is
     * closed and after the receipt that follows a save.
     */
    public void newTransaction() {

        String prefNumberPrefix = appConfigs.getString("RSELL_cfg_prefix", "RS");

        String transactionjson = appConfigs.getString("transaction_rsell_temp", "");
        if (!TextUtils.isEmpty(transactionjson)) {
            mTransaction = new Transaction(transactionjson);
        } else {
            mTransaction = new Transaction();
            mTransaction.setType("RSELL");
            mTransaction.setNumber(appConfigs.getRsellNumber(prefNumberPrefix));
            mTransaction.setOperatorUxid(loginDetail.getOperatorUxid());
            mTransaction.setOperatorUsername(loginDetail.getOperatorUsername());
            mTransaction.setOperatorRealname(loginDetail.getOperatorRealname());
        }

        // The stash is deleted on both paths, so it is used at most once. Later calls start a new
        // transaction until openTransaction(String) stashes another draft.
        appConfigs.delete("transaction_rsell_temp");

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);

    }



    /**
     * Does nothing for "OK" transactions. For a draft it blanks all customer and shipping fields
     * except shipping code, sets shipping cost and tax percent to zero, and deletes every cart row
     * with this uxid. The transaction keeps its uxid and number, and updateView saves it again as
     * an empty draft.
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
            cartDataSource.deleteByTransactionUxid(mTransaction.getUxid());
            // The list is read again after the delete rather than set to empty, so mCartList holds
            // exactly what remains in storage.
            mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
            cartDataSource.close();

            updateView(mTransaction, mCartList);

        }

    }

    /**
     * The form gets the current transaction and returns the saved transaction and carts.
     * updateView must run before ReceiptForm opens, because the receipt reads mTransaction and
     * mCartList, which updateView has just replaced. Only when the receipt closes does the screen
     * move on to newTransaction, followed by the backup check.
     */
    public void payTunaiSave() {

        new RsellBayarTunaiForm(mContext).open(mTransaction, new RsellBayarTunaiForm.OnPay() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                updateView(transaction, carts);
                Toast.makeText(mContext, "Transaksi retur telah disimpan", Toast.LENGTH_SHORT).show();
                new ReceiptForm(mContext).open( mTransaction, mCartList, new ReceiptForm.OnStruk() {
                    @Override
                    public void onClose() {
                        newTransaction();
                        checkAutoBackup();
                    }
                });
            }
        });
    }

    /**
     * Looks the customer up by uxid and copies its fields into the transaction. The same values
     * then go into the matching shipping fields, read back from the transaction. Shipping code is
     * not among them and keeps its old value. Carts are reloaded and the result goes through
     * updateView.
     */
    public void customerSet(String customerUxid) {
        CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
        customerDataSource.open();
        // The result is used without a null check, so the uxid given by the picker or the
        // new-customer form must exist in CustomerDataSource.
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
        mTransaction.setShippingRealname(mTransaction.getCustomerRealname());
        mTransaction.setShippingPhone(mTransaction.getCustomerPhone());
        mTransaction.setShippingCompany(mTransaction.getCustomerCompany());
        mTransaction.setShippingEmail(mTransaction.getCustomerEmail());
        mTransaction.setShippingAddress1(mTransaction.getCustomerAddress1());
        mTransaction.setShippingAddress2(mTransaction.getCustomerAddress2());
        mTransaction.setShippingAddress3(mTransaction.getCustomerAddress3());
        mTransaction.setShippingAddress4(mTransaction.getCustomerAddress4());
        mTransaction.setShippingAddress5(mTransaction.getCustomerAddress5());

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);

    }

    /**
     * The customer fields are blanked first, so the copies into the shipping fields below also
     * give "" for each of them. Shipping code and shipping cost are left unchanged.
     */
    public void customerClear() {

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
        mTransaction.setShippingRealname(mTransaction.getCustomerRealname());
        mTransaction.setShippingPhone(mTransaction.getCustomerPhone());
        mTransaction.setShippingCompany(mTransaction.getCustomerCompany());
        mTransaction.setShippingEmail(mTransaction.getCustomerEmail());
        mTransaction.setShippingAddress1(mTransaction.getCustomerAddress1());
        mTransaction.setShippingAddress2(mTransaction.getCustomerAddress2());
        mTransaction.setShippingAddress3(mTransaction.getCustomerAddress3());
        mTransaction.setShippingAddress4(mTransaction.getCustomerAddress4());
        mTransaction.setShippingAddress5(mTransaction.getCustomerAddress5());

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();

        updateView(mTransaction, mCartList);

    }

    /**
     * The two cases end differently. For a finished transaction a confirmed close calls
     * newTransaction, which leaves the saved data as it is. For a draft a confirmed close calls
     * cancelTransaction, which empties the draft but keeps it open. Answering no does nothing in
     * either case.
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
     * Data is handed on through two app settings keys, "transaction" and "carts", written before
     * the broadcast. The carts are a JSON array of cart.toJSON() for each row of mCartList, in
     * list order. The AppMessage itself carries only the type "PRINT" and the name "TRANSACTION".
     */
    public void transactionPrint() {

        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jaCart = new JSONArray();
        for( int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject joCart = cart.toJSON();
            jaCart.put(joCart);
        }
        appSettings.saveString("carts", jaCart.toString());

        // The two keys are written even when the total is zero. In that case no message is sent
        // and only the toast appears.
        if (mTransaction.getTotal() > 0) {
            AppMessage appMessageCore = new AppMessage();
            appMessageCore.setType("PRINT");
            appMessageCore.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessageCore);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Uses the same hand-off as transactionPrint, through the "transaction" and "carts" keys and a
     * "TRANSACTION" message, with the type "EMAIL_XLS".
     */
    public void transactionEmailXLS() {

        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jaCart = new JSONArray();
        for( int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject joCart = cart.toJSON();
            jaCart.put(joCart);
        }
        appSettings.saveString("carts", jaCart.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessageCore = new AppMessage();
            appMessageCore.setType("EMAIL_XLS");
            appMessageCore.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessageCore);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The same hand-off with the message type "XLS". No message is sent when the total is zero or
     * less.
     */
    public void transactionXLS() {

        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jaCart = new JSONArray();
        for( int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject joCart = cart.toJSON();
            jaCart.put(joCart);
        }
        appSettings.saveString("carts", jaCart.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessageCore = new AppMessage();
            appMessageCore.setType("XLS");
            appMessageCore.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessageCore);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The same hand-off with the message type "EMAIL_PDF".
     */
    public void transactionEmailPDF() {

        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jaCart = new JSONArray();
        for( int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject joCart = cart.toJSON();
            jaCart.put(joCart);
        }
        appSettings.saveString("carts", jaCart.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessageCore = new AppMessage();
            appMessageCore.setType("EMAIL_PDF");
            appMessageCore.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessageCore);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The same hand-off with the message type "PDF".
     */
    public void transactionPDF() {

        AppSettings appSettings = new AppSettings(mContext);
        appSettings.saveString("transaction", mTransaction.getString());
        JSONArray jaCart = new JSONArray();
        for( int i = 0; i < mCartList.size(); i++) {
            Cart cart = mCartList.get(i);
            JSONObject joCart = cart.toJSON();
            jaCart.put(joCart);
        }
        appSettings.saveString("carts", jaCart.toString());

        if (mTransaction.getTotal() > 0) {
            AppMessage appMessageCore = new AppMessage();
            appMessageCore.setType("PDF");
            appMessageCore.setName("TRANSACTION");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(appMessageCore);
        } else {
            Toast.makeText(mContext, "Belum ada daftar belanja", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds the product to the current transaction and reads back the carts.
     * TransactionDataSource.refresh then gives the updated transaction, and updateView shows it.
     * Next, the edit form opens for the new cart. 200 ms after the edit, the next entry step
     * opens: the category picker when a category name is given, a speech prompt when onVoice is
     * set, and the full product picker otherwise.
     */
    public void cartAddProduct(final Product product, final String categoryName) {
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // The returned cart is the row that the edit form below opens.
        final Cart cart = cartDataSource.add(mTransaction, product);
        LinkedList<Cart> carts = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
        cartDataSource.close();
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transaction = transactionDataSource.refresh(mTransaction);
        transactionDataSource.close();
        updateView(transaction, carts);

        new RsellCartEditForm(mContext).open(cart,
            new RsellCartEditForm.OnEdit() {
                @Override
                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                // The transaction and carts from the edit form replace the ones shown just before,
                // so edits made in the form reach the header and the total.
                updateView(transaction, carts);
                    final Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty category name takes priority over onVoice, so picking by
                            // category never turns into a speech prompt.
                            if (!TextUtils.isEmpty(categoryName)) {
                                new SellProductSelectModal(mContext).open(categoryName, new SellProductSelectModal.OnSelect() {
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
                                    new SellProductSelectModal(mContext).open(
                                            new SellProductSelectModal.OnSelect() {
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
     * Looks up both whether the code exists and the product from infoByCodeMarkUp, then closes the
     * data source; the product is used only when the code exists. A match adds the product, plays
     * ok.mp3 and opens the edit form, and the camera scanner reopens one second after the edit. A
     * miss shows a toast, plays error.mp3 and reopens the scanner after the same second.
     */
    public void cartAddBarcode(String barcode) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isExists = productDataSource.existsByCode(barcode);
        // This query runs even for unknown codes, but its result is discarded when isExists is
        // false.
        Product product = productDataSource.infoByCodeMarkUp(barcode);
        productDataSource.close();
        if (isExists) {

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
            new RsellCartEditForm(mContext).open(cart,
                new RsellCartEditForm.OnEdit() {
                    @Override
                    public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                        updateView(transaction, carts);
                        final Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new BarcodeScanner(mContext).open(
                                    "FragmentRsell", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String barcode) {
                                        cartAddBarcode(barcode);
                                        }
                                    }
                                );
                            }
                        }, 1000);
                    }
                }
            );

        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeScanner(mContext).open(
                        "FragmentRsell", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                cartAddBarcode(barcode);
                            }
                        }
                    );
                }
            }, 1000);
        }
    }

    /**
     * Mirrors cartAddBarcode step for step, but the next code is read through BarcodeDeviceForm
     * instead of the camera scanner. Every outcome schedules the device form to reopen after 1000
     * ms.
     */
    public void cartAddExtBarcode(String barcode) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean isExists = productDataSource.existsByCode(barcode);
        Product product = productDataSource.infoByCodeMarkUp(barcode);
        productDataSource.close();
        if (isExists) {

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
            new RsellCartEditForm(mContext).open(cart,
                new RsellCartEditForm.OnEdit() {
                    @Override
                    public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                        updateView(transaction, carts);
                        final Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new BarcodeDeviceForm(mContext).open(
                                    new BarcodeDeviceForm.OnBarcode() {
                                        @Override
                                        public void onScan(String bcd) {
                                            cartAddExtBarcode(bcd);
                                        }
                                    }
                                );
                            }
                        }, 1000);
                    }
                }
            );

        } else {
            Toast.makeText(mContext, "Produk tidak ditemukan", Toast.LENGTH_SHORT).show();
            playError();
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new BarcodeDeviceForm(mContext).open(
                        new BarcodeDeviceForm.OnBarcode() {
                            @Override
                            public void onScan(String bcd) {
                            cartAddExtBarcode(bcd);
                            }
                        }
                    );
                }
            }, 1000);
        }
    }

    /**
     * Shows a bottom sheet titled with the product name. Rows of type "BARANG" or "JASA" get the
     * sheet with an info entry and may be edited. Delete asks for confirmation for those types and
     * deletes at once for any other type, such as the generated tax and shipping rows. Both delete
     * paths remove the row by uxid and reload the carts before updateView.
     */
    private void option(final Cart cart) {
        Activity activity = getActivity();

        int sheet = R.menu.sheet_cart;
        if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA") ) {
            sheet = R.menu.sheet_cart_with_info;
        }

        new BottomSheet.Builder(activity).title(cart.getProductName()).sheet(sheet)
            .listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.info:
                        // Reads the product by the uxid stored on the cart and passes the result
                        // to ProductInfoForm.
                        ProductDataSource productDataSource = new ProductDataSource(mContext);
                        productDataSource.open();
                        Product product = productDataSource.infoByUxid(cart.getProductUxid());
                        productDataSource.close();
                        new ProductInfoForm(mContext).open(product);
                    break;
                case R.id.edit:
                    // Edit is ignored for any type other than "BARANG" or "JASA", even when the
                    // sheet in use offers it.
                    if(cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA") ) {
                        mCartEdit = cart;
                        new RsellCartEditForm(mContext).open(mCartEdit,
                            new RsellCartEditForm.OnEdit() {
                                @Override
                                public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                                updateView(transaction, carts);
                                }
                            }
                        );
                    }
                    break;
                case R.id.delete:
                    if (cart.getProductType().equals("BARANG") || cart.getProductType().equals("JASA")) {
                        new Confirm(mContext).open(
                                "Yakin ingin hapus produk " + cart.getProductName() + " dari daftar retur ?",
                                new Confirm.OnConfirm() {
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
                        // Rows of any other type are deleted without asking, by the uxid stored on
                        // the Cart, and the carts are then reloaded and shown again.
                        CartDataSource cartDataSource = new CartDataSource(mContext);
                        cartDataSource.open();
                        cartDataSource.deleteByUxid(cart.getUxid());
                        mCartList = cartDataSource.listAllByTransactionUxid(mTransaction.getUxid());
                        cartDataSource.close();
                        updateView(mTransaction, mCartList);
                    }
                    break;
                }
                }
            }).show();
    }

    /**
     * Plays the asset ok.mp3 on a new MediaPlayer that is released when playback ends. Any of the
     * four caught exceptions prints the stack trace and releases the player at once, so a failed
     * sound never stops the scan flow.
     */
    private void playOk() {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("ok.mp3");
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once setDataSource has taken it, before prepare runs.
            afd.close();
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
     * Works like playOk but plays error.mp3. It is used when a scanned code matches no product.
     */
    private void playError() {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("error.mp3");
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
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
     * Runs after a saved transaction's receipt is closed. When auto backup is on (default true),
     * it gets the row count from TransactionDataSource and starts GoogleDriveBackupActivity
     * whenever the count is a multiple of the interval, which defaults to 50. It then empties the
     * "excel" and "pdf" folders under "KasirToko". For example, with interval 50, a count of 100
     * gives 100 % 50 == 0 and starts the backup, while 101 does not. A stored interval of 0 makes
     * the modulo throw ArithmeticException.
     */
    private void checkAutoBackup() {
        int defaultBackupInterval = 50;
        int backupInterval = appSettings.getInteger("configs_backup_interval", defaultBackupInterval);
        boolean isAuto = appSettings.getBoolean("configs_backup_auto", true);
        if (isAuto) {
            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            int count = transactionDataSource.rowCount();
            transactionDataSource.close();
            if (count % backupInterval == 0) {
                Intent intent = new Intent(mContext, GoogleDriveBackupActivity.class);
                startActivity(intent);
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
    private boolean isOnline(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Asks the system recogniser for free-form speech in the device's default locale, with a
     * spoken prompt. It is started from the fragment, so the result comes back to this fragment's
     * onActivityResult with REQ_CODE_SPEECH_INPUT. When no recogniser exists,
     * ActivityNotFoundException is caught and only a toast appears, and onVoice keeps its value.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ucapkan nama produk");
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(mContext, "Maaf android anda tidak support perintah suara", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 300. It is matched in onActivityResult, and it is set when the instance is
     * created, so it is already available to promptSpeechInput even though it is declared below
     * it.
     */
    private final int REQ_CODE_SPEECH_INPUT = 300;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled or failed recognition sets onVoice to false and does not prompt
                // again. This is the way out of the voice entry loop.
                if (resultCode == Activity.RESULT_OK && null != resultIntent) {
                    ArrayList<String> result = resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, top-ranked result is used as the search text. An empty
                    // result list would throw IndexOutOfBoundsException here.
                    String keySearch = result.get(0);
                    // Set before the search, so that after the edit form cartAddProduct asks for
                    // the next product by voice again.
                    onVoice = true;
                    new SellProductSelectModal(mContext).search(keySearch,
                        new SellProductSelectModal.OnSelect() {
                            @Override
                            public void onClick(Product product) {
                                cartAddProduct(product, "");
                            }
                            @Override
                            public void onClose() {
                                // Closing the search results without choosing a product opens
                                // another speech prompt, so voice entry goes on until recognition
                                // itself is cancelled.
                                promptSpeechInput();
                            }
                        }
                    );
                } else {
                    onVoice = false;
                }
                break;
            }
        }
    }

}
