/*
 * Shows the shop's home screen: today's cashflow per operator in a list, and this month's sales as
 * a column chart. onCreateView reads the saved login detail and purchase flags, sets the title and
 * ad banner, then draws an empty 12-column placeholder chart. It posts a delayed task that runs
 * getData on the main thread. getData fills the list adapter and turns the month's SELL
 * transactions into a JSONArray of day/value pairs. loadChart then replaces the placeholder with
 * one column per transaction.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.ReportOperatorCashflowAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {

    /**
     * The chart view and the data it shows; loadFirst sets data to the placeholder, and loadChart
     * replaces it when there are sales to draw.
     */
    private ColumnChartView chart;
    private ColumnChartData data;

    /**
     * These three flags are never reassigned in this class, so every chart built here has axes and
     * axis labels, and shows no labels on selected columns.
     */
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLabelForSelected = false;

    Context mContext;

    ReportOperatorCashflowAdapter reportOperatorCashflowAdapter;

    ProgressView progressView;

    AppSettings appSettings;
    /**
     * Default detail used when no login has been saved, so the getStoreName and getType calls
     * below still have an object to work on.
     */
    LoginDetail loginDetail = new LoginDetail();

    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again in onCreateView, which runs after this, so both paths use the current host
        // activity.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {super.onDestroy(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later step here, including the data sources opened in getData, uses this context.
        mContext = getActivity();
        // appSettings
        appSettings = new AppSettings(mContext);
        // login detail
        String login_detail = appSettings.getString("login_detail", "false");
        // The setting holds the string "false" when nothing has been saved; any other value is
        // passed to LoginDetail to rebuild it.
        if(!login_detail.equals("false")){
            loginDetail = new LoginDetail(login_detail);
        }
        // set actionbar title
        if(loginDetail.getStoreName().equals("NAMA TOKO"))
            ((PosActivity) getActivity()).setActionBarTitle("KASIR TOKO");
        else
            ((PosActivity) getActivity()).setActionBarTitle(loginDetail.getStoreName());
        // inflate layout
        View view = inflater.inflate(R.layout.f_fragment_home, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // get container progressview
        progressView = (ProgressView) view.findViewById(R.id.progressView);
        // get chart
        chart = (ColumnChartView) view.findViewById(R.id.chart);
        // get cashflow list
        ListView listViewCashflowOperator = (ListView)view.findViewById(R.id.listViewCashflowOperator);
        // The adapter starts with an empty list and is filled later in getData, once the delayed
        // task runs.
        reportOperatorCashflowAdapter = new ReportOperatorCashflowAdapter(mContext, R.layout.a_transaction_report_cashflow_adapter, new LinkedList<Cashflow>());
        listViewCashflowOperator.setAdapter(reportOperatorCashflowAdapter);
        // Both scroll callbacks are empty, so scrolling the list triggers nothing here.
        listViewCashflowOperator.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {}
            @Override
            public void onUpScrolling() {}
        });
        // Get a reference to the AdView defined in the layout.
        mAdView = (AdView) view.findViewById(R.id.adView);
        LinearLayout layAdView = (LinearLayout)view.findViewById(R.id.layAdView);
        // If any one of these purchase flags is true, the ad container is hidden whether or not
        // the device is online. If none is set, an ad is requested only when online, and the
        // container is hidden when offline.
        if(appSettings.getBoolean("iapuserdonation", false)
                || appSettings.getBoolean("iapremovewatermark", false)
                || appSettings.getBoolean("iapratingproduct", false)
                || appSettings.getBoolean("iapratingcustomer", false)
                || appSettings.getBoolean("iapratingsupplier", false)
                || appSettings.getBoolean("iapstocklimit", false)
                || appSettings.getBoolean("iapetalase", false)
                || appSettings.getBoolean("iapinvoiceprint", false)
                ){
            // monetized
            if(isOnline(mContext)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            layAdView.setVisibility(View.GONE);
        }else{
            if(isOnline(mContext)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Start loading the ad in the background.
                mAdView.loadAd(adRequest);
            }else{
                layAdView.setVisibility(View.GONE);
            }
        }
        // load first load
        loadFirst();
        // load from database
        chartLoad();
        //
        return view;
    }

    // ### AND THIS IS THE CHART DATA ###

    private void chartLoad() {
        // load chartView
        progressView.setVisibility(View.VISIBLE);
        // The Handler is created on the thread running onCreateView, so the posted task, and with
        // it every database query in getData, runs on that thread's looper.
        Handler mHandler = new Handler();
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                // Do something here on the main thread
                getData();
            }
        };
        // The half-second delay lets the placeholder chart and the visible progress view show
        // before the queries run.
        mHandler.postDelayed(runnableCode, 500);
    }

    /**
     * Builds a placeholder chart of 12 zero-height green columns, so the view has axes and labels
     * before the real data arrives.
     */
    private void loadFirst() {
        // this is for first load
        List<Column> columns = new ArrayList<Column>();
        List<SubcolumnValue> values;
        for (int i = 0; i < 12; ++i) {
            values = new ArrayList<SubcolumnValue>();
            for (int j = 0; j < 1; ++j) {
                values.add(new SubcolumnValue(0, ChartUtils.COLOR_GREEN));
            }
            Column column = new Column(values);
            column.setHasLabels(false);
            column.setHasLabelsOnlyForSelected(hasLabelForSelected);
            columns.add(column);
        }
        data = new ColumnChartData(columns);
        if (hasAxes) {
            Axis axisX = new Axis();
            Axis axisY = new Axis().setHasLines(true);
            if (hasAxesNames) {
                List<AxisValue> axisValues = new ArrayList<AxisValue>();
                for (int i = 0; i < 12; ++i) {
                    // Labels are padded to two digits: i = 0 gives "1", which becomes "01"; i = 9
                    // gives "10", which is left as it is.
                    String day_string = String.valueOf(i + 1);
                    if (day_string.length() < 2) {
                        day_string = "0" + day_string;
                    }
                    // The axis value index i matches the index of the column it labels.
                    AxisValue axisValue = new AxisValue(i);
                    axisValue.setLabel("" + day_string);
                    axisValues.add(axisValue);
                }
                axisX.setValues(axisValues);
            }
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }
        chart.setColumnChartData(data);
    }

    /**
     * Clearing the adapter first means each run rebuilds the cashflow list instead of adding to
     * it.
     */
    private void getData(){
        // # drawing dynamic histogram
        // remove all item from adapters
        reportOperatorCashflowAdapter.clear();

        // day, month, year and account desc
        String day = TimeFunc.getDay();
        // Day, month and year come from TimeFunc and filter both queries: cashflow by the full
        // date, transactions by month and year only.
        String month = TimeFunc.getMonth();
        String year = TimeFunc.getYear();

        // get cashflow from operator
        CashflowDataSource cashflowDataSource;
        cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> cashflowLinkedList = new LinkedList<>();
        // An "account" login gets cashflow grouped by operator; any other type gets only the rows
        // of its own operator uxid.
        if(loginDetail.getType().equals("account")){
            // login as Account
            cashflowLinkedList = cashflowDataSource.cashflowGroupByOperatorDayMonthYear(day, month, year);
        }else{
            // login as Operator
            // get only by operatoruxid
            cashflowLinkedList = cashflowDataSource.cashflowByOperatorDayMonthYear(loginDetail.getOperatorUxid(), day, month, year);
        }
        // Each data source is opened right before its query and closed right after it, so no
        // connection stays open between the two queries.
        cashflowDataSource.close();
        if(cashflowLinkedList.size()>0){
            for (int i = 0; i< cashflowLinkedList.size(); i++){
                Cashflow cashflow = cashflowLinkedList.get(i);
                // set summary adapter
                reportOperatorCashflowAdapter.add(cashflow);
            }
        }

        // get all transaction for this month
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // Only transactions of type "SELL" for the current month and year are fetched.
        LinkedList<Transaction> transactionLinkedList = transactionDataSource.transactionReportMonthYear("SELL", month, year);
        transactionDataSource.close();

        JSONArray jArray = new JSONArray();

        for (int i=0; i< transactionLinkedList.size(); i++){
            Transaction transaction = transactionLinkedList.get(i);
            JSONObject jObject = new JSONObject();
            // If a put fails, the object is still added to the array, possibly without that key;
            // loadChart then skips it when it reads the entry back.
            try {
                jObject.put("day", transaction.getDay());
                jObject.put("value", transaction.getTotal());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jArray.put(jObject);
        }

        // load it on chart
        loadChart(jArray);

        // load chartView
        progressView.setVisibility(View.GONE);
    }

    /**
     * Draws one column per transaction in array order, so two sales on the same day give two
     * columns with the same day label. An empty array leaves the placeholder chart as it was.
     */
    private void loadChart(JSONArray jArray){
        // load data
        if(jArray.length()>0) {
            int numSubcolumns = 1;
            int numColumns = jArray.length();
            String day;
            double value;

            // draw cashflow
            List<Column> columns_cashflow = new ArrayList<Column>();
            List<SubcolumnValue> values_cashflow;

            for (int i = 0; i < numColumns; ++i) {
                try {
                    // getString returns the stored JSONObject as text, which is parsed again here
                    // to read its fields.
                    String json = jArray.getString(i);
                    JSONObject jobject;
                    jobject = new JSONObject(json);
                    // An entry missing "day" or "value" is caught here and gets no column, while
                    // the loop goes on with the next entry.
                    try{
                        day = jobject.getString("day");
                        value = jobject.getDouble("value");
                        values_cashflow = new ArrayList<SubcolumnValue>();
                        for (int j = 0; j < numSubcolumns; ++j) {
                            // column height is scaled down by 10000
                            float minValue = 10000.0F;
                            // Column heights are the total divided by 10000: a total of 250000
                            // gives a height of 25.0, and 5000 gives 0.5.
                            float useValue = (float) value / minValue;
                            SubcolumnValue subcolumnValue_cashflow = new SubcolumnValue(useValue, Color.parseColor("#417c80"));
                            subcolumnValue_cashflow.setLabel(day);
                            values_cashflow.add(subcolumnValue_cashflow);
                        }
                        Column column = new Column(values_cashflow);
                        column.setHasLabels(false);
                        column.setHasLabelsOnlyForSelected(hasLabelForSelected);
                        columns_cashflow.add(column);
                    } catch (JSONException e) {
                        // Something went wrong!
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // If every entry failed to parse, no columns were built and the chart keeps its
            // current data.
            if(columns_cashflow.size()>0){
                data = new ColumnChartData(columns_cashflow);
                if (hasAxes) {
                    Axis axisX = new Axis();
                    Axis axisY = new Axis().setHasLines(true);
                    if (hasAxesNames) {
                        List<AxisValue> axisValues = new ArrayList<AxisValue>();
                        // This pass reads the array a second time to build the axis labels, using
                        // each entry's index i as its axis position.
                        for (int i = 0; i < numColumns; ++i) {
                            try {
                                String json = jArray.getString(i);
                                JSONObject jobject;
                                jobject = new JSONObject(json);
                                try{
                                    day = jobject.getString("day");
                                    AxisValue axisValue = new AxisValue(i);
                                    axisValue.setLabel("" + day);
                                    axisValues.add(axisValue);
                                } catch (JSONException e) {
                                    // Something went wrong!
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        axisX.setValues(axisValues);
                    }
                    data.setAxisXBottom(axisX);
                    data.setAxisYLeft(axisY);
                } else {
                    data.setAxisXBottom(null);
                    data.setAxisYLeft(null);
                }
                // Replacing the chart data here also replaces the placeholder built by loadFirst.
                chart.setColumnChartData(data);
            }
        }
    }

    /**
     * Counts the device as online if there is an active network that is connected or connecting. A
     * null active network, which means no default network, gives false.
     */
    private boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
