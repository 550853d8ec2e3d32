/*
 * Lists hutang entries, either for every supplier or for one chosen supplier, with a running
 * total, text search, paging on scroll and per-entry actions (pay, payment data, view transaction,
 * delete), plus supplier-level pay-all, PDF export and email. The supplier fields and searchText
 * together decide which query runs: an empty mSupplierUxid means all suppliers, and a non-empty
 * searchText switches from paged listing to search. hutangLoad is the shared refresh that every
 * dialog callback calls after it changes data. appSettings must exist before onCreateView reads
 * the login data, and hutangAdapter, txtTotalJumlah and fab_menu must be bound before any load
 * method runs.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.HutangAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.HutangBayarAllForm;
import com.norritec.app.portable.kasirtoko.main.controller.HutangBayarDataPage;
import com.norritec.app.portable.kasirtoko.main.controller.HutangBayarForm;
import com.norritec.app.portable.kasirtoko.main.controller.HutangForm;
import com.norritec.app.portable.kasirtoko.main.controller.SupplierSelectModal;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.pdf.PdfHutang;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;

import java.io.File;
import java.util.LinkedList;

public class FragmentHutang extends Fragment {
    Context mContext;
    AppSettings appSettings;
    ProgressView progressView;
    FloatingActionButton fab_menu;
    HutangAdapter hutangAdapter;
    TextView txtTotalJumlah;
    Button buttonSupplier;

    /**
     * Supplier filter key: an empty string makes hutangLoad, hutangLoadOlder and hutangSearch
     * query all suppliers instead of one.
     */
    String mSupplierUxid = "";
    /**
     * Text shown on buttonSupplier; cancelling the supplier picker resets it to "PILIH SUPPLIER".
     */
    String mSupplierRealname = "";
    /**
     * Default instance used when no login is stored; its getRightsDelete value "1" is what adds
     * the delete option to every entry popup.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Null means no supplier is chosen, which hides the FAB menu, blocks PDF export and email, and
     * makes hutangAdd ask for a supplier first.
     */
    Supplier mSupplier = null;
    /**
     * hutangLoad sets this from the data source, hutangSearch sums the saldo of the search
     * results, and hutangLoadOlder leaves it unchanged.
     */
    double totalHutang = 0;
    /**
     * Trimmed search input; while it is non-empty, scrolling down loads no older pages.
     */
    String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        // Created here because onCreateView reads login_detail from it, and onCreate runs before
        // onCreateView.
        appSettings = new AppSettings(mContext);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment would not take part in the options menu, and
        // onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_hutang, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only menu_add has an action, but true is returned for every item, so each selection
        // counts as handled here.
        if(item.getItemId() == R.id.menu_add){
            hutangAdd();
        }

        return true;
    }

    /**
     * With a supplier already chosen, the form opens for it directly; otherwise the supplier
     * picker runs first and the chosen supplier becomes the active filter once the form finishes.
     */
    private void hutangAdd(){
        if(mSupplier!=null){
            HutangForm hutangForm = new HutangForm(mContext);
            hutangForm.open(mSupplier, new HutangForm.OnHutang() {
                @Override
                public void onFinish(Supplier supplier) {
                    // The supplier passed back by the form sets the filter key and label used by
                    // the reload; mSupplier itself is left as it was.
                    mSupplierUxid = supplier.getUxid();
                    mSupplierRealname = supplier.getRealname();
                    buttonSupplier.setText(mSupplierRealname);
                    hutangLoad();
                }
            });
        } else {
            SupplierSelectModal supplierSelectModal = new SupplierSelectModal(mContext);
            supplierSelectModal.open(new SupplierSelectModal.OnSelect() {
                @Override
                public void onClick(Supplier supplier) {
                    HutangForm hutangForm = new HutangForm(mContext);
                    hutangForm.open(supplier, new HutangForm.OnHutang() {
                        @Override
                        public void onFinish(Supplier supplier) {
                            // Shown at once, but the hutangLoad below sets visibility again from
                            // the new total, so it stays visible only when that total is above
                            // zero.
                            fab_menu.setVisibility(View.VISIBLE);

                            mSupplier = supplier;
                            mSupplierUxid = supplier.getUxid();
                            mSupplierRealname = supplier.getRealname();
                            buttonSupplier.setText(mSupplierRealname);
                            hutangLoad();
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = this.getActivity();
        // "false" acts as the not-found default, so a LoginDetail is parsed only when a stored
        // value exists.
        String login_detail = appSettings.getString("login_detail", "false");
        if(!login_detail.equals("false")){
            loginDetail = new LoginDetail(login_detail);
        }
        ((PosActivity) getActivity()).setActionBarTitle("Data Hutang");

        View view = inflater.inflate(R.layout.f_fragment_hutang, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = view.findViewById(R.id.progressView);
        txtTotalJumlah = view.findViewById(R.id.txtTotalJumlah);

        EditText edtSearch = view.findViewById(R.id.edtSearch);
        // onTextChanged stores the trimmed text and afterTextChanged acts on it: non-empty text
        // runs hutangSearch from the first row, and empty text runs a full hutangLoad. For
        // example, typing only spaces trims to "", so the normal list comes back.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchText = charSequence.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!TextUtils.isEmpty(searchText)){
                    hutangSearch();
                } else {
                    hutangLoad();
                }
            }
        });

        // Supplier-level menu opened from the FAB; each item is told apart by its value string,
        // not by its id.
        final MyPopup myPopupOption = new MyPopup(mContext);
        myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem item = source.getMyPopupItem(pos);
                String value = item.getValue();

                if(value.equals("pay")){
                    HutangBayarAllForm hutangBayarAllForm = new HutangBayarAllForm(mContext);
                    // After a pay-all, the list is reloaded and then one payment data page is
                    // opened for each hutang the form returns. Each page reloads again when it
                    // closes, so three returned entries lead to four hutangLoad calls in all.
                    hutangBayarAllForm.open(mSupplier, new HutangBayarAllForm.OnBayar() {
                        @Override
                        public void onFinish(LinkedList<Hutang> listHutang) {
                            hutangLoad();

                            for(int i=0; i<listHutang.size(); i++){
                                final Hutang hutang = listHutang.get(i);
                                HutangBayarDataPage hutangBayarDataPage = new HutangBayarDataPage(mContext);
                                hutangBayarDataPage.open(hutang, new HutangBayarDataPage.OnView() {
                                    @Override
                                    public void onClose() {
                                        hutangLoad();
                                    }
                                });
                            }
                        }
                    });
                }

                if(value.equals("pdf")){
                    exportPdf();
                }

                if(value.equals("email")){
                    emailPdf();
                }
            }
        });
        fab_menu = view.findViewById(R.id.fab_menu);
        fab_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing first stops items from piling up on repeated taps; with no supplier
                // chosen the popup stays empty and is not shown.
                myPopupOption.clear();

                if(mSupplier!=null) {
                    MyPopupItem itemPay = new MyPopupItem(1, "pay", "Bayar Hutang");
                    myPopupOption.addMyPopupItem(itemPay);

                    MyPopupItem itemPdf = new MyPopupItem(1, "pdf", "Export PDF");
                    myPopupOption.addMyPopupItem(itemPdf);

                    MyPopupItem itemEmail = new MyPopupItem(1, "email", "Kirim Email");
                    myPopupOption.addMyPopupItem(itemEmail);

                    myPopupOption.show(v);
                }
            }
        });

        buttonSupplier = view.findViewById(R.id.buttonSupplier);
        buttonSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupplierSelectModal supplierSelectModal = new SupplierSelectModal(mContext);
                // Picking a supplier clears the search text first, so the following hutangLoad
                // lists that supplier's entries without a search term.
                supplierSelectModal.open(new SupplierSelectModal.OnSelect() {
                    @Override
                    public void onClick(Supplier supplier) {
                        searchText = "";
                        edtSearch.setText(searchText);

                        mSupplier = supplier;
                        buttonSupplier.setText(supplier.getRealname());
                        mSupplierUxid = supplier.getUxid();
                        mSupplierRealname = supplier.getRealname();

                        hutangLoad();
                    }

                    // Cancelling removes the supplier filter: the empty uxid makes hutangLoad list
                    // every supplier, and the null mSupplier makes it hide the FAB.
                    @Override
                    public void onCancel() {
                        searchText = "";
                        edtSearch.setText(searchText);

                        mSupplier = null;
                        mSupplierUxid = "";
                        mSupplierRealname = "PILIH SUPPLIER";
                        buttonSupplier.setText(mSupplierRealname);

                        hutangLoad();
                    }
                });
            }
        });

        ListView listView = view.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                // Older pages come from listPart or listPartBySupplierUxid, which ignore
                // searchText, so paging during a search would append rows that do not match it.
                if (TextUtils.isEmpty(searchText)) hutangLoadOlder();
            }
        });

        // Starts empty and is filled by the hutangLoad at the end of this method, after all views
        // and listeners are bound.
        hutangAdapter = new HutangAdapter(mContext, R.layout.a_hutang_adapter, new LinkedList<Hutang>());
        listView.setAdapter(hutangAdapter);

        // Four popups serve the four entry menus chosen in the item click listener. Each looks up
        // the entry with getItem(actionId), so actionId is used as the adapter position; the items
        // are built with the row position i as their first argument.
        final MyPopup myPopupOptionHav = new MyPopup(mContext);
        myPopupOptionHav.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem item = source.getMyPopupItem(pos);
                String value = item.getValue();
                Hutang item1 = hutangAdapter.getItem(actionId);
                hutangOption(item1, value);
            }
        });

        final MyPopup myPopupOptionLunasHav = new MyPopup(mContext);
        myPopupOptionLunasHav.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem item = source.getMyPopupItem(pos);
                String value = item.getValue();
                Hutang item1 = hutangAdapter.getItem(actionId);
                hutangOption(item1, value);
            }
        });

        final MyPopup myPopupOption1 = new MyPopup(mContext);
        myPopupOption1.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem item = source.getMyPopupItem(pos);
                String value = item.getValue();
                Hutang item1 = hutangAdapter.getItem(actionId);
                hutangOption(item1, value);
            }
        });

        final MyPopup myPopupOption2 = new MyPopup(mContext);
        myPopupOption2.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem item = source.getMyPopupItem(pos);
                String value = item.getValue();
                Hutang item1 = hutangAdapter.getItem(actionId);
                hutangOption(item1, value);
            }
        });

        // The menu depends on two tests. A non-empty reference uxid adds "Lihat Transaksi", a
        // saldo above zero adds "Bayar Hutang", and delete rights add "Hapus Hutang". For example,
        // a referenced entry with saldo 0 and no delete rights gets only "Data Pembayaran" and
        // "Lihat Transaksi".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                final Hutang item = hutangAdapter.getItem(i);
                if(!TextUtils.isEmpty(item.getReferenceUxid())){
                    if(item.getSaldo()>0){
                        myPopupOption1.clear();

                        MyPopupItem itemBayar = new MyPopupItem(i, "bayar", "Bayar Hutang");
                        myPopupOption1.addMyPopupItem(itemBayar);

                        MyPopupItem itemData = new MyPopupItem(i, "bayar_data", "Data Pembayaran");
                        myPopupOption1.addMyPopupItem(itemData);

                        MyPopupItem itemView1 = new MyPopupItem(i, "transaction_view", "Lihat Transaksi");
                        myPopupOption1.addMyPopupItem(itemView1);

                        // Only the exact string "1" allows delete; any other value leaves the
                        // option out.
                        if(loginDetail.getRightsDelete().equals("1")){
                            MyPopupItem item2 = new MyPopupItem(i, "delete", "Hapus Hutang");
                            myPopupOption1.addMyPopupItem(item2);
                        }
                        myPopupOption1.show(view);
                    } else {
                        myPopupOption2.clear();

                        MyPopupItem item1 = new MyPopupItem(i, "bayar_data", "Data Pembayaran");
                        myPopupOption2.addMyPopupItem(item1);

                        MyPopupItem itemView1 = new MyPopupItem(i, "transaction_view", "Lihat Transaksi");
                        myPopupOption2.addMyPopupItem(itemView1);

                        if(loginDetail.getRightsDelete().equals("1")){
                            MyPopupItem item2 = new MyPopupItem(i, "delete", "Hapus Hutang");
                            myPopupOption2.addMyPopupItem(item2);
                        }
                        myPopupOption2.show(view);
                    }
                } else {
                    if(item.getSaldo()>0){
                        myPopupOptionHav.clear();

                        MyPopupItem itemBayar = new MyPopupItem(i, "bayar", "Bayar Hutang");
                        myPopupOptionHav.addMyPopupItem(itemBayar);

                        MyPopupItem itemData = new MyPopupItem(i, "bayar_data", "Data Pembayaran");
                        myPopupOptionHav.addMyPopupItem(itemData);

                        if(loginDetail.getRightsDelete().equals("1")){
                            MyPopupItem item1 = new MyPopupItem(i, "delete", "Hapus Hutang");
                            myPopupOptionHav.addMyPopupItem(item1);
                        }
                        myPopupOptionHav.show(view);

                    } else {
                        myPopupOptionLunasHav.clear();

                        MyPopupItem item1 = new MyPopupItem(i, "bayar_data", "Data Pembayaran");
                        myPopupOptionLunasHav.addMyPopupItem(item1);

                        if(loginDetail.getRightsDelete().equals("1")){
                            MyPopupItem item2 = new MyPopupItem(i, "delete", "Hapus Hutang");
                            myPopupOptionLunasHav.addMyPopupItem(item2);
                        }
                        myPopupOptionLunasHav.show(view);
                    }
                }
            }
        });

        // First fill of the list for the current filter, which on first display is the empty uxid,
        // so all suppliers.
        hutangLoad();

        return view;
    }

    /**
     * Rebuilds the list from the first page (offset 0) for the current filter. The total comes
     * from a separate data source query, not from the rows loaded, so it covers entries not yet
     * paged in. The data source is closed before the adapter is touched.
     */
    private void hutangLoad() {
        hutangAdapter.clear();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        LinkedList<Hutang> list = new LinkedList<>();
        if(TextUtils.isEmpty(mSupplierUxid)) {
            list = hutangDataSource.listPart(0);
            totalHutang = hutangDataSource.totalHutang();
        } else {
            list = hutangDataSource.listPartBySupplierUxid(mSupplierUxid, 0);
            totalHutang = hutangDataSource.totalHutangSupplierUxid(mSupplierUxid);
        }

        hutangDataSource.close();

        // Rows are matched by uxid: an entry already present is updated in place and any other
        // entry is appended.
        for(int i=0; i<list.size(); i++){
            Hutang item = list.get(i);
            if(hutangAdapter.exists(item.getUxid())){
                hutangAdapter.update(item);
            } else {
                hutangAdapter.add(item);
            }
        }

        // The total is formatted with StringFunc.toStrUSD, the same as in hutangSearch.
        txtTotalJumlah.setText(StringFunc.toStrUSD(totalHutang));

        // The FAB is visible only when a supplier is chosen and its total is above zero; for
        // example, a supplier with total 0 hides it.
        if(mSupplier!=null) {
            if (totalHutang > 0) {
                fab_menu.setVisibility(View.VISIBLE);
            } else {
                fab_menu.setVisibility(View.GONE);
            }
        } else {
            fab_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Next-page load that uses the number of rows already shown as the offset; with 20 rows shown,
     * the query starts at offset 20. The page size is set by the data source, and the total label
     * is not changed here.
     */
    private void hutangLoadOlder(){
        int offset = hutangAdapter.getCount();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        LinkedList<Hutang> list = new LinkedList<>();
        if(TextUtils.isEmpty(mSupplierUxid)) {
            list = hutangDataSource.listPart(offset);
        } else {
            list = hutangDataSource.listPartBySupplierUxid(mSupplierUxid, offset);
        }
        hutangDataSource.close();

        for(int i=0; i<list.size(); i++){
            Hutang item = list.get(i);
            // The same uxid check as in hutangLoad, so rows returned again by an overlapping page
            // update existing rows instead of duplicating them.
            if(hutangAdapter.exists(item.getUxid())){
                hutangAdapter.update(item);
            } else {
                hutangAdapter.add(item);
            }
        }
    }

    /**
     * Runs only the first search page (offset 0); no further search pages are loaded because
     * scrolling is disabled while searchText is set.
     */
    private void hutangSearch(){
        hutangAdapter.clear();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();

        LinkedList<Hutang> list = new LinkedList<>();
        if(TextUtils.isEmpty(mSupplierUxid)) {
            list = hutangDataSource.searchPart(searchText, 0);
        } else {
            list = hutangDataSource.searchPartBySupplierUxid(mSupplierUxid, searchText, 0);
        }
        hutangDataSource.close();

        // Reset before summing, so the shown total covers only the rows this search returned and
        // can differ from the total shown by hutangLoad.
        totalHutang = 0.0;
        for(int i=0; i<list.size(); i++){
            Hutang item = list.get(i);
            if(hutangAdapter.exists(item.getUxid())){
                hutangAdapter.update(item);
            } else {
                hutangAdapter.add(item);
            }

            totalHutang += item.getSaldo();
        }

        txtTotalJumlah.setText(StringFunc.toStrUSD(totalHutang));

        // The supplier-level menu stays hidden while search results are shown, whatever the
        // supplier or total.
        fab_menu.setVisibility(View.GONE);
    }

    /**
     * Dispatches a popup choice by its value string. The tests are separate ifs, and each value
     * set in onCreateView matches exactly one of them.
     */
    private void hutangOption(final Hutang hutang, String value){
        if(value.equals("bayar")){
            HutangBayarForm hutangBayarForm = new HutangBayarForm(mContext);
            // After a payment is saved, the payment data page opens for the hutang the form
            // returns, and the list reloads only when that page is closed.
            hutangBayarForm.open(hutang, new HutangBayarForm.OnBayar() {
                @Override
                public void onFinish(Hutang hutang) {
                    HutangBayarDataPage hutangBayarDataPage = new HutangBayarDataPage(mContext);
                    hutangBayarDataPage.open(hutang, new HutangBayarDataPage.OnView() {
                        @Override
                        public void onClose() {
                            hutangLoad();
                        }
                    });
                }
            });
        }

        if(value.equals("bayar_data")){
            HutangBayarDataPage hutangBayarDataPage = new HutangBayarDataPage(mContext);
            hutangBayarDataPage.open(hutang, new HutangBayarDataPage.OnView() {
                @Override
                public void onClose() {
                    hutangLoad();
                }
            });
        }

        if(value.equals("transaction_view")){
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Only "BUY" entries open a transaction screen, which replaces R.id.content with
            // FragmentTransactionBuy for the reference uxid; other types do nothing.
            if (hutang.getType().equals("BUY")) {
                fragmentTransaction.replace(R.id.content, (new FragmentTransactionBuy()).open(hutang.getReferenceUxid())).commit();
            }
        }

        // Deletion removes the hutang row, then its payments, then the cashflow rows that
        // reference the hutang or any of its payments.
        if(value.equals("delete")){
            Confirm confirm = new Confirm(mContext);
            confirm.open("Yakin ingin hapus hutang ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                    hutangDataSource.open();
                    hutangDataSource.deleteByUxid(hutang.getUxid());
                    hutangDataSource.close();

                    HutangBayarDataSource hutangBayarDataSource = new HutangBayarDataSource(mContext);
                    hutangBayarDataSource.open();
                    // The payments are read before deleteByHutangUxid runs, because their uxids
                    // are still needed below to find their cashflow rows.
                    LinkedList<HutangBayar> listHutangBayar = hutangBayarDataSource.listAll(hutang.getUxid());
                    hutangBayarDataSource.deleteByHutangUxid(hutang.getUxid());
                    hutangBayarDataSource.close();

                    CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                    cashflowDataSource.open();
                    cashflowDataSource.deleteByReferenceUxid(hutang.getUxid());
                    // One cashflow delete for the hutang plus one per payment; a hutang with two
                    // payments leads to three deleteByReferenceUxid calls.
                    for (int i = 0; i < listHutangBayar.size(); i++) {
                        HutangBayar hutangBayar = listHutangBayar.get(i);
                        cashflowDataSource.deleteByReferenceUxid(hutangBayar.getUxid());
                    }
                    cashflowDataSource.close();

                    // Reloads with the current filter so the deleted row disappears and the total
                    // is recomputed.
                    hutangLoad();
                }

                @Override
                public void onNo() {

                }
            });
        }
    }

    private void exportPdf(){
        if(mSupplier!=null){
            // The name depends only on the supplier uxid, so exporting again for the same supplier
            // writes to the same path.
            String filename = "HUTANG_" + mSupplier.getUxid() + ".pdf";

            AppDir appDir = new AppDir("KasirToko");
            // The root is created first, then the pdf directory, each with File.mkdir, which
            // creates one directory level only.
            if(!appDir.rootDir().exists()){
                appDir.rootDir().mkdir();
            }

            if(!appDir.dir("pdf").exists()){
                appDir.dir("pdf").mkdir();
            }

            File dir = appDir.dir("pdf");
            File file = new File(dir, filename);

            PdfHutang pdfReport = new PdfHutang(mContext);
            // The toast and the viewer launch happen only when exportSave returns true.
            if(pdfReport.exportSave(mSupplier, file.getAbsolutePath())) {
                Toast.makeText(mContext, "File pdf telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

                // From Android O up, the file is shared as a FileProvider content URI, with
                // authority package name plus ".provider" and a read grant; below O, a plain file
                // URI is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Uri apkURI = FileProvider.getUriForFile(
                            mContext,
                            mContext.getApplicationContext()
                                    .getPackageName() + ".provider", file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(apkURI, "application/pdf");

                    // If no app can show PDFs, the exception is caught and the user sees only the
                    // saved-path toast.
                    try {
                        mContext.startActivity(install);
                    } catch (ActivityNotFoundException e) {

                    }
                } else {
                    Uri apkURI = Uri.fromFile(file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.setDataAndType(apkURI, "application/pdf");

                    try {
                        startActivity(install);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds the same PDF file as exportPdf and, if it saves, hands it to an email app addressed
     * to the supplier's email.
     */
    private void emailPdf(){
        if(mSupplier!=null){
            String filename = "HUTANG_" + mSupplier.getUxid() + ".pdf";

            AppDir appDir = new AppDir("KasirToko");
            if(!appDir.rootDir().exists()){
                appDir.rootDir().mkdir();
            }

            if(!appDir.dir("pdf").exists()){
                appDir.dir("pdf").mkdir();
            }

            File dir = appDir.dir("pdf");
            File file = new File(dir, filename);

            PdfHutang pdfReport = new PdfHutang(mContext);
            if(pdfReport.exportSave(mSupplier, file.getAbsolutePath())) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mSupplier.getEmail()});
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                intent.putExtra(Intent.EXTRA_SUBJECT, "SURAT_HUTANG_" + mSupplier.getUxid());
                intent.putExtra(Intent.EXTRA_TEXT, "Detail hutang ada pada attachment");
                // A chooser lets the user pick the sending app. Nothing catches
                // ActivityNotFoundException here, unlike in exportPdf.
                startActivity(Intent.createChooser(intent, "Kirim email..."));
            }
        }
    }
}
