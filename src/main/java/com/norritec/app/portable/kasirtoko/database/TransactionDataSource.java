/*
 * Stores, recomputes and reports sale, purchase and return transactions in the SQLite table
 * table_transaction, through one writable handle that open() sets and close() releases; every
 * method that queries or writes needs open() to have run first. Writes go through save or
 * saveFromPulsa, which pick update or insert by transaction_uxid. save then calls refresh, which
 * rebuilds weight, value, profit, discount, tax, total and cash back from the transaction's cart
 * rows, pushes header fields down to those cart rows and, for status OK, syncs operator names and
 * the PiutangDataSource or HutangDataSource record. Reads turn each plain row, or each grouped SUM
 * row, into a Transaction through the position-based cursorToTransaction, so every SELECT keeps
 * one fixed 62-column order. deleteByUxid removes the row and then the cart, cashflow, Piutang and
 * Hutang rows keyed by the same uxid.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * One instance owns one TransactionDataBase helper and the database handle it yields. The other
 * data sources used here (CartDataSource, CashflowDataSource, PiutangDataSource, HutangDataSource)
 * are not fields: each is built from mContext, opened and closed inside the method that needs it.
 */
public class TransactionDataSource {
    /**
     * Kept only so refresh and deleteByUxid can build the cart, cashflow, Piutang and Hutang data
     * sources on demand; unlike the other fields it has package access.
     */
    Context mContext;
    /**
     * Null until open() runs, so any query or write called before open() throws a
     * NullPointerException when it dereferences this handle. All reads and writes in this class go
     * through it.
     */
    private SQLiteDatabase transactionSql;
    /**
     * Helper that hands out the writable database in open() and closes it in close(); created once
     * in the constructor and reused across reopen cycles.
     */
    private TransactionDataBase transactionDataBase;

    /**
     * Projection used by the query()-based listings, the JSON export and rowCount. Its order is
     * the index contract that cursorToTransaction reads, from transaction_id at position 0 to
     * transaction_discount_price at position 61, and every hand-written aggregate SELECT below
     * repeats that order by hand. Adding, removing or reordering a column means shifting every
     * index in cursorToTransaction and editing each SELECT string, or values land in the wrong
     * setters.
     */
    private String[] transactionColumns = {
            "transaction_id",
            "transaction_type",
            "transaction_uxid",
            "transaction_number",
            "transaction_draft_name",
            "transaction_operator_uxid",
            "transaction_operator_username",
            "transaction_operator_realname",
            "transaction_reseller_uxid",
            "transaction_reseller_realname",
            "transaction_customer_uxid",
            "transaction_customer_realname",
            "transaction_customer_code",
            "transaction_customer_phone",
            "transaction_customer_company",
            "transaction_customer_email",
            "transaction_customer_address1",
            "transaction_customer_address2",
            "transaction_customer_address3",
            "transaction_customer_address4",
            "transaction_customer_address5",
            "transaction_supplier_uxid",
            "transaction_supplier_realname",
            "transaction_supplier_code",
            "transaction_supplier_phone",
            "transaction_supplier_company",
            "transaction_supplier_email",
            "transaction_supplier_address1",
            "transaction_supplier_address2",
            "transaction_supplier_address3",
            "transaction_supplier_address4",
            "transaction_supplier_address5",
            "transaction_shipping_realname",
            "transaction_shipping_code",
            "transaction_shipping_phone",
            "transaction_shipping_company",
            "transaction_shipping_email",
            "transaction_shipping_address1",
            "transaction_shipping_address2",
            "transaction_shipping_address3",
            "transaction_shipping_address4",
            "transaction_shipping_address5",
            "transaction_shipping_cost",
            "transaction_weight",
            "transaction_value",
            "transaction_tax_percent",
            "transaction_tax_value",
            "transaction_total",
            "transaction_profit",
            "transaction_cash_pay",
            "transaction_cash_back",
            "transaction_day",
            "transaction_month",
            "transaction_year",
            "transaction_date",
            "transaction_timestamp",
            "transaction_terms",
            "transaction_note",
            "transaction_date_fixed",
            "transaction_status",
            "transaction_discount_value",
            "transaction_discount_price"
    };

