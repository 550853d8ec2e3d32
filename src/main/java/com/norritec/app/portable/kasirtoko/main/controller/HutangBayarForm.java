/*
 * Opens a dialog that records one payment against a Hutang: the operator picks a cashbox and a
 * date, enters an amount up to the current saldo, and saves. Saving writes a HutangBayar, then a
 * cashflow OUT entry tied to it by referenceUxid, then recomputes the Hutang's paid total and
 * passes the reloaded Hutang to OnBayar.onFinish before dismissing. Cashbox choice, date and the
 * onProcess guard are fields of the instance: open resets onProcess, but the cashbox and date
 * picked in one open carry over into the next open of the same form.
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
import com.norritec.app.portable.kasirtoko.database.HutangBayarDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.HutangBayar;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.ListViewAdapter;
import com.norritec.mymaterial.app.ListViewItem;
import com.norritec.mymaterial.app.Loading;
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

public class HutangBayarForm {

    /**
     * Receives the Hutang as reloaded after the payment, so the caller gets the new paid total
     * rather than the object it passed in.
     */
    public interface OnBayar {
        void onFinish(Hutang hutang);
    }

    Context mContext;
    Loading loading;
    AppSettings appSettings;
    /**
     * Set once at construction, so a reused form defaults to its creation time or the last picked
     * date, not to the moment it is reopened.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Day, month index and year handed to the date picker; they are recomputed from mTimestamp on
     * each calendar click.
     */
    int mDay  = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();
    /**
     * Empty until onBuildDone picks the first cashbox; it is kept across opens, so an earlier
     * selection is not overwritten by that default.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    /**
     * Set when saving starts so a second tap on SIMPAN cannot save the payment twice; open resets
     * it.
     */
    boolean onProcess = false;
    LoginDetail loginDetail = new LoginDetail();

    public HutangBayarForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    public void open(final Hutang hutang, final OnBayar onBayar) {
        // As in the data page, "false" marks a missing login_detail, and the empty LoginDetail
        // then supplies the rights and operator fields.
        String loginDataResponse = appSettings.getString("login_detail", "false");
        if (!loginDataResponse.equals("false")) {
            loginDetail = new LoginDetail(loginDataResponse);
        }

        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                // Cashboxes are read each time the dialog is built, so newly added ones show up in
                // the select list.
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);

                    // Default to the first cashbox when none is selected yet
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }

                    // Each item's value is the cashbox uxid and its title is the name; onSelect
                    // reads both back into the fields.
                    ListViewItem item = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(item);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no cashboxes the name stays empty and the button keeps its layout text.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Select sel = new Select(mContext);
                        sel.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());

                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtBayarDate = (EditText) dialog.findViewById(R.id.edtBayarDate);
                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date can change only through the calendar button.
                edtBayarDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recomputed from mTimestamp so the picker opens on the date currently
                        // shown, including one picked earlier.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp is acted on; this stored timestamp drives both
                                // the shown date and every date field written on save.
                                mTimestamp = timestamp;
                                edtBayarDate.setText(TimeFunc.getDate(mTimestamp));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {

                            }
                        });
                    }
                });
                // Operators without date-edit rights cannot change the payment date
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                EditText edtHutangSaldo = (EditText) dialog.findViewById(R.id.edtHutangSaldo);
                edtHutangSaldo.setText(StringFunc.toStrUSD(hutang.getSaldo()));
                edtHutangSaldo.setEnabled(false);
                edtHutangSaldo.setFocusable(false);

                final EditText edtBayarNilai = (EditText) dialog.findViewById(R.id.edtBayarNilai);
                // The watcher is attached before setText, so the prefilled saldo gets the same
                // formatting as typed input; strUSDToDbl turns it back into a number on save.
                edtBayarNilai.addTextChangedListener(new NumberUSDTextWatcher(edtBayarNilai));
                // Prefilled with the full saldo, so saving without editing pays the Hutang off.
                edtBayarNilai.setText(StringFunc.toStrUSD(hutang.getSaldo()));

                final EditText edtDetail = (EditText) dialog.findViewById(R.id.edtDetail);
                // Default text for the cashflow detail; the operator may edit it, and it is stored
                // trimmed.
                edtDetail.setText("Pembayaran Hutang ke "+ hutang.getSupplierRealname());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns at once while a save is running or after one has finished.
                        if (onProcess) {
                            return;
                        }
                        double nilai = StringFunc.strUSDToDbl(edtBayarNilai.getText().toString().trim());
                        // The amount may equal but not exceed the saldo captured when the form
                        // opened. With a saldo of 50000, 50000 is accepted and 50001 is rejected.
                        // A zero amount is refused.
                        if (nilai <= 0) {
                            Toast.makeText(mContext, "Nilai pembayaran harus lebih dari nol", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (hutang.getSaldo() >= nilai) {
                            onProcess = true;

                            // Day, month, year, date and timestamp all come from mTimestamp, so a
                            // back-dated payment is filed under the picked date.
                            HutangBayar hutangBayar = new HutangBayar();
                            hutangBayar.setNilai(nilai);

                            hutangBayar.setOperatorUxid(loginDetail.getOperatorUxid());
                            hutangBayar.setOperatorUsername(loginDetail.getOperatorUsername());

                            hutangBayar.setHutangUxid(hutang.getUxid());
                            hutangBayar.setDay(TimeFunc.getDay(mTimestamp));
                            hutangBayar.setMonth(TimeFunc.getMonth(mTimestamp));
                            hutangBayar.setYear(TimeFunc.getYear(mTimestamp));
                            hutangBayar.setDate(TimeFunc.getDateTime(mTimestamp));
                            hutangBayar.setTimestamp(mTimestamp);

                            HutangBayarDataSource hutangBayarDataSource = new HutangBayarDataSource(mContext);
                            hutangBayarDataSource.open();
                            hutangBayarDataSource.save(hutangBayar);
                            // Read after save, so the total includes the new payment: with 30000
                            // paid earlier and 20000 now, it returns 50000.
                            double bayar = hutangBayarDataSource.totalHutangBayar(hutang.getUxid());
                            hutangBayarDataSource.close();

                            Cashflow cashflow = new Cashflow();
                            cashflow.setType("HUTANG_BAYAR");
                            cashflow.setFlow("OUT");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtDetail.getText().toString().trim());
                            // Links the cash-out to the payment; HutangBayarDataPage.dataDelete
                            // removes cashflow rows by this reference when the payment is deleted.
                            cashflow.setReferenceUxid(hutangBayar.getUxid());
                            // A payment only moves money out: in is 0, and out and value both hold
                            // the amount.
                            cashflow.setIn(0.0d);
                            cashflow.setOut(nilai);
                            cashflow.setValue(nilai);
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();

                            HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                            hutangDataSource.open();
                            // The summed total replaces the Hutang's paid amount instead of being
                            // added to it, so the figure matches the saved payments.
                            hutangDataSource.setBayar(hutang.getUxid(), bayar);
                            Hutang hutangNew = hutangDataSource.infoByUxid(hutang.getUxid());
                            hutangDataSource.close();

                            // onFinish runs before dismiss and receives the freshly read Hutang.
                            onBayar.onFinish(hutangNew);
                            dialog.dismiss();
                        } else {
                            // When the amount is above the saldo nothing is saved and onProcess
                            // stays false, so the operator can correct the amount and try again.
                            Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi sisa hutang", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus makes typing replace the prefilled saldo instead of
                // appending to it.
                edtBayarNilai.setSelectAllOnFocus(true);
                edtBayarNilai.requestFocus();
            }

        };

        builder.title("Bayar Hutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_hutang_bayar_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
