package com.norritec.mymaterial.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.norritec.mymaterial.R;

/**
 * Dialog modal "Loading" selama sebuah proses berjalan; show() menampilkan, hide() menutup.
 */
public class Loading {

    Context mContext;
    android.app.Dialog mDialog;
    OnLoading mOnLoading;

    /**
     * Menyimpan context
     * @param context
     */
    public Loading(Context context) {
        mContext = context;
    }

    /**
     * callback saat loading ditutup oleh pengguna (tombol back) sebelum hide() dipanggil
     */
    public interface OnLoading {
        public void onDismiss();
    }

    /**
     * Menampilkan loading
     */
    public void show() {
        show(null);
    }

    /**
     * Menampilkan loading; onLoading.onDismiss() dipanggil jika pengguna membatalkannya
     * @param onLoading
     */
    public void show(OnLoading onLoading) {
        mOnLoading = onLoading;
        if (mDialog == null) {
            mDialog = new android.app.Dialog(mContext, R.style.Material_App_Dialog_Light);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.mymaterial_loading);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mOnLoading != null) mOnLoading.onDismiss();
                }
            });
        }
        if (!mDialog.isShowing()) mDialog.show();
    }

    /**
     * Menutup loading
     */
    public void hide() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

}
