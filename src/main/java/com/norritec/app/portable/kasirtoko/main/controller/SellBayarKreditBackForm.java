/*
 * Shows how much of a sale is still unpaid and offers output actions for it. The amount shown is
 * the transaction's cash-back value with its sign flipped, so a shortfall stored as negative cash
 * back appears as a positive figure. Each button only forwards to a matching OnFinish callback and
 * leaves the dialog open. onClose fires from the dismiss listener, covering every way the dialog
 * is closed. Touches outside the dialog are ignored so it cannot be closed by accident.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.Button;
import com.norritec.myutils.StringFunc;

public class SellBayarKreditBackForm {
    Context mContext;
    Transaction mTransaction = new Transaction();
    public SellBayarKreditBackForm(Context context){
	mContext = context;
    }
    public void open(Transaction transaction, final SellBayarKreditBackForm.OnFinish onFinish){
	// Replaces the default Transaction, so the value shown always comes from the argument of this
	// call.
	mTransaction = transaction;
	SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(false);

		TextView txtLabelInfo = (TextView)dialog.findViewById(R.id.txtLabelInfo);
		txtLabelInfo.setText("Kekurangan Pembayaran");

		TextView txtValueInfo = (TextView)dialog.findViewById(R.id.txtValueInfo);
		// Sign flip: a cash back of -15000 is passed as 15000 to the formatter; a positive cash
		// back would show as negative.
		txtValueInfo.setText(StringFunc.toStrUSD(mTransaction.getCashBack() * -1.0));

		Button buttonPrintInvoice = (Button)dialog.findViewById(R.id.buttonPrintInvoice);
		buttonPrintInvoice.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onFinish.onPrintInvoice();
		    }
		});

		Button buttonPrintSuratJalan = (Button)dialog.findViewById(R.id.buttonPrintSuratJalan);
		buttonPrintSuratJalan.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onFinish.onPrintSuratJalan();
		    }
		});
		// The three dialog actions map to PRINT (neutral), SHARE (positive) and EMAIL (negative)
		// as set on the builder below.
		dialog.neutralActionClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onFinish.onPrint();
		    }
		});

		dialog.positiveActionClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onFinish.onShare();
		    }
		});

		dialog.negativeActionClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			onFinish.onEmail();
		    }
		});

		// The only place onClose is called, so callers run cleanup once whatever closed the
		// dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dialogInterface) {
			onFinish.onClose();
		    }
		});
            }
        };

	builder.neutralAction("PRINT").negativeAction("EMAIL")
            .positiveAction("SHARE")
            .contentView(R.layout.frm_sell_bayar_kredit_back_form);
	builder.build(mContext).show();
    }

    public interface OnFinish{
	void onClose();
	void onPrint();
	void onShare();
	void onEmail();
	void onPrintInvoice();
	void onPrintSuratJalan();
    }
}
