package com.norritec.mymaterial.app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Menampilkan dialog pemilih tanggal
 */
public class MyDatePicker {

    Context mContext;

    /**
     * Menyimpan context
     * @param context
     */
    public MyDatePicker(Context context) {
        mContext = context;
    }

    /**
     * callback tanggal terpilih: onDate(day, month, year) dengan month mulai 0, dan
     * onTimestamp(detik epoch) tanggal itu dengan jam saat ini
     */
    public interface OnDateListener {
        public void onDate(int day, int month, int year);
        public void onTimestamp(int timestamp);
    }

    /**
     * Membuka dialog pada tanggal awal day/month/year (month mulai 0)
     * @param day
     * @param month
     * @param year
     * @param listener
     */
    public void open(int day, int month, int year, final OnDateListener listener) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int pYear, int pMonth, int pDay) {
                // Tanggal terpilih dengan jam, menit dan detik saat ini
                Calendar calendar = Calendar.getInstance();
                calendar.set(pYear, pMonth, pDay);
                listener.onDate(pDay, pMonth, pYear);
                listener.onTimestamp((int) (calendar.getTimeInMillis() / 1000));
            }
        }, year, month, day);
        datePickerDialog.show();
    }

}
