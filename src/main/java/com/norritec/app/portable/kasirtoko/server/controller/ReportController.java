/*
 * Builds JSON report payloads for a request-handling server: open matches a request URI, loads the
 * caller's login, and hands off to one of five private builders that query the local data sources
 * and serialize the results into a JSON string wrapped in a Response. The login is stored in
 * AppSettings under "login_detail_" plus the client's ipAddress parameter. open copies it into the
 * shared loginDetail field, which reportWelcome later reads, so open must run before any builder.
 * Each builder opens a data source, runs its queries, closes it, and only then walks the returned
 * lists to fill JSON arrays and running totals.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.database.TransactionDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is the context, two settings stores, a store configuration and the login of the
 * most recent call to open that found a stored login; nothing else carries over between calls.
 */
public class ReportController {
    public Context mContext;
    AppSettings appSettings;

    AppConfigs appConfigs;
    /**
     * Starts as a default-constructed StoreConfig and is replaced in the constructor only when a
     * stored configuration exists.
     */
    StoreConfig storeConfig = new StoreConfig();

    /**
     * Placeholder until open finds a stored login for the caller; reportWelcome reads whatever
     * value open last assigned here.
     */
    LoginDetail loginDetail = new LoginDetail();

    /**
     * Reads configuration once at construction, so a store_config saved later is not seen by this
     * instance.
     */
    public ReportController(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);

