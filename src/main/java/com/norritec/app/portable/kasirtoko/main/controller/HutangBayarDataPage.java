/*
 * Shows the payments recorded against one Hutang in a full-screen dialog, and lets the operator
 * delete a payment, print the list or share it as text. open builds the dialog, and its
 * onBuildDone creates the adapter and then calls dataLoad, so dataDelete, share and getData can
 * only work after open has run. dataDelete removes the payment and its cashflow entry, recomputes
 * the paid total on the Hutang, refreshes mHutang and reloads the list. share and getData both
 * read mHutang for the header and the adapter rows for the body.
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
import com.norritec.app.portable.kasirtoko.adapter.HutangBayarAdapter;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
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

public class HutangBayarDataPage {

    /**
     * Callback for the caller; onClose runs from the dialog's dismiss listener whenever the dialog
     * is dismissed.
     */
    public interface OnView {
        void onClose();
    }

    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Starts as an empty LoginDetail and is replaced in open only when settings hold a stored
     * login, so rights checks otherwise run against the empty one.
     */
    LoginDetail loginDetail = new LoginDetail();
    /**
     * Created in onBuildDone rather than in the constructor, so it is null until the dialog has
     * been built.
     */
    HutangBayarAdapter hutangBayarAdapter;
    /**
     * Header source for share and getData; after each deletion it is replaced with a fresh copy
     * from the database so the totals match the remaining payments.
     */
    Hutang mHutang = new Hutang();

    public HutangBayarDataPage(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(Hutang hutang, final OnView onView) {
        // "false" is the default returned when no login_detail is stored, and the check keeps that
        // marker from being parsed as login data.
        String loginDataResponse = appSettings.getString("login_detail", "false");
        if (!loginDataResponse.equals("false")) {
            loginDetail = new LoginDetail(loginDataResponse);
        }

        mHutang = hutang;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                // The adapter starts empty; rows arrive from dataLoad at the end of this method.
                hutangBayarAdapter = new HutangBayarAdapter(mContext, R.layout.a_hutang_bayar_adapter, new LinkedList<HutangBayar>());
                listView.setAdapter(hutangBayarAdapter);

                // One popup serves every row: the row listener clears it and adds a fresh delete
                // item on each tap.
                final MyPopup myPopupOption = new MyPopup(mContext);
                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                        final String action = myPopupItem.getValue();
                        // actionId is used here as a list position; the row listener passes the
                        // tapped position as the first argument of MyPopupItem.
                        final HutangBayar hutangBayar = hutangBayarAdapter.getItem(actionId);

                        // Delete is the only action offered, and the final hutangBayar captured
                        // here is the row that onYes removes.
                        if (action.equals("delete")) {
                            Confirm confirm = new Confirm(mContext);
                            confirm.open("Yakin ingin hapus pembayaran ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    dataDelete(hutangBayar.getUxid());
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
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The "JUMLAH" row is the summary line and cannot be deleted
                        if (!hutangBayarAdapter.getItem(position).getDate().equals("JUMLAH")) {
                            // The popup appears only for operators whose delete right is "1"; for
                            // any other value a tap does nothing.
                            if (loginDetail.getRightsDelete().equals("1")) {
                                myPopupOption.clear();
                                MyPopupItem myPopupItem = new MyPopupItem(position, "delete", "Hapus");
                                myPopupOption.addMyPopupItem(myPopupItem);

                                myPopupOption.show(view);
                            }
                        }
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        printData();
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        share();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onView.onClose();
                    }
                });

                // Called last, after the adapter exists and is attached, because dataLoad writes
                // into hutangBayarAdapter.
                dataLoad(mHutang.getUxid());
            }

        };

        builder.title("Data Pembayaran")
                .positiveAction("PRINT")
                .negativeAction("SHARE")
                .contentView(R.layout.pg_hutang_bayar_data_page);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Replaces the list contents with the payments stored for hutangUxid; the database is opened
     * only for the query and closed before the adapter is filled.
     */
    private void dataLoad(String hutangUxid) {
        hutangBayarAdapter.clear();

        HutangBayarDataSource hutangBayarDataSource = new HutangBayarDataSource(mContext);
        hutangBayarDataSource.open();
        LinkedList<HutangBayar> hutangBayarList = hutangBayarDataSource.listAll(hutangUxid);
        hutangBayarDataSource.close();

        for (int i=0; i<hutangBayarList.size(); i++) {
            HutangBayar hutangBayar = hutangBayarList.get(i);
            // exists and update keep one row per uxid: a second record with the same uxid
            // overwrites the first instead of adding a duplicate row.
            if (hutangBayarAdapter.exists(hutangBayar.getUxid())) {
                hutangBayarAdapter.update(hutangBayar);
            } else {
                hutangBayarAdapter.add(hutangBayar);
            }
        }
    }

    /**
     * Order matters: the payment row is deleted before totalHutangBayar runs, so the new total
     * leaves it out. With payments of 30000 and 20000, deleting the 20000 one gives 30000, which
     * setBayar writes back to the Hutang.
     */
    private void dataDelete(String hutangBayarUxid) {
        HutangBayarDataSource hutangBayarDataSource = new HutangBayarDataSource(mContext);
        hutangBayarDataSource.open();
        hutangBayarDataSource.deleteByUxid(hutangBayarUxid);
        double bayar = hutangBayarDataSource.totalHutangBayar(mHutang.getUxid());
        hutangBayarDataSource.close();

        HutangDataSource hutangDataSource = new HutangDataSource(mContext);
        hutangDataSource.open();
        hutangDataSource.setBayar(mHutang.getUxid(), bayar);
        // Reloaded from the database so share and getData show the updated paid amount and saldo.
        mHutang = hutangDataSource.infoByUxid(mHutang.getUxid());
        hutangDataSource.close();

        // Remove the cash-out entry that recorded this payment
        CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
        cashflowDataSource.open();
        // Matched by referenceUxid, which HutangBayarForm sets to the payment's uxid when it saves
        // the cash-out entry.
        cashflowDataSource.deleteByReferenceUxid(hutangBayarUxid);
        cashflowDataSource.close();

        // Rebuilds the list without the deleted payment, using the uxid of the refreshed mHutang.
        dataLoad(mHutang.getUxid());

        Toast.makeText(mContext, "Berhasil menghapus pembayaran", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the same text body as getData, without the trailing blank lines, and offers it to
     * apps that accept plain text through the system chooser.
     */
    private void share() {
        // Line width in characters for the PrintUtils layout; 32 unless a printDigit setting is
        // stored.
        int printDigit = appSettings.getInteger("printDigit", 32);
        String data = PrintUtils.center("DATA PEMBAYARAN", printDigit) + "\n";
        data += PrintUtils.center(mHutang.getSupplierRealname(), printDigit) + "\n";
        data += PrintUtils.doubleLine(printDigit) + "\n";

        data += PrintUtils.leftRight("HUTANG", StringFunc.toStrUSD(mHutang.getNilai()), printDigit) + "\n";
        data += PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mHutang.getBayar()), printDigit) + "\n";
        // A saldo of zero or below prints LUNAS in place of an amount.
        if (mHutang.getSaldo() > 0.0d) {
            data += PrintUtils.leftRight("SISA HUTANG", StringFunc.toStrUSD(mHutang.getSaldo()), printDigit) + "\n";
        } else {
            data += PrintUtils.leftRight("SISA HUTANG", "LUNAS", printDigit) + "\n";
        }
        data += PrintUtils.doubleLine(printDigit) + "\n";

        for (int i=0; i<hutangBayarAdapter.getCount(); i++) {
            HutangBayar hutangBayar = hutangBayarAdapter.getItem(i);
            if (hutangBayar.getDate().equals("JUMLAH")) {
                continue;
            }
            // Numbers come from the adapter position and are padded to two digits: position 0
            // prints 01 and position 11 prints 12; from position 99 on they grow to three digits.
            String index = String.valueOf(i + 1);
            if (index.length() < 2) {
                index = "0" + index;
            }
            data += PrintUtils.leftRight(index +" "+ TimeFunc.getDate(hutangBayar.getTimestamp()), StringFunc.toStrUSD(hutangBayar.getNilai()), printDigit) + "\n";
        }
        data += PrintUtils.doubleLine(printDigit) + "\n";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DATA PEMBAYARAN HUTANG");
        sendIntent.putExtra(Intent.EXTRA_TEXT, data);
        // createChooser asks the user to pick the target app each time.
        mContext.startActivity(Intent.createChooser(sendIntent, "SHARE"));
    }

    /**
     * Public, unlike share, but it still needs the adapter that open creates.
     */
    public void printData() {
        // The print text is handed to the printer service through settings and a broadcast
        AppSettings appSettings = new AppSettings(mContext);
        // Saved before the message is sent, so the text is already stored when the PRINT/DATA
        // message goes out.
        appSettings.saveString("PRINT_DATA", getData());

        AppMessage print = new AppMessage();
        print.setType("PRINT");
        print.setName("DATA");
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(print);
    }

    /**
     * Mirrors share line for line, so a layout change has to be made in both to keep printed and
     * shared output alike.
     */
    private String getData() {
        int printDigit = appSettings.getInteger("printDigit", 32);
        StringBuilder data = new StringBuilder();

        data.append(PrintUtils.center("DATA PEMBAYARAN", printDigit) + "\n");
        data.append(PrintUtils.center(mHutang.getSupplierRealname(), printDigit) + "\n");
        data.append(PrintUtils.doubleLine(printDigit) + "\n");

        data.append(PrintUtils.leftRight("HUTANG", StringFunc.toStrUSD(mHutang.getNilai()), printDigit) + "\n");
        data.append(PrintUtils.leftRight("TERBAYAR", StringFunc.toStrUSD(mHutang.getBayar()), printDigit) + "\n");
        if (mHutang.getSaldo() > 0.0d) {
            data.append(PrintUtils.leftRight("SISA HUTANG", StringFunc.toStrUSD(mHutang.getSaldo()), printDigit) + "\n");
        } else {
            data.append(PrintUtils.leftRight("SISA HUTANG", "LUNAS", printDigit) + "\n");
        }
        data.append(PrintUtils.doubleLine(printDigit) + "\n");

        for (int i=0; i<hutangBayarAdapter.getCount(); i++) {
            HutangBayar hutangBayar = hutangBayarAdapter.getItem(i);
            if (hutangBayar.getDate().equals("JUMLAH")) {
                continue;
            }
            String index = String.valueOf(i + 1);
            if (index.length() < 2) {
                index = "0" + index;
            }
            data.append(PrintUtils.leftRight(index +" "+ TimeFunc.getDate(hutangBayar.getTimestamp()), StringFunc.toStrUSD(hutangBayar.getNilai()), printDigit) + "\n");
        }
        data.append(PrintUtils.doubleLine(printDigit) + "\n");

        // Blank lines to feed the paper past the cutter
        data.append(PrintUtils.center(" ", printDigit) + "\n");
        data.append(PrintUtils.center(" ", printDigit) + "\n");
        data.append(PrintUtils.center(" ", printDigit) + "\n");

        return data.toString();
    }

}
