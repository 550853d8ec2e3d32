/*
 * Collects supplier details in a dialog form, either to create a new supplier or to edit an
 * existing one, and returns the saved record through OnSupplier.onFinish. add and edit build the
 * same layout, prefill every field from mSupplier, and on the positive action copy the trimmed
 * field values back into mSupplier before checking that name and code are filled. The supplier
 * code must stay unique: add refuses any code already stored, while edit checks uniqueness only
 * when the code differs from the stored record. The dialog closes only after a successful save; a
 * duplicate code shows a message and keeps the form open.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.SupplierDataSource;
import com.norritec.app.portable.kasirtoko.model.Supplier;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class SupplierForm {
    Context mContext;
    /**
     * Holds the supplier being filled in; add swaps in a fresh instance and edit points it at the
     * caller's object, so both dialogs read and write through this field.
     */
    Supplier mSupplier = new Supplier();

    public SupplierForm(Context context){
        this.mContext = context;
    }

    public void add(final OnSupplier onSupplier){
        // A new empty supplier on each call, so values from an earlier add or edit do not prefill
        // the form.
        mSupplier = new Supplier();
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtSupplierRealname = (EditText) dialog.findViewById(R.id.edtSupplierRealname);
                edtSupplierRealname.setText(mSupplier.getRealname());

                final EditText edtSupplierCode = (EditText) dialog.findViewById(R.id.edtSupplierCode);
                // Letters typed into the code field become upper case before the value reaches
                // existsByCode.
                edtSupplierCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtSupplierCode.setText(mSupplier.getCode());

                final EditText edtSupplierEmail = (EditText) dialog.findViewById(R.id.edtSupplierEmail);
                edtSupplierEmail.setText(mSupplier.getEmail());

                final EditText edtSupplierCompany = (EditText) dialog.findViewById(R.id.edtSupplierCompany);
                edtSupplierCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtSupplierCompany.setText(mSupplier.getCompany());

                final EditText edtSupplierPhone = (EditText) dialog.findViewById(R.id.edtSupplierPhone);
                edtSupplierPhone.setText(mSupplier.getPhone());

                final EditText edtSupplierAddress1 = (EditText) dialog.findViewById(R.id.edtSupplierAddress1);
                edtSupplierAddress1.setText(mSupplier.getAddress1());

                final EditText edtSupplierAddress2 = (EditText) dialog.findViewById(R.id.edtSupplierAddress2);
                edtSupplierAddress2.setText(mSupplier.getAddress2());

                final EditText edtSupplierAddress3 = (EditText) dialog.findViewById(R.id.edtSupplierAddress3);
                edtSupplierAddress3.setText(mSupplier.getAddress3());

                final EditText edtSupplierAddress4 = (EditText) dialog.findViewById(R.id.edtSupplierAddress4);
                edtSupplierAddress4.setText(mSupplier.getAddress4());

                final EditText edtSupplierAddress5 = (EditText) dialog.findViewById(R.id.edtSupplierAddress5);
                edtSupplierAddress5.setText(mSupplier.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every field is copied back, trimmed, before validation, so mSupplier
                        // holds the typed values even when the save is refused below.
                        mSupplier.setRealname(edtSupplierRealname.getText().toString().trim());
                        mSupplier.setCode(edtSupplierCode.getText().toString().trim());
                        mSupplier.setEmail(edtSupplierEmail.getText().toString().trim());
                        mSupplier.setCompany(edtSupplierCompany.getText().toString().trim());
                        mSupplier.setPhone(edtSupplierPhone.getText().toString().trim());
                        mSupplier.setAddress1(edtSupplierAddress1.getText().toString().trim());
                        mSupplier.setAddress2(edtSupplierAddress2.getText().toString().trim());
                        mSupplier.setAddress3(edtSupplierAddress3.getText().toString().trim());
                        mSupplier.setAddress4(edtSupplierAddress4.getText().toString().trim());
                        mSupplier.setAddress5(edtSupplierAddress5.getText().toString().trim());
                        // Name and code are the only required fields; an entry of only spaces
                        // trims to empty and fails here.
                        if(!TextUtils.isEmpty(mSupplier.getRealname()) && !TextUtils.isEmpty(mSupplier.getCode())){
                            SupplierDataSource supplierDS = new SupplierDataSource(mContext);
                            supplierDS.open();
                            // Any stored supplier with this code blocks the new one: entering ABC
                            // when ABC is already saved shows the message and leaves the dialog
                            // open for another code.
                            boolean exist = supplierDS.existsByCode(mSupplier.getCode());
                            if(exist){
                                Toast.makeText(mContext, "Kode supplier sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                            }else{
                                // The caller receives the object returned by save, not mSupplier
                                // itself.
                                Supplier savedSupplier = supplierDS.save(mSupplier);
                                onSupplier.onFinish(savedSupplier);
                                dialog.dismiss();
                            }
                            // Closed after either branch, since the data source is opened before
                            // the code check.
                            supplierDS.close();
                        } else {
                            Toast.makeText(mContext, "Silahkan isi nama dan kode supplier" , Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling closes the dialog without calling onFinish.
                        dialog.dismiss();
                    }
                });

            }
        };

        builder.title("Tambah Supplier")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_supplier_form);
        // build runs onBuildDone, which fills the form from the fresh mSupplier set above.
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    public void edit(Supplier supplier, final OnSupplier onSupplier){
        // The caller's supplier object itself is edited: the setters below write into it, so the
        // caller sees the typed values even if the save is refused.
        this.mSupplier = supplier;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtSupplierRealname = (EditText) dialog.findViewById(R.id.edtSupplierRealname);
                edtSupplierRealname.setText(mSupplier.getRealname());

                final EditText edtSupplierCode = (EditText) dialog.findViewById(R.id.edtSupplierCode);
                edtSupplierCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtSupplierCode.setText(mSupplier.getCode());

                final EditText edtSupplierEmail = (EditText) dialog.findViewById(R.id.edtSupplierEmail);
                edtSupplierEmail.setText(mSupplier.getEmail());

                final EditText edtSupplierCompany = (EditText) dialog.findViewById(R.id.edtSupplierCompany);
                edtSupplierCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtSupplierCompany.setText(mSupplier.getCompany());

                final EditText edtSupplierPhone = (EditText) dialog.findViewById(R.id.edtSupplierPhone);
                edtSupplierPhone.setText(mSupplier.getPhone());

                final EditText edtSupplierAddress1 = (EditText) dialog.findViewById(R.id.edtSupplierAddress1);
                edtSupplierAddress1.setText(mSupplier.getAddress1());

                final EditText edtSupplierAddress2 = (EditText) dialog.findViewById(R.id.edtSupplierAddress2);
                edtSupplierAddress2.setText(mSupplier.getAddress2());

                final EditText edtSupplierAddress3 = (EditText) dialog.findViewById(R.id.edtSupplierAddress3);
                edtSupplierAddress3.setText(mSupplier.getAddress3());

                final EditText edtSupplierAddress4 = (EditText) dialog.findViewById(R.id.edtSupplierAddress4);
                edtSupplierAddress4.setText(mSupplier.getAddress4());

                final EditText edtSupplierAddress5 = (EditText) dialog.findViewById(R.id.edtSupplierAddress5);
                edtSupplierAddress5.setText(mSupplier.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        mSupplier.setRealname(edtSupplierRealname.getText().toString().trim());
                        mSupplier.setCode(edtSupplierCode.getText().toString().trim());
                        mSupplier.setEmail(edtSupplierEmail.getText().toString().trim());
                        mSupplier.setCompany(edtSupplierCompany.getText().toString().trim());
                        mSupplier.setPhone(edtSupplierPhone.getText().toString().trim());
                        mSupplier.setAddress1(edtSupplierAddress1.getText().toString().trim());
                        mSupplier.setAddress2(edtSupplierAddress2.getText().toString().trim());
                        mSupplier.setAddress3(edtSupplierAddress3.getText().toString().trim());
                        mSupplier.setAddress4(edtSupplierAddress4.getText().toString().trim());
                        mSupplier.setAddress5(edtSupplierAddress5.getText().toString().trim());

                        // Unlike add, an empty name or code here shows no message; the click does
                        // nothing and the form stays open.
                        if(!TextUtils.isEmpty(mSupplier.getRealname()) && !TextUtils.isEmpty(mSupplier.getCode())){
                            SupplierDataSource supplierDS = new SupplierDataSource(mContext);
                            supplierDS.open();

                            // The stored record is read by uxid to get the code as saved before
                            // this edit, because mSupplier already holds the new one.
                            Supplier curSupplier = supplierDS.infoByUxid(mSupplier.getUxid());
                            boolean exist;
                            // An unchanged code skips the uniqueness check, which would otherwise
                            // find the supplier's own row: keeping ABC saves at once, while
                            // changing ABC to XYZ saves only if no stored supplier uses XYZ.
                            if(mSupplier.getCode().equals(curSupplier.getCode())){
                                Supplier savedSupplier = supplierDS.save(mSupplier);
                                onSupplier.onFinish(savedSupplier);
                                dialog.dismiss();
                            }else{
                                // The new code is checked against all stored suppliers, and a
                                // match keeps the dialog open with the message.
                                exist = supplierDS.existsByCode(mSupplier.getCode());
                                if(exist){
                                    Toast.makeText(mContext, "Kode supplier sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                }else{
                                    Supplier savedSupplier = supplierDS.save(mSupplier);
                                    onSupplier.onFinish(savedSupplier);
                                    dialog.dismiss();
                                }
                            }
                            // Closed after both paths, inside the validation branch where it was
                            // opened.
                            supplierDS.close();
                        }

                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        };

        // Uses the same layout as add, so both methods rely on the same view ids.
        builder.title("Edit Supplier")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_supplier_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Called only after a successful save; neither cancelling nor a refused save calls it.
     */
    public interface OnSupplier{
        void onFinish(Supplier supplier);
    }
}
