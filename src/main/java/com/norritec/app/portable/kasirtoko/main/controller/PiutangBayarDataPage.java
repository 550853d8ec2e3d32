/*
 * Shows a full-screen dialog listing the payments recorded against one receivable, read through
 * PiutangBayarDataSource into a PiutangBayarAdapter. open reads the stored login details, keeps
 * the receivable in mPiutang and builds the dialog. The dialog's build callback wires the list,
 * the delete popup, the PRINT and SHARE buttons and the dismiss callback, then loads the rows.
 * Deleting a payment removes it, writes the recomputed paid total back to the receivable, reloads
 * mPiutang, removes the linked cashflow entry and reloads the list. share and getData format the
 * same text report from mPiutang and the adapter rows, and printData stores that text in settings
 * and broadcasts a print message.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.PiutangBayarAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class PiutangBayarDataPage {

    //declaration
    Context mContext;
    /**
     * Current receivable; after each delete it is replaced by a fresh copy from the database, so
     * the PIUTANG, TERBAYAR and SISA PIUTANG lines in share and print match the stored totals.
     */
    Piutang    mPiutang       = new Piutang();
    /**
     * Created only inside onBuildDone, so dataLoad, dataDelete, share and getData depend on open
     * having built the dialog first.
     */
    PiutangBayarAdapter piutangBayarAdapter;
    Loading    loading;
    /**
     * An empty LoginDetail stays in place when no login is stored; its delete right decides
     * whether tapping a row offers anything.
     */
    LoginDetail loginDetail   = new LoginDetail();
    AppSettings appSettings;

    //interface
    public interface OnView {
        void onClose();
    }

    /*
    Class Constructor
     */
    public PiutangBayarDataPage(Context c) {
        mContext = c;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);

    }

    public void open(final Piutang piutang, final OnView onView) {
        //init
        String login_detail = appSettings.getString("login_detail", "false");
        if(!login_detail.equals("false")) {
            loginDetail = new LoginDetail(login_detail);
        }
        mPiutang = piutang;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                // Match parent in both directions so the payment list fills the screen.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                //ListView
                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                piutangBayarAdapter = new PiutangBayarAdapter(
                        mContext,
                        R.layout.a_piutang_bayar_adapter,
                        new LinkedList<PiutangBayar>()
                );
                listView.setAdapter(piutangBayarAdapter);

                //setup myPopupOption
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem myPopupItem    = source.getMyPopupItem(pos);
                        String option_id = myPopupItem.getValue();
                        // actionId is used as the adapter position of the tapped row; the popup
                        // item is built in the row click handler with that row index i as its
                        // first argument.
                        final PiutangBayar piutangR = piutangBayarAdapter.getItem(actionId);

                        //optioning
                        if(option_id.equals("delete")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus pembayaran ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    // The delete runs only on onYes; onNo leaves the data
                                    // untouched.
                                    dataDelete(piutangR.getUxid());
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                    }
                });


                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        PiutangBayar piutangR = piutangBayarAdapter.getItem(i);
                        // Rows whose date is "JUMLAH" never open the popup, and share and getData
                        // skip them the same way.
                        if(!piutangR.getDate().equals("JUMLAH")) {
                            // Only a delete right of exactly "1" shows the popup; any other value
                            // makes the tap do nothing.
                            if(loginDetail.getRightsDelete().equals("1")) {
                                // Cleared on every tap so items from earlier taps do not pile up
                                // in the same popup.
                                myPopupOption.clear();
                                MyPopupItem option_delete = new MyPopupItem(i, "delete", "Hapus");
                                myPopupOption.addMyPopupItem(option_delete);
                                myPopupOption.show(view);
                            }
                        }

                    }
                });


                //positive action
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printData();
                    }
                });

                //negative action
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share();
                    }
                });

                //dismiss listener
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Fires on every dismissal, so the caller is told about closing even when
                        // nothing was deleted.
                        onView.onClose();
                    }
                });

                // Runs last, after the adapter and listeners exist, so the first load fills a list
                // that can already react to taps.
                dataLoad(mPiutang.getUxid());

            }
        };

        builder.title("Data Pembayaran")
                .positiveAction("PRINT")
                .negativeAction("SHARE")
                .contentView(R.layout.pg_piutang_bayar_data_page);
        builder.build(mContext).show();
    }

    private void dataLoad(String xid_piutang) {
        // Clearing first makes a reload after a delete show only the rows still in the database.
        // After the clear, exists is true only when the returned list holds the same uxid twice;
        // that later entry then goes to update instead of adding a second row.
        piutangBayarAdapter.clear();

        PiutangBayarDataSource piutangBayarDS = new PiutangBayarDataSource(mContext);
        piutangBayarDS.open();
        LinkedList<PiutangBayar> list = piutangBayarDS.listAll(xid_piutang);
        piutangBayarDS.close();

        for(int i = 0; i < list.size();i++) {
            PiutangBayar piutangR = list.get(i);
            if(piutangBayarAdapter.exists(piutangR.getUxid())) {
                piutangBayarAdapter.update(piutangR);
            }
            else {
                piutangBayarAdapter.add(piutangR);
            }
        }
    }

    /**
     * Order matters: the payment is deleted before totalPiutangBayar runs, so the sum leaves it
     * out. Example: payments of 50 and 30, delete the 30, the total becomes 50, and setBayar
     * writes 50 to the receivable.
     */
    private void dataDelete(String xid_piutang_bayar) {
        //delete pembayaran
        PiutangBayarDataSource piutangBayarDS = new PiutangBayarDataSource(mContext);
        piutangBayarDS.open();
        piutangBayarDS.deleteByUxid(xid_piutang_bayar);
        double nilai_bayar = piutangBayarDS.totalPiutangBayar(mPiutang.getUxid());
        piutangBayarDS.close();

        //update piutang
        PiutangDataSource piutangDS = new PiutangDataSource(mContext);
        piutangDS.open();
        piutangDS.setBayar(mPiutang.getUxid(), nilai_bayar);
        // Reloaded after setBayar so mPiutang carries the new paid amount and balance for the next
        // share or print.
        mPiutang = piutangDS.infoByUxid(mPiutang.getUxid());
        piutangDS.close();

        //delete cashflow
        CashflowDataSource cashflowDS = new CashflowDataSource(mContext);
        cashflowDS.open();
        // PiutangBayarForm saves each payment's cashflow with its reference uxid set to the
        // payment uxid, so this removes the cash entry for the deleted payment.
        cashflowDS.deleteByReferenceUxid(xid_piutang_bayar);
        cashflowDS.close();

        dataLoad(mPiutang.getUxid());

        Toast.makeText(mContext, "Berhasil menghapus pembayaran", Toast.LENGTH_LONG).show();
    }

    private void share() {
        //piutang information
        int max_width = appSettings.getInteger("printDigit", 32);
        String content_share = PrintUtils.center("DATA PEMBAYARAN", max_width) + "\n";
        content_share += PrintUtils.center(mPiutang.getCustomerRealname(), max_width) + "\n";
        content_share += PrintUtils.doubleLine(max_width) + "\n";
        content_share += PrintUtils.leftRight("PIUTANG", StringFunc.toStrUSD(mPiutang.getNilai()), max_width) + "\n";
        content_share += PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mPiutang.getBayar()), max_width) + "\n";
        // Only a balance above zero shows an amount; zero or a negative balance prints "LUNAS".
        if(mPiutang.getSaldo() > 0) {
            content_share += PrintUtils.leftRight("SISA PIUTANG", StringFunc.toStrUSD(mPiutang.getSaldo()), max_width) + "\n";
        }
        else {
            content_share += PrintUtils.leftRight("SISA PIUTANG", "LUNAS", max_width) + "\n";
        }
        content_share += PrintUtils.doubleLine(max_width) + "\n";

        for(int i = 0; i < piutangBayarAdapter.getCount(); i++) {
            PiutangBayar piutangR = piutangBayarAdapter.getItem(i);
            if(!piutangR.getDate().equals("JUMLAH")) {
                // Numbering follows the adapter position plus one, padded to two digits: position
                // 0 gives "01", position 11 gives "12", and 100 or more stay unpadded. A skipped
                // "JUMLAH" row still uses up its number.
                String no_str = String.valueOf(i + 1);
                if(no_str.length() < 2) { no_str = "0" + no_str; }
                content_share += PrintUtils.leftRight(no_str + " " + TimeFunc.getDate(piutangR.getTimestamp()), StringFunc.toStrUSD(piutangR.getNilai()), max_width) + "\n";
            }
        }
        content_share += PrintUtils.doubleLine(max_width) + "\n";

        // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving app.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "DATA PEMBAYARAN PIUTANG");
        share.putExtra(Intent.EXTRA_TEXT, content_share);
        mContext.startActivity(Intent.createChooser(share, "SHARE"));
    }

    public void printData() {
        //print data
        AppSettings appSettings = new AppSettings(mContext);
        // The report text is saved under PRINT_DATA before the PRINT/DATA message is sent, so it
        // is already in settings when the message goes out.
        appSettings.saveString("PRINT_DATA", getData());

        AppMessage appMessage = new AppMessage();
        appMessage.setType("PRINT");
        appMessage.setName("DATA");

        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);
    }

    /**
     * Builds the same layout as share, but with a StringBuilder and three padded blank lines at
     * the end.
     */
    private String getData() {
        //piutang information
        int max_width = appSettings.getInteger("printDigit", 32);
        StringBuilder content_print = new StringBuilder();
        content_print.append(PrintUtils.center("DATA PEMBAYARAN", max_width) + "\n");
        content_print.append(PrintUtils.center(mPiutang.getCustomerRealname(), max_width) + "\n");
        content_print.append(PrintUtils.doubleLine(max_width) + "\n");
        content_print.append(PrintUtils.leftRight("PIUTANG", StringFunc.toStrUSD(mPiutang.getNilai()), max_width) + "\n");
        content_print.append(PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mPiutang.getBayar()), max_width) + "\n");
        if(mPiutang.getSaldo() > 0) {
            content_print.append(PrintUtils.leftRight("SISA PIUTANG", StringFunc.toStrUSD(mPiutang.getSaldo()), max_width) + "\n");
        }
        else {
            content_print.append(PrintUtils.leftRight("SISA PIUTANG", "LUNAS", max_width) + "\n");
        }
        content_print.append(PrintUtils.doubleLine(max_width) + "\n");
        for(int i = 0; i < piutangBayarAdapter.getCount(); i++) {
            PiutangBayar piutangR = piutangBayarAdapter.getItem(i);
            if(!piutangR.getDate().equals("JUMLAH")) {
                String no_str = String.valueOf(i + 1);
                if(no_str.length() < 2) { no_str = "0" + no_str; }
                content_print.append(PrintUtils.leftRight(no_str + " " + TimeFunc.getDate(piutangR.getTimestamp()), StringFunc.toStrUSD(piutangR.getNilai()), max_width) + "\n");
            }
        }
        content_print.append(PrintUtils.doubleLine(max_width) + "\n");

        //blank lines to feed the paper
        content_print.append(PrintUtils.center(" ", max_width) + "\n");
        content_print.append(PrintUtils.center(" ", max_width) + "\n");
        content_print.append(PrintUtils.center(" ", max_width) + "\n");

        return content_print.toString();
    }

}
