/*
 * Shows the discount packages stored in the local database as a list and lets the user search,
 * page, add, edit and delete them. The list is filled in pages: each load asks the data source for
 * rows starting at an offset, which is 0 for a fresh load and the adapter's current row count when
 * the user scrolls down. The shared `searchText` field decides the mode of every query, whether it
 * is a first load, the next page or a refresh after a form closes. With empty text the full list
 * is read; otherwise the search query is used. Adding goes through a product picker and then the
 * discount form, while tapping a row opens a bottom sheet to edit or delete it. Deleting requires
 * the delete right from the stored login details.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.DiscountAdapter;
import com.norritec.app.portable.kasirtoko.database.DiscountDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.DiscountForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellProductSelectModal;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myzxingscan.BarcodeScanner;

import java.util.LinkedList;

public class FragmentDiscount extends Fragment {

    /**
     * Assigned in `onCreate` and again in `onCreateView`, so it refers to the hosting activity
     * before any list or form code runs.
     */
    Context mContext;

    //session
    String searchText = "";
    AppSettings appSettings;
    /**
     * Default instance used when no login is stored in settings; `onCreateView` replaces it with
     * the parsed stored login, whose delete right is checked before a discount is removed.
     */
    LoginDetail loginDetail = new LoginDetail();

    //component
    ProgressView progressView;
    /**
     * The adapter is the only holder of the rows on screen; its row count is the offset for the
     * next page, and its `uxid` lookups stop duplicate rows.
     */
    DiscountAdapter discountAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's menu callbacks are never called, so the add action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_discount, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the add item is handled, but `true` is returned for every item, so all menu
        // selections are treated as consumed here.
        if (menuItem.getItemId() == R.id.menu_add) {
            addDiscount();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //initial
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // "false" is the default meaning nothing is stored; any other value is parsed as the login
        // details.
        String lgDetail = appSettings.getString("login_detail", "false");
        if (!lgDetail.equals("false")) {
            loginDetail = new LoginDetail(lgDetail);
        }

        //init theme
        ((PosActivity) getActivity()).setActionBarTitle("Paket Diskon");

        View view = inflater.inflate(R.layout.f_fragment_discount, container, false);
        // Forces the inflated root to fill its container in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) view.findViewById(R.id.progressView);

        final EditText edtSearch = (EditText) view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the trimmed text, so whitespace-only input counts as empty and
                // `afterTextChanged` reloads the full list instead of searching.
                searchText = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke clears the list and reruns the query from offset 0; typing "ab"
                // runs two searches.
                if (TextUtils.isEmpty(searchText) == false) {
                    productSearch(searchText);

                } else {
                    productLoad();

                }
            }
        });

        ImageButton buttonBarcode = (ImageButton) view.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned code replaces the search text and is shown in the search field, then
                // the list is filtered by it.
                new BarcodeScanner(mContext).open("FragmentDiscount", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String text) {
                        searchText = text;
                        edtSearch.setText(text);

                        productSearch(searchText);
                    }
                });
            }
        });

        //list view
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {
                // Paging continues in the same mode the list was filled in, so scrolling a
                // filtered list fetches more search results, not unfiltered rows.
                if (TextUtils.isEmpty(searchText)) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }
            }

            @Override
            public void onUpScrolling() {
            }
        });

        // Starts empty; rows arrive only through the load, search and paging methods below.
        discountAdapter = new DiscountAdapter(mContext, R.layout.a_discount_adapter, new LinkedList<Discount>());
        listView.setAdapter(discountAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Discount discount = discountAdapter.getItem(position);
                option(discount);
            }

        });

        //load data
        productLoad();

        return view;
    }

    /**
     * Clears the list and reads the first page from offset 0. The data source is opened and closed
     * around the single read.
     */
    private void productLoad() {

        discountAdapter.clear();

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        LinkedList<Discount> discounts = discountDataSource.listPart(0);
        discountDataSource.close();

        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            // Updating rows that already exist keeps one row per `uxid` even if a page returns
            // rows already shown.
            if (discountAdapter.exists(discount.getUxid())) {
                discountAdapter.update(discount);
            } else {
                discountAdapter.add(discount);
            }
        }
    }

    /**
     * Appends the next page without clearing; with 20 rows shown, `listPart(20)` requests rows
     * after those 20.
     */
    private void productOlder() {
        int count = discountAdapter.getCount();

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        LinkedList<Discount> discounts = discountDataSource.listPart(count);
        discountDataSource.close();

        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            if (discountAdapter.exists(discount.getUxid())) {
                discountAdapter.update(discount);
            } else {
                discountAdapter.add(discount);
            }
        }
    }

    /**
     * Same as `productLoad` but runs the search query from offset 0, so the list then holds only
     * matches for `search`.
     */
    private void productSearch(String search){
        discountAdapter.clear();

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        LinkedList<Discount> discounts = discountDataSource.searchPart(search, 0);
        discountDataSource.close();

        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            if (discountAdapter.exists(discount.getUxid())) {
                discountAdapter.update(discount);
            } else {
                discountAdapter.add(discount);
            }
        }

    }

    /**
     * Next page of search results, using the current row count as the offset, e.g. 15 matches
     * shown gives `searchPart(search, 15)`.
     */
    private void productSearchOlder(String search) {
        int count = discountAdapter.getCount();

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        LinkedList<Discount> discounts = discountDataSource.searchPart(search, count);
        discountDataSource.close();

        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            if (discountAdapter.exists(discount.getUxid())) {
                discountAdapter.update(discount);
            } else {
                discountAdapter.add(discount);
            }
        }
    }


    /**
     * Two steps: the picker returns a product, and only then is the discount form opened for it;
     * closing the picker does nothing.
     */
    private void addDiscount() {
        SellProductSelectModal sellProductSelectModal = new SellProductSelectModal(mContext);
        sellProductSelectModal.open(new SellProductSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {
                DiscountForm discountForm = new DiscountForm(mContext);
                discountForm.add(product, new DiscountForm.OnDiscount() {
                    @Override
                    public void onFinish() {
                        // Refreshing from offset 0 in the current mode keeps an active filter
                        // after the new discount is saved.
                        if (TextUtils.isEmpty(searchText)) {
                            productLoad();
                        } else {
                            productSearch(searchText);
                        }
                    }
                });
            }

            @Override
            public void onClose() {

            }
        });
    }

    /**
     * Bottom sheet titled with the product name; the chosen menu id selects edit or delete.
     */
    private void option(final Discount discount) {
        Activity mActivity = getActivity();
        new BottomSheet.Builder(mActivity).title(discount.getProductName()).sheet(R.menu.sheet_product_discount).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.edit) {
                    DiscountForm discountForm = new DiscountForm(mContext);
                    // After an edit the list is reloaded from the first page in the current mode,
                    // so any later pages loaded before are dropped.
                    discountForm.edit(discount, new DiscountForm.OnDiscount() {
                        @Override
                        public void onFinish() {
                            if (TextUtils.isEmpty(searchText)) {
                                productLoad();
                            } else {
                                productSearch(searchText);
                            }
                        }
                    });

                } else if (which == R.id.delete) {
                    // Delete is allowed only when the rights value is exactly "1"; any other value
                    // shows a message and nothing is deleted.
                    if(loginDetail.getRightsDelete().equals("1")) {
                        Confirm confirm = new Confirm(mContext);
                        confirm.open("Yakin ingin hapus diskon produk " + discount.getProductName() + " ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
                                discountDataSource.open();
                                // The row is removed from the database first, then from the
                                // adapter, so the list matches what is stored.
                                discountDataSource.deleteByUxid(discount.getUxid());
                                discountDataSource.close();

                                discountAdapter.delete(discount.getUxid());
                            }

                            @Override
                            public void onNo() {

                            }
                        });
                    }else{
                        Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }).show();
    }

}
