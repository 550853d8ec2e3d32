/*
 * Shows dialogs that create an operator, change an existing operator's name and rights, or reset
 * an operator's password, and stores the result through OperatorDataSource. Each public method
 * first puts its target operator in the shared mOperator field. It then builds a SimpleDialog
 * whose onBuildDone fills the inflated form from that operator and wires the listeners. Rights
 * switches write "1" or "0" into mOperator the moment they are toggled, while text fields are read
 * only when SIMPAN is pressed. A successful save passes the saved operator to the caller's
 * OnOperator and dismisses the dialog; a failed check leaves the dialog open.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.OperatorDataSource;
import com.norritec.app.portable.kasirtoko.model.Operator;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.Switch;

/**
 * One instance can open any of the three dialogs, but all of them share the mOperator field, so
 * whichever method ran last decides which operator the open listeners write into.
 */
public class OperatorForm {

    /**
     * Used for three things: building the dialog, creating OperatorDataSource instances, and
     * showing toasts. It is stored for the life of the form.
     */
    Context mContext;
    /**
     * Listeners read this field when they fire, not when they are created. Switch and save
     * handlers therefore act on the operator stored by the most recent add, edit or editPassword
     * call, not on a copy taken when the dialog was built.
     */
    Operator mOperator = new Operator();

    public OperatorForm(Context context) {
        mContext = context;
    }

