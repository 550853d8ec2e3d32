/*
 * Records a cash-in entry through a dialog where the user picks a cashbox, a date, a description
 * and an amount, and then saves an incoming Cashflow row. open() loads the login detail from
 * AppSettings, and onBuildDone lists the cashboxes, defaulting to the first, and wires the cashbox
 * and date pickers. Both pickers update the shared mCashboxUxid, mCashboxName and mTimestamp
 * fields. On confirm, an amount above zero becomes a Cashflow of type CASHIN flowing IN, stamped
 * with the operator and chosen date, saved through CashflowDataSource, and the dialog closes with
 * a toast. An amount of zero or less saves nothing and leaves the dialog open.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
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

public class CashInForm {
    Context mContext;

    /**
     * Set when the object is created, not when open() runs, so reopening the same instance keeps
     * the earlier timestamp or the last picked date.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * These three are recomputed from mTimestamp each time the calendar opens, so their initial
     * values only matter until then.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Empty means no cashbox chosen; the fields persist across open() calls, so a later dialog
     * keeps the previous selection instead of resetting to the first cashbox.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Stays a default LoginDetail when no login detail is stored, and operator fields are then
     * taken from it.
     */
    LoginDetail loginDetail = new LoginDetail();
    AppSettings appSettings;

    public CashInForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open()
    {
        // "false" is the fallback returned when the setting is missing, so a string compare
        // detects that case.
        String strLoginDetail = appSettings.getString("login_detail","false");
        if(!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);
                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();
                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox entry = mCashboxList.get(i);
                    // Default to the first cashbox when none is chosen yet
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = entry.getUxid();
                        mCashboxName = entry.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                        .value(entry.getUxid())
                        .title(entry.getName())
                        .build());
                }
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no cashboxes the button keeps its layout text and mCashboxUxid stays empty,
                // and that empty value is what confirm saves.
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select select = new Select(mContext);
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem item) {
                                buttonCashbox.setText(item.getTitle());
                                // The picked item's value and title become the uxid and name
                                // written into the cashflow on save.
                                mCashboxUxid = item.getValue().toString();
                                mCashboxName = item.getTitle().toString();
                            }
                        });
                    }
                });
                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // The date field cannot be typed into; it changes only through the calendar button
                // below.
                edtCashflowDate.setEnabled(false);
                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is seeded from the current mTimestamp, so reopening it shows
                        // the date picked last.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp callback is used; onDate is left empty, and
                                // mTimestamp alone drives the saved date fields.
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {

                            }
                        });
                    }
                });
                // Without the date-edit right the calendar is hidden, so the entry is saved with
                // the timestamp from when this object was created.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }
                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                // The prefill ends with a space so the user can append text; trimming on save
                // means an untouched field is stored as "Pemasukan" with no trailing space.
                edtCashflowDetail.setText("Pemasukan ");
                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // Attaching the watcher before setText lets it handle the initial empty value too.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double cashflow_value = StringFunc.strUSDToDbl(edtCashflowValue.getText().toString().trim());
                        // Unlike the shipping and tax forms, zero is rejected here, so an entry
                        // needs an amount above zero.
                        if (cashflow_value > 0) {
                            Cashflow add = new Cashflow();
                            add.setType("CASHIN");
                            add.setFlow("IN");
                            add.setCashboxUxid(mCashboxUxid);
                            add.setCashboxName(mCashboxName);
                            add.setOperatorUxid(loginDetail.getOperatorUxid());
                            add.setOperatorUsername(loginDetail.getOperatorUsername());
                            add.setOperatorRealname(loginDetail.getOperatorRealname());
                            add.setDetail(edtCashflowDetail.getText().toString().trim());
                            // An empty reference marks the entry as not tied to any other record.
                            add.setReferenceUxid("");
                            // Cash-in fills only the incoming side: in and value both equal the
                            // amount and out is 0, for example in 50000, out 0, value 50000.
                            add.setIn(cashflow_value);
                            add.setOut(0);
                            add.setValue(cashflow_value);
                            // Day, month, year, date and timestamp all come from the same
                            // mTimestamp, so the stored parts always agree with each other.
                            add.setDay(TimeFunc.getDay(mTimestamp));
                            add.setMonth(TimeFunc.getMonth(mTimestamp));
                            add.setYear(TimeFunc.getYear(mTimestamp));
                            add.setDate(TimeFunc.getDateTime(mTimestamp));
                            add.setTimestamp(mTimestamp);
                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(add);
                            cashflowDataSource.close();

                            // The toast is shown only after the row has been saved and the dialog
                            // dismissed.
                            dialog.dismiss();
                            Toast.makeText(mContext, "Berhasil menyimpan pemasukan", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Focus goes to the amount, and selecting all on focus lets the user type over it
                // directly.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };
        builder.title("Pemasukan").positiveAction("SIMPAN").negativeAction("BATAL");
        builder.contentView(R.layout.frm_cash_in_form).build(mContext).show();
    }
}
