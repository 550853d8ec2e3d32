/*
 * Shows a contact dialog for printers. Its two buttons each open an email chooser to one fixed
 * address with a different subject and body. "TANYA PRINTER" sends a question with an empty body,
 * and "BELI PRINTER" sends an order whose body starts a shipping-address line for the user to fill
 * in. Neither email handler dismisses the dialog, so it is still showing when the user comes back
 * from the mail app.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;

public class BuyPrinterForm {
    Context mContext;
    public BuyPrinterForm(Context c){
        mContext = c;
    }

    public void open(){

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.positiveActionClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {



                    }
                });

                /** Tanya Printer **/

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto
                        // links, and wrapping it in createChooser shows the app picker every time.
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","printer@store.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, "Tanya Printer KasirToko");
                        // The body is a single space, so the message opens with only the subject
                        // filled in.
                        i.putExtra(Intent.EXTRA_TEXT, " ");
                        mContext.startActivity(Intent.createChooser(i, "Kirim email..."));

                    }
                });


                /** Beli Printer **/

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Uses the same address as the question button, and only the subject and
                        // the body below tell the two requests apart.
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","printer@store.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, "Beli Printer KasirToko");
                        // The body ends after the address label, leaving the cursor-side text for
                        // the user to complete with a shipping address.
                        i.putExtra(Intent.EXTRA_TEXT, "Alamat Lengkap Pengiriman : ");
                        mContext.startActivity(Intent.createChooser(i, "Kirim email..."));

                    }
                });

            }
        };

        // No title or positive label is set, so the dialog offers only these two actions around
        // its content layout.
        builder
            .neutralAction("BELI PRINTER")
            .negativeAction("TANYA PRINTER")
        .contentView(R.layout.frm_buy_printer_form);

        builder.build(mContext).show();
    }
}
