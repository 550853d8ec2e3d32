/*
 * Stores and looks up operator accounts in table_operator. It covers login checks by username and
 * password, lookups and deletes by uxid, paged listing and search, and a save that either inserts
 * or updates. Callers must call open first, which stores the writable handle every other method
 * uses, and call close afterwards. save decides between insert and update by the operator's uxid.
 * After an update it pushes the stored operator to cart, transaction, cashflow, hutang and piutang
 * records through their own data sources.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Operator;

import java.util.LinkedList;

public class OperatorDataSource {
    private SQLiteDatabase operatorSql;
    /**
     * Same order as the table definition. cursorToOperator reads by index, and the SELECT *
     * lookups return columns in table order. This array and DATABASE_CREATE must therefore stay
     * aligned: for example, index 25 is operator_timestamp in both.
     */
    private String[] allColumns = {
            "operator_id",
            "operator_uxid",
            "operator_username",
            "operator_password",
            "operator_realname",
            "operator_rights_sell",
            "operator_rights_rsell",
            "operator_rights_buy",
            "operator_rights_rbuy",
            "operator_rights_cashin",
            "operator_rights_cashout",
            "operator_rights_product",
            "operator_rights_stock",
            "operator_rights_customer",
            "operator_rights_supplier",
            "operator_rights_edit",
            "operator_rights_delete",
            "operator_rights_hutang",
            "operator_rights_piutang",
            "operator_rights_cashflow",
            "operator_rights_report",
            "operator_rights_sell_price_edit",
            "operator_rights_date_edit",
            "operator_rights_discount",
            "operator_rights_price_level",
            "operator_timestamp"
    };

    private OperatorDataBase operatorDataBase;
    /**
     * Kept so that save can construct the other data sources it updates.
     */
    Context mContext;

    public OperatorDataSource(Context c) {
        mContext = c;
        operatorDataBase = new OperatorDataBase(c);
    }

    public void open() throws SQLException {
        // On first use getWritableDatabase creates the file and the table through
        // OperatorDataBase.onCreate.
        operatorSql = operatorDataBase.getWritableDatabase();
    }

    public void close() {
        operatorDataBase.close();
    }

    /**
     * Expects the cursor to be on a row. The rights flags are copied as plain strings, and the
     * timestamp is read as an int.
     */
    private Operator cursorToOperator(Cursor c) {
        Operator operator = new Operator();
        operator.setId(c.getString(0));
        operator.setUxid(c.getString(1));
        operator.setUsername(c.getString(2));
        operator.setPassword(c.getString(3));
        operator.setRealname(c.getString(4));
        operator.setRightsSell(c.getString(5));
        operator.setRightsRsell(c.getString(6));
        operator.setRightsBuy(c.getString(7));
        operator.setRightsRbuy(c.getString(8));
        operator.setRightsCashin(c.getString(9));
        operator.setRightsCashout(c.getString(10));
        operator.setRightsProduct(c.getString(11));
        operator.setRightsStock(c.getString(12));
        operator.setRightsCustomer(c.getString(13));
        operator.setRightsSupplier(c.getString(14));
        operator.setRightsEdit(c.getString(15));
        operator.setRightsDelete(c.getString(16));
        operator.setRightsHutang(c.getString(17));
        operator.setRightsPiutang(c.getString(18));
        operator.setRightsCashflow(c.getString(19));
        operator.setRightsReport(c.getString(20));
        operator.setRightsSellPriceEdit(c.getString(21));
        operator.setRightsDateEdit(c.getString(22));
        operator.setRightsDiscount(c.getString(23));
        operator.setRightsPriceLevel(c.getString(24));
        operator.setTimestamp(c.getInt(25));
        return operator;
    }

    /**
     * Builds the column values from the operator and leaves out operator_id, so SQLite assigns it
     * on insert and keeps it on update.
     */
    public Operator save(Operator operator) {
        ContentValues values = new ContentValues();
        values.put("operator_uxid", operator.getUxid());
        values.put("operator_username", operator.getUsername());
        values.put("operator_password", operator.getPassword());
        values.put("operator_realname", operator.getRealname());
        values.put("operator_rights_sell", operator.getRightsSell());
        values.put("operator_rights_rsell", operator.getRightsRsell());
        values.put("operator_rights_buy", operator.getRightsBuy());
        values.put("operator_rights_rbuy", operator.getRightsRbuy());
        values.put("operator_rights_cashin", operator.getRightsCashin());
        values.put("operator_rights_cashout", operator.getRightsCashout());
        values.put("operator_rights_product", operator.getRightsProduct());
        values.put("operator_rights_stock", operator.getRightsStock());
        values.put("operator_rights_customer", operator.getRightsCustomer());
        values.put("operator_rights_supplier", operator.getRightsSupplier());
        values.put("operator_rights_edit", operator.getRightsEdit());
        values.put("operator_rights_delete", operator.getRightsDelete());
        values.put("operator_rights_hutang", operator.getRightsHutang());
        values.put("operator_rights_piutang", operator.getRightsPiutang());
        values.put("operator_rights_cashflow", operator.getRightsCashflow());
        values.put("operator_rights_report", operator.getRightsReport());
        values.put("operator_rights_sell_price_edit", operator.getRightsSellPriceEdit());
        values.put("operator_rights_date_edit", operator.getRightsDateEdit());
        values.put("operator_rights_discount", operator.getRightsDiscount());
        values.put("operator_rights_price_level", operator.getRightsPriceLevel());
        values.put("operator_timestamp", operator.getTimestamp());

        Operator operatornew;
        // The existence check runs before the write. A uxid not yet in the table is inserted, and
        // an existing one is updated in place, so saving twice with the same uxid does not add a
        // second row.
        if (!existsByUxid(operator.getUxid())) {
            operatorSql.insert(OperatorDataBase.TABLE_OPERATOR, null, values);
            // Re-reads the row so the returned object carries the operator_id that SQLite
            // generated. If the insert added no row, infoByUxid returns an empty Operator.
            operatornew = infoByUxid(operator.getUxid());
        } else {
            operatorSql.update(OperatorDataBase.TABLE_OPERATOR, values, "operator_uxid=?", new String[]{operator.getUxid()});
            operatornew = infoByUxid(operator.getUxid());

            // propagate the changed operator data to the related records
            CartDataSource cartDataSource = new CartDataSource(mContext);
            cartDataSource.open();
            cartDataSource.updateByOperator(operatornew);
            cartDataSource.close();

            TransactionDataSource transactionDataSource = new TransactionDataSource(mContext);
            transactionDataSource.open();
            transactionDataSource.updateByOperator(operatornew);
            transactionDataSource.close();

            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
            cashflowDataSource.open();
            cashflowDataSource.updateByOperator(operatornew);
            cashflowDataSource.close();

            HutangDataSource hutangDataSource = new HutangDataSource(mContext);
            hutangDataSource.open();
            hutangDataSource.updateByOperator(operatornew);
            hutangDataSource.close();

            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
            piutangDataSource.open();
            piutangDataSource.updateByOperator(operatornew);
            piutangDataSource.close();
        }

        return operatornew;
    }

    /**
     * With LIMIT 1 the cursor holds zero or one row, so its count alone answers the question.
     */
    public boolean existsByUsername(String username) {
        String operatorSelectQuery = "SELECT * FROM " + OperatorDataBase.TABLE_OPERATOR +
                " WHERE operator_username=?" + " LIMIT 1";
        Cursor cursor = operatorSql.rawQuery(operatorSelectQuery, new String[]{username});
        boolean check_is = false;
        if (cursor.getCount() > 0) check_is = true;
        cursor.close();
        return check_is;
    }

    /**
     * Both username and password are bound as arguments and must equal the stored text exactly.
     */
    public boolean existsByUsernameAndPassword(String username, String password) {
        String operatorSelectQuery = "SELECT * FROM " + OperatorDataBase.TABLE_OPERATOR +
                " WHERE operator_username=?"
                + " AND operator_password=?" + " LIMIT 1";
        Cursor cursor = operatorSql.rawQuery(operatorSelectQuery, new String[]{username, password});
        boolean check_is = false;
        if (cursor.getCount() > 0) check_is = true;
        cursor.close();
        return check_is;
    }

    /**
     * Returns a new, empty Operator rather than null when no row matches. Callers therefore
     * recognise a miss by its fields, or by calling existsByUsernameAndPassword first.
     */
    public Operator infoByUsernameAndPassword(String username, String password) {
        Operator operatorInfo = new Operator();
        String operatorSelectQuery = "SELECT * FROM " + OperatorDataBase.TABLE_OPERATOR +
                " WHERE operator_username=?"
                + " AND operator_password=?" + " LIMIT 1";
        Cursor cursor = operatorSql.rawQuery(operatorSelectQuery, new String[]{username, password});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            operatorInfo = cursorToOperator(cursor);
        }
        cursor.close();
        return operatorInfo;
    }

    /**
     * Used by save to choose between insert and update.
     */
    public boolean existsByUxid(String uxid) {
        String operatorSelectQuery = "SELECT * FROM " + OperatorDataBase.TABLE_OPERATOR +
                " WHERE operator_uxid=?" + " LIMIT 1";
        Cursor cursor = operatorSql.rawQuery(operatorSelectQuery, new String[]{uxid});
        boolean check_is = false;
        if (cursor.getCount() > 0) check_is = true;
        cursor.close();
        return check_is;
    }

    /**
     * Returns an empty Operator when the uxid is absent, otherwise the single matching row.
     */
    public Operator infoByUxid(String uxid) {
        Operator operatorInfo = new Operator();
        String operatorSelectQuery = "SELECT * FROM " + OperatorDataBase.TABLE_OPERATOR +
                " WHERE operator_uxid=?" + " LIMIT 1";
        Cursor cursor = operatorSql.rawQuery(operatorSelectQuery, new String[]{uxid});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            operatorInfo = cursorToOperator(cursor);
        }
        cursor.close();
        return operatorInfo;
    }

    public void deleteByUxid(String uxid) {
        // String.valueOf turns a null uxid into the text "null". When nothing matches, no row is
        // deleted and no error is raised.
        operatorSql.delete(OperatorDataBase.TABLE_OPERATOR, "operator_uxid=?",
                new String[]{String.valueOf(uxid)});
    }

    public LinkedList<Operator> listPart(int offset) {
        LinkedList<Operator> operatorList = new LinkedList<Operator>();
        try {
            // Returns pages of 30 rows ordered by username, using the limit string "offset,30".
            // Offset 0 returns rows 1 to 30, and offset 30 returns rows 31 to 60.
            Cursor cursor = operatorSql.query(OperatorDataBase.TABLE_OPERATOR, allColumns, null, null, null, null, "operator_username ASC", String.valueOf(offset) + ",30");
            // Checking the count first skips moveToFirst on an empty result, leaving the list
            // empty.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Operator operatorItem = cursorToOperator(cursor);
                        operatorList.add(operatorItem);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return operatorList;
    }

    public LinkedList<Operator> searchPart(String keyword, int offset) {
        // Wrapping the keyword in % matches it anywhere in the text, so "ab" matches "xaby".
        // SQLite LIKE ignores ASCII case by default, and a % or _ inside the keyword acts as a
        // wildcard.
        String keyword_pattern = "%" + keyword + "%";
        LinkedList<Operator> operatorList = new LinkedList<Operator>();
        try {
            // Uses the same page size and ordering as listPart, so search results page with the
            // same offsets. A row matching on both name fields still appears only once.
            Cursor cursor = operatorSql.query(OperatorDataBase.TABLE_OPERATOR, allColumns, "operator_realname LIKE ?" +
                    " OR operator_username LIKE ?", new String[]{keyword_pattern, keyword_pattern}, null, null, "operator_username ASC", String.valueOf(offset) + ",30");
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Operator operatorItem = cursorToOperator(cursor);
                        operatorList.add(operatorItem);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return operatorList;
    }

    /**
     * Counts every operator as the size of a cursor over all rows. It returns 0 if the query
     * throws SQLiteException.
     */
    public int rowCount() {
        int count = 0;
        try {
            Cursor cursor = operatorSql.query(OperatorDataBase.TABLE_OPERATOR, allColumns, null, null, null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return count;
    }

}
