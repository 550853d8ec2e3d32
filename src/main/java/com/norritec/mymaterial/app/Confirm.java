/*
 * Shows a yes/no question using the library's SimpleDialog. The YES button leads to onYes; the NO
 * button and cancelling lead to onNo. The button labels and layout are set on the builder, and
 * onBuildDone wires the message text and listeners into the built dialog.
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.mymaterial.R;

/**
 * Menampilkan dialog konfirmasi YA / TIDAK
 */
public class Confirm {

    Context mContext;

    /**
     * Menyimpan context
     * @param context
     */
    public Confirm(Context context) {
        mContext = context;
    }

    /**
     * callback jawaban konfirmasi; menutup dialog dengan tombol back dihitung sebagai TIDAK
     */
    public interface OnConfirm {
        public void onYes();
        public void onNo();
    }

    /**
     * Menampilkan pertanyaan dengan tombol YA dan TIDAK
     * @param message
     * @param listener
     */
    public void open(final String message, final OnConfirm listener) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Wrap content lets the dialog size itself to the message instead of a fixed width
                // and height.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // This id has to exist in the mymaterial_confirm layout given to contentView
                // below, or the cast and setText fail.
                TextView txtMessage = (TextView) dialog.findViewById(R.id.mymaterial_confirm_message);
                txtMessage.setText(message);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onYes();
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onNo();
                    }
                });

                // Closing without a button, such as with back, reaches only this listener; it does
                // not dismiss, since cancelling already closes the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onNo();
                    }
                });
            }
        };

        // The labels come from the mymaterial_yes and mymaterial_no string resources, so
        // translations change the button text without code changes.
        builder.positiveAction(mContext.getString(R.string.mymaterial_yes))
                .negativeAction(mContext.getString(R.string.mymaterial_no))
                .contentView(R.layout.mymaterial_confirm);

        builder.build(mContext).show();
    }

}