        appConfigs = new AppConfigs(mContext);
        // The literal "false" is the default returned when the key is absent, and the check below
        // treats it as "no configuration saved".
        String storeConfigJson = appConfigs.getString("store_config", "false");
        if (!storeConfigJson.equals("false")) {
            storeConfig = new StoreConfig(storeConfigJson);
        }
    }

    /**
     * Returns a 200 JSON Response for a recognised report URI, or null when the caller has no
     * stored login, lacks report rights for a rights-gated URI, or the URI matches nothing.
     */
    public Response open(String uri, Properties param) {
        // Remains null unless one of the branches below assigns it; callers receive that null
        // unchanged.
        Response respons = null;
        String jsonParam;
        // A request without ipAddress yields "", so the lookup key becomes exactly
        // "login_detail_".
        String ipAddress = getParamValue(param,"ipAddress");
        String l = appSettings.getString("login_detail_"+ipAddress,"false");
        // "false" is the AppSettings default, meaning no login is stored for this IP; in that case
        // loginDetail keeps its previous value, but nothing is returned.
        if (!l.equals("false")) {
            loginDetail = new LoginDetail(l);

            // The welcome report is served to any caller with a stored login, before and
            // independently of the rights check below.
            if (uri.equals("/report/report_welcome/")) {
                String cashboxUxid = getParamValue(param,"cashbox_name");
                respons = new Response("200 OK", "application/json", reportWelcome());
            }

            // Rights are compared as the exact string "1"; any other value, including "", leaves
            // respons null for the four URIs below.
            if (loginDetail.getRightsReport().equals("1")) {
                // Each URI check is a separate if rather than else-if; the literals differ, so at
                // most one branch assigns respons, and each needs an exact match including the
                // trailing slash.
                if (uri.equals("/report/report_day/")) {
                    // A missing date parameter becomes "" and is passed on as is; reportDay then
                    // converts it with TimeFunc.dateToTimestamp.
                    jsonParam = getParamValue(param,"date");

                    respons = new Response("200 OK", "application/json", reportDay(jsonParam));
                }
                if (uri.equals("/report/report_month/")) {
                    // The expected form is month/year, for example "10/2017"; reportMonth falls
                    // back to the current month and year when the value has no slash.
                    jsonParam = getParamValue(param,"date");

                    respons = new Response("200 OK", "application/json", reportMonth(jsonParam));
                }
                if (uri.equals("/report/report_year/")) {
                    // The year string goes unchanged into every query in reportYear; no validation
                    // happens here.
                    jsonParam = getParamValue(param,"year");

                    respons = new Response("200 OK", "application/json", reportYear(jsonParam));
                }

                // The balance report takes no parameters and covers all stored records rather than
                // a date range.
                if (uri.equals("/report/report_balance/")) {
                    respons = new Response("200 OK", "application/json", reportBalance());
                }
            }
        }

        return respons;
    }

    /**
     * Summarises the current month for a dashboard: per-day SELL and RSELL totals as chart points,
     * plus today's cashflows either for all operators or only for the logged-in operator.
     */
    private String reportWelcome() {
        // Day, month and year come from the device clock at call time, not from the request.
        String day = TimeFunc.getDay();
        String month = TimeFunc.getMonth();
        String year = TimeFunc.getYear();

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        LinkedList<Transaction> reportSells = transactionDataSource
                .transactionReportMonthYear("SELL", month, year);
        // Despite the variable name, this list holds RSELL rows, and they feed the
        // report_rsell_chart_points array.
        LinkedList<Transaction> reportBuys = transactionDataSource
                .transactionReportMonthYear("RSELL", month, year);
        transactionDataSource.close();

        JSONArray reports = new JSONArray();
        JSONArray reportObjs = new JSONArray();
        // Each SELL row yields two shapes: a [day, total] pair for chart points and a {day, value}
        // object. Both carry the total as the string produced by StringFunc.toStr, not as a
        // number.
        for (int i = 0; i < reportSells.size(); i++) {
            Transaction a = reportSells.get(i);

            JSONArray rep = new JSONArray();
            rep.put(a.getDay());
            rep.put(StringFunc.toStr(a.getTotal()));
            reports.put(rep);

            JSONObject repo = new JSONObject();
            // JSONObject.put with string values only throws for a null key, which cannot happen
            // here; the catch logs and the object is still added to reportObjs.
            try {
                repo.put("day", a.getDay());
                repo.put("value", StringFunc.toStr(a.getTotal()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reportObjs.put(repo);

        }
        JSONArray reportLosses = new JSONArray();
        // RSELL rows produce only the [day, total] pair form; no object form is built for them.
        for (int i = 0; i < reportBuys.size(); i++) {
            Transaction a = reportBuys.get(i);

            JSONArray los = new JSONArray();
            los.put(a.getDay());
            los.put(StringFunc.toStr(a.getTotal()));
            reportLosses.put(los);

        }

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> cashflows = new LinkedList<>();
        // A login whose type is "account" gets cashflows grouped by operator across all operators;
        // any other type gets only rows for its own operator uxid for today.
        if (loginDetail.getType().equals("account")) {
            cashflows = cashflowDataSource.cashflowGroupByOperatorDayMonthYear(day, month, year);
        } else {
            cashflows = cashflowDataSource.cashflowByOperatorDayMonthYear(
                    loginDetail.getOperatorUxid(), day, month, year);
        }
        cashflowDataSource.close();

        JSONArray los = new JSONArray();
        // The size guard is redundant with the loop bound: an empty list leaves los as an empty
        // array either way.
        if (cashflows.size()>0) {
            for (int i = 0; i < cashflows.size(); i++) {
                Cashflow cashflow = cashflows.get(i);
                los.put(cashflow.toJSON());
            }
        }

        // If a put throws, the catch logs it and the keys added so far are still returned, so
        // callers must tolerate missing keys.
        JSONObject rtn = new JSONObject();
        try {
            rtn.put("report_sell_chart_points", reports);
            rtn.put("report_rsell_chart_points", reportLosses);
            rtn.put("report_sell_chart_objs", reportObjs);
            rtn.put("report_operator_cashflows", los);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rtn.toString();
    }

    /**
     * Builds a one-day report: sell and return-sell summaries, cashflow figures grouped by cashbox
     * and by operator, the day's product sales, and a net figure derived from profit and cashflow.
     */
    private String reportDay(String datetime) {
        // The input string is turned into an int timestamp by TimeFunc.dateToTimestamp, and the
        // day, month and year strings are extracted from it, so every query below filters on the
        // same calendar day.
        int timestamp = TimeFunc.dateToTimestamp(datetime);
        String day = TimeFunc.getDay(timestamp);
        String month = TimeFunc.getMonth(timestamp);
        String year = TimeFunc.getYear(timestamp);

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // These two calls each return one aggregate Transaction, not a list; their getProfit and
        // getTotal values feed the profit and transaction_total keys.
        Transaction transactionSell = transactionDataSource.transactionSellDayMonthYear(day, month, year);
        Transaction transactionRSell = transactionDataSource.transactionRsellDayMonthYear(day, month, year);
        transactionDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // Two groupings of the same day's cashflow: per cashbox for the totals and
        // report_cashflows, and per operator for report_operator_cashflows only.
        LinkedList<Cashflow> cashflows =
                cashflowDataSource.cashflowGroupByCashboxDayMonthYear(day, month, year);
        LinkedList<Cashflow> cashflowsOp =
                cashflowDataSource.cashflowGroupByOperatorDayMonthYear(day, month, year);
        // These two scalars are sent as report_cashflow_cashin and report_cashflow_cashout and are
        // also the inputs to neto below.
        double cashflowPemasukan = cashflowDataSource.pemasukanDayMonthYear(day, month, year);
        double cashflowPengeluaran = cashflowDataSource.pengeluaranDayMonthYear(day, month, year);
        cashflowDataSource.close();

        // profit combines the SELL and RSELL aggregate profits through StringFunc.diTambah, and
        // neto then passes profit and cashflowPemasukan through diTambah and the result and
        // cashflowPengeluaran through diKurangi; the same three steps recur in reportMonth and
        // reportYear.
        double profit = StringFunc.diTambah(transactionSell.getProfit(), transactionRSell.getProfit());
        double neto = StringFunc.diTambah(profit, cashflowPemasukan);
        neto = StringFunc.diKurangi(neto, cashflowPengeluaran);

        JSONArray report_cashflows = new JSONArray();
        // These per-cashbox sums use plain double +=, unlike the transaction totals, which go
        // through StringFunc.diTambah; for example, cashboxes with in 100.0 and 50.0 give
        // cashflowIn 150.0.
        double cashflowIn = 0.00;
        double cashflowOut = 0.00;
        double cashflowValue = 0.00;
        if (cashflows.size()>0) {
            for (int i = 0; i < cashflows.size(); i++) {
                Cashflow cashflow = cashflows.get(i);
                cashflowIn += cashflow.getIn();
                cashflowOut += cashflow.getOut();
                cashflowValue += cashflow.getValue();
                report_cashflows.put(cashflow.toJSON());
            }
        }

        JSONArray report_operator_cashflows = new JSONArray();
        if (cashflowsOp.size()>0) {
            for (int i = 0; i < cashflowsOp.size(); i++) {
                Cashflow cashflow = cashflowsOp.get(i);
                report_operator_cashflows.put(cashflow.toJSON());
            }
        }

        // Product rows for the day come from the cart table, so this list reflects individual sold
        // items rather than whole transactions.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> productRating = cartDataSource
                .productSellByDayMonthYear(day, month, year);
        cartDataSource.close();

        JSONArray productR = new JSONArray();
        if (productRating.size() > 0) {
            for (int i = 0; i < productRating.size(); i++) {
                Cart cart = productRating.get(i);
                productR.put(cart.toJSON());
            }
        }

        // org.json rejects NaN or infinite doubles in put; if any numeric value here is
        // non-finite, the catch logs and the remaining keys are skipped.
        JSONObject rtn = new JSONObject();
        try {
            rtn.put("report_cashflow_cashin", cashflowPemasukan);
            rtn.put("report_cashflow_cashout", cashflowPengeluaran);
            rtn.put("report_profit_neto", neto);
            rtn.put("report_transaction_sell_day", transactionSell.toJSON());
            rtn.put("report_operator_cashflows", report_operator_cashflows);
            rtn.put("report_cashflows", report_cashflows);
            rtn.put("report_cashflow_in", cashflowIn);
            rtn.put("report_cashflow_out", cashflowOut);
            rtn.put("report_cashflow_value", cashflowValue);
            rtn.put("report_product_ratings", productR);
            rtn.put("transaction_profit", profit);
            // transaction_total is the SELL aggregate's total alone; RSELL is not included in it,
            // unlike profit.
            rtn.put("transaction_total", transactionSell.getTotal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rtn.toString();
    }

    /**
     * Builds a monthly report with per-transaction lists and totals for SELL, RSELL, BUY and RBUY,
     * daily chart points, customer, supplier and product rankings, and the same cashflow and net
     * figures as reportDay.
     */
    private String reportMonth(String date) {
        // Defaults cover input without a slash, including "" from a missing parameter:
        // "".split("/") gives one part, so the current month and year are used.
        String month = TimeFunc.getMonth();
        String year = TimeFunc.getYear();

        // 10/2017
        String[] dateParts = date.split("/");
        // For "10/2017" the parts are ["10", "2017"], giving month "10" and year "2017"; any extra
        // parts such as in "10/2017/x" are ignored. The parts are not trimmed or checked as
        // numbers.
        if (dateParts.length > 1) {
            month = dateParts[0];
            year = dateParts[1];
        }

        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        Transaction transactionSell = transactionDataSource.transactionSellMonthYear(month, year);
        Transaction transactionRSell = transactionDataSource.transactionRsellMonthYear(month, year);
        // The type strings SELL, RSELL, BUY and RBUY select which rows each list holds; each list
        // is serialized separately below.
        LinkedList<Transaction> taPenjualan = transactionDataSource
                .transactionReportMonthYear("SELL", month, year);
        LinkedList<Transaction> taRPenjualan = transactionDataSource
                .transactionReportMonthYear("RSELL", month, year);
        LinkedList<Transaction> taPembelian = transactionDataSource
                .transactionReportMonthYear("BUY", month, year);
        LinkedList<Transaction> taRPembelian = transactionDataSource
                .transactionReportMonthYear("RBUY", month, year);

        // The trailing 0 is passed through to the data source unchanged, as it is for
        // supplierBestMonth and productRatingByMonthYear.
        LinkedList<Transaction> customerRatings =
                transactionDataSource.customerBestMonth(month, year, 0);
        LinkedList<Transaction> supplierRatings =
                transactionDataSource.supplierBestMonth(month, year, 0);
        transactionDataSource.close();


        JSONArray report_sells = new JSONArray();
        JSONArray report_sell_chart_points = new JSONArray();
        double sell_total = 0.00;
        double sell_profit = 0.00;
        // Each SELL row gets its date field set from its timestamp before toJSON, so the
        // serialized row carries that formatted date. Profit and total are accumulated through
        // StringFunc.diTambah, and a [day, total-string] chart point is added per row.
        for (int i = 0; i < taPenjualan.size(); i++) {
            Transaction a = taPenjualan.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            sell_profit = StringFunc.diTambah(sell_profit, a.getProfit());
            sell_total = StringFunc.diTambah(sell_total, a.getTotal());
            report_sells.put(a.toJSON());

            JSONArray rep = new JSONArray();
            rep.put(a.getDay());
            rep.put(StringFunc.toStr(a.getTotal()));
            report_sell_chart_points.put(rep);
        }

        JSONArray report_rsells = new JSONArray();
        JSONArray report_rsell_chart_points = new JSONArray();
        double rsell_profit = 0.00;
        double rsell_total = 0.00;
        for (int i = 0; i < taRPenjualan.size(); i++) {
            Transaction a = taRPenjualan.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            rsell_profit = StringFunc.diTambah(rsell_profit, a.getProfit());
            rsell_total = StringFunc.diTambah(rsell_total, a.getTotal());
            report_rsells.put(a.toJSON());

            JSONArray rep = new JSONArray();
            rep.put(a.getDay());
            rep.put(StringFunc.toStr(a.getTotal()));
            report_rsell_chart_points.put(rep);
        }

        // BUY and RBUY rows contribute only a total and a list; no profit sum or chart points are
        // produced for them.
        JSONArray report_buys = new JSONArray();
        double buy_total = 0.00;
        for (int i = 0; i < taPembelian.size(); i++) {
            Transaction a = taPembelian.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            buy_total = StringFunc.diTambah(buy_total, a.getTotal());
            report_buys.put(a.toJSON());
        }

        JSONArray report_rbuys = new JSONArray();
        double rbuy_total = 0.00;
        for (int i = 0; i < taRPembelian.size(); i++) {
            Transaction a = taRPembelian.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            rbuy_total = StringFunc.diTambah(rbuy_total, a.getTotal());
            report_rbuys.put(a.toJSON());
        }


        JSONArray report_customer_ratings = new JSONArray();
        for (int i = 0; i < customerRatings.size(); i++) {
            Transaction a = customerRatings.get(i);
            report_customer_ratings.put(a.toJSON());
        }

        JSONArray report_supplier_ratings = new JSONArray();
        for (int i = 0; i < supplierRatings.size(); i++) {
            Transaction a = supplierRatings.get(i);
            report_supplier_ratings.put(a.toJSON());
        }

        // Cashflow data is read after the transaction source is closed, so only one data source is
        // open at a time.
        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> cashflows =
                cashflowDataSource.cashflowGroupByCashboxMonthYear(month, year);
        LinkedList<Cashflow> cashflowsOp =
                cashflowDataSource.cashflowGroupByOperatorMonthYear(month, year);
        double cashflowPemasukan = cashflowDataSource.pemasukanMonthYear(month, year);
        double cashflowPengeluaran = cashflowDataSource.pengeluaranMonthYear(month, year);
        cashflowDataSource.close();

        // Same profit and neto derivation as in reportDay, applied to the month aggregates
        // returned by transactionSellMonthYear and transactionRsellMonthYear.
        double profit = StringFunc.diTambah(transactionSell.getProfit(), transactionRSell.getProfit());
        double neto = StringFunc.diTambah(profit, cashflowPemasukan);
        neto = StringFunc.diKurangi(neto, cashflowPengeluaran);

        JSONArray report_cashflows = new JSONArray();
        double cashflowIn = 0.00;
        double cashflowOut = 0.00;
        double cashflowValue = 0.00;
        if (cashflows.size()>0) {
            for (int i = 0; i < cashflows.size(); i++) {
                Cashflow cashflow = cashflows.get(i);
                cashflowIn += cashflow.getIn();
                cashflowOut += cashflow.getOut();
                cashflowValue += cashflow.getValue();
                report_cashflows.put(cashflow.toJSON());
            }
        }

        JSONArray report_operator_cashflows = new JSONArray();
        if (cashflowsOp.size()>0) {
            for (int i = 0; i < cashflowsOp.size(); i++) {
                Cashflow cashflow = cashflowsOp.get(i);
                report_operator_cashflows.put(cashflow.toJSON());
            }
        }

        // The monthly product list uses productRatingByMonthYear, a ranking query, whereas
        // reportDay uses productSellByDayMonthYear.
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> productRating = cartDataSource
                .productRatingByMonthYear(month, year, 0);
        cartDataSource.close();

        JSONArray productR = new JSONArray();
        if (productRating.size() > 0) {
            for (int i = 0; i < productRating.size(); i++) {
                Cart cart = productRating.get(i);
                productR.put(cart.toJSON());
            }
        }

        // The key set matches reportDay's where they overlap, so a client can read the shared
        // cashflow and profit fields the same way for either period.
        JSONObject rtn = new JSONObject();
        try {
            rtn.put("report_sell_chart_points", report_sell_chart_points);
            rtn.put("report_rsell_chart_points", report_rsell_chart_points);
            rtn.put("report_sell_values", report_sells);
            rtn.put("report_sell_profit", sell_profit);
            rtn.put("report_sell_total", sell_total);
            rtn.put("report_rsell_values", report_rsells);
            rtn.put("report_rsell_profit", rsell_profit);
            rtn.put("report_rsell_total", rsell_total);
            rtn.put("report_buy_values", report_buys);
            rtn.put("report_buy_total", buy_total);
            rtn.put("report_rbuy_values", report_rbuys);
            rtn.put("report_rbuy_total", rbuy_total);
            rtn.put("report_cashflow_cashin", cashflowPemasukan);
            rtn.put("report_cashflow_cashout", cashflowPengeluaran);
            rtn.put("report_profit_neto", neto);
            rtn.put("report_operator_cashflows", report_operator_cashflows);
            rtn.put("report_cashflows", report_cashflows);
            rtn.put("report_cashflow_in", cashflowIn);
            rtn.put("report_cashflow_out", cashflowOut);
            rtn.put("report_cashflow_value", cashflowValue);
            rtn.put("report_customer_ratings", report_customer_ratings);
            rtn.put("report_supplier_ratings", report_supplier_ratings);
            rtn.put("report_product_ratings", productR);
            rtn.put("transaction_profit", profit);
            rtn.put("transaction_total", transactionSell.getTotal());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rtn.toString();
    }

    /**
     * Builds a yearly report mirroring reportMonth, with year-wide queries, chart points keyed by
     * month instead of day, and an extra tax list and tax total.
     */
    private String reportYear(String year) {
        TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
        transactionDataSource.open();
        // year is used verbatim; an empty string from a missing parameter goes straight into every
        // year query below.
        Transaction transactionSell = transactionDataSource.transactionSellYear(year);
        Transaction transactionRSell = transactionDataSource.transactionRsellYear(year);
        LinkedList<Transaction> taPenjualan = transactionDataSource
                .transactionReportYear("SELL", year);
        LinkedList<Transaction> taRPenjualan = transactionDataSource
                .transactionReportYear("RSELL", year);
        LinkedList<Transaction> taPembelian = transactionDataSource
                .transactionReportYear("BUY", year);
        LinkedList<Transaction> taRPembelian = transactionDataSource
                .transactionReportYear("RBUY", year);

        LinkedList<Transaction> customerRatings =
                transactionDataSource.customerBestYear(year, 0);
        LinkedList<Transaction> supplierRatings =
                transactionDataSource.supplierBestYear(year, 0);
        transactionDataSource.close();


        JSONArray report_sells = new JSONArray();
        JSONArray report_sell_chart_points = new JSONArray();
        double sell_total = 0.00;
        double sell_profit = 0.00;
        for (int i = 0; i < taPenjualan.size(); i++) {
            Transaction a = taPenjualan.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            sell_profit = StringFunc.diTambah(sell_profit, a.getProfit());
            sell_total = StringFunc.diTambah(sell_total, a.getTotal());
            report_sells.put(a.toJSON());

            // Chart points here pair the row's month with its total, one point per row returned by
            // transactionReportYear.
            JSONArray rep = new JSONArray();
            rep.put(a.getMonth());
            rep.put(StringFunc.toStr(a.getTotal()));
            report_sell_chart_points.put(rep);
        }

        JSONArray report_rsells = new JSONArray();
        JSONArray report_rsell_chart_points = new JSONArray();
        double rsell_profit = 0.00;
        double rsell_total = 0.00;
        for (int i = 0; i < taRPenjualan.size(); i++) {
            Transaction a = taRPenjualan.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            rsell_profit = StringFunc.diTambah(rsell_profit, a.getProfit());
            rsell_total = StringFunc.diTambah(rsell_total, a.getTotal());
            report_rsells.put(a.toJSON());

            JSONArray rep = new JSONArray();
            rep.put(a.getMonth());
            rep.put(StringFunc.toStr(a.getTotal()));
            report_rsell_chart_points.put(rep);
        }

        JSONArray report_buys = new JSONArray();
        double buy_total = 0.00;
        for (int i = 0; i < taPembelian.size(); i++) {
            Transaction a = taPembelian.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            buy_total = StringFunc.diTambah(buy_total, a.getTotal());
            report_buys.put(a.toJSON());
        }

        JSONArray report_rbuys = new JSONArray();
        double rbuy_total = 0.00;
        for (int i = 0; i < taRPembelian.size(); i++) {
            Transaction a = taRPembelian.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            rbuy_total = StringFunc.diTambah(rbuy_total, a.getTotal());
            report_rbuys.put(a.toJSON());
        }


        JSONArray report_customer_ratings = new JSONArray();
        for (int i = 0; i < customerRatings.size(); i++) {
            Transaction a = customerRatings.get(i);
            report_customer_ratings.put(a.toJSON());
        }

        JSONArray report_supplier_ratings = new JSONArray();
        for (int i = 0; i < supplierRatings.size(); i++) {
            Transaction a = supplierRatings.get(i);
            report_supplier_ratings.put(a.toJSON());
        }

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        LinkedList<Cashflow> cashflows =
                cashflowDataSource.cashflowGroupByCashboxYear(year);
        LinkedList<Cashflow> cashflowsOp =
                cashflowDataSource.cashflowGroupByOperatorYear(year);
        double cashflowPemasukan = cashflowDataSource.pemasukanYear(year);
        double cashflowPengeluaran = cashflowDataSource.pengeluaranYear(year);
        cashflowDataSource.close();

        double profit = StringFunc.diTambah(transactionSell.getProfit(), transactionRSell.getProfit());
        double neto = StringFunc.diTambah(profit, cashflowPemasukan);
        neto = StringFunc.diKurangi(neto, cashflowPengeluaran);

        JSONArray report_cashflows = new JSONArray();
        double cashflowIn = 0.00;
        double cashflowOut = 0.00;
        double cashflowValue = 0.00;
        if (cashflows.size()>0) {
            for (int i = 0; i < cashflows.size(); i++) {
                Cashflow cashflow = cashflows.get(i);
                cashflowIn += cashflow.getIn();
                cashflowOut += cashflow.getOut();
                cashflowValue += cashflow.getValue();
                report_cashflows.put(cashflow.toJSON());
            }
        }

        JSONArray report_operator_cashflows = new JSONArray();
        if (cashflowsOp.size()>0) {
            for (int i = 0; i < cashflowsOp.size(); i++) {
                Cashflow cashflow = cashflowsOp.get(i);
                report_operator_cashflows.put(cashflow.toJSON());
            }
        }

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        LinkedList<Cart> productRating = cartDataSource
                .productRatingByYear(year, 0);
        cartDataSource.close();

        JSONArray productR = new JSONArray();
        if (productRating.size() > 0) {
            for (int i = 0; i < productRating.size(); i++) {
                Cart cart = productRating.get(i);
                productR.put(cart.toJSON());
            }
        }

        // Walks the SELL list a second time to accumulate getTaxValue through StringFunc.diTambah;
        // the rows were already given their dates in the first loop, so setting the date again
        // yields the same value.
        JSONArray report_tax = new JSONArray();
        double tax_total = 0;
        for (int i = 0; i < taPenjualan.size(); i++) {
            Transaction a = taPenjualan.get(i);
            a.setDate(TimeFunc.getDate(a.getTimestamp()));
            tax_total = StringFunc.diTambah(tax_total, a.getTaxValue());
            report_tax.put(a.toJSON());
        }

        // Unlike reportMonth, this object adds report_taxs and report_tax_total; the remaining
        // keys are identical.
        JSONObject rtn = new JSONObject();
        try {
            rtn.put("report_sell_chart_points", report_sell_chart_points);
            rtn.put("report_rsell_chart_points", report_rsell_chart_points);
            rtn.put("report_sell_values", report_sells);
            rtn.put("report_sell_profit", sell_profit);
            rtn.put("report_sell_total", sell_total);
            rtn.put("report_rsell_values", report_rsells);
            rtn.put("report_rsell_profit", rsell_profit);
            rtn.put("report_rsell_total", rsell_total);
            rtn.put("report_buy_values", report_buys);
            rtn.put("report_buy_total", buy_total);
            rtn.put("report_rbuy_values", report_rbuys);
            rtn.put("report_rbuy_total", rbuy_total);
            rtn.put("report_cashflow_cashin", cashflowPemasukan);
            rtn.put("report_cashflow_cashout", cashflowPengeluaran);
            rtn.put("report_profit_neto", neto);
            rtn.put("report_operator_cashflows", report_operator_cashflows);
            rtn.put("report_cashflows", report_cashflows);
            rtn.put("report_cashflow_in", cashflowIn);
            rtn.put("report_cashflow_out", cashflowOut);
            rtn.put("report_cashflow_value", cashflowValue);
            rtn.put("report_customer_ratings", report_customer_ratings);
            rtn.put("report_supplier_ratings", report_supplier_ratings);
            rtn.put("report_product_ratings", productR);
            rtn.put("transaction_profit", profit);
            rtn.put("transaction_total", transactionSell.getTotal());
            rtn.put("report_taxs", report_tax);
            rtn.put("report_tax_total", tax_total);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rtn.toString();
    }

    /**
     * Builds a balance snapshot with no date filter: totals and per-entry saldo lists from the
     * Hutang and Piutang sources, the product total value, and cashflow grouped by cashbox over
     * all records.
     */
    private String reportBalance() {
        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();
        // The scalar total and the saldo list come from separate queries, so report_hutang_value
        // is not derived from report_hutangs here.
        double hutang_value = hutangDataSource.totalHutang();
        LinkedList<Hutang> hutangs = hutangDataSource.hutangSaldoListAll();
        hutangDataSource.close();

        // The loop variable is named cashflow but holds Hutang entries; the Piutang loop below
        // reuses the same name for Piutang entries.
        JSONArray report_hutangs = new JSONArray();
        if (hutangs.size()>0) {
            for (int i = 0; i < hutangs.size(); i++) {
                Hutang cashflow = hutangs.get(i);
                report_hutangs.put(cashflow.toJSON());
            }
        }

        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        double piutang_value = piutangDataSource.totalPiutang();
        LinkedList<Piutang> piutangs = piutangDataSource.piutangSaldoListAll();
        piutangDataSource.close();

        JSONArray report_piutangs = new JSONArray();
        if (piutangs.size()>0) {
            for (int i = 0; i < piutangs.size(); i++) {
                Piutang cashflow = piutangs.get(i);
                report_piutangs.put(cashflow.toJSON());
            }
        }


        // Only the single value from getTotalValue is reported for products; no product list is
        // included.
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        double product_value = productDataSource.getTotalValue();
        productDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // cashflowGroupByCashboxAll is not limited by date, so the in, out and value sums below
        // cover every stored cashflow row.
        LinkedList<Cashflow> cashflows = cashflowDataSource.cashflowGroupByCashboxAll();
        cashflowDataSource.close();

        // Summed with plain double += as in the other builders; an empty cashbox list leaves all
        // three at 0.0 and report_cashflows empty.
        double cashflowIn = 0.00;
        double cashflowOut = 0.00;
        double cashflowValue = 0.00;

        JSONArray report_cashflows = new JSONArray();
        if (cashflows.size()>0) {
            for (int i = 0; i < cashflows.size(); i++) {
                Cashflow cashflow = cashflows.get(i);
                cashflowIn += cashflow.getIn();
                cashflowOut += cashflow.getOut();
                cashflowValue += cashflow.getValue();
                report_cashflows.put(cashflow.toJSON());
            }
        }

        // Balance keys share names with the period reports only for the cashflow fields, so a
        // client can reuse that part of its parsing.
        JSONObject rtn = new JSONObject();
        try {
            rtn.put("report_hutang_value", hutang_value);
            rtn.put("report_piutang_value", piutang_value);
            rtn.put("report_product_value", product_value);
            rtn.put("report_cashflows", report_cashflows);
            rtn.put("report_piutangs", report_piutangs);
            rtn.put("report_hutangs", report_hutangs);
            rtn.put("report_cashflow_in", cashflowIn);
            rtn.put("report_cashflow_out", cashflowOut);
            rtn.put("report_cashflow_value", cashflowValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rtn.toString();
    }

    /**
     * Returns the named property, or "" when it is absent, so callers never receive null.
     * Downstream code therefore treats a missing parameter the same as an empty one, as in the ""
     * month/year fallback in reportMonth.
     */
    private String getParamValue(Properties properties, String value) {
        String rStr = properties.getProperty(value);
        if (rStr == null) {
            return "";
        }
        return rStr;
    }
}
