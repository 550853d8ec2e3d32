/*
 * Lists a per-day product ranking from CartDataSource for one chosen date, defaulting to the
 * current time. The shared mTimestamp field holds that date. The date picker replaces it, and
 * every load, page fetch and row tap splits it into day, month and year strings for the query. The
 * first page replaces the list, and scrolling down appends later pages, merged by uxid. Tapping a
 * product opens SellCustomerByProductPage for that product code on the same date. No menu items
 * are inflated.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportProductAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.SellCustomerByProductPage;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class FragmentProductRatingDay extends Fragment {

    Context mContext;
    AppSettings appSettings;
    LoginDetail loginDetail = new LoginDetail();

    /**
     * These values are captured when the fragment is constructed. mTimestamp is the date every
     * query uses, while the day, month and year fields only seed the picker.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    ProgressView progressView;
    ReportProductAdapter reportProductAdapter;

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
    }

    /**
     * No menu is inflated here, and true is returned for any item that still reaches this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();

        appSettings = new AppSettings(mContext);

        String json = appSettings.getString("login_detail", "false");

        if (!json.equals("false")) {
            loginDetail = new LoginDetail(json);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Peringkat Produk Harian");

        View v = inflater.inflate(R.layout.f_fragment_product_rating_day, container, false);

        progressView = (ProgressView)v.findViewById(R.id.progressView);

        final Button buttonCalendar = (Button)v.findViewById(R.id.buttonCalendar);
        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker fields are refreshed from mTimestamp before each open, so the picker
                // starts on the date currently shown rather than on the date captured at
                // construction.
                mDay = TimeFunc.getDayInt(mTimestamp);
                mMonth = TimeFunc.getMonthIdx(mTimestamp);
                mYear = TimeFunc.getYearInt(mTimestamp);
                MyDatePicker monthPicker = new MyDatePicker(mContext);
                monthPicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                    // Only onTimestamp acts on the chosen date, and the split values passed here
                    // are ignored.
                    @Override
                    public void onDate(int year, int month, int day) {

                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        // Storing the new timestamp before reloading means later scroll pages and
                        // row taps query the same new date as the reload.
                        mTimestamp = timestamp;
                        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
                        dataLoad(mTimestamp);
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
                // Later pages always use the currently selected date, with the shown row count as
                // the start value.
                dataOlder(mTimestamp);
            }
        });

        reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
        listView.setAdapter(reportProductAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cart cart = reportProductAdapter.getItem(i);
                // The date sent to the detail page comes from mTimestamp, matching the date the
                // list was loaded for.
                String day = TimeFunc.getDay(mTimestamp);
                String month = TimeFunc.getMonth(mTimestamp);
                String year = TimeFunc.getYear(mTimestamp);
                SellCustomerByProductPage sellCustomerByProductPage = new SellCustomerByProductPage(mContext);
                sellCustomerByProductPage.open(cart.getProductCode(), cart.getProductName(), day, month, year);
            }
        });

        dataLoad(mTimestamp);

        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    /**
     * The parameter hides the field of the same name, so the date is whatever the caller passes
     * in. Every caller in this class passes the field. The list is cleared and filled from start
     * 0.
     */
    private void dataLoad(int mTimestamp) {
        String day = TimeFunc.getDay(mTimestamp);
        String month = TimeFunc.getMonth(mTimestamp);
        String year = TimeFunc.getYear(mTimestamp);

        reportProductAdapter.clear();

        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        LinkedList<Cart> carts = dataSource.productRatingByDayMonthYear(day, month, year, 0);
        dataSource.close();

        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);

            // Merging by uxid updates a row already shown rather than adding it twice.
            if (reportProductAdapter.exists(cart.getUxid())) {
                reportProductAdapter.update(cart);
            } else {
                reportProductAdapter.add(cart);
            }
        }
    }

    private void dataOlder(int mTimestamp) {
        String day = TimeFunc.getDay(mTimestamp);
        String month = TimeFunc.getMonth(mTimestamp);
        String year = TimeFunc.getYear(mTimestamp);

        // The start value is the count of rows already listed. For example, after 15 rows the next
        // query is made with start 15 for the same day, month and year.
        int startId = reportProductAdapter.getCount();
        CartDataSource dataSource = new CartDataSource(mContext);
        dataSource.open();
        LinkedList<Cart> carts = dataSource.productRatingByDayMonthYear(day, month, year, startId);
        dataSource.close();

        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);

            if (reportProductAdapter.exists(cart.getUxid())) {
                reportProductAdapter.update(cart);
            } else {
                reportProductAdapter.add(cart);
            }
        }
    }

}
