/*
 * Shows a dialog that takes one payment from a customer and spreads it over that customer's open
 * piutang. open() reads the customer's piutang list and total outstanding once, then builds the
 * dialog. The dialog sets up the cashbox list, date picker and amount fields, with the amount
 * prefilled to the full total. On SIMPAN an amount no larger than that total is applied piutang by
 * piutang in list order. Each share produces a PiutangBayar row, an incoming PIUTANG_BAYAR
 * Cashflow row and an updated paid total on the piutang. The refreshed piutang records go back to
 * the caller through OnBayar.onFinish.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
import com.norritec.app.portable.kasirtoko.model.PiutangBayar;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.MyDatePicker;
import com.norritec.mymaterial.app.Select;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.util.LinkedList;

public class PiutangBayarAllForm {

    AppSettings appSettings;
    Context mContext;

    /**
     * Set at construction, so a reopened instance keeps the last picked date. The day, month and
     * year fields only seed the date picker and are recomputed from mTimestamp on each calendar
     * click.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Empty means no cashbox is chosen yet. The build step fills it with the first cashbox only
     * while it is empty, so an earlier choice on the same instance survives a reopen.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Replaced in open() when a login is stored under "login_detail"; otherwise this default
     * supplies the operator values written to each row.
     */
    LoginDetail loginDetail = new LoginDetail();

    public PiutangBayarAllForm(Context context) {

        mContext = context;
        appSettings = new AppSettings(mContext);

    }

    /**
     * customer supplies the uxid for the lookups and the realname for the title and detail text.
     * onBayar gets the updated piutang list after a save; it is not called on BATAL or on a
     * rejected amount.
     */
    public void open(final Customer customer, final OnBayar onBayar) {

        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // piutangList and totalPiutang are read once here, before the dialog exists, and are
        // captured by the handlers. Both the limit check and the spreading loop work on this
        // snapshot, not on the database at confirm time.
        final PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);

        piutangDataSource.open();

        final LinkedList<Piutang> piutangList = piutangDataSource.listAllByCustomerUxid(customer.getUxid());
        final double totalPiutang = piutangDataSource.totalPiutangCustomerUxid(customer.getUxid());

        piutangDataSource.close();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Cashbox List
                CashboxDataSource cashboxDs = new CashboxDataSource(mContext);
                // The cashbox list is reloaded each time the dialog is built and used as a
                // snapshot once the data source is closed.
                cashboxDs.open();
                mCashboxList = cashboxDs.listAll();
                cashboxDs.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build()
                    );
                }


                // Button Cashbox
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select select = new Select(mContext);
                        select.open(
                                mCashboxUxid,
                                listViewAdapter,
                                new Select.OnDialogSelect() {
                                    @Override
                                    public void onSelect(ListViewItem item) {
                                        buttonCashbox.setText(item.getTitle());
                                        mCashboxUxid = item.getValue().toString();
                                        mCashboxName = item.getTitle().toString();
                                    }
                                }
                        );
                    }
                });

                // Bayar Date
                final EditText edtBayarDate = (EditText) dialog.findViewById(R.id.edtBayarDate);
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar button, which keeps the
                // text and mTimestamp in step.
                edtBayarDate.setEnabled(false);

                // Button Calendar
                ImageButton button = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int d, int m, int y) {
                                // Do nothing
                            }

                            @Override
                            public void onTimestamp(int tstamp) {
                                mTimestamp = tstamp;
                                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });

                    }
                });
                // Operators whose date-edit right is "0" get no calendar button and keep the
                // timestamp from when the form was created.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    button.setVisibility(View.GONE);
                }

                // Shows the snapshot total as a read-only reference. It cannot be focused or
                // edited.
                final EditText edtPiutangSaldo = (EditText) dialog.findViewById(R.id.edtPiutangSaldo);
                edtPiutangSaldo.setText(StringFunc.toStrUSD(totalPiutang));
                edtPiutangSaldo.setEnabled(false);
                edtPiutangSaldo.setFocusable(false);


                final EditText edtBayarNilai = (EditText) dialog.findViewById(R.id.edtBayarNilai);
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // Prefilled with the full total, so confirming without edits pays everything. The
                // watcher is attached first, so this text is formatted too.
                edtBayarNilai.setText(StringFunc.toStrUSD(totalPiutang));

                final EditText edtDetail = (EditText) dialog.findViewById(R.id.edtDetail);
                // This text is read once per share and becomes the detail of every cash row
                // written in one confirm.
                edtDetail.setText("Pembayaran Piutang dari " + customer.getRealname());

                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        double nilaiBayar = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());

                        // Only the upper bound is checked. With a total of 500, amounts of 500 or
                        // 300 are accepted, while 600 shows the toast and keeps the dialog open.
                        // An amount of 0 or less passes, but every share in the loop is then 0 or
                        // less, so nothing is saved and onFinish gets an empty list.
                        if(totalPiutang >= nilaiBayar) {

                            // All three data sources are opened before the loop, stay open for the
                            // whole loop, and are closed together after it.
                            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                            piutangDataSource.open();

                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();

                            PiutangBayarDataSource piutangBayarDataSource = new PiutangBayarDataSource(mContext);
                            piutangBayarDataSource.open();

                            LinkedList<Piutang> piutangLikedList = new LinkedList<Piutang>();

                            for (int i = 0; i < piutangList.size(); i++) {

                                Piutang piutang = piutangList.get(i);

                                // Each piutang takes the smaller of its saldo and nilaiBayar. With
                                // 150 to apply, a saldo of 100 takes 100; with 30 to apply, it
                                // takes 30.
                                double nilaiSaldo = piutang.getSaldo();

                                if(nilaiBayar < piutang.getSaldo()){
                                    nilaiSaldo = nilaiBayar;
                                }

                                // A piutang whose share is zero or less gets no rows and is left
                                // out of the list passed to onFinish.
                                if(nilaiSaldo > 0) {

                                    // nilaiBayar is replaced with StringFunc.diKurangi of itself
                                    // and the share before the next piutang is checked, so the
                                    // rest of the loop works from this new value.
                                    nilaiBayar = StringFunc.diKurangi(nilaiBayar, nilaiSaldo);

                                    PiutangBayar piutangBayar = new PiutangBayar();

                                    piutangBayar.setNilai(nilaiSaldo);
                                    piutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                                    piutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());
                                    piutangBayar.setPiutangUxid(piutang.getUxid());
                                    piutangBayar.setDay(TimeFunc.getDay(mTimestamp));
                                    piutangBayar.setMonth(TimeFunc.getMonth(mTimestamp));
                                    piutangBayar.setYear(TimeFunc.getYear(mTimestamp));
                                    piutangBayar.setDate(TimeFunc.getDateTime(mTimestamp));
                                    piutangBayar.setTimestamp(mTimestamp);

                                    piutangBayarDataSource.save(piutangBayar);

                                    // Read after the save, so the total includes the share just
                                    // recorded. setBayar below then writes it onto the piutang.
                                    double totalPiutangDibayar = piutangBayarDataSource.totalPiutangBayar(piutang.getUxid());

                                    Cashflow cashflow = new Cashflow();

                                    // Each share gets its own incoming cash row, linked to its
                                    // PiutangBayar through the reference uxid. One confirm can
                                    // therefore write several cash rows with the same detail,
                                    // cashbox and timestamp.
                                    cashflow.setType("PIUTANG_BAYAR");
                                    cashflow.setFlow("IN");
                                    cashflow.setCashboxUxid(mCashboxUxid);
                                    cashflow.setCashboxName(mCashboxName);
                                    cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                                    cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                                    cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                                    cashflow.setDetail(edtDetail.getText().toString().trim());
                                    cashflow.setReferenceUxid(piutangBayar.getUxid());
                                    cashflow.setIn(nilaiSaldo);
                                    cashflow.setOut(0);
                                    cashflow.setValue(nilaiSaldo);

                                    cashflow.setDay(TimeFunc.getDay(mTimestamp));
                                    cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                                    cashflow.setYear(TimeFunc.getYear(mTimestamp));
                                    cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                                    cashflow.setTimestamp(mTimestamp);

                                    cashflowDataSource.save(cashflow);

                                    // The piutang is re-read after setBayar so the caller gets its
                                    // stored state after this payment, not the snapshot taken in
                                    // open().
                                    piutangDataSource.setBayar(piutang.getUxid(), totalPiutangDibayar);

                                    Piutang newPiutang = piutangDataSource.infoByUxid(piutang.getUxid());

                                    piutangLikedList.add(newPiutang);

                                }

                            }

                            piutangBayarDataSource.close();
                            cashflowDataSource.close();
                            piutangDataSource.close();

                            // The caller is notified before the dialog is dismissed.
                            onBayar.onFinish(piutangLikedList);

                            dialog.dismiss();

                        }else {
                            Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi sisa total piutang", Toast.LENGTH_LONG).show();
                        }

                    }
                });
                // BATAL closes the dialog without writing anything and without calling onBayar.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets the first keystroke replace the prefilled total.
                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();

            }

        };

        // The title names the customer. The layout must contain every id looked up in onBuildDone.
        builder    .title("Bayar Piutang dari " + customer.getRealname())
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_piutang_bayar_all_form)
        ;

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

    /**
     * Callback for the caller of open(). The list holds only the piutang that received a share, in
     * the order they were paid.
     */
    public interface OnBayar {
        public void onFinish(LinkedList<Piutang> piutangLinkedList);
    }

}
