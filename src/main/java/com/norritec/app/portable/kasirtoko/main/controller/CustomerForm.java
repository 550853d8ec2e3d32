/*
 * Shows a material dialog over the customer form layout to create or edit a customer. Both entry
 * points pre-fill ten text fields from mCustomer, and on SIMPAN they copy the trimmed text back
 * into it. They then require a name and a code, check the code against CustomerDataSource, save,
 * and hand the saved record to an OnCustomer listener. mCustomer is the state shared between them:
 * edit replaces it with the caller's object, and add never resets it, so add pre-fills from
 * whatever the field currently holds.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CustomerDataSource;
import com.norritec.app.portable.kasirtoko.model.Customer;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class CustomerForm {
    /**
     * Record the dialog reads its initial text from and writes user input into; after edit it is
     * the caller's own object, so the setters in the click handler change that object directly.
     */
    Customer mCustomer = new Customer();
    /**
     * Used to build the dialog, show toasts and open the data source, so it must stay valid while
     * the dialog is showing.
     */
    Context mContext;

    public CustomerForm(Context context){
        mContext = context;
    }

    /**
     * Builds and shows the "add" dialog; onBuildDone wires the fields and both buttons. The
     * listener is called only after a successful save, and only then is the dialog dismissed, so a
     * missing field or a taken code leaves the dialog open for correction.
     */
    public void add(final OnCustomer listener){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCustomerRealname = (EditText) dialog.findViewById(R.id.edtCustomerRealname);
                edtCustomerRealname.setText(mCustomer.getRealname());

                final EditText edtCustomerCode = (EditText) dialog.findViewById(R.id.edtCustomerCode);
                // Codes are forced to upper case as they are typed, so the code that is saved and
                // checked for duplicates is in upper case.
                edtCustomerCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtCustomerCode.setText(mCustomer.getCode());

                final EditText edtCustomerEmail = (EditText) dialog.findViewById(R.id.edtCustomerEmail);
                edtCustomerEmail.setText(mCustomer.getEmail());

                final EditText edtCustomerCompany = (EditText) dialog.findViewById(R.id.edtCustomerCompany);
                // Company names get the same upper-case filter as the code.
                edtCustomerCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtCustomerCompany.setText(mCustomer.getCompany());

                final EditText edtCustomerPhone = (EditText) dialog.findViewById(R.id.edtCustomerPhone);
                edtCustomerPhone.setText(mCustomer.getPhone());

                final EditText edtCustomerAddress1 = (EditText) dialog.findViewById(R.id.edtCustomerAddress1);
                edtCustomerAddress1.setText(mCustomer.getAddress1());

                final EditText edtCustomerAddress2 = (EditText) dialog.findViewById(R.id.edtCustomerAddress2);
                edtCustomerAddress2.setText(mCustomer.getAddress2());

                final EditText edtCustomerAddress3 = (EditText) dialog.findViewById(R.id.edtCustomerAddress3);
                edtCustomerAddress3.setText(mCustomer.getAddress3());

                final EditText edtCustomerAddress4 = (EditText) dialog.findViewById(R.id.edtCustomerAddress4);
                edtCustomerAddress4.setText(mCustomer.getAddress4());

                final EditText edtCustomerAddress5 = (EditText) dialog.findViewById(R.id.edtCustomerAddress5);
                edtCustomerAddress5.setText(mCustomer.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All fields are copied into mCustomer before validation, so the object
                        // already holds the typed values even when validation fails and nothing is
                        // saved.
                        mCustomer.setRealname(edtCustomerRealname.getText().toString().trim());
                        mCustomer.setCode(edtCustomerCode.getText().toString().trim());
                        mCustomer.setEmail(edtCustomerEmail.getText().toString().trim());
                        mCustomer.setCompany(edtCustomerCompany.getText().toString().trim());
                        mCustomer.setPhone(edtCustomerPhone.getText().toString().trim());
                        mCustomer.setAddress1(edtCustomerAddress1.getText().toString().trim());
                        mCustomer.setAddress2(edtCustomerAddress2.getText().toString().trim());
                        mCustomer.setAddress3(edtCustomerAddress3.getText().toString().trim());
                        mCustomer.setAddress4(edtCustomerAddress4.getText().toString().trim());
                        mCustomer.setAddress5(edtCustomerAddress5.getText().toString().trim());

                        // Trimming happens first, so a code of "   " becomes "" and is rejected
                        // here like an empty one; a toast is shown and the dialog stays open.
                        if (TextUtils.isEmpty(mCustomer.getRealname()) || TextUtils.isEmpty(mCustomer.getCode())) {
                            Toast.makeText(mContext, "Silahkan isi nama dan kode customer", Toast.LENGTH_LONG).show();
                        } else {
                            // A fresh data source is opened for this click and closed after both
                            // branches below, so no connection outlives the handler.
                            CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
                            customerDataSource.open();
                            // Cek Kode
                            if (customerDataSource.existsByCode(mCustomer.getCode())) {
                                Toast.makeText(mContext, "Kode customer sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                            } else {
                                // The listener receives the object returned by save, not mCustomer
                                // itself.
                                Customer customer = customerDataSource.save(mCustomer);
                                listener.onFinish(customer);
                                dialog.dismiss();
                            }
                            customerDataSource.close();
                        }
                    }
                });

                // Cancelling just closes the dialog; the listener is not called.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // Title, button labels and the frm_customer_form layout, which edit also uses, so the
        // field ids looked up above must exist in it.
        builder.title("Tambah Customer")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_customer_form);

        builder.build(mContext).show();
    }

    /**
     * Same form as add, pre-filled from the given customer. It differs in two ways: an empty name
     * or code does nothing, and the code-uniqueness check runs only when the code differs from the
     * stored one.
     */
    public void edit(Customer customer, final OnCustomer listener){
        mCustomer = customer;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtCustomerRealname = (EditText) dialog.findViewById(R.id.edtCustomerRealname);
                edtCustomerRealname.setText(mCustomer.getRealname());

                final EditText edtCustomerCode = (EditText) dialog.findViewById(R.id.edtCustomerCode);
                edtCustomerCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtCustomerCode.setText(mCustomer.getCode());

                final EditText edtCustomerEmail = (EditText) dialog.findViewById(R.id.edtCustomerEmail);
                edtCustomerEmail.setText(mCustomer.getEmail());

                final EditText edtCustomerCompany = (EditText) dialog.findViewById(R.id.edtCustomerCompany);
                edtCustomerCompany.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtCustomerCompany.setText(mCustomer.getCompany());

                final EditText edtCustomerPhone = (EditText) dialog.findViewById(R.id.edtCustomerPhone);
                edtCustomerPhone.setText(mCustomer.getPhone());

                final EditText edtCustomerAddress1 = (EditText) dialog.findViewById(R.id.edtCustomerAddress1);
                edtCustomerAddress1.setText(mCustomer.getAddress1());

                final EditText edtCustomerAddress2 = (EditText) dialog.findViewById(R.id.edtCustomerAddress2);
                edtCustomerAddress2.setText(mCustomer.getAddress2());

                final EditText edtCustomerAddress3 = (EditText) dialog.findViewById(R.id.edtCustomerAddress3);
                edtCustomerAddress3.setText(mCustomer.getAddress3());

                final EditText edtCustomerAddress4 = (EditText) dialog.findViewById(R.id.edtCustomerAddress4);
                edtCustomerAddress4.setText(mCustomer.getAddress4());

                final EditText edtCustomerAddress5 = (EditText) dialog.findViewById(R.id.edtCustomerAddress5);
                edtCustomerAddress5.setText(mCustomer.getAddress5());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCustomer.setRealname(edtCustomerRealname.getText().toString().trim());
                        mCustomer.setCode(edtCustomerCode.getText().toString().trim());
                        mCustomer.setEmail(edtCustomerEmail.getText().toString().trim());
                        mCustomer.setCompany(edtCustomerCompany.getText().toString().trim());
                        mCustomer.setPhone(edtCustomerPhone.getText().toString().trim());
                        mCustomer.setAddress1(edtCustomerAddress1.getText().toString().trim());
                        mCustomer.setAddress2(edtCustomerAddress2.getText().toString().trim());
                        mCustomer.setAddress3(edtCustomerAddress3.getText().toString().trim());
                        mCustomer.setAddress4(edtCustomerAddress4.getText().toString().trim());
                        mCustomer.setAddress5(edtCustomerAddress5.getText().toString().trim());

                        // Unlike add, an empty name or code shows no message; the click simply has
                        // no effect and the dialog stays open.
                        if (TextUtils.isEmpty(mCustomer.getRealname()) || TextUtils.isEmpty(mCustomer.getCode())) {
                            // Tidak ada validator
                        } else {
                            CustomerDataSource customerDataSource = new CustomerDataSource(mContext);
                            customerDataSource.open();

                            // Loads the stored row by uxid to learn the code before editing. An
                            // unchanged code can then be saved without asking existsByCode.
                            Customer savedCustomer = customerDataSource.infoByUxid(mCustomer.getUxid());
                            // Example: a customer stored with code "C01" saved with "C01" goes
                            // straight to save; changed to "C02" while another customer holds
                            // "C02", existsByCode is true and the toast is shown instead. The
                            // comparison is exact and case-sensitive.
                            if (mCustomer.getCode().equals(savedCustomer.getCode())){
                                // Kode tidak ada yang berubah
                                Customer updatedCustomer = customerDataSource.save(mCustomer);
                                listener.onFinish(updatedCustomer);
                                dialog.dismiss();
                            }
                            else {
                                // Cek Kode
                                if (customerDataSource.existsByCode(mCustomer.getCode())) {
                                    Toast.makeText(mContext, "Kode customer sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                } else {
                                    Customer updatedCustomer = customerDataSource.save(mCustomer);
                                    listener.onFinish(updatedCustomer);
                                    dialog.dismiss();
                                }
                            }

                            // Closed on every path through the else branch, including the
                            // duplicate-code toast.
                            customerDataSource.close();
                        }
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        builder.title("Edit Customer")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_customer_form);

        builder.build(mContext).show();
    }

    /**
     * Callback for the saved customer; called at most once per SIMPAN click, and only when save
     * ran.
     */
    public interface OnCustomer {
        void onFinish(Customer customer);
    }
}
