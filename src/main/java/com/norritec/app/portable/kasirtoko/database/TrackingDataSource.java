/*
 * Stores Tracking records in tracking.db and reads them back, keyed by the tracking_uxid text
 * rather than the autoincrement id. open must be called before any other method, since all work
 * goes through the handle it sets. save picks update or insert by asking existsByUxid first, and
 * infoByUxid maps the matched row through cursorToTracking.
 */
package com.norritec.app.portable.kasirtoko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norritec.app.portable.kasirtoko.model.Tracking;

public class TrackingDataSource {
    /**
     * Null until open() runs.
     */
    private SQLiteDatabase trackingSql;
    Context mContext;
    private TrackingDataBase trackingDataBase;

    /**
     * Listed in schema order; each position matches the index cursorToTracking reads.
     */
    private String[] trackingColumns = {
            "tracking_id",
            "tracking_type",
            "tracking_uxid",
            "tracking_reference_uxid",
            "tracking_value",
            "tracking_profit",
            "tracking_day",
            "tracking_month",
            "tracking_year",
            "tracking_date",
            "tracking_timestamp",
            "tracking_note",
            "tracking_latitude",
            "tracking_longitude"

    };

    public TrackingDataSource(Context context) {
        trackingDataBase = new TrackingDataBase(context);
        mContext = context;
    }

    public void open() throws SQLException {
        // On first use the helper creates tracking.db and its table.
        trackingSql = trackingDataBase.getWritableDatabase();
    }

    public void close() {
        trackingDataBase.close();
    }

    /**
     * Reads by position from a SELECT * row, whose order follows the CREATE statement: value and
     * profit as doubles, timestamp through getInt, the rest as text.
     */
    private Tracking cursorToTracking(Cursor cursor) {
        Tracking mTracking = new Tracking();
        mTracking.setId(cursor.getString(0));
        mTracking.setType(cursor.getString(1));
        mTracking.setUxid(cursor.getString(2));
        mTracking.setReferenceUxid(cursor.getString(3));
        mTracking.setValue(cursor.getDouble(4));
        mTracking.setProfit(cursor.getDouble(5));
        mTracking.setDay(cursor.getString(6));
        mTracking.setMonth(cursor.getString(7));
        mTracking.setYear(cursor.getString(8));
        mTracking.setDate(cursor.getString(9));
        mTracking.setTimestamp(cursor.getInt(10));
        mTracking.setNote(cursor.getString(11));
        mTracking.setLatitude(cursor.getString(12));
        mTracking.setLongitude(cursor.getString(13));
        return mTracking;
    }

    /**
     * Upsert keyed on tracking_uxid. Since the check runs first, a uxid already present is updated
     * in place and keeps its tracking_id. Every column is NOT NULL, so the text getters must not
     * return null.
     */
    public void save(Tracking mTracking) {
        if (existsByUxid(mTracking.getUxid())) {

            ContentValues values = new ContentValues();
            // tracking_uxid is left out because it is the match key and stays the same.
            values.put("tracking_type", mTracking.getType());
            values.put("tracking_reference_uxid", mTracking.getReferenceUxid());
            values.put("tracking_value", mTracking.getValue());
            values.put("tracking_profit", mTracking.getProfit());
            values.put("tracking_day", mTracking.getDay());
            values.put("tracking_month", mTracking.getMonth());
            values.put("tracking_year", mTracking.getYear());
            values.put("tracking_date", mTracking.getDate());
            values.put("tracking_timestamp", mTracking.getTimestamp());
            values.put("tracking_note", mTracking.getNote());
            values.put("tracking_latitude", mTracking.getLatitude());
            values.put("tracking_longitude", mTracking.getLongitude());
            trackingSql.update(TrackingDataBase.TABLE_TRACKING, values,
                    "tracking_uxid=?", new String[]{String.valueOf(mTracking.getUxid())});

        } else {

            ContentValues values = new ContentValues();
            values.put("tracking_type", mTracking.getType());
            // Only the insert sets the uxid; SQLite assigns tracking_id.
            values.put("tracking_uxid", mTracking.getUxid());
            values.put("tracking_reference_uxid", mTracking.getReferenceUxid());
            values.put("tracking_value", mTracking.getValue());
            values.put("tracking_profit", mTracking.getProfit());
            values.put("tracking_day", mTracking.getDay());
            values.put("tracking_month", mTracking.getMonth());
            values.put("tracking_year", mTracking.getYear());
            values.put("tracking_date", mTracking.getDate());
            values.put("tracking_timestamp", mTracking.getTimestamp());
            values.put("tracking_note", mTracking.getNote());
            values.put("tracking_latitude", mTracking.getLatitude());
            values.put("tracking_longitude", mTracking.getLongitude());
            trackingSql.insert(TrackingDataBase.TABLE_TRACKING, null, values);

        }

    }

    public boolean existsByUxid(String keyword) {
        String query = "SELECT * FROM " + TrackingDataBase.TABLE_TRACKING + " WHERE tracking_uxid=? LIMIT 1";
        // Unlike the supplier lookups, the key is bound as given, quotes included.
        Cursor cursor = trackingSql.rawQuery(query, new String[]{String.valueOf(keyword)});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    public Tracking infoByUxid(String keyword) {
        // Returned as is when nothing matches, so a missing uxid gives an empty Tracking, not
        // null.
        Tracking mTracking = new Tracking();
        String query = "SELECT * FROM " + TrackingDataBase.TABLE_TRACKING + " WHERE tracking_uxid=? LIMIT 1";
        Cursor cursor = trackingSql.rawQuery(query, new String[]{String.valueOf(keyword)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mTracking = cursorToTracking(cursor);
        }
        cursor.close();
        return mTracking;
    }

    public void deleteByUxid(String keyword) {
        // save never inserts a second row for a uxid that is already stored, so this normally
        // removes one row.
        trackingSql.delete(TrackingDataBase.TABLE_TRACKING, "tracking_uxid=?", new String[]{String.valueOf(keyword)});
    }

}
