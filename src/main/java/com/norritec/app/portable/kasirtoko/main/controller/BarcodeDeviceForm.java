/*
 * Shows a dialog with one text field for an external barcode scanner that sends its code as
 * keystrokes ending in Enter. A key listener on that field waits one second after an Enter, passes
 * the trimmed text to the caller's OnBarcode and closes the dialog. The positive button closes the
 * dialog without calling back.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

/**
 * Menampilkan form barcode scanner external
 */
public class BarcodeDeviceForm {

    /**
     * Receives the trimmed field text, which is empty if Enter arrives before any characters.
     */
    public interface OnBarcode {
        void onScan(String code);
    }

    Context mContext;

    public BarcodeDeviceForm(Context context) {
        mContext = context;
    }

    public void open(final OnBarcode onBarcode) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtBarcode = (EditText) dialog.findViewById(R.id.edtBarcode);
                edtBarcode.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        int key = keyCode;
                        // Only key-down events are acted on, so the Enter's matching key-up does
                        // not schedule a second read.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (key) {
                                case KeyEvent.KEYCODE_ENTER:
                                    // The field is read one second after the Enter, so it also
                                    // holds any characters that arrive within that second. Each
                                    // Enter key-down posts its own read, callback and dismiss.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String code = edtBarcode.getText().toString().trim();
                                            onBarcode.onScan(code);
                                            dialog.dismiss();
                                        }
                                    }, 1000);
                                    // Returning true consumes the Enter so the field does not
                                    // handle it. All other keys fall through to return false and
                                    // are typed into the field normally.
                                    return true;
                            }
                        }
                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focuses the field so scanner keystrokes land there as soon as the dialog
                // appears.
                edtBarcode.requestFocus();
            }
        };

        builder.title("External Barcode Scanner")
                .positiveAction("TUTUP")
                .contentView(R.layout.frm_barcode_device_form);

        Dialog dlg = builder.build(mContext);
        dlg.show();
    }

}
