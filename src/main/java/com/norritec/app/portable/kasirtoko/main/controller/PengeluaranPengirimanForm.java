/*
 * Shows a dialog that records a shipping expense as money going out of a cashbox. open() reads the
 * logged-in operator from app settings and builds the dialog. Its onBuildDone loads every cashbox
 * into a picker list, preselects the first one, and wires up the date, detail and amount fields.
 * The instance fields hold the chosen cashbox and timestamp between the picker callbacks and the
 * save handler, so they last as long as the form object rather than a single dialog. On SIMPAN a
 * positive amount becomes one Cashflow row of type SHIPPING with flow OUT, saved through
 * CashflowDataSource before the dialog closes.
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

public class PengeluaranPengirimanForm {

    AppSettings appSettings;
    Context mContext;

    /**
     * mTimestamp is set when the form object is built, not on each open(), so reopening the same
     * instance keeps the date last picked. mDay, mMonth and mYear only seed the date picker and
     * are refreshed from mTimestamp before each use.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * Empty means no cashbox is chosen yet. The build step fills it with the first cashbox only
     * while it is still empty, so a choice made earlier on the same instance survives a reopen.
     */
    String mCashboxUxid = "";
    String mCashboxName = "";

    LinkedList<Cashbox> mCashboxList = new LinkedList<>();

    /**
     * Stays a default LoginDetail when no login is stored, and its operator values are then what
     * goes into the saved row.
     */
    LoginDetail loginDetail = new LoginDetail();

    public PengeluaranPengirimanForm(Context context) {

        mContext = context;
        appSettings = new AppSettings(mContext);

    }

    public void open() {

        // The default "false" marks a missing setting; any other value is parsed as the stored
        // login.
        String loginDetailStr = appSettings.getString("login_detail", "false");
        if(!loginDetailStr.equals("false")) {
            loginDetail = new LoginDetail(loginDetailStr);
        }

        // Views are looked up in onBuildDone, which receives the built dialog whose content is the
        // layout set on the builder below.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {


            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Cashbox List
                CashboxDataSource cashboxDs = new CashboxDataSource(mContext);
                // The cashbox list is read again each time the dialog is built, and the data
                // source is closed right after listAll, so the list is used as a snapshot.
                cashboxDs.open();
                mCashboxList = cashboxDs.listAll();
                cashboxDs.close();

                final ListViewAdapter listViewAdapter = new ListViewAdapter(mContext);
                for (int i = 0; i < mCashboxList.size(); i++) {
                    Cashbox cashbox = mCashboxList.get(i);
                    // Example: with cashboxes A and B and nothing chosen yet, A becomes the
                    // default and B is only added to the list. With no cashboxes, the uxid and
                    // name stay empty and the button keeps its layout text.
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
                // The picker opens with the current uxid. Selecting an item updates both the
                // button text and the fields that the save handler reads.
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

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date can change only through the calendar button, which keeps
                // the shown text and mTimestamp in step.
                edtCashflowDate.setEnabled(false);


                // Button Calendar
                ImageButton button = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        // Only onTimestamp is used: the picked date arrives as a timestamp, and
                        // every date field of the saved row is derived from it.
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int d, int m, int y) {
                                // Do nothing
                            }

                            @Override
                            public void onTimestamp(int tstamp) {
                                mTimestamp = tstamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });

                    }
                });
                // Operators whose date-edit right is "0" never see the calendar button, so their
                // entries keep the timestamp from when the form was created.
                if(loginDetail.getRightsDateEdit().equals("0")) {
                    button.setVisibility(View.GONE);
                }

                EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setText("Pengeluaran biaya pengiriman");


                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The watcher is attached before setText, so even the cleared starting text goes
                // through it. The save handler parses the formatted text back with strUSDToDbl.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        double value = StringFunc.strUSDToDbl(edtCashflowValue.getText().toString().trim());

                        // An amount that parses to zero or less saves nothing and leaves the
                        // dialog open without a message.
                        if(value>0) {

                            Cashflow cashflow = new Cashflow();

                            // A shipping expense only takes money out: in is 0, out and value both
                            // hold the amount, and no record is referenced.
                            cashflow.setType("SHIPPING");
                            cashflow.setFlow("OUT");
                            cashflow.setCashboxUxid(mCashboxUxid);
                            cashflow.setCashboxName(mCashboxName);
                            cashflow.setOperatorUxid(loginDetail.getOperatorUxid());
                            cashflow.setOperatorUsername(loginDetail.getOperatorUsername());
                            cashflow.setOperatorRealname(loginDetail.getOperatorRealname());
                            cashflow.setDetail(edtCashflowDetail.getText().toString().trim());
                            cashflow.setReferenceUxid("");
                            cashflow.setIn(0);
                            cashflow.setOut(value);
                            cashflow.setValue(value);

                            // Day, month, year, full date and raw timestamp all come from the one
                            // mTimestamp, so they cannot disagree.
                            cashflow.setDay(TimeFunc.getDay(mTimestamp));
                            cashflow.setMonth(TimeFunc.getMonth(mTimestamp));
                            cashflow.setYear(TimeFunc.getYear(mTimestamp));
                            cashflow.setDate(TimeFunc.getDateTime(mTimestamp));
                            cashflow.setTimestamp(mTimestamp);

                            // The data source is opened just for this save and closed right after
                            // it.
                            CashflowDataSource cashflowDataSource = new CashflowDataSource(mContext);
                            cashflowDataSource.open();
                            cashflowDataSource.save(cashflow);
                            cashflowDataSource.close();

                            // The dialog closes only after the save call returns.
                            dialog.dismiss();

                            Toast.makeText(mContext, "Pengeluaran pengiriman telah disimpan", Toast.LENGTH_LONG).show();

                        }

                    }
                });
                // BATAL closes the dialog without writing anything. The chosen cashbox and date
                // stay on the instance.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets the first keystroke replace the whole amount.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();

            }

        };

        // Title, button labels and layout are set before build. The layout must contain every id
        // looked up in onBuildDone.
        builder    .title("Pengeluaran Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_pengeluaran_pengiriman_form)
        ;

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }
}
