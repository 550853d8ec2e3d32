/*
 * Lists products ranked for a chosen month and year, filled from
 * CartDataSource.productRatingByMonthYear. mBulan and mTahun hold the chosen period; two selection
 * dialogs change them, and each change reloads the list through dataLoad. dataLoad clears the
 * adapter and queries from the start, while dataOlder runs on each downward scroll and adds rows
 * after the ones already shown. Tapping a row opens SellCustomerByProductPage for that product and
 * the period being shown. In onCreateView the adapter must exist before the first dataLoad call.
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
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.List;

public class FragmentProductRatingMonth extends Fragment {

    /**
     * Selected month and year, starting from TimeFunc's current values. The dialogs overwrite
     * them, and each query and each row tap reads them at the moment it runs.
     */
    String mBulan = TimeFunc.getMonth();
    String mTahun = TimeFunc.getYear();
    Context mContext;
    AppSettings appSettings;
    /**
     * Stays a default LoginDetail unless settings hold a stored login_detail string.
     */
    LoginDetail loginDetail = new LoginDetail();

    ReportProductAdapter reportProductAdapter;

    ProgressView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Set again here, so the settings, adapter and dialogs built below use the attached
        // activity.
        mContext = getActivity();
        appSettings = new AppSettings(mContext);

        // The default "false" marks a missing entry, and only a stored string replaces the default
        // LoginDetail. The title call below casts the host to PosActivity, so any other host
        // activity throws ClassCastException.
        String loginDetailString = appSettings.getString( "login_detail", "false");
        if(!loginDetailString.equals("false")){
            loginDetail = new LoginDetail(loginDetailString);
        }

        ((PosActivity) getActivity()).setActionBarTitle( "Peringkat Produk Bulanan" );

        view = inflater.inflate(R.layout.f_fragment_product_rating_month, container, false);

        progressView = (ProgressView) view.findViewById(R.id.progressView);

        Button buttonBulan = (Button) view.findViewById(R.id.buttonBulan);
        // The button shows the month name for mBulan, while mBulan itself keeps the numeric
        // string.
        buttonBulan.setText(TimeFunc.numberToBulan(mBulan));
        buttonBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The list is rebuilt on every click. Values are the two-digit strings "01" to
                // "12" and titles are the month names shown on the button.
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "01" ).title("JANUARI").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "02" ).title("FEBRUARI").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "03" ).title("MARET").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "04" ).title("APRIL").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "05" ).title("MEI").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "06" ).title("JUNI").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "07" ).title("JULI").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "08" ).title("AGUSTUS").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "09" ).title("SEPTEMBER").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "10" ).title("OKTOBER").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "11" ).title("NOPEMBER").build() );
                listViewAdapter.add( new ListViewItem.Builder( mContext ).value( "12" ).title("DESEMBER").build() );

                Select select = new Select(mContext);

                // mBulan is passed to the dialog with the list, and only a choice made in the
                // dialog changes state.
                select.open(mBulan, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect( ListViewItem value) {
                        // The value becomes the query key and the title becomes the button label.
                        // dataLoad then clears the list and refills it for the new month.
                        mBulan = value.getValue().toString();
                        buttonBulan.setText(value.getTitle());
                        dataLoad();

                    }
                });
            }
        });

        Button buttonTahun = (Button) view.findViewById(R.id.buttonTahun);
        buttonTahun.setText(mTahun);
        buttonTahun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                // Each item uses the same year string as value and title, so after a choice the
                // button text equals mTahun.
                List<String> tahunList = TimeFunc.tahunList(10);
                for (int i = 0; i < tahunList.size(); i++){
                    String tahun = tahunList.get(i);
                    listViewAdapter.add( new ListViewItem.Builder( mContext ).value( tahun ).title(tahun).build() );
                }

                Select select = new Select(mContext);

                select.open(mTahun, listViewAdapter, new Select.OnDialogSelect() {
                    @Override
                    public void onSelect( ListViewItem value) {
                        mTahun = value.getValue().toString();
                        buttonTahun.setText(value.getTitle());
                        dataLoad();

                    }
                });
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.listView);

        // Only downward scrolling is handled, and each such event calls dataOlder to fetch more
        // rows.
        listView.setListViewScrollListener(new com.norritec.mymaterial.listener.ListViewListener() {
            @Override
            public void onUpScrolling() {

            }

            @Override
            public void onDownScrolling() {
                dataOlder();
            }
        });

        // The adapter starts on an empty list. It must be created before dataLoad runs, because
        // both load methods and the click handler read it.
        reportProductAdapter = new ReportProductAdapter(mContext, R.layout.a_transaction_report_product_adapter, new LinkedList<Cart>());
        listView.setAdapter(reportProductAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mBulan and mTahun are read at tap time. They match the rows on screen because
                // every change to them reloads the list.
                Cart cart = reportProductAdapter.getItem(position);
                SellCustomerByProductPage sellCustomerByProductPage = new SellCustomerByProductPage(mContext);
                sellCustomerByProductPage.open(cart.getProductCode(), cart.getProductName(), mBulan, mTahun);


            }
        });

        // Runs during view creation, so the database is opened and the first rows are filled
        // before the view is returned.
        dataLoad();
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Copies the period into locals, clears the adapter, and queries with 0 as the third argument
     * so results start from the first row. The database is closed before the rows are merged. A
     * row whose uxid the adapter already holds is updated in place; any other row is appended.
     */
    private void dataLoad() {
        String bulan = mBulan;
        String tahun = mTahun;
        reportProductAdapter.clear();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productRatingByMonthYear(bulan, tahun, 0);
        cartDataSource.close();

        for (int i = 0; i<carts.size(); i++) {
            Cart cart = carts.get(i);
            if (reportProductAdapter.exists(cart.getUxid())) {
                reportProductAdapter.update(cart);
            } else {
                reportProductAdapter.add(cart);
            }
        }

    }

    /**
     * Passes the adapter's current row count as the skip argument. With 20 rows shown, the query
     * asks for rows after those 20. The adapter is not cleared here, and a returned row whose uxid
     * is already present is updated rather than added a second time.
     */
    private void dataOlder() {
        String bulan = mBulan;
        String tahun = mTahun;
        int skipped = reportProductAdapter.getCount();
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> carts = cartDataSource.productRatingByMonthYear(bulan, tahun, skipped);
        cartDataSource.close();

        for (int i = 0; i<carts.size(); i++) {
            Cart cart = carts.get(i);
            if (reportProductAdapter.exists(cart.getUxid())) {
                reportProductAdapter.update(cart);
            } else {
                reportProductAdapter.add(cart);
            }
        }

    }



}
