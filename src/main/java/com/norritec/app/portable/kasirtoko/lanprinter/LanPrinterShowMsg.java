package com.norritec.app.portable.kasirtoko.lanprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.norritec.app.portable.kasirtoko.R;

/**
 * Messages of the LAN printer code, each shown in a dialog with an OK button. context must be an
 * Activity and the calls must come from the UI thread.
 */
public class LanPrinterShowMsg {

    /**
     * method names the printer call that failed; when it is empty only the exception is shown.
     */
    public static void showException(Exception e, String method, Context context) {
        String msg;
        if (TextUtils.isEmpty(method)) {
            msg = e.toString();
        } else {
            msg = context.getString(R.string.lan_msg_exception, method, e.toString());
        }
        show(msg, context);
    }

    /**
     * code is the print result the printer callback reports, 0 for success; errMsg is appended
     * when not empty.
     */
    public static void showResult(int code, String errMsg, Context context) {
        String msg;
        if (code == 0) {
            msg = context.getString(R.string.lan_msg_result_success);
        } else {
            msg = context.getString(R.string.lan_msg_result_error, code);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            msg += "\n" + errMsg;
        }
        show(msg, context);
    }

    public static void showMsg(String msg, Context context) {
        show(msg, context);
    }

    private static void show(String msg, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
