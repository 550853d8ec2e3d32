/*
 * Shows a dialog that moves an amount from one cashbox to another by writing two Cashflow rows: an
 * OUT on the source and an IN on the destination. open() loads the stored login. onBuildDone then
 * lists all cashboxes, picks a default source and destination, and wires two selectors, a date
 * picker, the detail and amount fields, and the save and cancel buttons. Source, destination and
 * mTimestamp are fields shared by the nested listeners and kept across calls to open() on the same
 * instance. A save needs a positive amount and two different cashboxes.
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
 * Pemindahan Saldo (BALANCE TRANSFER)
 */
public class BalanceTransferForm {

    Context mContext;

    AppSettings appSettings;

    /**
     * Set once when the object is constructed; both rows take their date from it unless the
     * calendar picker replaces it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Default date parts; the calendar click recomputes all three from mTimestamp before they are
     * passed to the picker.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Cashbox 1 is the source and gets the OUT row; cashbox 2 is the destination and gets the IN
     * row. Both stay set across later open() calls on the same object.
     */
    String mCashbox1Uxid = "";
    String mCashbox1Name = "";
    String mCashbox2Uxid = "";
    String mCashbox2Name = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * An empty default, replaced in open() whenever the stored setting is not the literal "false".
     */
    LoginDetail loginDetail = new LoginDetail();

