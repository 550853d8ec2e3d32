/*
 * Stores cashflow records in the SQLite table table_cashflow and reads them back as Cashflow
 * objects, one at a time, in pages of 30, or as sums. A CashflowDataBase helper supplies the
 * connection, and open() must fetch it first, because every query goes through the productSql
 * handle it sets. Writes go through save(), which picks update or insert by uxid and then reads
 * the row back. Other update methods rewrite copied operator and cashbox names across many rows.
 * Rows become Cashflow objects through one positional mapper, so every SELECT that feeds it keeps
 * the same nineteen columns in the same order, with sums aliased to the names of the columns they
 * replace.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.myutils.StringFunc;

import java.util.LinkedList;

/**
 * The caller controls the lifetime: open(), then any number of calls, then close().
 */
public class CashflowDataSource {

    /**
     * Owns the database connection; open() takes the handle from it and close() goes through it
     * rather than through productSql.
     */
    private CashflowDataBase productDataBase;
    /**
     * Set only by open(). Until then it is null, so calling any other method first throws a
     * NullPointerException.
     */
    private SQLiteDatabase productSql;
    /**
     * The order here fixes the cursor positions cursorToObject reads: index 0 is cashflow_id, 11
     * to 13 are the in, out and value amounts, and 18 is the timestamp. Adding or moving a column
     * means changing this array and the mapper together.
     */
    private String[] columns = new String[]{"cashflow_id","cashflow_uxid","cashflow_type","cashflow_flow","cashflow_cashbox_uxid","cashflow_cashbox_name","cashflow_operator_uxid","cashflow_operator_username","cashflow_operator_realname","cashflow_detail","cashflow_reference_uxid","cashflow_in","cashflow_out","cashflow_value","cashflow_day","cashflow_month","cashflow_year","cashflow_date","cashflow_timestamp"};

