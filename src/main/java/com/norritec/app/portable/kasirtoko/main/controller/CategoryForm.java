/*
 * Shows a small dialog that either creates a category or renames an existing one. It saves the
 * result through CategoryDataSource and hands the saved Category back through OnCategory. add and
 * edit build the same layout. They differ only in the starting text and in whether a fresh
 * Category or the caller's object is saved. Each save opens the data source, writes, and closes it
 * inside the click handler, so nothing stays open between dialogs. The dialog closes only after a
 * non-blank name is saved; the negative button dismisses without calling back.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.EditText;

public class CategoryForm {
    /**
     * Used both to build the dialog and to open a data source on every save, so it must stay valid
     * for as long as the dialog is on screen.
     */
    Context mContext;

    public CategoryForm(Context context){
        mContext = context;
    }

    public void add(final OnCategory onCategory){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                /**
                 * view elements
                 */
                final EditText edtCategoryName = (EditText) dialog.findViewById(R.id.edtCategoryName);

                // The AllCaps filter uppercases characters as they are typed. The click handler
                // also uppercases, so the stored name ends up upper case either way.
                edtCategoryName.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

                edtCategoryName.setText("");

                /**
                 * listener
                 */
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming runs before the emptiness check. For example, "  drinks " is
                        // saved as "DRINKS", while a name made only of spaces becomes empty and is
                        // ignored.
                        String categoryName = edtCategoryName.getText().toString().trim().toUpperCase();
                        // A blank name leaves the dialog open with no message, nothing saved and
                        // no callback.
                        if(!TextUtils.isEmpty(categoryName)){
                            Category category = new Category();
                            category.setName(categoryName);

                            CategoryDataSource categoryDataSource = new CategoryDataSource(CategoryForm.this.mContext);
                            categoryDataSource.open();
                            // The local is replaced by whatever save returns, and that returned
                            // object is what the callback receives.
                            category = categoryDataSource.save(category);
                            categoryDataSource.close();

                            // The callback runs before dismiss, so the caller gets the saved
                            // category while the dialog is still showing.
                            onCategory.onFinish(category);
                            dialog.dismiss();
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

        builder.title("Tambah Kategori")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_category_form);

        builder.build(mContext).show();
    }

    public void edit(final Category category, final OnCategory onCategory){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                /**
                 * view elements
                 */
                final EditText edtCategoryName = (EditText) dialog.findViewById(R.id.edtCategoryName);

                edtCategoryName.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

                // Prefills the current name so the user edits it rather than retyping it.
                edtCategoryName.setText(category.getName());

                /**
                 * listener
                 */
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String categoryName = edtCategoryName.getText().toString().trim().toUpperCase();
                        if(!TextUtils.isEmpty(categoryName)){
                            // This mutates the caller's Category in place before saving, so the
                            // caller's object carries the new name as soon as the user confirms.
                            category.setName(categoryName);

                            CategoryDataSource categoryDataSource = new CategoryDataSource(CategoryForm.this.mContext);
                            categoryDataSource.open();
                            Category savedCategory = categoryDataSource.save(category);
                            categoryDataSource.close();

                            // Passes the object returned by save rather than the mutated argument.
                            onCategory.onFinish(savedCategory);
                            dialog.dismiss();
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

        builder.title("Edit Kategori")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_category_form);

        builder.build(mContext).show();
    }

    /**
     * Callback for add and edit. It is called only after a successful non-blank save, never on
     * cancel.
     */
    public interface OnCategory{
        void onFinish(Category category);
    }
}