    public BalanceTransferForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open() {
        // "false" is both the fallback for a missing setting and the marker for "no saved login".
        String strLogin = appSettings.getString("login_detail", "false");
        if(!strLogin.equals("false")) {
            loginDetail = new LoginDetail(strLogin);
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);

                // Opened and closed around listAll(), so every build of the dialog reads the
                // current cashboxes.
                CashboxDataSource cashboxSource = new CashboxDataSource(mContext);
                cashboxSource.open();
                mCashboxList = cashboxSource.listAll();
                cashboxSource.close();

                final ListViewAdapter cashboxAdapter = new ListViewAdapter(mContext);
                for (int ii=0; ii < mCashboxList.size(); ii++) {
                    Cashbox cashbox = mCashboxList.get(ii);
                    // The first cashbox becomes both source and destination when no source is set
                    // yet.
                    if (TextUtils.isEmpty(mCashbox1Uxid)) {
                        mCashbox1Uxid = cashbox.getUxid();
                        mCashbox1Name = cashbox.getName();
                        mCashbox2Uxid = cashbox.getUxid();
                        mCashbox2Name = cashbox.getName();
                    }
                    // While the two still match, each following cashbox becomes the destination.
                    // With cashboxes A, B, C: A sets both to A and this check sets the destination
                    // to A again; B then makes the destination B; at C they differ, so nothing
                    // changes and the result is A to B. With only one cashbox, the two stay equal
                    // and a save is refused.
                    if (mCashbox1Uxid.equals(mCashbox2Uxid)) {
                        mCashbox2Uxid = cashbox.getUxid();
                        mCashbox2Name = cashbox.getName();
                    }
                    ListViewItem item = new ListViewItem.Builder(mContext)
                            .value(cashbox.getUxid())
                            .title(cashbox.getName())
                            .build();
                    cashboxAdapter.add(item);
                }

                final Button buttonCashbox1 = (Button) dialog.findViewById(R.id.buttonCashbox1);
                if (!TextUtils.isEmpty(mCashbox1Name)) {
                    buttonCashbox1.setText(mCashbox1Name);
                }
                buttonCashbox1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select cashboxSelect = new Select(mContext);
                        // Both selectors share one adapter; each passes its own current uxid and
                        // updates only its own button and pair of fields.
                        cashboxSelect.open(mCashbox1Uxid, cashboxAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem item) {
                                buttonCashbox1.setText(item.getTitle());
                                mCashbox1Uxid = item.getValue().toString();
                                mCashbox1Name = item.getTitle().toString();
                            }
                        });
                    }
                });

                // The destination button follows the same pattern as the source button but writes
                // only the cashbox 2 fields.
                final Button buttonCashbox2 = (Button) dialog.findViewById(R.id.buttonCashbox2);
                if (!TextUtils.isEmpty(mCashbox2Name)) {
                    buttonCashbox2.setText(mCashbox2Name);
                }
                buttonCashbox2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Select cashboxSelect = new Select(mContext);
                        cashboxSelect.open(mCashbox2Uxid, cashboxAdapter, new Select.OnDialogSelect() {
                            @Override
                            public void onSelect(ListViewItem item) {
                                buttonCashbox2.setText(item.getTitle());
                                mCashbox2Uxid = item.getValue().toString();
                                mCashbox2Name = item.getTitle().toString();
                            }
                        });
                    }
                });

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar picker.
                edtCashflowDate.setEnabled(false);
                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-derived from mTimestamp so the picker opens on the date currently
                        // shown.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            // Only the timestamp form of the picker result is used; onDate is left
                            // empty.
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
                // A rights value of "0" hides the calendar button, so both rows keep the timestamp
                // taken at construction.
                if (loginDetail.getRightsDateEdit().equals("0")) {
                    buttonCalendar.setVisibility(View.GONE);
                }

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Pemindahan saldo");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher formats the typed amount; the save handler parses it back with
                // strUSDToDbl.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strValue = edtCashflowValue.getText().toString().trim();
                        double dblValue = StringFunc.strUSDToDbl(strValue);
                        // A non-positive parsed amount makes the click do nothing, with no
                        // message.
                        if (dblValue > 0) {
                            // The cashboxes are compared by uxid. Equal cashboxes show a warning
                            // toast and keep the dialog open without writing anything.
                            if (!mCashbox1Uxid.equals(mCashbox2Uxid)) {
                                Cashflow cashflowOut = new Cashflow();
                                // Both rows carry the type TRANSFER and the same amount in value.
                                // The OUT row puts the amount in out and sets in to 0.
                                cashflowOut.setType("TRANSFER");
                                cashflowOut.setFlow("OUT");
                                cashflowOut.setCashboxUxid(mCashbox1Uxid);
                                cashflowOut.setCashboxName(mCashbox1Name);
                                cashflowOut.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflowOut.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflowOut.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflowOut.setDetail(edtCashflowDetail.getText().toString().trim());

                                // Neither row stores a reference to the other; both reference
                                // fields are left empty.
                                cashflowOut.setReferenceUxid("");

                                cashflowOut.setIn(0);
                                cashflowOut.setOut(dblValue);
                                cashflowOut.setValue(dblValue);

                                // Both rows take their day, month, year, date and timestamp from
                                // the same mTimestamp, so the pair always carries identical dates.
                                cashflowOut.setDay(TimeFunc.getDay(mTimestamp));
                                cashflowOut.setMonth(TimeFunc.getMonth(mTimestamp));
                                cashflowOut.setYear(TimeFunc.getYear(mTimestamp));
                                cashflowOut.setDate(TimeFunc.getDateTime(mTimestamp));
                                cashflowOut.setTimestamp(mTimestamp);

                                // The IN row mirrors the OUT row, but with the destination cashbox
                                // and the amount moved from out to in.
                                Cashflow cashflowIn = new Cashflow();
                                cashflowIn.setType("TRANSFER");
                                cashflowIn.setFlow("IN");
                                cashflowIn.setCashboxUxid(mCashbox2Uxid);
                                cashflowIn.setCashboxName(mCashbox2Name);
                                cashflowIn.setOperatorUxid(loginDetail.getOperatorUxid());
                                cashflowIn.setOperatorUsername(loginDetail.getOperatorUsername());
                                cashflowIn.setOperatorRealname(loginDetail.getOperatorRealname());
                                cashflowIn.setDetail(edtCashflowDetail.getText().toString().trim());

                                cashflowIn.setReferenceUxid("");

                                cashflowIn.setIn(dblValue);
                                cashflowIn.setOut(0);
                                cashflowIn.setValue(dblValue);

                                cashflowIn.setDay(TimeFunc.getDay(mTimestamp));
                                cashflowIn.setMonth(TimeFunc.getMonth(mTimestamp));
                                cashflowIn.setYear(TimeFunc.getYear(mTimestamp));
                                cashflowIn.setDate(TimeFunc.getDateTime(mTimestamp));
                                cashflowIn.setTimestamp(mTimestamp);

                                // Both rows are saved through one open data source, OUT first and
                                // then IN. The dialog closes only after both save calls return.
                                CashflowDataSource cashflowSource = new CashflowDataSource(mContext);
                                cashflowSource.open();
                                cashflowSource.save(cashflowOut);
                                cashflowSource.save(cashflowIn);
                                cashflowSource.close();

                                dialog.dismiss();

                                Toast.makeText(mContext, "Pemindahan saldo telah disimpan",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, "Cashbox tidak boleh sama",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Set before requestFocus so the initial focus selects the field's whole content.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // The layout must contain buttonCashbox1, buttonCashbox2, edtCashflowDate, buttonCalendar,
        // edtCashflowDetail and edtCashflowValue, which onBuildDone looks up by id.
        builder.title("Pemindahan Saldo")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_balance_transfer_form);

        Dialog dlg = builder.build(mContext);
        dlg.show();
    }

}
