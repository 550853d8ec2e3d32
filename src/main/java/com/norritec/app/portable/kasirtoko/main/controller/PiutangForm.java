/*
 * Shows a dialog that records a new Piutang for one customer and, on confirm, writes both a
 * Piutang record and a matching Cashflow record for a chosen cashbox, then hands the customer back
 * through OnPiutang. open() first refreshes the login detail from AppSettings, then builds the
 * dialog; its onBuildDone loads the cashbox list, wires the cashbox picker, the date picker and
 * the input fields, and installs the save and cancel actions. The date, the selected cashbox and
 * the onProcess flag live in fields, so they are shared by every callback in one dialog and carry
 * over when open() is called again on the same instance.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.database.PiutangDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Piutang;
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

public class PiutangForm {

    Loading loading;
    AppSettings appSettings;

    /**
     * Timestamp in seconds, as the expiry math adds days times 24*3600; set when the form object
     * is created, not at each open(), so a reused form keeps the last picked date.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * These date parts are recomputed from mTimestamp right before the date picker opens, so their
     * initial values are never what the picker shows.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Empty means no cashbox chosen yet; the first listed cashbox fills it during build, and a
     * later choice survives reopening the dialog.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    /**
     * Replaced with a fresh database query every time the dialog is built.
     */
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    Context mContext;

    /**
     * Blocks a second save from repeated taps; reset at the start of each open() and never cleared
     * after saving, since the dialog is dismissed then.
     */
    boolean onProcess = false;
    /**
     * Default LoginDetail stays in use when the stored setting is missing.
     */
    LoginDetail loginDetail = new LoginDetail();

    public interface OnPiutang {
        void onFinish(Customer customer);
    }

    public PiutangForm(Context context) {
        this.mContext = context;

        loading = new Loading(mContext);
        appSettings = new AppSettings(mContext);
    }

    /**
     * Each call rebuilds the dialog from scratch and reloads the login detail, so rights and
     * operator data reflect the latest stored settings.
     */
    public void open(final Customer customer, final OnPiutang onPiutang) {
        // The literal "false" is the fallback when "login_detail" is absent, and is checked below
        // to skip parsing.
        String loginDetailString = appSettings.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            this.loginDetail = new LoginDetail(loginDetailString);
        }

        onProcess = false;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The data source is opened only for the query and closed right after, before any
                // UI wiring.
                CashboxDataSource dataSource = new CashboxDataSource(mContext);
                dataSource.open();
                mCashboxList = dataSource.listAll();
                dataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);

                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox object = mCashboxList.get(i);
                    // Only the first cashbox becomes the default, and only when nothing was chosen
                    // before; with an empty list both fields stay empty and the Cashflow is saved
                    // with an empty cashbox.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = object.getUxid();
                        mCashboxName = object.getName();
                    }

                    ListViewItem listViewItem = new ListViewItem.Builder(mContext)
                            .value(object.getUxid())
                            .title(object.getName())
                            .build();
                    listViewAdapter.add(listViewItem);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no cashbox at all the button keeps its layout text.
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }

                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select dialogSelect = new Select(mContext);
                        // The current uxid is passed so the picker can mark the present choice;
                        // the selection updates both the button and the fields that the save
                        // action reads.
                        dialogSelect.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem value) {
                                buttonCashbox.setText(value.getTitle());
                                mCashboxUxid = value.getValue().toString();
                                mCashboxName = value.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtPiutangDate = (EditText) dialog.findViewById(R.id.edtPiutangDate);
                edtPiutangDate.setText(TimeFunc.getDate(mTimestamp));
                // The date field is display-only; mTimestamp changes only through the calendar
                // callback.
                edtPiutangDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Seeding the picker from mTimestamp makes it open on the date already
                        // chosen rather than on today.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp is used; onDate is left empty, so the date
                                // parts never feed back into the fields.
                                mTimestamp = timestamp;
                                edtPiutangDate.setText(TimeFunc.getDate(mTimestamp));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {
                            }
                        });
                    }
                });

                // Operators whose date-edit right is "0" lose the calendar button and must save
                // with the form's current mTimestamp.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                // Customer name is shown read-only; the editable detail text below starts from the
                // same name.
                final EditText edtPiutangRealname = (EditText) dialog.findViewById(R.id.edtPiutangCustomerRealname);
                edtPiutangRealname.setText(customer.getRealname());
                edtPiutangRealname.setEnabled(false);
                edtPiutangRealname.setFocusable(false);

                final EditText edtPiutangDetail = (EditText) dialog.findViewById(R.id.edtPiutangDetail);
                edtPiutangDetail.setText("Piutang " + customer.getRealname());

                final EditText edtPiutangTempo = (EditText) dialog.findViewById(R.id.edtPiutangTempo);
                // Tempo defaults to 30 days.
                edtPiutangTempo.setText("30");

                final EditText edtPiutangNilai = (EditText) dialog.findViewById(R.id.edtPiutangNilai);
                // The watcher is attached before the text is cleared so that even the empty value
                // passes through its formatting.
                edtPiutangNilai.addTextChangedListener(new NumberUSDTextWatcher(edtPiutangNilai));
                edtPiutangNilai.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        double mNilai = StringFunc.strUSDToDbl(edtPiutangNilai.getText().toString().trim());
                        // A value that is not above zero makes the tap do nothing and leaves the
                        // dialog open.
                        if (mNilai > 0 && !onProcess) {
                            onProcess = true;
                            int mTempo = StringFunc.toInt(edtPiutangTempo.getText().toString().trim());
                            // Example: tempo 30 gives 30*24*3600 = 2,592,000 seconds, so expiry is
                            // mTimestamp plus 30 days; int arithmetic wraps once tempo passes
                            // 24855 days.
                            int mTempoTimestamp = mTempo * 24 * 3600;
                            int mExpiredTimestamp = mTimestamp + mTempoTimestamp;

                            Piutang piutang = new Piutang();
                            piutang.setOperatorUxid(loginDetail.getOperatorUxid());
                            piutang.setOperatorUsername(loginDetail.getOperatorUsername());
                            piutang.setOperatorRealname(loginDetail.getOperatorRealname());
                            piutang.setCustomerUxid(customer.getUxid());
                            piutang.setCustomerRealname(customer.getRealname());
                            piutang.setDetail(edtPiutangDetail.getText().toString().trim());
                            piutang.setType("PIUTANG");
                            piutang.setReferenceUxid("");
                            // A new record starts with Bayar 0 and Saldo equal to Nilai.
                            piutang.setNilai(mNilai);
                            piutang.setBayar(0.0);
                            piutang.setSaldo(mNilai);
                            piutang.setDay(TimeFunc.getDay(mTimestamp));
                            piutang.setMonth(TimeFunc.getMonth(mTimestamp));
                            piutang.setYear(TimeFunc.getYear(mTimestamp));
                            piutang.setDateStart(TimeFunc.getDateTime(mTimestamp));
                            piutang.setTimeStart(mTimestamp);
                            piutang.setDateExpired(TimeFunc.getDateTime(mExpiredTimestamp));
                            piutang.setTimeExpired(mExpiredTimestamp);

                            // The Piutang is saved first because the Cashflow below copies
                            // piutang.getUxid() as its reference, taking whatever uxid the object
                            // holds after this save.
                            PiutangDataSource piutangDataSource = new PiutangDataSource(mContext);
                            piutangDataSource.open();
                            piutangDataSource.save(piutang);
                            piutangDataSource.close();

                            // Mirrors the same value as an OUT movement from the selected cashbox,
                            // with In 0 and both Out and Value equal to the entered value, on the
                            // same timestamp as the Piutang.
                            Cashflow cashflow = new Cashflow();
                            cashflow.setType("PIUTANG");
                            cashflow.setFlow("OUT");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtPiutangDetail.getText().toString().trim());
                            cashflow.setReferenceUxid(piutang.getUxid());
                            cashflow.setIn(0.0);
                            cashflow.setOut(mNilai);
                            cashflow.setValue(mNilai);
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();

                            // The caller is notified before the dialog closes and receives the
                            // same customer object that was passed to open().
                            onPiutang.onFinish(customer);

                            dialog.dismiss();
                        }

                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without writing anything.
                        dialog.dismiss();
                    }
                });

                // Focusing the value field with select-all lets the operator type an amount
                // immediately.
                edtPiutangNilai.setSelectAllOnFocus(true);
                edtPiutangNilai.requestFocus();

            }
        };

        // The content layout must provide every view id looked up in onBuildDone.
        builder.title("Tambah Piutang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_piutang_form);

        builder.build(mContext).show();


    }


}