    /**
     * Only builds the helper and keeps the context; no database is opened until open() calls
     * getWritableDatabase, so a freshly built instance cannot query yet.
     */
    public TransactionDataSource(Context context) {
        transactionDataBase = new TransactionDataBase(context);
        mContext = context;
    }
    /**
     * Must precede any other method that touches transactionSql. getWritableDatabase can throw
     * SQLiteException, a subclass of the declared android.database.SQLException, so callers
     * catching SQLException also catch open failures.
     */
    public void open() throws SQLException {
        transactionSql = transactionDataBase.getWritableDatabase();
    }
    /**
     * Closes through the helper rather than the handle directly; an instance can be reopened later
     * with open(), which asks the same helper for a new handle.
     */
    public void close() {
        transactionDataBase.close();
    }
    /**
     * Copies the cursor's current row into a new Transaction purely by position, never by column
     * name. That is why it works both for the 62-column projection and for the aggregate SELECTs,
     * which alias each SUM(...) back to the original column name at the same position. Text fields
     * use getString and money or weight fields use getDouble. The caller must already have moved
     * the cursor onto a valid row; it is not moved here.
     */
    private Transaction cursorToTransaction(Cursor cursor) {
        Transaction transaction = new Transaction();

        // Positions 0 to 4 hold the row's identity: the id, the type (the code in this file tests
        // SELL, RSELL, BUY and RBUY), the uxid that every lookup keys on, the number and the draft
        // name.
        transaction.setId(cursor.getString(0));
        transaction.setType(cursor.getString(1));
        transaction.setUxid(cursor.getString(2));
        transaction.setNumber(cursor.getString(3));
        transaction.setDraftName(cursor.getString(4));

        // Positions 5 to 9 carry the operator and reseller snapshot; updateOperatorRealname and
        // updateByOperator rewrite the operator part of it in bulk.
        transaction.setOperatorUxid(cursor.getString(5));
        transaction.setOperatorUsername(cursor.getString(6));
        transaction.setOperatorRealname(cursor.getString(7));

        transaction.setResellerUxid(cursor.getString(8));
        transaction.setResellerRealname(cursor.getString(9));

        // Customer snapshot at positions 10 to 20, the same ten text fields plus uxid that
        // updateByCustomer rewrites for every transaction of a customer.
        transaction.setCustomerUxid(cursor.getString(10));
        transaction.setCustomerRealname(cursor.getString(11));
        transaction.setCustomerCode(cursor.getString(12));
        transaction.setCustomerPhone(cursor.getString(13));
        transaction.setCustomerCompany(cursor.getString(14));
        transaction.setCustomerEmail(cursor.getString(15));
        transaction.setCustomerAddress1(cursor.getString(16));
        transaction.setCustomerAddress2(cursor.getString(17));
        transaction.setCustomerAddress3(cursor.getString(18));
        transaction.setCustomerAddress4(cursor.getString(19));
        transaction.setCustomerAddress5(cursor.getString(20));

        // Supplier snapshot at positions 21 to 31, mirrored by updateBySupplier; the supplier
        // ranking queries group on position 21.
        transaction.setSupplierUxid(cursor.getString(21));
        transaction.setSupplierRealname(cursor.getString(22));
        transaction.setSupplierCode(cursor.getString(23));
        transaction.setSupplierPhone(cursor.getString(24));
        transaction.setSupplierCompany(cursor.getString(25));
        transaction.setSupplierEmail(cursor.getString(26));
        transaction.setSupplierAddress1(cursor.getString(27));
        transaction.setSupplierAddress2(cursor.getString(28));
        transaction.setSupplierAddress3(cursor.getString(29));
        transaction.setSupplierAddress4(cursor.getString(30));
        transaction.setSupplierAddress5(cursor.getString(31));

        // Shipping contact at positions 32 to 41; the cost follows at 42 as a double.
        transaction.setShippingRealname(cursor.getString(32));
        transaction.setShippingCode(cursor.getString(33));
        transaction.setShippingPhone(cursor.getString(34));
        transaction.setShippingCompany(cursor.getString(35));
        transaction.setShippingEmail(cursor.getString(36));
        transaction.setShippingAddress1(cursor.getString(37));
        transaction.setShippingAddress2(cursor.getString(38));
        transaction.setShippingAddress3(cursor.getString(39));
        transaction.setShippingAddress4(cursor.getString(40));
        transaction.setShippingAddress5(cursor.getString(41));
        // In every grouped query but sellShippingValueMonthYear, position 42 is a bare column, so
        // there it holds one row's cost rather than a total.
        transaction.setShippingCost(cursor.getDouble(42));

        // Positions 43 to 48 are the figures refresh recomputes. In the grouped reports they hold
        // SUM(...) values instead, and in the ranking and X-prefixed queries weight, value and
        // total arrive sign-flipped for return rows.
        transaction.setWeight(cursor.getDouble(43));
        transaction.setValue(cursor.getDouble(44));
        transaction.setTaxPercent(cursor.getDouble(45));
        transaction.setTaxValue(cursor.getDouble(46));
        transaction.setTotal(cursor.getDouble(47));
        transaction.setProfit(cursor.getDouble(48));

        // Cash paid and cash back are never summed by the grouped queries, so in those results
        // they come from some row of the group rather than from a total.
        transaction.setCashPay(cursor.getDouble(49));
        transaction.setCashBack(cursor.getDouble(50));
        // Day, month and year are kept as separate strings; the report queries filter and group on
        // them, not on the date or timestamp.
        transaction.setDay(cursor.getString(51));
        transaction.setMonth(cursor.getString(52));
        transaction.setYear(cursor.getString(53));
        transaction.setDate(cursor.getString(54));
        // The timestamp is read with getInt, so it arrives as a 32-bit int; refresh may overwrite
        // it with TimeFunc.getTimestamp() when the date is not fixed.
        transaction.setTimestamp(cursor.getInt(55));
        transaction.setTerms(cursor.getString(56));
        transaction.setNote(cursor.getString(57));

        // date_fixed is tested against "0" in refresh to decide whether to restamp; status is
        // tested against "OK" there and filtered as 'OK' or 'DRAFT' by the listings.
        transaction.setDateFixed(cursor.getString(58));
        transaction.setStatus(cursor.getString(59));
        // discount_value holds the entered figure, read by refresh as either a percent or a flat
        // amount; discount_price holds the amount derived from it, and only discount_price is
        // summed in the reports.
        transaction.setDiscountValue(cursor.getDouble(60));
        transaction.setDiscountPrice(cursor.getDouble(61));

        // A new object is built per row, so list methods that call this in a loop never share
        // instances between rows.
        return transaction;
    }
    /* - - - - - - - - - - - - - - - - - - - - - - -
     * S A V E   ------------------------------------
     * - - - - - - - - - - - - - - - - - - - - - - */
    public Transaction save(Transaction transaction) {

        // Upsert keyed on transaction_uxid, costing one existence query before the write. An
        // existing row has every column but the uxid overwritten from the object; otherwise a row
        // is inserted with the uxid included. transaction_id is never put, so the table assigns
        // it. The stored weight, value, tax, total, profit, cash back and discount price are then
        // replaced by refresh, so the figures written here only last until that call.
        if( existsByUxid(transaction.getUxid()) ){
            // Update branch: the uxid is the WHERE key, so it is left out of the values.
            ContentValues values = new ContentValues();
            values.put("transaction_type", transaction.getType());
            values.put("transaction_number",transaction.getNumber());
            values.put("transaction_draft_name",transaction.getDraftName());

            values.put("transaction_operator_uxid",transaction.getOperatorUxid());
            values.put("transaction_operator_username",transaction.getOperatorUsername());
            values.put("transaction_operator_realname",transaction.getOperatorRealname());

            values.put("transaction_reseller_uxid",transaction.getResellerUxid());
            values.put("transaction_reseller_realname",transaction.getResellerRealname());

            values.put("transaction_customer_uxid",transaction.getCustomerUxid());
            values.put("transaction_customer_realname",transaction.getCustomerRealname());
            values.put("transaction_customer_code",transaction.getCustomerCode());
            values.put("transaction_customer_phone",transaction.getCustomerPhone());
            values.put("transaction_customer_company",transaction.getCustomerCompany());
            values.put("transaction_customer_email",transaction.getCustomerEmail());
            values.put("transaction_customer_address1",transaction.getCustomerAddress1());
            values.put("transaction_customer_address2",transaction.getCustomerAddress2());
            values.put("transaction_customer_address3",transaction.getCustomerAddress3());
            values.put("transaction_customer_address4",transaction.getCustomerAddress4());
            values.put("transaction_customer_address5",transaction.getCustomerAddress5());

            values.put("transaction_supplier_uxid",transaction.getSupplierUxid());
            values.put("transaction_supplier_realname",transaction.getSupplierRealname());
            values.put("transaction_supplier_code",transaction.getSupplierCode());
            values.put("transaction_supplier_phone",transaction.getSupplierPhone());
            values.put("transaction_supplier_company",transaction.getSupplierCompany());
            values.put("transaction_supplier_email",transaction.getSupplierEmail());
            values.put("transaction_supplier_address1",transaction.getSupplierAddress1());
            values.put("transaction_supplier_address2",transaction.getSupplierAddress2());
            values.put("transaction_supplier_address3",transaction.getSupplierAddress3());
            values.put("transaction_supplier_address4",transaction.getSupplierAddress4());
            values.put("transaction_supplier_address5",transaction.getSupplierAddress5());

            values.put("transaction_shipping_realname",transaction.getShippingRealname());
            values.put("transaction_shipping_code",transaction.getShippingCode());
            values.put("transaction_shipping_phone",transaction.getShippingPhone());
            values.put("transaction_shipping_company",transaction.getShippingCompany());
            values.put("transaction_shipping_email",transaction.getShippingEmail());
            values.put("transaction_shipping_address1",transaction.getShippingAddress1());
            values.put("transaction_shipping_address2",transaction.getShippingAddress2());
            values.put("transaction_shipping_address3",transaction.getShippingAddress3());
            values.put("transaction_shipping_address4",transaction.getShippingAddress4());
            values.put("transaction_shipping_address5",transaction.getShippingAddress5());

            values.put("transaction_shipping_cost",transaction.getShippingCost());

            values.put("transaction_weight",transaction.getWeight());
            values.put("transaction_value",transaction.getValue());
            values.put("transaction_tax_percent",transaction.getTaxPercent());
            values.put("transaction_tax_value",transaction.getTaxValue());
            values.put("transaction_total",transaction.getTotal());
            values.put("transaction_profit",transaction.getProfit());

            values.put("transaction_cash_pay",transaction.getCashPay());
            values.put("transaction_cash_back",transaction.getCashBack());
            values.put("transaction_day",transaction.getDay());
            values.put("transaction_month",transaction.getMonth());
            values.put("transaction_year",transaction.getYear());
            values.put("transaction_date",transaction.getDate());
            values.put("transaction_timestamp",transaction.getTimestamp());
            values.put("transaction_terms",transaction.getTerms());
            values.put("transaction_note",transaction.getNote());

            values.put("transaction_date_fixed",transaction.getDateFixed());
            values.put("transaction_status",transaction.getStatus());
            values.put("transaction_discount_value",transaction.getDiscountValue());
            values.put("transaction_discount_price",transaction.getDiscountPrice());

            // Matches on the uxid that existsByUxid just found. String.valueOf turns a null uxid
            // into the text "null", which is then the key used for both the check and the update.
            transactionSql.update("table_transaction", values, "transaction_uxid=?", new String[]{String.valueOf(transaction.getUxid())});
        }else {
            // Insert branch: the same columns as the update plus transaction_uxid, which every
            // later lookup, update, refresh and delete keys on.
            ContentValues values = new ContentValues();
            values.put("transaction_type", transaction.getType());
            values.put("transaction_uxid", transaction.getUxid());
            values.put("transaction_number",transaction.getNumber());
            values.put("transaction_draft_name",transaction.getDraftName());

            values.put("transaction_operator_uxid",transaction.getOperatorUxid());
            values.put("transaction_operator_username",transaction.getOperatorUsername());
            values.put("transaction_operator_realname",transaction.getOperatorRealname());

            values.put("transaction_reseller_uxid",transaction.getResellerUxid());
            values.put("transaction_reseller_realname",transaction.getResellerRealname());

            values.put("transaction_customer_uxid",transaction.getCustomerUxid());
            values.put("transaction_customer_realname",transaction.getCustomerRealname());
            values.put("transaction_customer_code",transaction.getCustomerCode());
            values.put("transaction_customer_phone",transaction.getCustomerPhone());
            values.put("transaction_customer_company",transaction.getCustomerCompany());
            values.put("transaction_customer_email",transaction.getCustomerEmail());
            values.put("transaction_customer_address1",transaction.getCustomerAddress1());
            values.put("transaction_customer_address2",transaction.getCustomerAddress2());
            values.put("transaction_customer_address3",transaction.getCustomerAddress3());
            values.put("transaction_customer_address4",transaction.getCustomerAddress4());
            values.put("transaction_customer_address5",transaction.getCustomerAddress5());

            values.put("transaction_supplier_uxid",transaction.getSupplierUxid());
            values.put("transaction_supplier_realname",transaction.getSupplierRealname());
            values.put("transaction_supplier_code",transaction.getSupplierCode());
            values.put("transaction_supplier_phone",transaction.getSupplierPhone());
            values.put("transaction_supplier_company",transaction.getSupplierCompany());
            values.put("transaction_supplier_email",transaction.getSupplierEmail());
            values.put("transaction_supplier_address1",transaction.getSupplierAddress1());
            values.put("transaction_supplier_address2",transaction.getSupplierAddress2());
            values.put("transaction_supplier_address3",transaction.getSupplierAddress3());
            values.put("transaction_supplier_address4",transaction.getSupplierAddress4());
            values.put("transaction_supplier_address5",transaction.getSupplierAddress5());

            values.put("transaction_shipping_realname",transaction.getShippingRealname());
            values.put("transaction_shipping_code",transaction.getShippingCode());
            values.put("transaction_shipping_phone",transaction.getShippingPhone());
            values.put("transaction_shipping_company",transaction.getShippingCompany());
            values.put("transaction_shipping_email",transaction.getShippingEmail());
            values.put("transaction_shipping_address1",transaction.getShippingAddress1());
            values.put("transaction_shipping_address2",transaction.getShippingAddress2());
            values.put("transaction_shipping_address3",transaction.getShippingAddress3());
            values.put("transaction_shipping_address4",transaction.getShippingAddress4());
            values.put("transaction_shipping_address5",transaction.getShippingAddress5());

            values.put("transaction_shipping_cost",transaction.getShippingCost());

            values.put("transaction_weight",transaction.getWeight());
            values.put("transaction_value",transaction.getValue());
            values.put("transaction_tax_percent",transaction.getTaxPercent());
            values.put("transaction_tax_value",transaction.getTaxValue());
            values.put("transaction_total",transaction.getTotal());
            values.put("transaction_profit",transaction.getProfit());

            values.put("transaction_cash_pay",transaction.getCashPay());
            values.put("transaction_cash_back",transaction.getCashBack());
            values.put("transaction_day",transaction.getDay());
            values.put("transaction_month",transaction.getMonth());
            values.put("transaction_year",transaction.getYear());
            values.put("transaction_date",transaction.getDate());
            values.put("transaction_timestamp",transaction.getTimestamp());
            values.put("transaction_terms",transaction.getTerms());
            values.put("transaction_note",transaction.getNote());

            values.put("transaction_date_fixed",transaction.getDateFixed());
            values.put("transaction_status",transaction.getStatus());
            values.put("transaction_discount_value",transaction.getDiscountValue());
            values.put("transaction_discount_price",transaction.getDiscountPrice());

            // insert returns the new rowid or -1 on failure; the value is not read here, and no
            // exception is thrown by this form of insert on a constraint failure.
            transactionSql.insert("table_transaction", null, values);
        }

        // refresh recomputes the totals from the cart rows, restamps when the date is not fixed,
        // and for status OK syncs operator names and the Piutang or Hutang record. The caller gets
        // refresh's freshly read row, not the object it passed in, although that object may have
        // had its timestamp changed.
        Transaction saved = refresh(transaction);
        return saved;
    }
    public Transaction saveFromPulsa(Transaction transaction) {

        // Same upsert as save, column for column, but it ends with a plain infoByUxid read instead
        // of refresh. The stored weight, value, tax, total, profit, cash back and discount price
        // therefore stay exactly as the caller set them, no cart rows are read or rewritten, the
        // timestamp is never reset, and no operator, Piutang or Hutang sync runs.
        if( existsByUxid(transaction.getUxid()) ){
            ContentValues values = new ContentValues();
            values.put("transaction_type", transaction.getType());
            values.put("transaction_number",transaction.getNumber());
            values.put("transaction_draft_name",transaction.getDraftName());

            values.put("transaction_operator_uxid",transaction.getOperatorUxid());
            values.put("transaction_operator_username",transaction.getOperatorUsername());
            values.put("transaction_operator_realname",transaction.getOperatorRealname());

            values.put("transaction_reseller_uxid",transaction.getResellerUxid());
            values.put("transaction_reseller_realname",transaction.getResellerRealname());

            values.put("transaction_customer_uxid",transaction.getCustomerUxid());
            values.put("transaction_customer_realname",transaction.getCustomerRealname());
            values.put("transaction_customer_code",transaction.getCustomerCode());
            values.put("transaction_customer_phone",transaction.getCustomerPhone());
            values.put("transaction_customer_company",transaction.getCustomerCompany());
            values.put("transaction_customer_email",transaction.getCustomerEmail());
            values.put("transaction_customer_address1",transaction.getCustomerAddress1());
            values.put("transaction_customer_address2",transaction.getCustomerAddress2());
            values.put("transaction_customer_address3",transaction.getCustomerAddress3());
            values.put("transaction_customer_address4",transaction.getCustomerAddress4());
            values.put("transaction_customer_address5",transaction.getCustomerAddress5());

            values.put("transaction_supplier_uxid",transaction.getSupplierUxid());
            values.put("transaction_supplier_realname",transaction.getSupplierRealname());
            values.put("transaction_supplier_code",transaction.getSupplierCode());
            values.put("transaction_supplier_phone",transaction.getSupplierPhone());
            values.put("transaction_supplier_company",transaction.getSupplierCompany());
            values.put("transaction_supplier_email",transaction.getSupplierEmail());
            values.put("transaction_supplier_address1",transaction.getSupplierAddress1());
            values.put("transaction_supplier_address2",transaction.getSupplierAddress2());
            values.put("transaction_supplier_address3",transaction.getSupplierAddress3());
            values.put("transaction_supplier_address4",transaction.getSupplierAddress4());
            values.put("transaction_supplier_address5",transaction.getSupplierAddress5());

            values.put("transaction_shipping_realname",transaction.getShippingRealname());
            values.put("transaction_shipping_code",transaction.getShippingCode());
            values.put("transaction_shipping_phone",transaction.getShippingPhone());
            values.put("transaction_shipping_company",transaction.getShippingCompany());
            values.put("transaction_shipping_email",transaction.getShippingEmail());
            values.put("transaction_shipping_address1",transaction.getShippingAddress1());
            values.put("transaction_shipping_address2",transaction.getShippingAddress2());
            values.put("transaction_shipping_address3",transaction.getShippingAddress3());
            values.put("transaction_shipping_address4",transaction.getShippingAddress4());
            values.put("transaction_shipping_address5",transaction.getShippingAddress5());

            values.put("transaction_shipping_cost",transaction.getShippingCost());

            values.put("transaction_weight",transaction.getWeight());
            values.put("transaction_value",transaction.getValue());
            values.put("transaction_tax_percent",transaction.getTaxPercent());
            values.put("transaction_tax_value",transaction.getTaxValue());
            values.put("transaction_total",transaction.getTotal());
            values.put("transaction_profit",transaction.getProfit());

            values.put("transaction_cash_pay",transaction.getCashPay());
            values.put("transaction_cash_back",transaction.getCashBack());
            values.put("transaction_day",transaction.getDay());
            values.put("transaction_month",transaction.getMonth());
            values.put("transaction_year",transaction.getYear());
            values.put("transaction_date",transaction.getDate());
            values.put("transaction_timestamp",transaction.getTimestamp());
            values.put("transaction_terms",transaction.getTerms());
            values.put("transaction_note",transaction.getNote());

            values.put("transaction_date_fixed",transaction.getDateFixed());
            values.put("transaction_status",transaction.getStatus());
            values.put("transaction_discount_value",transaction.getDiscountValue());
            values.put("transaction_discount_price",transaction.getDiscountPrice());

            // Update keyed on the uxid confirmed by existsByUxid; all supplied figures are written
            // as given, without recomputation.
            transactionSql.update("table_transaction", values, "transaction_uxid=?", new String[]{String.valueOf(transaction.getUxid())});
        }else {
            // Insert branch, identical in columns to save's insert, including transaction_uxid.
            ContentValues values = new ContentValues();
            values.put("transaction_type", transaction.getType());
            values.put("transaction_uxid", transaction.getUxid());
            values.put("transaction_number",transaction.getNumber());
            values.put("transaction_draft_name",transaction.getDraftName());

            values.put("transaction_operator_uxid",transaction.getOperatorUxid());
            values.put("transaction_operator_username",transaction.getOperatorUsername());
            values.put("transaction_operator_realname",transaction.getOperatorRealname());

            values.put("transaction_reseller_uxid",transaction.getResellerUxid());
            values.put("transaction_reseller_realname",transaction.getResellerRealname());

            values.put("transaction_customer_uxid",transaction.getCustomerUxid());
            values.put("transaction_customer_realname",transaction.getCustomerRealname());
            values.put("transaction_customer_code",transaction.getCustomerCode());
            values.put("transaction_customer_phone",transaction.getCustomerPhone());
            values.put("transaction_customer_company",transaction.getCustomerCompany());
            values.put("transaction_customer_email",transaction.getCustomerEmail());
            values.put("transaction_customer_address1",transaction.getCustomerAddress1());
            values.put("transaction_customer_address2",transaction.getCustomerAddress2());
            values.put("transaction_customer_address3",transaction.getCustomerAddress3());
            values.put("transaction_customer_address4",transaction.getCustomerAddress4());
            values.put("transaction_customer_address5",transaction.getCustomerAddress5());

            values.put("transaction_supplier_uxid",transaction.getSupplierUxid());
            values.put("transaction_supplier_realname",transaction.getSupplierRealname());
            values.put("transaction_supplier_code",transaction.getSupplierCode());
            values.put("transaction_supplier_phone",transaction.getSupplierPhone());
            values.put("transaction_supplier_company",transaction.getSupplierCompany());
            values.put("transaction_supplier_email",transaction.getSupplierEmail());
            values.put("transaction_supplier_address1",transaction.getSupplierAddress1());
            values.put("transaction_supplier_address2",transaction.getSupplierAddress2());
            values.put("transaction_supplier_address3",transaction.getSupplierAddress3());
            values.put("transaction_supplier_address4",transaction.getSupplierAddress4());
            values.put("transaction_supplier_address5",transaction.getSupplierAddress5());

            values.put("transaction_shipping_realname",transaction.getShippingRealname());
            values.put("transaction_shipping_code",transaction.getShippingCode());
            values.put("transaction_shipping_phone",transaction.getShippingPhone());
            values.put("transaction_shipping_company",transaction.getShippingCompany());
            values.put("transaction_shipping_email",transaction.getShippingEmail());
            values.put("transaction_shipping_address1",transaction.getShippingAddress1());
            values.put("transaction_shipping_address2",transaction.getShippingAddress2());
            values.put("transaction_shipping_address3",transaction.getShippingAddress3());
            values.put("transaction_shipping_address4",transaction.getShippingAddress4());
            values.put("transaction_shipping_address5",transaction.getShippingAddress5());

            values.put("transaction_shipping_cost",transaction.getShippingCost());

            values.put("transaction_weight",transaction.getWeight());
            values.put("transaction_value",transaction.getValue());
            values.put("transaction_tax_percent",transaction.getTaxPercent());
            values.put("transaction_tax_value",transaction.getTaxValue());
            values.put("transaction_total",transaction.getTotal());
            values.put("transaction_profit",transaction.getProfit());

            values.put("transaction_cash_pay",transaction.getCashPay());
            values.put("transaction_cash_back",transaction.getCashBack());
            values.put("transaction_day",transaction.getDay());
            values.put("transaction_month",transaction.getMonth());
            values.put("transaction_year",transaction.getYear());
            values.put("transaction_date",transaction.getDate());
            values.put("transaction_timestamp",transaction.getTimestamp());
            values.put("transaction_terms",transaction.getTerms());
            values.put("transaction_note",transaction.getNote());

            values.put("transaction_date_fixed",transaction.getDateFixed());
            values.put("transaction_status",transaction.getStatus());
            values.put("transaction_discount_value",transaction.getDiscountValue());
            values.put("transaction_discount_price",transaction.getDiscountPrice());

            transactionSql.insert("table_transaction", null, values);
        }

        // The row is read back so the returned object carries the table-assigned transaction_id;
        // when the uxid is absent infoByUxid gives a blank Transaction rather than null.
        Transaction saved = infoByUxid(transaction.getUxid());
        return saved;
    }
    /**
     * Rebuilds the stored figures of an existing row from its cart rows and writes them back with
     * an update only, so a uxid with no row changes nothing in table_transaction. The passed
     * object must carry a non-null type and dateFixed, which are dereferenced with equals. Steps:
     * fold the carts, copy header fields down to each cart, derive discount, tax, total and cash
     * back, write, read back, then sync dependent records when the stored status is OK.
     */
    public Transaction refresh(Transaction transaction) {
        // Accumulators start at 0.0, so a transaction with no cart rows stores weight, value and
        // profit of 0.0 and its total is built from tax, shipping and discount alone.
        double weight = 0.0;
        double value = 0.0;
        double profit = 0.0;
            // One ContentValues is filled after the loop and used for a single update of this row.
            ContentValues values = new ContentValues();

            // A separate CartDataSource with its own open and close brackets the loop; it is
            // closed before the discount and tax steps run.
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            // The carts are found by the transaction's uxid, so a cart row only counts here if its
            // transaction uxid already matches.
            LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid( transaction.getUxid() );
            Cart cartItem;
            for(int cl=0;cl<cartLinkedList.size();cl++){
                cartItem = cartLinkedList.get(cl);

                // Weight is folded for every type, sale or purchase alike.
                weight = StringFunc.diTambah(weight, cartItem.getWeight());

                // SELL and RSELL fold the carts' sale value and also their profit; every other
                // type, such as BUY and RBUY, folds the base value and leaves profit at 0.0, so
                // within refresh only sale-side carts contribute profit.
                if( transaction.getType().equals("SELL") || transaction.getType().equals("RSELL") ) {
                    value = StringFunc.diTambah(value, cartItem.getSaleValue());
                    profit = StringFunc.diTambah(profit, cartItem.getProfit());
                }else{
                    // Purchase-side value uses the cart's base value, so for BUY the stored value
                    // tracks the cost side rather than the sale price.
                    value = StringFunc.diTambah(value, cartItem.getBaseValue());
                }

                // Each cart row is rewritten with the header's uxid, type, operator, reseller,
                // customer, supplier, date fields, timestamp and status. Changing a transaction's
                // customer, date or status and saving therefore moves its cart lines along, and
                // setting status OK here also marks every cart line OK.
                cartItem.setTransactionUxid(transaction.getUxid());
                cartItem.setType(transaction.getType());
                cartItem.setOperatorUxid(transaction.getOperatorUxid());
                cartItem.setOperatorUsername(transaction.getOperatorUsername());
                cartItem.setOperatorRealname(transaction.getOperatorRealname());
                cartItem.setResellerUxid(transaction.getResellerUxid());
                cartItem.setResellerRealname(transaction.getResellerRealname());
                cartItem.setCustomerUxid(transaction.getCustomerUxid());
                cartItem.setCustomerRealname(transaction.getCustomerRealname());
                cartItem.setSupplierUxid(transaction.getSupplierUxid());
                cartItem.setSupplierRealname(transaction.getSupplierRealname());
                cartItem.setDay(transaction.getDay());
                cartItem.setMonth(transaction.getMonth());
                cartItem.setYear(transaction.getYear());
                cartItem.setDate(transaction.getDate());
                // The timestamp copied to the carts is the one on the object before the possible
                // restamp below, because that restamp runs only after this loop ends.
                cartItem.setTimestamp(transaction.getTimestamp());
                cartItem.setStatus(transaction.getStatus());

                // Each cart row is written one at a time inside the loop; a cart list of n rows
                // costs n updates.
                cartDataSource.updateFromTransactionRefresh(cartItem);
            }
            cartDataSource.close();

            // Stays 0.0 unless one of the branches below sets it, which is what a discount of zero
            // or below produces.
            double discountPrice = 0.0;
            // transaction_discount_value doubles as a percent and a flat amount, and its size
            // alone picks the meaning.
            double discountValuePercent = transaction.getDiscountValue();
            transaction.getDiscountPrice();

            // Below 100 the figure is read as a percent of the pre-discount value: 10 takes the
            // percent branch. At 100 or more it is a flat amount: 100 gives discountPrice 100 and
            // 5000 gives 5000, not 5000 percent.
            if( discountValuePercent<100 ){ // Value Percent set
                // A figure of 0 or any negative figure fails this test, so discountPrice stays 0.0
                // and no discount is applied.
                if( discountValuePercent>0 ){
                    // The percent goes through StringFunc.diBagi with 100.0 and then
                    // StringFunc.diKali with value, the folded cart value before any discount or
                    // tax.
                    discountPrice = StringFunc.diKali( StringFunc.diBagi(discountValuePercent, 100.0), value );
                }
            }else{ // Value Flat set
                // Flat branch: the entered figure itself becomes the discount amount, with no cap
                // against value.
                discountPrice = discountValuePercent;
            }
            // Both profit and netValue take the discount into account through
            // StringFunc.diKurangi. For BUY and RBUY the profit entering this line is 0.0, so
            // discountPrice is its only other input.
            profit = StringFunc.diKurangi(profit, discountPrice);
            // netValue feeds the total; value itself is stored undiscounted, so the table keeps
            // both the gross value and the discount amount.
            double netValue = StringFunc.diKurangi(value, discountPrice);

            // Tax is taken from the value before the discount
            double taxValue = 0.0;
            // A taxPercent of 0 or below leaves taxValue at 0.0 and the total equal to netValue
            // plus shipping.
            if( transaction.getTaxPercent()>0 ){
                // The tax base is value, the undiscounted fold, not netValue.
                taxValue = StringFunc.diKali( StringFunc.diBagi(transaction.getTaxPercent(), 100.0), value);
            }
            // total is built from netValue, the discounted value, plus the tax computed on the
            // undiscounted value.
            double total = StringFunc.diTambah(netValue, taxValue);

            // Shipping joins the total only when it is above 0; a cost of 0 or below leaves the
            // total untouched, although the cost column is still stored as given.
            if( transaction.getShippingCost()>0 ){
                total = StringFunc.diTambah(total, transaction.getShippingCost());
            }

            // Cash back is derived from cashPay and the final total with no comparison between
            // them, so an underpayment is stored as computed rather than clamped to 0.0.
            double cashBack = StringFunc.diKurangi(transaction.getCashPay(), total);

            // A dateFixed of "0" restamps the transaction with the current time on every refresh,
            // so each save of an unfixed transaction moves it in the timestamp-ordered lists; any
            // other string keeps the stored timestamp.
            if(transaction.getDateFixed().equals("0")) {
                // This changes the caller's object too, and it is this new value that the update
                // below writes.
                transaction.setTimestamp(TimeFunc.getTimestamp());
            }

            // Unlike save, the computed locals, not the object's fields, supply weight, value, tax
            // value, total, profit, cash back and both discount columns; the remaining columns
            // echo the object.
            values.put("transaction_type", transaction.getType());
            values.put("transaction_number",transaction.getNumber());
            values.put("transaction_draft_name",transaction.getDraftName());

            values.put("transaction_operator_uxid",transaction.getOperatorUxid());
            values.put("transaction_operator_username",transaction.getOperatorUsername());
            values.put("transaction_operator_realname",transaction.getOperatorRealname());

            values.put("transaction_reseller_uxid",transaction.getResellerUxid());
            values.put("transaction_reseller_realname",transaction.getResellerRealname());

            values.put("transaction_customer_uxid",transaction.getCustomerUxid());
            values.put("transaction_customer_realname",transaction.getCustomerRealname());
            values.put("transaction_customer_code",transaction.getCustomerCode());
            values.put("transaction_customer_phone",transaction.getCustomerPhone());
            values.put("transaction_customer_company",transaction.getCustomerCompany());
            values.put("transaction_customer_email",transaction.getCustomerEmail());
            values.put("transaction_customer_address1",transaction.getCustomerAddress1());
            values.put("transaction_customer_address2",transaction.getCustomerAddress2());
            values.put("transaction_customer_address3",transaction.getCustomerAddress3());
            values.put("transaction_customer_address4",transaction.getCustomerAddress4());
            values.put("transaction_customer_address5",transaction.getCustomerAddress5());

            values.put("transaction_supplier_uxid",transaction.getSupplierUxid());
            values.put("transaction_supplier_realname",transaction.getSupplierRealname());
            values.put("transaction_supplier_code",transaction.getSupplierCode());
            values.put("transaction_supplier_phone",transaction.getSupplierPhone());
            values.put("transaction_supplier_company",transaction.getSupplierCompany());
            values.put("transaction_supplier_email",transaction.getSupplierEmail());
            values.put("transaction_supplier_address1",transaction.getSupplierAddress1());
            values.put("transaction_supplier_address2",transaction.getSupplierAddress2());
            values.put("transaction_supplier_address3",transaction.getSupplierAddress3());
            values.put("transaction_supplier_address4",transaction.getSupplierAddress4());
            values.put("transaction_supplier_address5",transaction.getSupplierAddress5());

            values.put("transaction_shipping_realname",transaction.getShippingRealname());
            values.put("transaction_shipping_code",transaction.getShippingCode());
            values.put("transaction_shipping_phone",transaction.getShippingPhone());
            values.put("transaction_shipping_company",transaction.getShippingCompany());
            values.put("transaction_shipping_email",transaction.getShippingEmail());
            values.put("transaction_shipping_address1",transaction.getShippingAddress1());
            values.put("transaction_shipping_address2",transaction.getShippingAddress2());
            values.put("transaction_shipping_address3",transaction.getShippingAddress3());
            values.put("transaction_shipping_address4",transaction.getShippingAddress4());
            values.put("transaction_shipping_address5",transaction.getShippingAddress5());

            values.put("transaction_shipping_cost",transaction.getShippingCost());

            // The folded cart figures replace whatever save wrote from the object.
            values.put("transaction_weight",weight);
            values.put("transaction_value",value);
            values.put("transaction_tax_percent",transaction.getTaxPercent());
            values.put("transaction_tax_value",taxValue);
            // Stored total includes discount, tax and positive shipping, as derived above.
            values.put("transaction_total",total);
            values.put("transaction_profit",profit);

            values.put("transaction_cash_pay",transaction.getCashPay());
            // Written from the local just derived, so any cash back set on the object is
            // discarded.
            values.put("transaction_cash_back",cashBack);
            values.put("transaction_day",transaction.getDay());
            values.put("transaction_month",transaction.getMonth());
            values.put("transaction_year",transaction.getYear());
            values.put("transaction_date",transaction.getDate());
            values.put("transaction_timestamp",transaction.getTimestamp());
            values.put("transaction_terms",transaction.getTerms());
            values.put("transaction_note",transaction.getNote());

            values.put("transaction_date_fixed",transaction.getDateFixed());
            values.put("transaction_status",transaction.getStatus());
            // discount_value is written back unchanged, whichever branch read it; discount_price
            // is the amount derived from it.
            values.put("transaction_discount_value",discountValuePercent);
            values.put("transaction_discount_price",discountPrice);

            // Update only: with no row for the uxid nothing is written and no error is raised.
            transactionSql.update("table_transaction", values, "transaction_uxid=?", new String[]{String.valueOf(transaction.getUxid())});


        // The row is read back so the returned object and the syncs below see stored values,
        // including the computed totals and the table's id.
        Transaction refreshedTransaction = infoByUxid( transaction.getUxid() );
        // Only the status as stored decides whether the syncs run, so a DRAFT refresh changes only
        // this row and its cart rows.
        if( refreshedTransaction.getStatus().equals( "OK" ) ) {

            // The real name carried by this transaction is copied onto every transaction row of
            // that operator, so renaming the operator on one finished transaction renames them
            // across history.
            this.updateOperatorRealname(refreshedTransaction.getOperatorUxid(), refreshedTransaction.getOperatorRealname());

            // A second CartDataSource applies the same rename to every cart row of that operator,
            // not only this transaction's carts.
            CartDataSource oCartDataSource = new CartDataSource(mContext);
            oCartDataSource.open();
            oCartDataSource.updateOperatorRealname(refreshedTransaction.getOperatorUxid(), refreshedTransaction.getOperatorRealname());
            oCartDataSource.close();

            // SELL syncs through PiutangDataSource and BUY through HutangDataSource; RSELL and
            // RBUY trigger neither, and the two tests cannot both hold for one row.
            if (refreshedTransaction.getType().equals("SELL")) {
                PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                piutangDataSource.open();
                piutangDataSource.updateByTransaction(refreshedTransaction);
                piutangDataSource.close();
            }

            // Each sync opens and closes its own data source, so a BUY refresh opens three stores
            // in sequence after this table.
            if (refreshedTransaction.getType().equals("BUY")) {
                HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                hutangDataSource.open();
                hutangDataSource.updateByTransaction(refreshedTransaction);
                hutangDataSource.close();
            }
        }

        // The freshly read row, not the passed object; callers that keep using the passed object
        // see only the possibly changed timestamp.
        return refreshedTransaction;
    }
    /**
     * Bulk rename keyed on the operator uxid across drafts and finished rows alike. It returns
     * nothing, and the count of rows changed is dropped.
     */
    public void updateOperatorRealname(String operatorUxid, String operatorRealname) {
        ContentValues values = new ContentValues();
        values.put("transaction_operator_realname", operatorRealname);
        // String.valueOf makes a null operatorUxid into the text "null", which then acts as the
        // match key.
        transactionSql.update("table_transaction", values, "transaction_operator_uxid=?", new String[]{String.valueOf(operatorUxid)});
    }
    /**
     * Same key as updateOperatorRealname but also rewrites the stored username, both taken from an
     * Operator object instead of loose strings.
     */
    public void updateByOperator(Operator operator) {
        ContentValues values = new ContentValues();
            values.put("transaction_operator_username", operator.getUsername());
            values.put("transaction_operator_realname", operator.getRealname());
            transactionSql.update("table_transaction", values, "transaction_operator_uxid=?", new String[]{String.valueOf(operator.getUxid())});
    }

