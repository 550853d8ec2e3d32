/*
 * Shows a dialog that records money taken out of one cashbox as a single Cashflow row. open()
 * reads the stored login into loginDetail and then builds the dialog. Its onBuildDone loads the
 * cashboxes for the picker, fills the date, detail and amount fields, and wires the save and
 * cancel buttons. The chosen cashbox and mTimestamp are fields shared by the nested listeners, so
 * the save writes whatever the picker or date dialog last set. Those fields keep their values
 * between calls to open() on the same instance.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CashboxDataSource;
import com.norritec.app.portable.kasirtoko.database.CashflowDataSource;
import com.norritec.app.portable.kasirtoko.model.Cashbox;
import com.norritec.app.portable.kasirtoko.model.Cashflow;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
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

/**
 * Pengurangan Saldo (BALANCE OUT)
 */
public class BalanceOutForm {

    Context mContext;

    AppSettings appSettings;

    /**
     * Set once when the object is constructed, not each time open() runs; it becomes the record's
     * date unless the calendar picker replaces it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Default date parts; the calendar click recomputes all three from mTimestamp before opening
     * the picker, so these start values are not what the picker receives.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * The selected cashbox. It is filled only while empty, so a later open() on the same object
     * keeps the last choice instead of resetting to the first cashbox.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * An empty default, kept when no login is stored; open() replaces it whenever the setting
     * holds anything other than the literal "false".
     */
    LoginDetail loginDetail = new LoginDetail();

    public BalanceOutForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open() {
        // The setting falls back to "false" when absent, and that value is treated as "no saved
        // login".
        String strLogin = appSettings.getString("login_detail", "false");
        if(!strLogin.equals("false")) {
            loginDetail = new LoginDetail(strLogin);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                // Opened and closed around the single listAll() call, so the list is reloaded each
                // time the dialog is built.
                CashboxDataSource cashboxSource = new CashboxDataSource(mContext);
                cashboxSource.open();
                mCashboxList = cashboxSource.listAll();
                cashboxSource.close();

                final ListViewAdapter cashboxAdapter = new ListViewAdapter(mContext);
                for (int ii=0; ii < mCashboxList.size(); ii++) {
                    Cashbox cashbox = mCashboxList.get(ii);
                    // The first cashbox in list order becomes the default only if none is chosen
                    // yet. With no cashboxes, both fields stay empty and the button keeps its
                    // layout text.
                    if (TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    // The item value holds the uxid and the title holds the name; the select
                    // callback reads both back with toString().
                    ListViewItem item = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    cashboxAdapter.add(item);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select cashboxSelect = new Select(mContext);
                        // The current uxid is passed so the selector opens on it; a pick updates
                        // the button text and both fields together.
                        cashboxSelect.open(mCashboxUxid, cashboxAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem item) {
                                buttonCashbox.setText(item.getTitle());
                                mCashboxUxid = item.getValue().toString();
                                mCashboxName = item.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date can change only through the calendar picker.
                edtCashflowDate.setEnabled(false);
                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-derived from mTimestamp so the picker opens on the date now shown,
                        // including one chosen earlier.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                            @Override
                            public void onDate(int d, int m, int y) { }
                        });
                    }
                });
                // A rights value of "0" hides the calendar button, so the record keeps the
                // timestamp taken at construction.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Pengurangan saldo");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher formats the typed text; the save handler parses that text back with
                // strUSDToDbl.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strValue = edtCashflowValue.getText().toString().trim();
                        double dblValue = StringFunc.strUSDToDbl(strValue);
                        // Only a positive amount is saved; any other result leaves the dialog open
                        // and shows no message.
                        if (dblValue > 0) {
                            Cashflow cashflow = new Cashflow();
                            // A BALANCE/OUT row puts the amount in both out and value, with in set
                            // to 0. Day, month, year and date are all derived from the same
                            // mTimestamp, so they always agree.
                            cashflow.setType("BALANCE");
                            cashflow.setFlow("OUT");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtCashflowDetail.getText().toString().trim());

                            // A plain balance reduction has no linked record, so the reference is
                            // left empty.
                            cashflow.setReferenceUxid("");

                            cashflow.setIn(0);
                            cashflow.setOut(dblValue);
                            cashflow.setValue(dblValue);

                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            // The data source is opened just for this save and closed right after.
                            // The dialog is dismissed and the toast shown only after save returns.
                            CashflowDataSource cashflowSource = new CashflowDataSource(mContext);
                            cashflowSource.open();
                            cashflowSource.save(cashflow);
                            cashflowSource.close();

                            dialog.dismiss();

                            Toast.makeText(mContext, "Pengurangan saldo telah disimpan",
                                    Toast.LENGTH_LONG).show();

                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Set before requestFocus so that the focus the field receives already selects its
                // whole content.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // The layout must contain buttonCashbox, edtCashflowDate, buttonCalendar,
        // edtCashflowDetail and edtCashflowValue, since onBuildDone looks each one up by id.
        builder.title("Pengurangan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_balance_out_form);

        Dialog dlg = builder.build(mContext);
        dlg.show();
    }

}
