/*
 * Shows a dialog that records one cash-out entry. It loads every cashbox into a pick list,
 * preselects the first one, and lets the user change the cashbox and, when rights allow, the date,
 * then type a detail and an amount. On save it builds an OUT cashflow record and writes it through
 * CashflowDataSource. The fields hold the state the listeners share: mTimestamp drives the shown
 * date and every date field of the record, and mCashboxUxid and mCashboxName hold the current
 * pick. open() can be called more than once on the same instance, and the fields keep their values
 * between calls.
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

public class CashOutForm {
    /**
     * Set when the form is constructed and changed only by the date picker, so an unpicked entry
     * is dated at construction time, not at the time of saving.
     */
    int mTimestamp  = TimeFunc.getTimestamp();
    /**
     * mDay, mMonth and mYear are recomputed from mTimestamp just before the picker opens, so these
     * starting values are only placeholders.
     */
    int mDay        = TimeFunc.getDayInt();
    int mMonth      = TimeFunc.getMonthIdx();
    int mYear       = TimeFunc.getYearInt();

    /**
     * Empty until open() fills it with the first listed cashbox. Because it is never reset, a
     * second open() on the same instance keeps the last pick instead of the first cashbox.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    LoginDetail loginDetail = new LoginDetail();

    Context mContext;
    AppSettings appSettings;

    public CashOutForm(Context ctx) {
        mContext = ctx;
        appSettings = new AppSettings(mContext);
    }

    public void open() {
        // "false" is the default when no login detail is stored; in that case loginDetail stays
        // the default-constructed object.
        String jsonDetail = appSettings.getString("login_detail", "false");
        if(!jsonDetail.equals("false")) {
            loginDetail = new LoginDetail(jsonDetail);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                // The cashbox list is read fresh from the database each time the dialog is built.
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();
                ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for(int i=0; i < mCashboxList.size(); i++) {
                    Cashbox tCashbox = mCashboxList.get(i);
                    // Only the first cashbox fills an empty selection. With no cashboxes the
                    // selection stays empty, the button keeps its layout text, and a save writes
                    // empty cashbox uxid and name.
                    if(TextUtils.isEmpty(mCashboxUxid)) {
                        mCashboxUxid = tCashbox.getUxid();
                        mCashboxName = tCashbox.getName();
                    }
                    ListViewItem listViewItem = new ListViewItem.Builder(mContext)
                            .value(tCashbox.getUxid())
                            .title(tCashbox.getName())
                            .build();
                    listViewAdapter.add(listViewItem);
                }

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)) {
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select select = new Select(mContext);
                        // Passes the current uxid along with the adapter built above, so the pick
                        // list opens against the present choice.
                        select.open(mCashboxUxid, listViewAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem listViewItem) {
                                buttonCashbox.setText(listViewItem.getTitle());
                                // The item value is the uxid set through .value() when the adapter
                                // was filled, so the uxid and name stay paired.
                                mCashboxUxid = listViewItem.getValue().toString();
                                mCashboxName = listViewItem.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so that the date can change only through the calendar button and always
                // matches mTimestamp.
                edtCashflowDate.setEnabled(false);


                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDay    = TimeFunc.getDayInt(mTimestamp);
                        mMonth  = TimeFunc.getMonthIdx(mTimestamp);
                        mYear   = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp is acted on; storing the picked timestamp here
                                // is what makes the save use the new date.
                                mTimestamp  = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {

                            }
                        });
                    }
                });
                // When the date-edit right is "0", the calendar is hidden and the entry keeps the
                // construction-time date.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Pengeluaran ");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher formats the amount as it is typed; strUSDToDbl turns that formatted
                // text back into a number on save.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strValue = edtCashflowValue.getText().toString().trim();
                        double tValue = StringFunc.strUSDToDbl(strValue);
                        // An amount of zero or less does nothing: no record is written, no message
                        // is shown, and the dialog stays open.
                        if(tValue > 0) {
                            // create cashflow
                            Cashflow cashflow = new Cashflow();
                            // The record is marked as an outflow. For example, an amount parsed as
                            // 1500.0 is stored as out 1500.0, value 1500.0 and in 0.0.
                            cashflow.setType("CASHOUT");
                            cashflow.setFlow("OUT");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtCashflowDetail.getText().toString().trim());
                            cashflow.setReferenceUxid("");
                            cashflow.setIn(0.0);
                            cashflow.setOut(tValue);
                            cashflow.setValue(tValue);
                            // Day, month, year, date string and timestamp all come from the same
                            // mTimestamp, so they cannot disagree.
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            // The data source is opened and closed around this single save.
                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();

                            // The dialog is dismissed and the confirmation shown only after save()
                            // returns.
                            dialog.dismiss();
                            Toast.makeText(mContext, "Berhasil menyimpan pengeluaran", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Puts the cursor in the empty amount field with select-all, so typing replaces
                // any text.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };
        builder.title("Pengeluaran")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_cash_out_form);
        // The layout set above is the one whose views onBuildDone looks up by id.
        builder.build(mContext).show();
    }

}
