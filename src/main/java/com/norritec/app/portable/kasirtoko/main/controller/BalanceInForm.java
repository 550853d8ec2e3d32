/*
 * Shows a dialog that records money added to a cashbox. It loads the cashboxes from the database,
 * lets the user pick one and a date, and on the positive action saves a Cashflow of type BALANCE
 * with flow IN. open() first loads the login detail, which supplies the operator fields of the
 * record and the right that decides whether the date can be changed. The picker callbacks write
 * the selected cashbox and the timestamp into fields that the save handler reads. A record is
 * saved only when the entered amount is greater than zero.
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
 * Fields persist across open() calls on the same instance, so a cashbox chosen earlier stays
 * selected the next time.
 */
public class BalanceInForm {
    LoginDetail loginDetail = new LoginDetail();
    Context mContext;
    AppSettings appSettings;
    LinkedList<Cashbox> mCashboxList = new LinkedList<>();
    /**
     * Empty means no cashbox is chosen yet; the loading loop uses that to default to the first
     * cashbox.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";
    /**
     * Set once when the form object is created, so the default date is construction time, not the
     * time open() runs.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * These date parts are refreshed from mTimestamp just before the picker opens, so their
     * initial values are never used by this class.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    public interface OnCashflow{
        void onFinish();
    }

    public BalanceInForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(){

        // "false" is the default that marks no saved login detail; the default LoginDetail is kept
        // then.
        final String strLoginDetail = appSettings.getString("login_detail", "false");
        if(!strLoginDetail.equals("false")){
            loginDetail = new LoginDetail(strLoginDetail);
        }

        Dialog.Builder builder;
        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                // The connection is opened only for the list read and closed right after, before
                // any view work.
                final CashboxDataSource cashboxDataSource = new CashboxDataSource(mContext);
                cashboxDataSource.open();
                mCashboxList = cashboxDataSource.listAll();
                cashboxDataSource.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++){
                    Cashbox cashbox = mCashboxList.get(i);
                    // Only the first cashbox fills an empty selection. With an empty list the
                    // selection stays blank, and a saved record gets an empty cashbox uxid and
                    // name.
                    if(TextUtils.isEmpty(mCashboxUxid)){
                        mCashboxUxid = cashbox.getUxid();
                        mCashboxName = cashbox.getName();
                    }
                    listViewAdapter.add(new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build()
                    );
                }
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // The button keeps its layout text when no cashbox is selected.
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current uxid preselects the list entry. The callback stores the item
                        // value as uxid and its title as name, the pair later copied into the
                        // record.
                        new Select(mContext).open(
                                mCashboxUxid,
                                listViewAdapter,
                                new Select.OnDialogSelect(){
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

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // The date field is disabled, so the date changes only through the calendar
                // picker.
                edtCashflowDate.setEnabled(false);

                final ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker is seeded from the current mTimestamp, so reopening it starts
                        // at the last chosen date.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        new MyDatePicker(mContext).open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int mYear, int mMonth, int mDay) {

                            }
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only this callback changes the date. It drives both the shown
                                // date and every date field of the saved record.
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });
                // A date-edit right of "0" hides the calendar, so the record keeps mTimestamp from
                // construction.
                if(loginDetail.getRightsDateEdit().equals("0")){
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Penambahan saldo");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher formats what is typed as a currency amount, and the save handler
                // reads it back with strUSDToDbl.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // When the parsed amount is not above zero, nothing is saved, no message
                        // appears, and the dialog stays open.
                        double valueCashflow = StringFunc.strUSDToDbl(edtCashflowValue.getText().toString().trim());
                        if(valueCashflow > 0) {
                            Cashflow cashflow = new Cashflow();
                            cashflow.setType("BALANCE");
                            cashflow.setFlow("IN");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtCashflowDetail.getText().toString().trim());
                            cashflow.setReferenceUxid("");
                            // An IN record puts the amount in both in and value, with out set to
                            // 0.
                            cashflow.setIn(valueCashflow);
                            cashflow.setOut(0);
                            cashflow.setValue(valueCashflow);
                            // Day, month, year and date all come from the same mTimestamp, so they
                            // always agree with the stored timestamp.
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            // A fresh data source is opened and closed around this single save.
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();

                            dialog.dismiss();
                            Toast.makeText(mContext, "Penambahan saldo telah disimpan", Toast.LENGTH_LONG).show();
                        }

                    }

                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Focus is requested last, after all wiring, so the amount field is active when
                // the dialog appears. Select-all on focus makes a later refocus replace the whole
                // amount.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
                //@end onBuildDone
        };

        // The layout supplies every id used in onBuildDone; building runs onBuildDone before the
        // dialog is shown.
        builder.title("Penambahan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_balance_in_form);

        builder.build(mContext).show();

    }//@end open

}
