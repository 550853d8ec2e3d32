/*
 * Records a new Hutang against a given Supplier through a dialog, and adds a matching incoming
 * Cashflow to a chosen cashbox. open reloads the login detail, builds the dialog, and onBuildDone
 * fills the cashbox list, date, supplier name, detail, tempo and nilai fields. On the positive
 * action with a nilai above zero, the Hutang is saved first and the Cashflow second, and then the
 * listener's onFinish runs and the dialog closes. The date and the chosen cashbox are kept in
 * instance fields, so calling open again on the same object starts from the previous date and
 * cashbox instead of today and the first cashbox.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.HutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Hutang;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Supplier;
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

public class HutangForm {
    Context mContext;

    AppSettings appSettings;
    LoginDetail loginDetail;

    /**
     * Captured once when the object is built; the calendar button re-derives day, month and year
     * from mTimestamp before each picker opens.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    public interface OnHutang{
        void onFinish(Supplier mSupplier);
    }

    /**
     * Empty means no cashbox chosen yet; the build step fills it with the first listed cashbox,
     * and the Select callback overwrites it.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    public HutangForm(Context mContext){
        loginDetail = new LoginDetail();
        this.mContext = mContext;
        appSettings = new AppSettings(this.mContext);
    }

    public void open(Supplier mSupplier, OnHutang listener){
        // "false" is the default when nothing is stored, so with no saved login the LoginDetail
        // from the constructor, or from an earlier open, stays in use; LoginAccountForm writes
        // this key after a successful login.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        }

        // Final copies let the anonymous listeners below read the arguments.
        final Supplier supplier = mSupplier;
        final OnHutang onHutang = listener;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                // Reloaded on every build, so cashboxes added since the last open show up in the
                // list.
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i=0; i<mCashboxList.size(); i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // Only the first cashbox fills the default, and only while no uxid is set; a
                    // choice made in an earlier open survives. With an empty list both fields stay
                    // empty, the button keeps its layout text, and the cashflow is saved with an
                    // empty cashbox.
                    if (TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    ListViewItem listViewItem = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    listViewAdapter.add(listViewItem);
                }
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current uxid is passed so the picker can mark the active cashbox;
                        // the selection updates both the button text and the uxid and name later
                        // copied into the cashflow.
                        new Select(mContext)
                                .open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                                    @Override
                                    public void onSelect(ListViewItem listViewItem) {
                                        buttonCashbox.setText(listViewItem.getTitle());
                                        mCashboxUxid = listViewItem.getValue().toString();
                                        mCashboxName = listViewItem.getTitle().toString();
                                    }
                                });
                    }
                });

                final EditText edtHutangDate = (EditText) dialog.findViewById(R.id.edtHutangDate);
                edtHutangDate.setText(TimeFunc.getDate(mTimestamp));
                // The date box is display-only; mTimestamp changes only through the calendar
                // picker.
                edtHutangDate.setEnabled(false);
                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is seeded from the current mTimestamp, not from today, so it
                        // reopens on the last chosen date.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        new MyDatePicker(mContext)
                                .open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                                    @Override
                                    public void onDate(int day, int month, int year) {

                                    }

                                    @Override
                                    public void onTimestamp(int timestamp) {
                                        mTimestamp = timestamp;
                                        edtHutangDate.setText(TimeFunc.getDate(mTimestamp));
                                    }
                                });
                    }
                });
                // A rights value of "0" hides the calendar, so the record date stays at the
                // construction-time timestamp or one picked in an earlier open.
                if (loginDetail.getRightsDateEdit().equals("0")) buttonCalendar.setVisibility(View.GONE);

                final EditText edtHutangSupplierRealname = (EditText) dialog.findViewById(R.id.edtHutangSupplierRealname);
                edtHutangSupplierRealname.setText(supplier.getRealname());
                edtHutangSupplierRealname.setEnabled(false);
                edtHutangSupplierRealname.setFocusable(false);
                final EditText edtHutangDetail = (EditText) dialog.findViewById(R.id.edtHutangDetail);
                edtHutangDetail.setText("Hutang " + supplier.getRealname());
                final EditText edtHutangTempo = (EditText) dialog.findViewById(R.id.edtHutangTempo);
                edtHutangTempo.setText("30");
                final EditText edtHutangNilai = (EditText) dialog.findViewById(R.id.edtHutangNilai);
                // The watcher formats typed input as a currency amount; strUSDToDbl on save parses
                // that text back to a double.
                edtHutangNilai.addTextChangedListener(new NumberUSDTextWatcher(edtHutangNilai));
                edtHutangNilai.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double nilai = StringFunc.strUSDToDbl(edtHutangNilai.getText().toString().trim());
                        // A nilai of zero or less, including an empty box, makes the click do
                        // nothing and leaves the dialog open.
                        if (nilai > 0) {
                            // tempo is entered in days, converted to seconds
                            int tempo = StringFunc.toInt(edtHutangTempo.getText().toString().trim()) * 86400;
                            int timestamp = mTimestamp;
                            // Example: a tempo of 30 gives 30 × 86400 = 2,592,000 seconds, so the
                            // Hutang expires 30 days after its start timestamp.
                            int timestamp_expired = mTimestamp + tempo;
                            Hutang hutang = new Hutang();
                            hutang.setOperatorUxid(loginDetail.getOperatorUxid());
                            hutang.setOperatorUsername(loginDetail.getOperatorUsername());
                            hutang.setOperatorRealname(loginDetail.getOperatorRealname());
                            hutang.setSupplierUxid(supplier.getUxid());
                            hutang.setSupplierRealname(supplier.getRealname());
                            hutang.setDetail(edtHutangDetail.getText().toString().trim());
                            hutang.setType("HUTANG");
                            hutang.setReferenceUxid("");
                            hutang.setNilai(nilai);
                            hutang.setBayar(0);
                            // A new Hutang starts unpaid: bayar is 0 and saldo equals the full
                            // nilai.
                            hutang.setSaldo(nilai);
                            hutang.setDay(TimeFunc.getDay(timestamp));
                            hutang.setMonth(TimeFunc.getMonth(timestamp));
                            hutang.setYear(TimeFunc.getYear(timestamp));
                            hutang.setDateStart(TimeFunc.getDateTime(timestamp));
                            hutang.setTimeStart(timestamp);
                            hutang.setDateExpired(TimeFunc.getDateTime(timestamp_expired));
                            hutang.setTimeExpired(timestamp_expired);
                            HutangDataSource hutangDataSource = new HutangDataSource(mContext);
                            hutangDataSource.open();
                            // The Hutang is saved before the Cashflow is built, and its uxid is
                            // read only after save has run.
                            hutangDataSource.save(hutang);
                            hutangDataSource.close();

                            Cashflow cashflow = new Cashflow();
                            cashflow.setType("HUTANG");
                            // The cashflow is an IN entry of the full nilai into the selected
                            // cashbox, dated with the same timestamp as the Hutang.
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtHutangDetail.getText().toString().trim());
                            // Links this cash entry to the Hutang it came from.
                            cashflow.setReferenceUxid(hutang.getUxid());
                            cashflow.setIn(nilai);
                            cashflow.setOut(0);
                            cashflow.setValue(nilai);
                            cashflow.setDay(TimeFunc.getDay(timestamp));
                            cashflow.setMonth(TimeFunc.getMonth(timestamp));
                            cashflow.setYear(TimeFunc.getYear(timestamp));
                            cashflow.setDate(TimeFunc.getDateTime(timestamp));
                            cashflow.setTimestamp(timestamp);
                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();


                            // The listener runs before the dialog closes and receives the same
                            // supplier that was passed to open.
                            onHutang.onFinish(supplier);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus and select-all on the amount, so typing replaces whatever is already
                // shown.
                edtHutangNilai.setSelectAllOnFocus(true);
                edtHutangNilai.requestFocus();
            }
        };
        // contentView supplies the layout whose view ids onBuildDone looks up.
        builder.title("Tambah Hutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_hutang_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
