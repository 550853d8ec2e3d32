package com.norritec.mymaterial.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.norritec.mymaterial.R;

/**
 * Dialog dengan judul, isi dari layout dan sampai tiga tombol aksi (positive, negative, neutral).
 * Dibuat lewat Dialog.Builder; tombol aksi hanya menjalankan listener-nya, dialog ditutup oleh
 * pemanggil sendiri.
 */
public class Dialog extends android.app.Dialog {

    private View mPositiveAction;
    private View mNegativeAction;
    private View mNeutralAction;

    /**
     * Menyimpan context dan style (theme) dialog
     * @param context
     * @param style
     */
    public Dialog(Context context, int style) {
        super(context, style);
    }

    /**
     * Mengatur lebar dan tinggi window dialog (MATCH_PARENT, WRAP_CONTENT atau pixel)
     * @param width
     * @param height
     */
    public void layoutParams(int width, int height) {
        getWindow().setLayout(width, height);
    }

    /**
     * Mengatur apakah dialog bisa ditutup dengan tombol back
     * @param cancelable
     */
    public void cancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    /**
     * listener tombol positive
     * @param listener
     */
    public void positiveActionClickListener(View.OnClickListener listener) {
        if (mPositiveAction != null) mPositiveAction.setOnClickListener(listener);
    }

    /**
     * listener tombol negative
     * @param listener
     */
    public void negativeActionClickListener(View.OnClickListener listener) {
        if (mNegativeAction != null) mNegativeAction.setOnClickListener(listener);
    }

    /**
     * listener tombol neutral
     * @param listener
     */
    public void neutralActionClickListener(View.OnClickListener listener) {
        if (mNeutralAction != null) mNeutralAction.setOnClickListener(listener);
    }

    /**
     * Memasang kerangka dialog: judul, isi dari layout contentView, dan tombol aksi yang diberi
     * teks. Tombol tanpa listener menutup dialog.
     */
    private void setupFrame(String title, int contentView, String positive, String negative, String neutral) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View frame = LayoutInflater.from(getContext()).inflate(R.layout.mymaterial_dialog, null);

        TextView titleView = (TextView) frame.findViewById(R.id.mymaterial_dialog_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        if (contentView != 0) {
            ViewGroup content = (ViewGroup) frame.findViewById(R.id.mymaterial_dialog_content);
            LayoutInflater.from(getContext()).inflate(contentView, content, true);
        }

        mPositiveAction = setupAction(frame, R.id.mymaterial_dialog_positive, positive);
        mNegativeAction = setupAction(frame, R.id.mymaterial_dialog_negative, negative);
        mNeutralAction = setupAction(frame, R.id.mymaterial_dialog_neutral, neutral);
        if (!TextUtils.isEmpty(positive) || !TextUtils.isEmpty(negative) || !TextUtils.isEmpty(neutral)) {
            frame.findViewById(R.id.mymaterial_dialog_actions).setVisibility(View.VISIBLE);
        }

        setContentView(frame);
    }

    private View setupAction(View frame, int id, String text) {
        TextView action = (TextView) frame.findViewById(id);
        if (!TextUtils.isEmpty(text)) {
            action.setText(text);
            action.setVisibility(View.VISIBLE);
        }
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return action;
    }

    /**
     * Builder dialog: title, aksi dan contentView diisi dulu, lalu build(Context) membuat dialog
     * dan memanggil onBuildDone(Dialog) untuk mengisi isi dan listener.
     */
    public static class Builder {

        protected int mStyleId;
        protected String mTitle;
        protected String mPositive;
        protected String mNegative;
        protected String mNeutral;
        protected int mContentViewId;

        /**
         * Menyimpan style (theme) dialog
         * @param styleId
         */
        public Builder(int styleId) {
            mStyleId = styleId;
        }

        /**
         * Set judul dialog
         * @param title
         */
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Set teks tombol positive; tombol tampil jika teks tidak kosong
         * @param action
         */
        public Builder positiveAction(String action) {
            mPositive = action;
            return this;
        }

        /**
         * Set teks tombol negative; tombol tampil jika teks tidak kosong
         * @param action
         */
        public Builder negativeAction(String action) {
            mNegative = action;
            return this;
        }

        /**
         * Set teks tombol neutral; tombol tampil jika teks tidak kosong
         * @param action
         */
        public Builder neutralAction(String action) {
            mNeutral = action;
            return this;
        }

        /**
         * Set layout isi dialog
         * @param layoutId
         */
        public Builder contentView(int layoutId) {
            mContentViewId = layoutId;
            return this;
        }

        /**
         * Membuat dialog, memasang kerangka dan isinya, lalu memanggil onBuildDone
         * @param context
         */
        public Dialog build(Context context) {
            Dialog dialog = onBuild(context, mStyleId);
            dialog.setupFrame(mTitle, mContentViewId, mPositive, mNegative, mNeutral);
            onBuildDone(dialog);
            return dialog;
        }

        /**
         * Membuat objek dialog kosong
         */
        protected Dialog onBuild(Context context, int styleId) {
            return new Dialog(context, styleId);
        }

        /**
         * Dipanggil setelah isi dialog terpasang, untuk mencari view dan memasang listener
         * @param dialog
         */
        protected void onBuildDone(Dialog dialog) {
        }

    }

}
