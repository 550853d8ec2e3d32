/*
 * Shows the stored price levels in a scrolling list that can be filtered by typed text or a
 * scanned barcode, and lets the user add, edit or delete them. Rows come from PriceDataSource one
 * page at a time. The first page replaces the list, and scrolling down appends later pages. The
 * shared searchText field decides whether each reload and each page uses the full listing or the
 * search query. Rows are merged into priceAdapter by uxid. The add and edit forms reload the first
 * page when they finish, and delete removes just the one row. onCreateView must run before any
 * load method because it creates priceAdapter.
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
import com.norritec.app.portable.kasirtoko.adapter.PriceAdapter;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.PriceForm;
import com.norritec.app.portable.kasirtoko.main.controller.SellProductSelectModal;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Price;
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

public class FragmentPrice extends Fragment {

    Context mContext;
    /**
     * Current trimmed filter, where empty means the unfiltered listing is shown; the watcher, the
     * scanner, the scroll listener and both form callbacks all read or set it.
     */
    String searchText = "";
    AppSettings appSettings;

    /**
     * Stays a default LoginDetail unless settings hold a "login_detail" value; its delete right
     * gates the delete action in option().
     */
    LoginDetail loginDetail = new LoginDetail();

    ProgressView progressView;
    PriceAdapter priceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /**
         * Use this if fragment using actionbar menu
         */
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_fragment_price, menu);
    }

    /**
     * Only menu_add does anything, but true is returned for every item, so the selection is
     * treated as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                addPrice();
                return true;

            default:

                return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // "false" is the fallback marking that no login detail is stored, and in that case the
        // default LoginDetail is kept.
        String json = appSettings.getString("login_detail", "false");
        if (!json.equals("false")) {
            loginDetail = new LoginDetail(json);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Level Harga");

        View v = inflater.inflate(R.layout.f_fragment_price, container, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView)v.findViewById(R.id.progressView);

        final EditText edtSearch = (EditText)v.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The value is trimmed here, before afterTextChanged reads it, so a field holding
                // only spaces, such as "  ", becomes "" and reloads the full list instead of
                // searching.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(searchText)) {
                    productSearch(searchText);
                } else {
                    productLoad();
                }

            }
        });

        ImageButton buttonBarcode = (ImageButton)v.findViewById(R.id.buttonBarcode);
        buttonBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                // A scan result becomes the search term and is shown in the field, so later paging
                // and reloads keep using it.
                barcodeScanner.open("FragmentPrice", new BarcodeScanner.OnScan() {
                    @Override
                    public void onComplete(String result) {
                        searchText = result;
                        edtSearch.setText(searchText);
                        productSearch(searchText);
                    }
                });
            }
        });

        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                if (TextUtils.isEmpty(searchText)) {
                    productOlder();
                } else {
                    productSearchOlder(searchText);
                }

            }
        });

        priceAdapter = new PriceAdapter(mContext, R.layout.a_price_adapter, new LinkedList<Price>());
        listView.setAdapter(priceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Price price = priceAdapter.getItem(position);
                option(price);
            }
        });

        // The first page is filled once the adapter is attached, so the fragment opens with
        // unfiltered data.
        productLoad();

        return v;
    }

    /**
     * The adapter is cleared and then filled from start 0, so this always shows a fresh first
     * page. The data source is opened only around the single query.
     */
    private void productLoad() {
        priceAdapter.clear();
        PriceDataSource dataSource = new PriceDataSource(mContext);
        dataSource.open();
        LinkedList<Price> prices = dataSource.listPart(0);
        dataSource.close();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);

            // The existing row with the same uxid is updated, or a new row is appended, so a uxid
            // is never listed twice.
            if (priceAdapter.exists(price.getUxid())) {
                priceAdapter.update(price);
            } else {
                priceAdapter.add(price);
            }
        }
    }

    private void productOlder() {
        // The number of rows already shown is the start value for the next page. For example, with
        // 20 rows loaded, listPart(20) is asked for what follows.
        int startId = priceAdapter.getCount();
        PriceDataSource dataSource = new PriceDataSource(mContext);
        dataSource.open();
        LinkedList<Price> prices = dataSource.listPart(startId);
        dataSource.close();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);

            // Merging by uxid keeps a page that overlaps rows already on screen from adding them
            // again.
            if (priceAdapter.exists(price.getUxid())) {
                priceAdapter.update(price);
            } else {
                priceAdapter.add(price);
            }
        }
    }

    /**
     * Like productLoad, but the first page comes from searchPart for the keyword, and the search
     * results replace whatever was listed.
     */
    private void productSearch(final String keyWord) {
        priceAdapter.clear();
        PriceDataSource dataSource = new PriceDataSource(mContext);
        dataSource.open();
        LinkedList<Price> prices = dataSource.searchPart(keyWord, 0);
        dataSource.close();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);

            if (priceAdapter.exists(price.getUxid())) {
                priceAdapter.update(price);
            } else {
                priceAdapter.add(price);
            }
        }
    }

    private void productSearchOlder(final String keyWord) {
        // Pages through the search results the same way productOlder pages through the full
        // listing, using the shown row count as the start.
        int startId = priceAdapter.getCount();
        PriceDataSource dataSource = new PriceDataSource(mContext);
        dataSource.open();
        LinkedList<Price> prices = dataSource.searchPart(keyWord, startId);
        dataSource.close();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);

            if (priceAdapter.exists(price.getUxid())) {
                priceAdapter.update(price);
            } else {
                priceAdapter.add(price);
            }
        }
    }

    /**
     * Adding takes two steps: the user first picks a product in SellProductSelectModal, and
     * PriceForm.add then opens for that product. Closing the picker does nothing.
     */
    private void addPrice() {
        SellProductSelectModal tagSelect = new SellProductSelectModal(mContext);
        tagSelect.open(new SellProductSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {
                PriceForm priceForm = new PriceForm(mContext);
                priceForm.add(product, new PriceForm.OnPrice() {
                    @Override
                    public void onFinish() {
                        // After saving, the first page is reloaded in the current mode, either
                        // full list or search, which also resets any pages loaded by scrolling.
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

    private void option(final Price price) {
        Activity activity = getActivity();
        // The sheet's items come from sheet_product_price, and "which" holds the id of the item
        // that was tapped.
        BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(price.getProductName()).sheet(R.menu.sheet_product_price).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.delete:
                        // Delete is allowed only when the rights string is exactly "1". Any other
                        // value shows the no-permission toast.
                        if (loginDetail.getRightsDelete().equals("1")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus level harga " + price.getProductName() + " ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    PriceDataSource dataSource = new PriceDataSource(mContext);
                                    dataSource.open();
                                    // The row is removed from the database first and then dropped
                                    // from the adapter by uxid, with no reload, so the other
                                    // loaded pages stay in place.
                                    dataSource.deleteByUxid(price.getUxid());
                                    dataSource.close();
                                    priceAdapter.delete(price.getUxid());
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        } else {
                            Toast.makeText(mContext, "Anda tidak memiliki hak akses untuk menghapus", Toast.LENGTH_LONG).show();
                        }

                        break;
                    case R.id.edit:

                        PriceForm priceForm = new PriceForm(mContext);
                        priceForm.edit(price, new PriceForm.OnPrice() {
                            @Override
                            public void onFinish() {
                                // As after adding, a finished edit reloads the first page in the
                                // current list or search mode.
                                if (TextUtils.isEmpty(searchText)) {
                                    productLoad();
                                } else {
                                    productSearch(searchText);
                                }

                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

}