    /**
     * Only builds the helper; no connection exists until open() is called.
     */
    public CashflowDataSource(Context context){
        productDataBase = new CashflowDataBase(context);
    }
    /**
     * Must run before any read or write, because it is the only place productSql is assigned.
     */
    public void open() throws SQLException {
        productSql = productDataBase.getWritableDatabase();
    }
    public void close(){
        productDataBase.close();
    }
    /**
     * Reads the current cursor row by position, not by column name, so the cursor must carry the
     * nineteen columns in the order of the columns array. The aggregate queries below depend on
     * this: each SUM is aliased and placed in the slot of the column it replaces.
     */
    private Cashflow cursorToObject(Cursor cursor){
        Cashflow data = new Cashflow();
        data.setId(cursor.getString(0));
        data.setUxid(cursor.getString(1));
        data.setType(cursor.getString(2));
        data.setFlow(cursor.getString(3));
        data.setCashboxUxid(cursor.getString(4));
        data.setCashboxName(cursor.getString(5));
        data.setOperatorUxid(cursor.getString(6));
        data.setOperatorUsername(cursor.getString(7));
        data.setOperatorRealname(cursor.getString(8));
        data.setDetail(cursor.getString(9));
        data.setReferenceUxid(cursor.getString(10));
        // The three amounts are read as doubles and the timestamp as an int. Everything else,
        // including the numeric id, is read as text.
        data.setIn(cursor.getDouble(11));
        data.setOut(cursor.getDouble(12));
        data.setValue(cursor.getDouble(13));
        data.setDay(cursor.getString(14));
        data.setMonth(cursor.getString(15));
        data.setYear(cursor.getString(16));
        data.setDate(cursor.getString(17));
        data.setTimestamp(cursor.getInt(18));
        return data;
    }
    /**
     * Upsert keyed on uxid: an existing row is updated in place, otherwise a new row is inserted.
     * The caller must set uxid beforehand, because it is both the lookup key and the one column
     * the update leaves untouched. cashflow_id is never written here in either branch.
     */
    public Cashflow save(Cashflow cashflow){
        // existsByUxid runs its own query first to choose the branch.
        if(existsByUxid(cashflow.getUxid())){
            // Update branch: every column except cashflow_id and cashflow_uxid is overwritten.
            // Fields left unset on the Cashflow object are written as they stand and are not kept
            // from the stored row.
            ContentValues values = new ContentValues();
            values.put("cashflow_type", cashflow.getType());
            values.put("cashflow_flow", cashflow.getFlow());
            values.put("cashflow_cashbox_uxid", cashflow.getCashboxUxid());
            values.put("cashflow_cashbox_name", cashflow.getCashboxName());
            values.put("cashflow_operator_uxid", cashflow.getOperatorUxid());
            values.put("cashflow_operator_username", cashflow.getOperatorUsername());
            values.put("cashflow_operator_realname", cashflow.getOperatorRealname());
            values.put("cashflow_detail", cashflow.getDetail());
            values.put("cashflow_reference_uxid", cashflow.getReferenceUxid());
            values.put("cashflow_in", cashflow.getIn());
            values.put("cashflow_out", cashflow.getOut());
            values.put("cashflow_value", cashflow.getValue());
            values.put("cashflow_day", cashflow.getDay());
            values.put("cashflow_month", cashflow.getMonth());
            values.put("cashflow_year", cashflow.getYear());
            values.put("cashflow_date", cashflow.getDate());
            values.put("cashflow_timestamp", cashflow.getTimestamp());
            // The where clause matches on uxid, so every row carrying that uxid receives the same
            // values.
            productSql.update("table_cashflow",values,"cashflow_uxid=?",new String[]{String.valueOf(cashflow.getUxid())});
        }else{
            // Insert branch: the same values plus cashflow_uxid, so the new row can be found again
            // by that key.
            ContentValues values = new ContentValues();
            values.put("cashflow_uxid", cashflow.getUxid());
            values.put("cashflow_type", cashflow.getType());
            values.put("cashflow_flow", cashflow.getFlow());
            values.put("cashflow_cashbox_uxid", cashflow.getCashboxUxid());
            values.put("cashflow_cashbox_name", cashflow.getCashboxName());
            values.put("cashflow_operator_uxid", cashflow.getOperatorUxid());
            values.put("cashflow_operator_username", cashflow.getOperatorUsername());
            values.put("cashflow_operator_realname", cashflow.getOperatorRealname());
            values.put("cashflow_detail", cashflow.getDetail());
            values.put("cashflow_reference_uxid", cashflow.getReferenceUxid());
            values.put("cashflow_in", cashflow.getIn());
            values.put("cashflow_out", cashflow.getOut());
            values.put("cashflow_value", cashflow.getValue());
            values.put("cashflow_day", cashflow.getDay());
            values.put("cashflow_month", cashflow.getMonth());
            values.put("cashflow_year", cashflow.getYear());
            values.put("cashflow_date", cashflow.getDate());
            values.put("cashflow_timestamp", cashflow.getTimestamp());
            // SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected. The
            // result is not checked here, so the read-back at the end is what shows whether the
            // row exists.
            productSql.insert("table_cashflow",null,values);
        }
        // Runs after the write in both branches. It copies this record's operator real name onto
        // every stored row of the same operator, so older records show the latest name too.
        // Example: after an operator's real name changes from A to B and one flow is saved, all of
        // that operator's past rows read B.
        updateOperatorRealname(cashflow.getOperatorUxid(),cashflow.getOperatorRealname());
        // Reads the row back instead of returning the argument, so the result carries the stored
        // cashflow_id. If no row has this uxid, the result is a new blank Cashflow.
        return infoByUxid(cashflow.getUxid());
    }
    /**
     * Rewrites only the copied real name, on all rows for one operator uxid. A null uxid reaches
     * String.valueOf(Object) and is bound as the text "null", which matches only rows storing that
     * text.
     */
    public void updateOperatorRealname(String OperatorUxid,String Realname){
        ContentValues values = new ContentValues();
        values.put("cashflow_operator_realname", Realname);
        productSql.update("table_cashflow",values,"cashflow_operator_uxid=?",new String[]{String.valueOf(OperatorUxid)});
    }
    /**
     * Keeps the copied username and real name of one operator the same across all of that
     * operator's rows. It must be called after the operator record itself changes, or older rows
     * keep the old names.
     */
    public void updateByOperator(Operator operator){
        ContentValues values = new ContentValues();
        values.put("cashflow_operator_username", operator.getUsername());
        values.put("cashflow_operator_realname", operator.getRealname());
        productSql.update("table_cashflow",values,"cashflow_operator_uxid=?",new String[]{String.valueOf(operator.getUxid())});
    }
    /**
     * Same idea for cashboxes: only cashflow_cashbox_name is copied, matched on the cashbox uxid.
     */
    public void updateByCashbox(Cashbox cashbox){
        ContentValues values = new ContentValues();
        values.put("cashflow_cashbox_name", cashbox.getName());
        productSql.update("table_cashflow",values,"cashflow_cashbox_uxid=?",new String[]{String.valueOf(cashbox.getUxid())});
    }
    /**
     * LIMIT 1 stops at the first match; only the row count is checked, not the row data.
     */
    public boolean existsByUxid(String uxid){
        boolean exists = false;
        String query = "SELECT * FROM table_cashflow WHERE cashflow_uxid=? LIMIT 1";
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(uxid)});
        if(cursor.getCount()>0){exists=true;}
        cursor.close();
        return exists;
    }
    /**
     * Same check on cashflow_reference_uxid. Several flows may share a reference, and any one
     * match makes the result true.
     */
    public boolean existsByReferenceUxid(String ReferenceUxid){
        boolean exists = false;
        String query = "SELECT * FROM table_cashflow WHERE cashflow_reference_uxid=? LIMIT 1";
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(ReferenceUxid)});
        if(cursor.getCount()>0){exists=true;}
        cursor.close();
        return exists;
    }
    /**
     * Returns a blank Cashflow, never null, when the uxid is not found, so callers cannot detect a
     * miss by testing for null.
     */
    public Cashflow infoByUxid(String uxid){
        Cashflow cashflow = new Cashflow();
        // SELECT * hands the columns to cursorToObject in the table's own order, so that order
        // must match the columns array.
        String query = "SELECT * FROM table_cashflow WHERE cashflow_uxid=? LIMIT 1";
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(uxid)});
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            cashflow = cursorToObject(cursor);
        }
        cursor.close();
        return cashflow;
    }
    /**
     * Deletes every row with this uxid; no error occurs when none match.
     */
    public void deleteByUxid(String uxid){
        productSql.delete("table_cashflow","cashflow_uxid=?",new String[]{String.valueOf(uxid)});
    }
    /**
     * Removes all flows carrying this reference uxid, which may be more than one row.
     */
    public void deleteByReferenceUxid(String ReferenceUxid){
        productSql.delete("table_cashflow","cashflow_reference_uxid=?",new String[]{String.valueOf(ReferenceUxid)});
    }
    /**
     * Removes the whole history of one cashbox; afterwards the saldo and grouped methods find no
     * rows for it.
     */
    public void deleteByCashboxUxid(String CashboxUxid){
        productSql.delete("table_cashflow","cashflow_cashbox_uxid=?",new String[]{String.valueOf(CashboxUxid)});
    }
    /**
     * Returns one page of 30 rows, newest first by cashflow_id. The limit string "since,30" is
     * SQLite's offset,count form, so since is a row offset, not an id. Example: since 0 gives the
     * 30 newest rows, and since 30 gives rows 31 to 60. A page past the end returns an empty list.
     */
    public LinkedList<Cashflow> listPart(int since){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        // An SQLiteException is printed and whatever was collected is returned, so to the caller
        // an error looks like an empty or short page.
        try{
            Cursor cursor = productSql.query("table_cashflow",columns,null,null,null,null,"cashflow_id DESC",String.valueOf(since)+",30");
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Uses the same paging as listPart, filtered by a substring match on the reference uxid or the
     * detail text. The keyword is wrapped in % on both sides: "rice" becomes "%rice%". An empty
     * keyword gives "%%", which matches every row whose reference or detail is not null. A % or _
     * inside the keyword acts as a LIKE wildcard, and SQLite's LIKE ignores case only for ASCII
     * letters.
     */
    public LinkedList<Cashflow> searchPart(String keyword,int since){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        try{
            // A null keyword is joined as the text null, giving "%null%", so it searches for that
            // word.
            String pattern = "%"+keyword+"%";
            Cursor cursor = productSql.query("table_cashflow",columns,"cashflow_reference_uxid LIKE ? OR cashflow_detail LIKE ?",new String[]{pattern,pattern},null,null,"cashflow_id DESC",String.valueOf(since)+",30");
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Paged list for one cashbox, 30 rows per call, newest first; since is the row offset, as in
     * listPart.
     */
    public LinkedList<Cashflow> listPartByCashboxUxid(String CashboxUxid,int since){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        try{
            Cursor cursor = productSql.query("table_cashflow",columns,"cashflow_cashbox_uxid=?",new String[]{String.valueOf(CashboxUxid)},null,null,"cashflow_id DESC",String.valueOf(since)+",30");
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Combines the cashbox filter with the keyword search. The parentheses keep the OR inside the
     * cashbox condition; without them, rows of other cashboxes whose detail matches would be
     * returned too.
     */
    public LinkedList<Cashflow> searchPartByCashboxUxid(String CashboxUxid,String keyword,int since){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        try{
            String pattern = "%"+keyword+"%";
            Cursor cursor = productSql.query("table_cashflow",columns,"cashflow_cashbox_uxid=? AND ( cashflow_reference_uxid LIKE ? OR cashflow_detail LIKE ? )",new String[]{String.valueOf(CashboxUxid),pattern,pattern},null,null,"cashflow_id DESC",String.valueOf(since)+",30");
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Returns a whole month of one cashbox, unpaged and oldest first by cashflow_id. Month and
     * year are bound as strings and compared for equality with the stored columns, so they should
     * be passed in the same form save() wrote.
     */
    public LinkedList<Cashflow> listAllByCashboxUxidMonthYear(String CashboxUxid,String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        try{
            Cursor cursor = productSql.query("table_cashflow",columns,"cashflow_cashbox_uxid=? AND cashflow_month=? AND cashflow_year=?",new String[]{String.valueOf(CashboxUxid),String.valueOf(Month),String.valueOf(Year)},null,null,"cashflow_id ASC",null);
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Same monthly listing across all cashboxes, oldest first and unpaged, so every matching row
     * is loaded into the list.
     */
    public LinkedList<Cashflow> listAllByMonthYear(String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        try{
            Cursor cursor = productSql.query("table_cashflow",columns,"cashflow_month=? AND cashflow_year=?",new String[]{String.valueOf(Month),String.valueOf(Year)},null,null,"cashflow_id ASC",null);
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow item = cursorToObject(cursor);
                        items.add(item);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }

    /**
     * The balance of one cashbox comes from two sums of cashflow_value: rows with flow 'IN' and
     * rows with flow 'OUT'. Rows with any other flow are not counted. An aggregate query always returns one
     * row. With no matching rows the SUM is NULL, and the cursor reads it as 0.
     */
    public double saldoCashboxUxid(String CashboxUxid){
        String query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='IN'";
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid)});
        // saldo, in and out start at 0, so if a cursor yields no row, that side of the balance
        // stays 0.
        double saldo = 0;
        double in   = 0;
        double out  = 0;
        if(cursor.moveToFirst()){
            in = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        // The second query reuses the cursor variable only after the first cursor is closed, and
        // binds the same cashbox uxid.
        query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='OUT'";
        cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid)});
        if(cursor.moveToFirst()){
            out = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        // The IN total is passed first and the OUT total second.
        saldo = StringFunc.diKurangi(in,out);
        return saldo;
    }
    /**
     * Computes the same balance, counting only rows with cashflow_timestamp strictly below the
     * given value. Example: with an IN of 50 at timestamp 100 and an OUT of 20 at timestamp 200, a
     * call with 200 counts only the first row, while a call with 201 counts both.
     */
    public double saldoCashboxUxidBeforeTimestamp(String CashboxUxid,int Timestamp){
        // The timestamp is an int joined into the SQL text rather than bound, so it is compared as
        // a number. Only the cashbox uxid uses a ? placeholder.
        String query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='IN' AND cashflow_timestamp<"+Timestamp;
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid)});
        double saldo = 0;
        double in   = 0;
        double out  = 0;
        if(cursor.moveToFirst()){
            in = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='OUT' AND cashflow_timestamp<"+Timestamp;
        cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid)});
        if(cursor.moveToFirst()){
            out = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        saldo = StringFunc.diKurangi(in,out);
        return saldo;
    }
    /**
     * Covers one cashbox within a single month and year only; nothing is carried over from earlier
     * months. Both queries bind cashbox, month and year in the order of their three ? marks.
     */
    public double saldoCashboxUxidMonthYear(String CashboxUxid,String Month,String Year){
        String query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='IN' AND cashflow_month=? AND cashflow_year=?";
        Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid),String.valueOf(Month),String.valueOf(Year)});
        double saldo = 0;
        double in   = 0;
        double out  = 0;
        if(cursor.moveToFirst()){
            in = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        query = "SELECT SUM(cashflow_value) FROM table_cashflow WHERE cashflow_cashbox_uxid=? AND cashflow_flow='OUT' AND cashflow_month=? AND cashflow_year=?";
        cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid),String.valueOf(Month),String.valueOf(Year)});
        if(cursor.moveToFirst()){
            out = StringFunc.diTambah(0,cursor.getDouble(0));
        }
        cursor.close();
        saldo = StringFunc.diKurangi(in,out);
        return saldo;
    }

    /**
     * Grand total over the whole table. Without GROUP BY, an aggregate query yields exactly one
     * row, even on an empty table. The plain columns beside the sums take their values from a
     * single row that SQLite picks, so the id, uxid, detail and dates in the result describe no
     * particular flow; only in, out and value are totals.
     */
    public Cashflow cashflowTotalByAll(){
        Cashflow cashflow = new Cashflow();
        // OUT flows are counted as negative values
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        // Each SUM is aliased to the name of the column it replaces and sits in the same slot, so
        // cursorToObject puts the totals into in, out and value. Example: an IN of 100 and an OUT
        // of 40 give cashflow_value 100 + (-40) = 60. A flow that is neither 'IN' nor 'OUT' falls
        // into the ELSE branch and is added as positive, whereas the saldo methods leave such rows
        // out.
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            Cursor cursor = productSql.rawQuery("SELECT "+select+" FROM table_cashflow",null);
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        // There is only one row here, so the loop body runs once.
                        cashflow = cursorToObject(cursor);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return cashflow;
    }
    /**
     * Same net total restricted to one cashbox. The WHERE clause leaves at most one group. With no
     * rows for that cashbox, GROUP BY yields no row at all and the blank Cashflow is returned.
     */
    public Cashflow cashflowTotalByCashbox(String CashboxUxid){
        Cashflow cashflow = new Cashflow();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            // ORDER BY cashflow_value resolves to the summed alias, not the stored column; with a
            // single group it changes nothing.
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_cashbox_uxid=? GROUP BY cashflow_cashbox_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(CashboxUxid)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        cashflow = cursorToObject(cursor);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return cashflow;
    }

    /**
     * Total of cashflow_in over rows of type 'CASHIN' on one day. Filtering on one type and
     * grouping by that type leave at most one group. When no row matches there is no group, the
     * loop never runs and 0 is returned. These totals select rows by cashflow_type, while the
     * saldo methods select by cashflow_flow. The local columns string shadows the field array of
     * the same name.
     */
    public double pemasukanDayMonthYear(String Day,String Month,String Year){
        double totalin = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            // Only the cashflow_in sum is taken from the row; the other summed and plain columns
            // are mapped by cursorToObject and then dropped.
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHIN' AND cashflow_day=? AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Day),String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalin = cashflow.getIn();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalin;
    }
    /**
     * Same as the daily total without the day filter: every 'CASHIN' row of the month is summed
     * into one group.
     */
    public double pemasukanMonthYear(String Month,String Year){
        double totalin = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHIN' AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalin = cashflow.getIn();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalin;
    }
    /**
     * Year-wide version: only the year is filtered, so the sum spans every month and day of that
     * year.
     */
    public double pemasukanYear(String Year){
        double totalin = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHIN' AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalin = cashflow.getIn();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalin;
    }

    /**
     * Mirror of pemasukanDayMonthYear for rows of type 'CASHOUT'. It returns the summed
     * cashflow_out instead of cashflow_in, and 0 when the day has no such rows.
     */
    public double pengeluaranDayMonthYear(String Day,String Month,String Year){
        double totalout = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHOUT' AND cashflow_day=? AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Day),String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalout = cashflow.getOut();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalout;
    }
    /**
     * Monthly 'CASHOUT' total; the day is not filtered.
     */
    public double pengeluaranMonthYear(String Month,String Year){
        double totalout = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHOUT' AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalout = cashflow.getOut();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalout;
    }
    /**
     * Yearly 'CASHOUT' total; only the year is filtered.
     */
    public double pengeluaranYear(String Year){
        double totalout = 0;
        String columns = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,SUM(cashflow_value) AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+columns+" FROM table_cashflow WHERE cashflow_type='CASHOUT' AND cashflow_year=? GROUP BY cashflow_type ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        totalout = cashflow.getOut();
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return totalout;
    }

    /**
     * One net total per cashbox for a given day. Each group is one cashbox, with in and out summed
     * and value signed as in cashflowTotalByAll. Groups are sorted by the signed total, so the
     * most negative net total comes first. Cashboxes with no rows that day do not appear.
     */
    public LinkedList<Cashflow> cashflowGroupByCashboxDayMonthYear(String Day,String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            // The cashbox name and other plain columns come from one row of each group. If the
            // copied name differs between rows, which one shows is not fixed; updateByCashbox
            // keeps the copies equal.
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_day=? AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_cashbox_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Day),String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Month version of the per-cashbox totals: every day of the month falls into each cashbox's
     * group.
     */
    public LinkedList<Cashflow> cashflowGroupByCashboxMonthYear(String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_month=? AND cashflow_year=? GROUP BY cashflow_cashbox_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Year version: each cashbox gets one row summing all its flows in that year.
     */
    public LinkedList<Cashflow> cashflowGroupByCashboxYear(String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_year=? GROUP BY cashflow_cashbox_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * No date filter: one row per cashbox over the whole history, ordered by net total ascending.
     * This signed sum counts flows other than 'IN' and 'OUT' as positive, so it can differ from
     * saldoCashboxUxid for the same cashbox.
     */
    public LinkedList<Cashflow> cashflowGroupByCashboxAll(){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow GROUP BY cashflow_cashbox_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,null);
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Net totals for a single operator on one day. The WHERE clause fixes the operator, so the
     * list holds at most one element, and it is empty when that operator has no rows that day.
     */
    public LinkedList<Cashflow> cashflowByOperatorDayMonthYear(String OperatorUxid,String Day,String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_operator_uxid=? AND cashflow_day=? AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_operator_uxid ORDER BY cashflow_value ASC";
            // The four bindings follow the order of the ? marks: operator, day, month, year.
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(OperatorUxid),String.valueOf(Day),String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * One row per operator for the day, carrying a username and real name taken from one row of
     * the group. updateByOperator keeps those copies the same across rows, and save() does the
     * same for the real name.
     */
    public LinkedList<Cashflow> cashflowGroupByOperatorDayMonthYear(String Day,String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_day=? AND cashflow_month=? AND cashflow_year=? GROUP BY cashflow_operator_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Day),String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Monthly per-operator totals; the day is ignored, so each group covers the whole month.
     */
    public LinkedList<Cashflow> cashflowGroupByOperatorMonthYear(String Month,String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_month=? AND cashflow_year=? GROUP BY cashflow_operator_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Month),String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }
    /**
     * Yearly per-operator totals, one row per operator with flows in that year.
     */
    public LinkedList<Cashflow> cashflowGroupByOperatorYear(String Year){
        LinkedList<Cashflow> items = new LinkedList<Cashflow>();
        String sums = "SUM(CASE WHEN cashflow_flow ='OUT' THEN cashflow_value*(-1) ELSE cashflow_value END)";
        String select = "cashflow_id,cashflow_uxid,cashflow_type,cashflow_flow,cashflow_cashbox_uxid,cashflow_cashbox_name,cashflow_operator_uxid,cashflow_operator_username,cashflow_operator_realname,cashflow_detail,cashflow_reference_uxid,SUM(cashflow_in) AS cashflow_in,SUM(cashflow_out) AS cashflow_out,"+sums+" AS cashflow_value,cashflow_day,cashflow_month,cashflow_year,cashflow_date,cashflow_timestamp";
        try{
            String query = "SELECT "+select+" FROM table_cashflow WHERE cashflow_year=? GROUP BY cashflow_operator_uxid ORDER BY cashflow_value ASC";
            Cursor cursor = productSql.rawQuery(query,new String[]{String.valueOf(Year)});
            if(cursor.getCount()>0){
                if(cursor.moveToFirst()){
                    do{
                        Cashflow cashflow = cursorToObject(cursor);
                        items.add(cashflow);
                    }while (cursor.moveToNext());
                }
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Counts rows by opening a cursor over all nineteen columns and taking its size. It returns 0
     * if the query throws.
     */
    public int rowCount(){
        int total = 0;
        try{
            Cursor cursor = productSql.query("table_cashflow",columns,null,null,null,null,null,null);
            total = cursor.getCount();
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }
        return total;
    }
    /**
     * A null where clause makes delete remove every row of the table. Failures are printed, not
     * thrown, so the caller is not told whether the table was cleared.
     */
    public void empty(){
        try{
            productSql.delete("table_cashflow",null,null);
        }catch (SQLiteException e){
            e.printStackTrace();
        }
    }

}