    /**
     * Rewrites the supplier snapshot copied into every transaction of that supplier, of any type
     * or status, so later lists and reports show the new details. The uxid is the key and is not
     * itself rewritten.
     */
    public void updateBySupplier(Supplier supplier) {
        ContentValues values = new ContentValues();
            values.put("transaction_supplier_realname", supplier.getRealname());
            values.put("transaction_supplier_code", supplier.getCode() );
            values.put("transaction_supplier_phone", supplier.getPhone());
            values.put("transaction_supplier_company", supplier.getCompany());
            values.put("transaction_supplier_email", supplier.getEmail());
            values.put("transaction_supplier_address1", supplier.getAddress1());
            values.put("transaction_supplier_address2", supplier.getAddress2());
            values.put("transaction_supplier_address3", supplier.getAddress3());
            values.put("transaction_supplier_address4", supplier.getAddress4());
            values.put("transaction_supplier_address5", supplier.getAddress5());
            // Rows with a different supplier uxid, including those with an empty one, are left
            // untouched.
            transactionSql.update("table_transaction", values, "transaction_supplier_uxid=?", new String[]{String.valueOf(supplier.getUxid())});
    }

    /**
     * Customer counterpart of updateBySupplier: the ten customer snapshot fields of every
     * transaction with this customer uxid are replaced, drafts included.
     */
    public void updateByCustomer(Customer customer) {
        ContentValues values = new ContentValues();
            values.put("transaction_customer_realname", customer.getRealname());
            values.put("transaction_customer_code", customer.getCode() );
            values.put("transaction_customer_phone", customer.getPhone());
            values.put("transaction_customer_company", customer.getCompany());
            values.put("transaction_customer_email", customer.getEmail());
            values.put("transaction_customer_address1", customer.getAddress1());
            values.put("transaction_customer_address2", customer.getAddress2());
            values.put("transaction_customer_address3", customer.getAddress3());
            values.put("transaction_customer_address4", customer.getAddress4());
            values.put("transaction_customer_address5", customer.getAddress5());
            // Nothing is returned, so callers learn neither the number of rows changed nor that
            // none matched.
            transactionSql.update("table_transaction", values, "transaction_customer_uxid=?", new String[]{String.valueOf(customer.getUxid())});

    }
    /**
     * Used by both save paths to choose update or insert; it runs SELECT * only to count.
     */
    public boolean existsByUxid(String uxid) {
        // LIMIT 1 lets SQLite stop at the first match, so getCount is 0 or 1 even if the uxid
        // appears in more than one row.
        String sql = "SELECT * FROM table_transaction WHERE transaction_uxid=? LIMIT 1";
        Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(uxid)});
        // The cursor is closed before returning so each existence check leaves no open cursor
        // behind.
        boolean exists = (cursor.getCount()>0);
        cursor.close();
        return exists;
    }
    /**
     * Returns a blank new Transaction rather than null when the uxid is absent, so callers cannot
     * detect absence with a null check. SELECT * hands the row to cursorToTransaction in the
     * table's own column order, which therefore has to match transactionColumns position for
     * position.
     */
    public Transaction infoByUxid(String uxid) {
        Transaction transaction = new Transaction();
        String sql = "SELECT * FROM table_transaction WHERE transaction_uxid=? LIMIT 1";
        Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(uxid)});
        // With no match the blank object built above is returned untouched.
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            transaction = cursorToTransaction(cursor);
        }
        cursor.close();
        // Closed on both paths, matched or not.
        return transaction;
    }
    /**
     * Deletes the transaction row first, then every cart, cashflow, Piutang and Hutang row keyed
     * by the same uxid. Each step opens and closes its own data source and no database transaction
     * spans them, so the steps commit one after another. The type is not consulted: all four
     * dependent stores are cleared for every transaction.
     */
    public void deleteByUxid(String uxid) {
        // The delete's row count is dropped, so an unknown uxid passes silently and the dependent
        // deletes still run.
        transactionSql.delete("table_transaction", "transaction_uxid=?", new String[]{String.valueOf(uxid)});

        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        // The cart list is read before the cart rows are deleted below.
        LinkedList<Cart> cartLinkedList = cartDataSource.listAllByTransactionUxid(uxid);
        Cart cartItem;
        // Removes every cart line whose transaction uxid matches.
        cartDataSource.deleteByTransactionUxid(uxid);

        for(int sc=0; sc<cartLinkedList.size(); sc++){
            cartItem = cartLinkedList.get(sc);
        }
        cartDataSource.close();

        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // Cashflow rows are matched by reference uxid, the transaction's uxid.
        cashflowDataSource.deleteByReferenceUxid(uxid);
        cashflowDataSource.close();

        // Piutang and Hutang deletes both run regardless of type, clearing whichever one holds
        // rows for this uxid.
        PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
        piutangDataSource.open();
        piutangDataSource.deleteByReferenceUxid(uxid);
        piutangDataSource.close();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();
        hutangDataSource.deleteByReferenceUxid(uxid);
        hutangDataSource.close();
    }
    /**
     * One page of finished (status OK) transactions of one type made by one operator, 30 rows per
     * page, highest transaction_id first. offset counts rows, not pages, so offset 30 returns rows
     * 31 to 60. An SQLiteException is printed and the method returns whatever the list holds,
     * which is empty if the query itself failed.
     */
    public LinkedList<Transaction> opOkListPart(String type, String operatorUxid, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        // The catch covers only SQLiteException; other runtime exceptions reach the caller.
        try{
            // The limit argument is passed as "offset,30", SQLite's offset-then-count form; with
            // offset 0 it reads "0,30".
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_operator_uxid=? AND transaction_type=? AND transaction_status='OK'", new String[]{String.valueOf(operatorUxid), String.valueOf(type)}, null, null, "transaction_id DESC", String.valueOf(offset)+",30" );
            // Both guards cover an empty result; with zero rows nothing is added and the empty
            // list is returned.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // A do-while is needed because moveToFirst already placed the cursor on row
                    // one; a plain while over moveToNext would skip that row.
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            // The failure is only printed, so callers see an empty or short list instead of an
            // exception.
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Adds a substring match on uxid or number to opOkListPart. The keyword is wrapped in % on
     * both sides and bound as a parameter, so % or _ inside the keyword still act as LIKE
     * wildcards.
     */
    public LinkedList<Transaction> opOkSearchPart(String type, String operatorUxid, String keyword, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // An empty keyword yields "%%", which matches every non-null value, giving the same
            // page as opOkListPart. SQLite's LIKE is case-insensitive for ASCII letters by
            // default.
            String like = "%"+keyword+"%";
            // The same pattern string is bound twice, once for each LIKE placeholder; the order of
            // bound values must follow the placeholder order in the WHERE text.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_operator_uxid=? AND transaction_type=? AND transaction_status='OK' AND (transaction_uxid LIKE ? OR transaction_number LIKE ?)", new String[]{String.valueOf(operatorUxid), String.valueOf(type), like, like}, null, null, "transaction_id DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Drafts of one type from all operators, 30 per page by highest id first; unlike the OK
     * listings there is no operator filter, so every operator sees every draft of that type.
     */
    public LinkedList<Transaction> draftListPart(String type, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // Status is written into the WHERE text as the literal 'DRAFT', while the type is
            // bound.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_status='DRAFT'", new String[]{String.valueOf(type)}, null, null, "transaction_id DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Search over drafts also covers the draft name, so a draft can be found by its label before
     * it has a number.
     */
    public LinkedList<Transaction> draftSearchPart(String type, String keyword, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            String like = "%"+keyword+"%";
            // Three bound copies of the pattern feed the three LIKE placeholders, after the type.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_status='DRAFT' AND (transaction_draft_name LIKE ? OR transaction_number LIKE ? OR transaction_uxid LIKE ?)", new String[]{String.valueOf(type), like, like, like}, null, null, "transaction_id DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Finished transactions of one type from all operators, 30 per page by highest id first.
     */
    public LinkedList<Transaction> okListPart(String type, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // Ordered by transaction_id, whereas okSearchPart orders by transaction_timestamp, so
            // the two can list the same rows in different orders once refresh has restamped some
            // of them.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_status='OK'", new String[]{String.valueOf(type)}, null, null, "transaction_id DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Search over finished transactions by uxid or number for any operator, 30 per page, ordered
     * by the stored timestamp, newest first.
     */
    public LinkedList<Transaction> okSearchPart(String type, String keyword, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            String like = "%"+keyword+"%";
            // transaction_timestamp DESC ranks by the value refresh may reset on each save of an
            // unfixed transaction, rather than by insertion order.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_status='OK' AND (transaction_uxid LIKE ? OR transaction_number LIKE ?)", new String[]{String.valueOf(type), like, like}, null, null, "transaction_timestamp DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Customers ranked by profit; returns count the totals negative
    public LinkedList<Transaction> customerBestMonth(String month, String year, int offset) {
        // One row per customer for SELL and RSELL rows of the given month and year. Weight, value
        // and total are signed while tax value, discount price and profit are plain sums: a
        // customer with SELL total 100000 and RSELL total 30000 scores total 70000, but both rows'
        // profit adds. Pages hold 20 customers.
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // The column order matches cursorToTransaction, with each SUM aliased to the original
            // name at the same position. Unsummed columns such as uxid, number, dates, status and
            // cash figures are bare columns that SQLite fills from some row of each group. ORDER
            // BY transaction_profit resolves to the SUM alias, since SQLite matches ORDER BY names
            // to result aliases first. A NULL customer uxid fails the != '' test as well, so such
            // rows are excluded.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_customer_uxid!='' AND transaction_month=? AND transaction_year=? AND (transaction_type='SELL' OR transaction_type='RSELL') AND transaction_status='OK' " +
                    "GROUP BY transaction_customer_uxid " +
                    "ORDER BY transaction_profit DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";

            // Month and year are bound as strings and compared with the stored transaction_month
            // and transaction_year values.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            // An empty month gives an empty list; the list order is the SQL order, largest summed
            // profit first.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            // Closed after all groups are mapped; the returned objects do not depend on the
            // cursor.
            cursor.close();
        }catch(SQLiteException se){
            // On failure the ranking is printed and returned empty or partial.
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Yearly variant of customerBestMonth: the same signed sums and profit ordering over every
     * month of one year, 20 customers per page.
     */
    public LinkedList<Transaction> customerBestYear(String year, int offset) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // The SELECT text is the same as the monthly one apart from the dropped month test, so
            // only one bound parameter remains.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_customer_uxid!='' AND transaction_year=? AND (transaction_type='SELL' OR transaction_type='RSELL') AND transaction_status='OK' " +
                    "GROUP BY transaction_customer_uxid " +
                    "ORDER BY transaction_profit DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";

            // Only the year is bound; offset is already concatenated into the LIMIT as an int.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();

        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * All-time customer ranking over every OK SELL and RSELL row, 20 per page.
     */
    public LinkedList<Transaction> customerBest(int offset) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // No placeholders remain in this text, which is why rawQuery receives null selection
            // arguments.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_customer_uxid!='' AND (transaction_type='SELL' OR transaction_type='RSELL') AND transaction_status='OK' " +
                    "GROUP BY transaction_customer_uxid " +
                    "ORDER BY transaction_profit DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";
            // null selection args match the SQL having no ? placeholders; adding one would require
            // passing an array here.
            Cursor cursor = transactionSql.rawQuery(sql, null );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    // Suppliers ranked by total; purchase returns count negative
    public LinkedList<Transaction> supplierBestMonth(String month, String year, int offset) {
        // Supplier counterpart of customerBestMonth for BUY and RBUY rows grouped by supplier
        // uxid, ranked by the signed total instead of profit. A supplier with BUY total 500000 and
        // RBUY total 50000 scores 450000. Profit is still summed but is not the ranking key.
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // RBUY, not RSELL, is the type negated in this CASE; tax value and discount price are
            // summed without sign.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_supplier_uxid!='' AND transaction_month=? AND transaction_year=? AND (transaction_type='BUY' OR transaction_type='RBUY') AND transaction_status='OK' " +
                    "GROUP BY transaction_supplier_uxid " +
                    "ORDER BY transaction_total DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";

            // Month and year bound in the order of the placeholders in the WHERE text.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Yearly supplier ranking, the same signed totals over one year, 20 per page.
     */
    public LinkedList<Transaction> supplierBestYear(String year, int offset) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // ORDER BY transaction_total resolves to the summed, signed alias, not the raw per-row
            // column.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_supplier_uxid!='' AND transaction_year=? AND (transaction_type='BUY' OR transaction_type='RBUY') AND transaction_status='OK' " +
                    "GROUP BY transaction_supplier_uxid " +
                    "ORDER BY transaction_total DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();

        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * All-time supplier ranking over every OK BUY and RBUY row with a non-empty supplier uxid.
     */
    public LinkedList<Transaction> supplierBest(int offset) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // The WHERE text has no placeholders, so rawQuery below passes null selection args.
            String sql = "SELECT transaction_id,transaction_type,transaction_uxid," +
                    "transaction_number,transaction_draft_name," +
                    "transaction_operator_uxid,transaction_operator_username,transaction_operator_realname," +
                    "transaction_reseller_uxid,transaction_reseller_realname," +
                    "transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5," +
                    "transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5," +
                    "transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value,transaction_tax_percent,SUM(transaction_tax_value) AS transaction_tax_value,SUM(CASE WHEN transaction_type ='RBUY' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total,SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note," +
                    "transaction_date_fixed,transaction_status,transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_supplier_uxid!='' AND (transaction_type='BUY' OR transaction_type='RBUY') AND transaction_status='OK' " +
                    "GROUP BY transaction_supplier_uxid " +
                    "ORDER BY transaction_total DESC " +
                    "LIMIT "+String.valueOf(offset)+",20";

            // With no qualifying rows the list comes back empty.
            Cursor cursor = transactionSql.rawQuery(sql, null );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Summed totals of one transaction type for a customer
    public Transaction transactionByCustomerUxid(String type, String customerUxid) {
        // Returns a blank new Transaction when the customer has no OK rows of that type, otherwise
        // the single grouped row. The sums carry no sign flipping, so returns must be asked for
        // separately by passing RSELL as the type.
        Transaction transaction = new Transaction();
        try{
            // Grouping by the same customer uxid that the WHERE fixes leaves at most one group, so
            // the first row is the whole answer.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type=? AND transaction_customer_uxid=? AND transaction_status='OK' " +
                    "GROUP BY transaction_customer_uxid";

            // Type is bound before the customer uxid, following the placeholder order.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(customerUxid)} );
            // Only the first row is mapped; the grouping guarantees there is no second.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();

        }catch(SQLiteException se){
            se.printStackTrace();
        }
        // The same blank-on-absence result as infoByUxid, so callers cannot tell no-history from a
        // failed query.
        return transaction;
    }
    /**
     * One customer's finished transactions of one type, 30 per page, newest timestamp first.
     */
    public LinkedList<Transaction> okListPartByCustomerUxid(String type, String customerUxid, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // Timestamp ordering, so a transaction restamped by refresh moves to the top of its
            // customer's history.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_customer_uxid=? AND transaction_status='OK'", new String[]{String.valueOf(type), String.valueOf(customerUxid)}, null, null, "transaction_timestamp DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Keyword search within one customer's finished transactions of one type, by uxid or number.
     */
    public LinkedList<Transaction> okSearchPartByCustomerUxid(String type, String customerUxid, String keyword, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            String like = "%"+keyword+"%";
            // Four bound values: type, customer uxid and the pattern twice, in that order.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_customer_uxid=? AND transaction_status='OK' AND (transaction_uxid LIKE ? OR transaction_number LIKE ?)", new String[]{String.valueOf(type), String.valueOf(customerUxid), like, like}, null, null, "transaction_timestamp DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Summed totals of one transaction type for a supplier
    public Transaction transactionBySupplierUxid(String type, String supplierUxid) {
        // Supplier counterpart of transactionByCustomerUxid: unsigned sums of one type for one
        // supplier, or a blank Transaction when nothing matches.
        Transaction transaction = new Transaction();
        try{
            // Grouping by the filtered supplier uxid again yields at most one row.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type=? AND transaction_supplier_uxid=? AND transaction_status='OK' " +
                    "GROUP BY transaction_supplier_uxid";

            // Type then supplier uxid, matching the placeholder order.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(supplierUxid)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();

        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * One supplier's finished transactions of one type, 30 per page, newest timestamp first.
     */
    public LinkedList<Transaction> okListPartBySupplierUxid(String type, String supplierUxid, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // The supplier uxid is bound, so an empty string matches only rows whose supplier uxid
            // is itself empty.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_supplier_uxid=? AND transaction_status='OK'", new String[]{String.valueOf(type), String.valueOf(supplierUxid)}, null, null, "transaction_timestamp DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Keyword search within one supplier's finished transactions by uxid or number.
     */
    public LinkedList<Transaction> okSearchPartBySupplierUxid(String type, String supplierUxid, String keyword, int offset) {
        Transaction newTransaction;
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            String like = "%"+keyword+"%";
            // Four bound values: type, supplier uxid and the pattern twice.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_type=? AND transaction_supplier_uxid=? AND transaction_status='OK' AND (transaction_uxid LIKE ? OR transaction_number LIKE ?)", new String[]{String.valueOf(type), String.valueOf(supplierUxid), like, like}, null, null, "transaction_timestamp DESC", String.valueOf(offset)+",30" );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        newTransaction = new Transaction();
                        newTransaction = cursorToTransaction(cursor);
                        transactionLinkedList.add(newTransaction);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Daily totals of one transaction type within a month
    public LinkedList<Transaction> transactionReportMonthYear(String type, String month, String year) {
        // One row per transaction_day for the given type, month and year; days with no OK rows are
        // absent, not zero-filled. The month and year filters make the day string alone a unique
        // group key.
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
                // The per-day sums are unsigned, so passing RSELL gives return amounts as positive
                // figures.
                String sql = "SELECT " +
                        "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                        "SUM(transaction_weight) AS transaction_weight," +
                        "SUM(transaction_value) AS transaction_value," +
                        "transaction_tax_percent," +
                        "SUM(transaction_tax_value) AS transaction_tax_value," +
                        "SUM(transaction_total) AS transaction_total," +
                        "SUM(transaction_profit) AS transaction_profit," +
                        "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                        "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                        "FROM table_transaction " +
                        "WHERE transaction_type=? AND transaction_month=? AND transaction_year=? " +
                        "AND transaction_status='OK' " +
                        "GROUP BY transaction_day " +
                        "ORDER BY transaction_timestamp ASC";

                // Ordering is by the bare transaction_timestamp, taken from some row of each day's
                // group, not by the day string.
                Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(month), String.valueOf(year)} );
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            transactionLinkedList.add( cursorToTransaction(cursor) );
                                        } while (cursor.moveToNext());
                                    }
                                }
                // On the success path the cursor is closed after the list is built.
                cursor.close();
            }catch(SQLiteException se){
            se.printStackTrace();
        }
        // An empty list means no OK rows of the type in that month, or a printed SQLite failure.
        return transactionLinkedList;
    }

    // Monthly totals of one transaction type within a year
    public LinkedList<Transaction> transactionReportYear(String type, String year) {
        // One row per month of the given year for one type, each with unsummed snapshot fields
        // from some row of that month.
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // The year filter makes transaction_month alone a unique group key.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_timestamp ASC";
            // Type and year bound in placeholder order.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(year)} );
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            transactionLinkedList.add( cursorToTransaction(cursor) );
                                        } while (cursor.moveToNext());
                                    }
                                }
                cursor.close();
            }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    /**
     * Serialises every OK row, oldest id first, by mapping each to a Transaction and calling its
     * toJSON. Drafts are left out. With no OK rows the result is "[]".
     */
    public String transactionListAllJson() {
        // Built before the query, so a failed query still returns a valid JSON array string.
        JSONArray jsonArray = new JSONArray();
        try{
            // A null limit means no paging; the whole set of OK rows is loaded in one pass.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, "transaction_status='OK'", null, null, null, "transaction_id ASC", null );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // One JSON element is put per row in cursor order.
                        jsonArray.put(
                                cursorToTransaction(cursor).toJSON()
                        );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        // Whatever was added before any SQLite failure is what gets serialised.
        return jsonArray.toString();
    }

    /**
     * Sums OK SELL rows for one exact day. Day, month and year are all fixed by the WHERE, so
     * grouping by day leaves at most one row and the ORDER BY has nothing to sort. A day with no
     * sales returns a blank Transaction.
     */
    public Transaction transactionSellDayMonthYear(String day, String month, String year) {
        Transaction transaction = new Transaction();
        try{
            // Type is fixed as the literal 'SELL' in the text, so only day, month and year are
            // bound.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_day=? AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='SELL' " +
                    "GROUP BY transaction_day "+
                    "ORDER BY transaction_day ASC";

                            // Bound in the order day, month, year to match the placeholders.
                            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(day), String.valueOf(month), String.valueOf(year)} );
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    transaction = cursorToTransaction(cursor);
                                }
                            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * Same single-day sums for RSELL rows only, unsigned, so the return amounts come back as
     * positive figures.
     */
    public Transaction transactionRsellDayMonthYear(String day, String month, String year) {
        Transaction transaction = new Transaction();
        try{
            // Differs from the SELL variant only in the literal type.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_day=? AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='RSELL' " +
                    "GROUP BY transaction_day "+
                    "ORDER BY transaction_day ASC";

                            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(day), String.valueOf(month), String.valueOf(year)} );
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    transaction = cursorToTransaction(cursor);
                                }
                            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * Sums of OK SELL rows for one month of one year, at most one row, or a blank Transaction for
     * a month without sales.
     */
    public Transaction transactionSellMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        try{
            // The month and year in the WHERE make the GROUP BY collapse everything into a single
            // group.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='SELL' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * RSELL counterpart for one month; subtracting it from transactionSellMonthYear gives a net
     * like XtransactionMonthYear's signed value and total.
     */
    public Transaction transactionRsellMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='RSELL' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * Sums of OK SELL rows for a whole year, or a blank Transaction if the year has none.
     */
    public Transaction transactionSellYear(String year) {
        Transaction transaction = new Transaction();
        try{
            // Grouping by the year the WHERE fixes leaves one group.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='SELL' " +
                    "GROUP BY transaction_year "+
                    "ORDER BY transaction_year ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * RSELL sums for a whole year, unsigned.
     */
    public Transaction transactionRsellYear(String year) {
        Transaction transaction = new Transaction();
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_year=? " +
                    "AND transaction_status='OK' AND transaction_type='RSELL' " +
                    "GROUP BY transaction_year "+
                    "ORDER BY transaction_year ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    // Sales minus sales returns for one day
    public Transaction XtransactionDayMonthYear(String day, String month, String year) {
        // SELL and RSELL rows of the day share one group, with weight, value and total negated for
        // RSELL while tax value, profit and discount price add regardless of type. Example: SELL
        // total 80000 plus RSELL total 20000 gives total 60000, while a tax value of 8000 on the
        // sale and 2000 on the return sums to 10000.
        Transaction transaction = new Transaction();
        try{
            // Bare columns such as transaction_type and uxid come from some row of the group, so
            // the returned type may read SELL or RSELL.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_day=? AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "AND (transaction_type='SELL' OR transaction_type='RSELL') " +
                    "GROUP BY transaction_day "+
                    "ORDER BY transaction_day ASC";

                                // Day, month and year bound in placeholder order; no match leaves
                                // the blank Transaction.
                                Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(day), String.valueOf(month), String.valueOf(year)} );
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        transaction = cursorToTransaction(cursor);
                                    }
                                }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * Monthly version of the net sales figure: SELL minus RSELL for weight, value and total over
     * one month.
     */
    public Transaction XtransactionMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "AND (transaction_type='SELL' OR transaction_type='RSELL') " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }
    /**
     * Yearly net sales: the same signed sums over one year, grouped into a single row.
     */
    public Transaction XtransactionYear(String year) {
        Transaction transaction = new Transaction();
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_weight*(-1) ELSE transaction_weight END) AS transaction_weight," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_value*(-1) ELSE transaction_value END) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(CASE WHEN transaction_type ='RSELL' THEN transaction_total*(-1) ELSE transaction_total END) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "AND (transaction_type='SELL' OR transaction_type='RSELL') " +
                    "GROUP BY transaction_year "+
                    "ORDER BY transaction_year ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transaction;
    }

    /**
     * Returns only the summed total of OK BUY rows for the month; the other columns of the grouped
     * row are mapped and dropped. 0.0 comes back when no row matches or the query fails.
     */
    public double buyValueMonthYear(String month, String year) {
        // Only a holder for the mapped row; the returned double is read from it.
        Transaction transaction = new Transaction();
        double buyValueMonthYear = 0.0;
        try{
            // The type is fixed as the literal 'BUY'; RBUY is summed separately by
            // rBuyValueMonthYear.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='BUY' AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // The total here is the summed stored total, which refresh built with
                    // discount, tax and shipping already applied.
                    buyValueMonthYear = transaction.getTotal();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        // Stays 0.0 unless a row was found.
        return buyValueMonthYear;
    }
    /**
     * Summed total of OK SELL rows for the month, or 0.0 when there are none or the query fails.
     */
    public double sellValueMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        double sellValueMonthYear = 0.0;
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='SELL' AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // Read from position 47, the SUM aliased as transaction_total.
                    sellValueMonthYear = transaction.getTotal();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return sellValueMonthYear;
    }

    /**
     * Summed total of OK RBUY rows for the month, returned as a positive figure because no sign is
     * applied.
     */
    public double rBuyValueMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        double returnBuyValueMonthYear = 0.0;
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='RBUY' AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // Only the summed total is kept from the mapped row.
                    returnBuyValueMonthYear = transaction.getTotal();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return returnBuyValueMonthYear;
    }
    /**
     * Summed total of OK RSELL rows for the month, positive; callers net it against
     * sellValueMonthYear themselves.
     */
    public double rSellValueMonthYear(String month, String year) {
        Transaction transaction = new Transaction();
        double returnSellValueMonthYear = 0.0;
        try{
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='RSELL' AND transaction_month=? AND transaction_year=? " +
                    "AND transaction_status='OK' " +
                    "GROUP BY transaction_month "+
                    "ORDER BY transaction_month ASC";

            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // 0.0 unless a group was found.
                    returnSellValueMonthYear = transaction.getTotal();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return returnSellValueMonthYear;
    }
    /**
     * Counts every row whatever its type or status, drafts included, by running the full
     * projection and reading getCount. Returns 0 on an SQLite error, indistinguishable from an
     * empty table.
     */
    public int rowCount(){
        int count=0;
        try{
            // All selection, grouping, ordering and limit arguments are null, so the count spans
            // the whole table.
            Cursor cursor = transactionSql.query("table_transaction", transactionColumns, null, null, null, null, null, null );
            count = cursor.getCount();
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return count;
    }
    /**
     * Deletes every row of table_transaction only; unlike deleteByUxid it leaves cart, cashflow,
     * Piutang and Hutang rows in place.
     */
    public void empty(){
        try{
            // A null WHERE clause makes SQLiteDatabase.delete remove all rows.
            transactionSql.delete("table_transaction", null, null );
        }catch(SQLiteException se){
            se.printStackTrace();
        }
    }

    // Daily totals of one transaction type for a customer within a month
    public LinkedList<Transaction> cashValueMonthYearByCustomerUxid(String type, String month, String year, String customerUxid) {
        // Per-day sums for one customer, type, month and year, ordered by a bare timestamp from
        // each day's group. The parameters arrive as type, month, year, uxid but are bound with
        // the uxid first to follow the WHERE order.
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
                // Unsigned sums, so calling it with RSELL yields the customer's daily returns as
                // positive figures.
                String sql = "SELECT " +
                        "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                        "SUM(transaction_weight) AS transaction_weight," +
                        "SUM(transaction_value) AS transaction_value," +
                        "transaction_tax_percent," +
                        "SUM(transaction_tax_value) AS transaction_tax_value," +
                        "SUM(transaction_total) AS transaction_total," +
                        "SUM(transaction_profit) AS transaction_profit," +
                        "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                        "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                        "FROM table_transaction " +
                        "WHERE transaction_customer_uxid=? AND transaction_type=? AND transaction_month=? AND transaction_year=? " +
                        "AND transaction_status='OK' " +
                        "GROUP BY transaction_day "+
                        "ORDER BY transaction_timestamp ASC";

                                // The binding order is customerUxid, type, month, year; swapping
                                // it would silently match nothing.
                                Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(customerUxid), String.valueOf(type), String.valueOf(month), String.valueOf(year)} );
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            transactionLinkedList.add( cursorToTransaction(cursor) );
                                        } while (cursor.moveToNext());
                                    }
                                }
                cursor.close();
            }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }
    /**
     * Supplier counterpart: per-day sums of one type for one supplier within a month, oldest first
     * by the bare timestamp.
     */
    public LinkedList<Transaction> cashValueMonthYearBySupplierUxid(String type, String month, String year, String supplierUxid) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
                String sql = "SELECT " +
                        "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                        "SUM(transaction_weight) AS transaction_weight," +
                        "SUM(transaction_value) AS transaction_value," +
                        "transaction_tax_percent," +
                        "SUM(transaction_tax_value) AS transaction_tax_value," +
                        "SUM(transaction_total) AS transaction_total," +
                        "SUM(transaction_profit) AS transaction_profit," +
                        "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                        "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                        "FROM table_transaction " +
                        "WHERE transaction_supplier_uxid=? AND transaction_type=? AND transaction_month=? AND transaction_year=? " +
                        "AND transaction_status='OK' " +
                        "GROUP BY transaction_day "+
                        "ORDER BY transaction_timestamp ASC";

                                // Bound as supplierUxid, type, month, year to match the
                                // placeholder order.
                                Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(supplierUxid), String.valueOf(type), String.valueOf(month), String.valueOf(year)} );
                                if (cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            transactionLinkedList.add( cursorToTransaction(cursor) );
                                        } while (cursor.moveToNext());
                                    }
                                }
                cursor.close();
            }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Monthly tax total of sales
    public double sellTaxValueMonthYear(String month, String year) {
        // Reads position 46, the summed transaction_tax_value, for OK SELL rows; RSELL tax is not
        // netted out here. Returns 0.0 when the month has no sales or the query fails.
        Transaction transaction = new Transaction();
        double returnTaxValueMonthYear = 0.0;
        try{
            // The SELECT still produces the full grouped row even though only one figure is used.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='SELL' AND transaction_month=? AND transaction_year=?" +
                    " AND transaction_status='OK'" +
                    " GROUP BY transaction_month" +
                    " ORDER BY transaction_month ASC";
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // Only the tax sum is kept; the summed total is ignored here.
                    returnTaxValueMonthYear = transaction.getTaxValue();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return returnTaxValueMonthYear;
    }

    /**
     * One grouped row per month of a year for the given type, each carrying the month's summed tax
     * value alongside the other sums; months without OK rows are missing from the list.
     */
    public LinkedList<Transaction> taxListYear(String type, String year) {
        LinkedList<Transaction> transactionLinkedList = new LinkedList<Transaction>();
        try{
            // transaction_tax_percent is a bare column here, so each month's rate comes from some
            // row of that month, not from an average.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +

                    "FROM table_transaction " +
                    "WHERE transaction_type=? AND transaction_year=?" +
                    " AND transaction_status='OK'" +
                    " GROUP BY transaction_month" +
                    " ORDER BY transaction_month ASC";
            // Type and year bound in placeholder order; the list is ordered by month ascending.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        transactionLinkedList.add( cursorToTransaction(cursor) );
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return transactionLinkedList;
    }

    // Monthly shipping cost of sales, summed over the group
    public double sellShippingValueMonthYear(String month, String year) {
        // Only this query replaces the bare shipping cost at position 42 with
        // SUM(transaction_shipping_cost); in the other grouped queries that position holds one
        // row's cost.
        Transaction transaction = new Transaction();
        double returnShippingValueMonthYear = 0.0;
        try{
            // The SUM is aliased back to transaction_shipping_cost so cursorToTransaction still
            // finds it at position 42.
            String sql = "SELECT " +
                    "transaction_id,transaction_type,transaction_uxid,transaction_number,transaction_draft_name,transaction_operator_uxid,transaction_operator_username,transaction_operator_realname,transaction_reseller_uxid,transaction_reseller_realname,transaction_customer_uxid,transaction_customer_realname,transaction_customer_code,transaction_customer_phone,transaction_customer_company,transaction_customer_email,transaction_customer_address1,transaction_customer_address2,transaction_customer_address3,transaction_customer_address4,transaction_customer_address5,transaction_supplier_uxid,transaction_supplier_realname,transaction_supplier_code,transaction_supplier_phone,transaction_supplier_company,transaction_supplier_email,transaction_supplier_address1,transaction_supplier_address2,transaction_supplier_address3,transaction_supplier_address4,transaction_supplier_address5,transaction_shipping_realname,transaction_shipping_code,transaction_shipping_phone,transaction_shipping_company,transaction_shipping_email,transaction_shipping_address1,transaction_shipping_address2,transaction_shipping_address3,transaction_shipping_address4,transaction_shipping_address5,SUM(transaction_shipping_cost) AS transaction_shipping_cost," +
                    "SUM(transaction_weight) AS transaction_weight," +
                    "SUM(transaction_value) AS transaction_value," +
                    "transaction_tax_percent," +
                    "SUM(transaction_tax_value) AS transaction_tax_value," +
                    "SUM(transaction_total) AS transaction_total," +
                    "SUM(transaction_profit) AS transaction_profit," +
                    "transaction_cash_pay,transaction_cash_back,transaction_day,transaction_month,transaction_year,transaction_date,transaction_timestamp,transaction_terms,transaction_note,transaction_date_fixed,transaction_status," +
                    "transaction_discount_value,SUM(transaction_discount_price) AS transaction_discount_price " +
                    "FROM table_transaction " +
                    "WHERE transaction_type='SELL' AND transaction_month=? AND transaction_year=?" +
                    " AND transaction_status='OK'" +
                    " GROUP BY transaction_month" +
                    " ORDER BY transaction_month ASC";
            // Month and year bound in placeholder order, for OK SELL rows only.
            Cursor cursor = transactionSql.rawQuery(sql, new String[]{String.valueOf(month), String.valueOf(year)} );
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    transaction = cursorToTransaction(cursor);
                    // The month's summed shipping cost. It is 0.0 when there are no sales.
                    returnShippingValueMonthYear = transaction.getShippingCost();
                }
            }
            cursor.close();
        }catch(SQLiteException se){
            se.printStackTrace();
        }
        return returnShippingValueMonthYear;
    }

}