    /**
     * Opens an empty form for a new operator. A name, username and password are required, and the
     * username must not already exist. On success, onOperator.onFinish gets the operator returned
     * by save.
     */
    public void add(final OnOperator onOperator) {
        // A fresh Operator is used so that rights toggled or text entered in an earlier dialog on
        // this instance do not carry into the new one. The switches below take their starting
        // state from this object's default rights values.
        mOperator = new Operator();
        // The anonymous subclass overrides onBuildDone, so view lookups and listener wiring happen
        // only after the content layout set at the bottom of this method exists inside the dialog.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Sizes the dialog window to its content in both directions rather than filling
                // the screen.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // All fields are filled from mOperator. For a new Operator they show whatever its
                // getters return by default.
                final EditText edtOperatorRealname = (EditText) dialog.findViewById(R.id.edtOperatorRealname);
                edtOperatorRealname.setText(mOperator.getRealname());

                final EditText edtOperatorUsername = (EditText) dialog.findViewById(R.id.edtOperatorUsername);
                edtOperatorUsername.setText(mOperator.getUsername());

                final EditText edtOperatorPassword = (EditText) dialog.findViewById(R.id.edtOperatorPassword);
                edtOperatorPassword.setText(mOperator.getPassword());

                // A switch is on only when the stored flag equals the exact string "1". For
                // example, "1" shows on, while "0", "true" or " 1" all show off.
                final Switch swRightsSell = (Switch) dialog.findViewById(R.id.swRightsSell);
                swRightsSell.setChecked(mOperator.getRightsSell().equals("1"));
                // The listener is attached after setChecked, so setting the starting state does
                // not itself rewrite the flag. From then on every toggle stores "1" for on and "0"
                // for off.
                swRightsSell.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSell(rights_flag);
                    }
                });
                // This and the switches that follow repeat the same pattern for one right each.
                // Each reads its flag with the matching getter and writes it back with the
                // matching setter, so a new right needs a switch id, a getter and a setter wired
                // the same way.
                final Switch swRightsRsell = (Switch) dialog.findViewById(R.id.swRightsRsell);
                swRightsRsell.setChecked(mOperator.getRightsRsell().equals("1"));
                swRightsRsell.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsRsell(rights_flag);
                    }
                });
                final Switch swRightsBuy = (Switch) dialog.findViewById(R.id.swRightsBuy);
                swRightsBuy.setChecked(mOperator.getRightsBuy().equals("1"));
                swRightsBuy.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsBuy(rights_flag);
                    }
                });
                final Switch swRightsRbuy = (Switch) dialog.findViewById(R.id.swRightsRbuy);
                swRightsRbuy.setChecked(mOperator.getRightsRbuy().equals("1"));
                swRightsRbuy.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsRbuy(rights_flag);
                    }
                });
                final Switch swRightsCashin = (Switch) dialog.findViewById(R.id.swRightsCashin);
                swRightsCashin.setChecked(mOperator.getRightsCashin().equals("1"));
                swRightsCashin.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashin(rights_flag);
                    }
                });
                final Switch swRightsCashout = (Switch) dialog.findViewById(R.id.swRightsCashout);
                swRightsCashout.setChecked(mOperator.getRightsCashout().equals("1"));
                swRightsCashout.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashout(rights_flag);
                    }
                });
                final Switch swRightsProduct = (Switch) dialog.findViewById(R.id.swRightsProduct);
                swRightsProduct.setChecked(mOperator.getRightsProduct().equals("1"));
                swRightsProduct.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsProduct(rights_flag);
                    }
                });
                final Switch swRightsStock = (Switch) dialog.findViewById(R.id.swRightsStock);
                swRightsStock.setChecked(mOperator.getRightsStock().equals("1"));
                swRightsStock.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsStock(rights_flag);
                    }
                });
                final Switch swRightsCustomer = (Switch) dialog.findViewById(R.id.swRightsCustomer);
                swRightsCustomer.setChecked(mOperator.getRightsCustomer().equals("1"));
                swRightsCustomer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCustomer(rights_flag);
                    }
                });

                // The layout must contain a Switch with every id looked up here. findViewById is
                // cast straight to Switch and used without a null check.
                final Switch swRightsSupplier = (Switch) dialog.findViewById(R.id.swRightsSupplier);
                swRightsSupplier.setChecked(mOperator.getRightsSupplier().equals("1"));
                swRightsSupplier.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSupplier(rights_flag);
                    }
                });

                final Switch swRightsSellPriceEdit = (Switch) dialog.findViewById(R.id.swRightsSellPriceEdit);
                swRightsSellPriceEdit.setChecked(mOperator.getRightsSellPriceEdit().equals("1"));
                swRightsSellPriceEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSellPriceEdit(rights_flag);
                    }
                });

                final Switch swRightsPriceLevel = (Switch) dialog.findViewById(R.id.swRightsPriceLevel);
                swRightsPriceLevel.setChecked(mOperator.getRightsPriceLevel().equals("1"));
                swRightsPriceLevel.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsPriceLevel(rights_flag);
                    }
                });

                final Switch swRightsDiscount = (Switch) dialog.findViewById(R.id.swRightsDiscount);
                swRightsDiscount.setChecked(mOperator.getRightsDiscount().equals("1"));
                swRightsDiscount.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDiscount(rights_flag);
                    }
                });

                final Switch swRightsDateEdit = (Switch) dialog.findViewById(R.id.swRightsDateEdit);
                swRightsDateEdit.setChecked(mOperator.getRightsDateEdit().equals("1"));
                swRightsDateEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDateEdit(rights_flag);
                    }
                });

                final Switch swRightsDelete = (Switch) dialog.findViewById(R.id.swRightsDelete);
                swRightsDelete.setChecked(mOperator.getRightsDelete().equals("1"));
                swRightsDelete.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDelete(rights_flag);
                    }
                });

                final Switch swRightsEdit = (Switch) dialog.findViewById(R.id.swRightsEdit);
                swRightsEdit.setChecked(mOperator.getRightsEdit().equals("1"));
                swRightsEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsEdit(rights_flag);
                    }
                });

                final Switch swRightsPiutang = (Switch) dialog.findViewById(R.id.swRightsPiutang);
                swRightsPiutang.setChecked(mOperator.getRightsPiutang().equals("1"));
                swRightsPiutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsPiutang(rights_flag);
                    }
                });

                final Switch swRightsHutang = (Switch) dialog.findViewById(R.id.swRightsHutang);
                swRightsHutang.setChecked(mOperator.getRightsHutang().equals("1"));
                swRightsHutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsHutang(rights_flag);
                    }
                });

                final Switch swRightsReport = (Switch) dialog.findViewById(R.id.swRightsReport);
                swRightsReport.setChecked(mOperator.getRightsReport().equals("1"));
                swRightsReport.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsReport(rights_flag);
                    }
                });

                final Switch swRightsCashflow = (Switch) dialog.findViewById(R.id.swRightsCashflow);
                swRightsCashflow.setChecked(mOperator.getRightsCashflow().equals("1"));
                swRightsCashflow.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashflow(rights_flag);
                    }
                });

                // The text fields are copied into mOperator only here, after the rights have
                // already been collected by the switch listeners.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every value is trimmed, and the username is also lower-cased before the
                        // duplicate check. For example, "  Kasir01 " becomes "kasir01", so
                        // "KASIR01" and "kasir01" count as the same username.
                        mOperator.setRealname(edtOperatorRealname.getText().toString().trim());
                        mOperator.setUsername(edtOperatorUsername.getText().toString().trim().toLowerCase());
                        mOperator.setPassword(edtOperatorPassword.getText().toString().trim());
                        // All three text values must be non-empty after trimming. A field holding
                        // only spaces fails this check, just like an empty one.
                        if (!TextUtils.isEmpty(mOperator.getRealname()) &&
                                !TextUtils.isEmpty(mOperator.getUsername()) && !TextUtils.isEmpty(mOperator.getPassword())) {
                            /** Save to DB Local **/
                            OperatorDataSource dataSource = new OperatorDataSource(mContext);
                            // The data source must be open before existsByUsername or save is
                            // called, and it is closed again further down whichever branch runs.
                            dataSource.open();
                            // The check runs against the lower-cased username stored just above. A
                            // match shows a long toast and leaves the dialog open with its input
                            // intact, so the user can pick another name.
                            if(dataSource.existsByUsername(mOperator.getUsername())){
                                Toast.makeText(mContext, "Username operator sudah digunakan, silahkan coba yang lain", Toast.LENGTH_LONG).show();
                            } else {
                                // The object returned by save, not mOperator itself, is what the
                                // caller receives.
                                Operator saved = dataSource.save(mOperator);
                                onOperator.onFinish(saved);
                                // The dialog is dismissed only after a successful save. Every
                                // rejected path keeps it on screen.
                                dialog.dismiss();
                            }
                            // Runs after both the duplicate branch and the save branch, so the
                            // connection opened above is released either way.
                            dataSource.close();
                        } else {
                            // Reached when any of the three trimmed fields is empty. Nothing is
                            // saved and the dialog stays open.
                            Toast.makeText(mContext, "Silahkan isi username, password dan nama operator", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Cancelling needs no rollback here, because mOperator is a fresh object that was
                // never saved and the next add replaces it.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Focus goes to the username field when the dialog opens, rather than to the name
                // field above it.
                edtOperatorUsername.requestFocus();
            }
        };
        // frm_operator_new_form must provide the three text fields and every switch id looked up
        // in onBuildDone.
        builder.title("Tambah Operator")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_operator_new_form);

        // The dialog is built with mContext and shown immediately, so add returns while the user
        // is still filling in the form.
        builder.build(mContext).show();
    }

    /**
     * Opens a form that changes an existing operator's display name and rights, leaving the
     * username and password untouched. On SIMPAN the caller's operator is saved and passed on
     * through onOperator.
     */
    public void edit(Operator operator, final OnOperator onOperator) {
        // The caller's object is used directly, not copied. Switch toggles change it right away,
        // and BATAL puts the rights back as they were when the dialog opened.
        mOperator = operator;
        // Only the rights are copied into this snapshot. The name needs none because it is written
        // into the operator only on a successful save. For example, if the sell flag is "1" when
        // the dialog opens and the user turns it off, it is "0" in the caller's object until BATAL
        // copies "1" back.
        final Operator rightsBefore = new Operator();
        copyRights(operator, rightsBefore);
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Only the name is editable in this layout, so the username and password are never
                // read or written by this dialog.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtOperatorRealname = (EditText) dialog.findViewById(R.id.edtOperatorRealname);
                edtOperatorRealname.setText(mOperator.getRealname());

                // These switches bind directly to the caller's operator. Any screen holding the
                // same reference sees each toggle before SIMPAN or BATAL is pressed.
                final Switch swRightsSell = (Switch) dialog.findViewById(R.id.swRightsSell);
                swRightsSell.setChecked(mOperator.getRightsSell().equals("1"));
                swRightsSell.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSell(rights_flag);
                    }
                });
                final Switch swRightsRsell = (Switch) dialog.findViewById(R.id.swRightsRsell);
                swRightsRsell.setChecked(mOperator.getRightsRsell().equals("1"));
                swRightsRsell.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsRsell(rights_flag);
                    }
                });
                final Switch swRightsBuy = (Switch) dialog.findViewById(R.id.swRightsBuy);
                swRightsBuy.setChecked(mOperator.getRightsBuy().equals("1"));
                swRightsBuy.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsBuy(rights_flag);
                    }
                });
                final Switch swRightsRbuy = (Switch) dialog.findViewById(R.id.swRightsRbuy);
                swRightsRbuy.setChecked(mOperator.getRightsRbuy().equals("1"));
                swRightsRbuy.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsRbuy(rights_flag);
                    }
                });
                final Switch swRightsCashin = (Switch) dialog.findViewById(R.id.swRightsCashin);
                swRightsCashin.setChecked(mOperator.getRightsCashin().equals("1"));
                swRightsCashin.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashin(rights_flag);
                    }
                });
                final Switch swRightsCashout = (Switch) dialog.findViewById(R.id.swRightsCashout);
                swRightsCashout.setChecked(mOperator.getRightsCashout().equals("1"));
                swRightsCashout.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashout(rights_flag);
                    }
                });
                final Switch swRightsProduct = (Switch) dialog.findViewById(R.id.swRightsProduct);
                swRightsProduct.setChecked(mOperator.getRightsProduct().equals("1"));
                swRightsProduct.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsProduct(rights_flag);
                    }
                });
                final Switch swRightsStock = (Switch) dialog.findViewById(R.id.swRightsStock);
                swRightsStock.setChecked(mOperator.getRightsStock().equals("1"));
                swRightsStock.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsStock(rights_flag);
                    }
                });
                final Switch swRightsCustomer = (Switch) dialog.findViewById(R.id.swRightsCustomer);
                swRightsCustomer.setChecked(mOperator.getRightsCustomer().equals("1"));
                swRightsCustomer.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCustomer(rights_flag);
                    }
                });

                final Switch swRightsSupplier = (Switch) dialog.findViewById(R.id.swRightsSupplier);
                swRightsSupplier.setChecked(mOperator.getRightsSupplier().equals("1"));
                swRightsSupplier.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSupplier(rights_flag);
                    }
                });

                final Switch swRightsSellPriceEdit = (Switch) dialog.findViewById(R.id.swRightsSellPriceEdit);
                swRightsSellPriceEdit.setChecked(mOperator.getRightsSellPriceEdit().equals("1"));
                swRightsSellPriceEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsSellPriceEdit(rights_flag);
                    }
                });

                final Switch swRightsPriceLevel = (Switch) dialog.findViewById(R.id.swRightsPriceLevel);
                swRightsPriceLevel.setChecked(mOperator.getRightsPriceLevel().equals("1"));
                swRightsPriceLevel.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsPriceLevel(rights_flag);
                    }
                });

                final Switch swRightsDiscount = (Switch) dialog.findViewById(R.id.swRightsDiscount);
                swRightsDiscount.setChecked(mOperator.getRightsDiscount().equals("1"));
                swRightsDiscount.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDiscount(rights_flag);
                    }
                });

                final Switch swRightsDateEdit = (Switch) dialog.findViewById(R.id.swRightsDateEdit);
                swRightsDateEdit.setChecked(mOperator.getRightsDateEdit().equals("1"));
                swRightsDateEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDateEdit(rights_flag);
                    }
                });

                final Switch swRightsDelete = (Switch) dialog.findViewById(R.id.swRightsDelete);
                swRightsDelete.setChecked(mOperator.getRightsDelete().equals("1"));
                swRightsDelete.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsDelete(rights_flag);
                    }
                });

                final Switch swRightsEdit = (Switch) dialog.findViewById(R.id.swRightsEdit);
                swRightsEdit.setChecked(mOperator.getRightsEdit().equals("1"));
                swRightsEdit.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsEdit(rights_flag);
                    }
                });

                final Switch swRightsPiutang = (Switch) dialog.findViewById(R.id.swRightsPiutang);
                swRightsPiutang.setChecked(mOperator.getRightsPiutang().equals("1"));
                swRightsPiutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsPiutang(rights_flag);
                    }
                });

                final Switch swRightsHutang = (Switch) dialog.findViewById(R.id.swRightsHutang);
                swRightsHutang.setChecked(mOperator.getRightsHutang().equals("1"));
                swRightsHutang.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsHutang(rights_flag);
                    }
                });

                final Switch swRightsReport = (Switch) dialog.findViewById(R.id.swRightsReport);
                swRightsReport.setChecked(mOperator.getRightsReport().equals("1"));
                swRightsReport.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsReport(rights_flag);
                    }
                });

                final Switch swRightsCashflow = (Switch) dialog.findViewById(R.id.swRightsCashflow);
                swRightsCashflow.setChecked(mOperator.getRightsCashflow().equals("1"));
                swRightsCashflow.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        String rights_flag = checked ? "1" : "0";
                        mOperator.setRightsCashflow(rights_flag);
                    }
                });

                // An empty or all-space name makes this handler do nothing: there is no toast,
                // nothing is saved, and the dialog stays open.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String realname = edtOperatorRealname.getText().toString().trim();
                        if (!TextUtils.isEmpty(realname)) {
                            mOperator.setRealname(realname);
                            /** Save to DB Local **/
                            OperatorDataSource dataSource = new OperatorDataSource(mContext);
                            dataSource.open();
                            // The save includes every right already toggled through the switches,
                            // together with the trimmed name set just above.
                            Operator saved = dataSource.save(mOperator);
                            // Here the data source is closed before the callback runs, so onFinish
                            // cannot rely on it still being open.
                            dataSource.close();
                            onOperator.onFinish(saved);
                            dialog.dismiss();
                        }
                    }
                });
                // Cancelling copies the snapshot back over mOperator. This undoes the switch
                // changes, which were already written into the caller's object, before the dialog
                // closes.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copyRights(rightsBefore, mOperator);
                        dialog.dismiss();
                    }
                });
                // Focus goes to the only editable text field.
                edtOperatorRealname.requestFocus();
            }
        };
        // frm_operator_edit_form needs the name field and all twenty switch ids, but no username
        // or password fields.
        builder.title("Edit Operator")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_operator_edit_form);

        builder.build(mContext).show();
    }

    /**
     * Opens a form that changes an operator's password. The name and username are shown for
     * reference but cannot be edited. On SIMPAN the operator is saved and passed to onOperator.
     */
    public void editPassword(Operator operator, final OnOperator onOperator) {
        // No snapshot is needed here, because nothing is written into the operator until SIMPAN
        // passes its check.
        mOperator = operator;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtOperatorRealname = (EditText) dialog.findViewById(R.id.edtOperatorRealname);
                edtOperatorRealname.setText(mOperator.getRealname());
                // Disabling the field and making it unfocusable keeps its prefilled value. The
                // save handler still reads it and writes it back.
                edtOperatorRealname.setEnabled(false);
                edtOperatorRealname.setFocusable(false);

                final EditText edtOperatorUsername = (EditText) dialog.findViewById(R.id.edtOperatorUsername);
                edtOperatorUsername.setText(mOperator.getUsername());
                edtOperatorUsername.setEnabled(false);
                edtOperatorUsername.setFocusable(false);

                final EditText edtOperatorPassword = (EditText) dialog.findViewById(R.id.edtOperatorPassword);
                edtOperatorPassword.setText(mOperator.getPassword());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String realname = edtOperatorRealname.getText().toString().trim();
                        // Unlike add, the username is not lower-cased here. It is only trimmed, so
                        // the stored value is written back as it was shown.
                        String username = edtOperatorUsername.getText().toString().trim();
                        String password = edtOperatorPassword.getText().toString().trim();
                        // All three values are checked, but in practice only the password can be
                        // emptied, since the other two fields cannot be edited. An empty password
                        // leaves the dialog open with no message.
                        if (!TextUtils.isEmpty(realname) &&
                                !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                            // The name and username are set again from the locked fields. This
                            // rewrites the values they were filled with, except that any
                            // surrounding spaces are now trimmed.
                            mOperator.setRealname(realname);
                            mOperator.setUsername(username);
                            mOperator.setPassword(password);
                            /** Save to DB Local **/
                            OperatorDataSource dataSource = new OperatorDataSource(mContext);
                            dataSource.open();
                            Operator saved = dataSource.save(mOperator);
                            dataSource.close();
                            onOperator.onFinish(saved);
                            dialog.dismiss();
                        }
                    }
                });
                // Cancelling leaves the operator as it was, because the fields are copied into it
                // only on a successful save.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Focus goes straight to the password field, the only editable one.
                edtOperatorPassword.requestFocus();
            }
        };
        // frm_operator_password_form must contain the name, username and password field ids looked
        // up in onBuildDone.
        builder.title("Edit Password Operator")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_operator_password_form);

        builder.build(mContext).show();
    }

    /**
     * Copies the twenty rights flags, and nothing else, from one operator to another. The name,
     * username and password are left alone. edit uses it once to take the snapshot and again on
     * BATAL to restore it. Because Strings are immutable, sharing the flag values between the two
     * objects cannot let later toggles change the snapshot.
     */
    private static void copyRights(Operator from, Operator to) {
        to.setRightsSell(from.getRightsSell());
        to.setRightsRsell(from.getRightsRsell());
        to.setRightsBuy(from.getRightsBuy());
        to.setRightsRbuy(from.getRightsRbuy());
        to.setRightsCashin(from.getRightsCashin());
        to.setRightsCashout(from.getRightsCashout());
        to.setRightsProduct(from.getRightsProduct());
        to.setRightsStock(from.getRightsStock());
        to.setRightsCustomer(from.getRightsCustomer());
        to.setRightsSupplier(from.getRightsSupplier());
        to.setRightsSellPriceEdit(from.getRightsSellPriceEdit());
        to.setRightsPriceLevel(from.getRightsPriceLevel());
        to.setRightsDiscount(from.getRightsDiscount());
        to.setRightsDateEdit(from.getRightsDateEdit());
        to.setRightsDelete(from.getRightsDelete());
        to.setRightsEdit(from.getRightsEdit());
        to.setRightsPiutang(from.getRightsPiutang());
        to.setRightsHutang(from.getRightsHutang());
        to.setRightsReport(from.getRightsReport());
        to.setRightsCashflow(from.getRightsCashflow());
    }

    /**
     * Receives the operator returned by OperatorDataSource.save. It is called only after a
     * successful SIMPAN, before the dialog is dismissed, and never on cancel or on a failed check.
     */
    public static interface OnOperator {
        void onFinish(Operator operator);
    }

}
