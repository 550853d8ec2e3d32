/*
 * Shows add and edit dialogs for service-type products and saves them through ProductDataSource.
 * Each public entry point builds a SimpleDialog on the frm_product_jasa_form layout. In
 * onBuildDone it loads the categories, fills the fields, and wires up the category picker, the
 * barcode scanner and the save and cancel buttons. Any category chosen in a callback is written to
 * the shared fields mCategoryUxid and mCategoryName, and the save handler reads them; the product
 * being built lives in mProduct. When a save passes its checks, the stored product goes to
 * OnProduct.onFinish before the dialog is dismissed.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.util.NumberUSDTextWatcher;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.EditText;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.norritec.myzxingscan.BarcodeScanner;

import java.util.LinkedList;

/**
 * Its state is kept per instance rather than per dialog, so reusing one form object for several
 * calls carries the category and the mProduct object over from one dialog to the next.
 */
public class ProductJasaForm {

    /**
     * Callback for a successful save; it is never called on cancel or when validation stops the
     * save.
     */
    public interface OnProduct {
        /**
         * Receives the product returned by saveJasa or updateJasa, not the form's own mProduct.
         */
        void onFinish(Product p);
    }

    /**
     * Used for every data source, dialog, toast, scanner and sub-form this class creates.
     */
    Context mContext;

    /**
     * Created once per form instance; the add methods fill it in place, while edit replaces it
     * with the caller's product.
     */
    Product mProduct = new Product();
    /**
     * The current category selection, read by the save handlers; empty strings mean no category
     * has been chosen yet.
     */
    String mCategoryUxid = "", mCategoryName = "";
    /**
     * Reloaded from CategoryDataSource every time a dialog is built; it is only used to resolve
     * the initial category.
     */
    LinkedList<Category> mCategoryList = new LinkedList<>();

    public ProductJasaForm(Context c) {
        mContext = c;
    }

    /**
     * Preselects a category before opening the blank add dialog, so the auto-pick loop in
     * onBuildDone leaves the selection alone when categoryUxid is non-empty.
     */
    public void add(String categoryUxid, String categoryName, OnProduct onProduct) {
        mCategoryUxid = categoryUxid;
        mCategoryName = categoryName;

        // Delegates to the single-argument add, which reads the two fields just set.
        add(onProduct);
    }

    /**
     * Opens an empty add dialog; the product is saved as new only if its code is not already used.
     */
    public void add(final OnProduct onProduct) {

        // All field lookups happen in onBuildDone because the content view exists only after the
        // builder has inflated the layout.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                // Lets the dialog size to its content instead of a fixed size.
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The data source is opened and closed around this one query, so the connection is
                // not held while the dialog is open.
                CategoryDataSource cSource = new CategoryDataSource(mContext);
                cSource.open();
                mCategoryList = cSource.listAll();
                cSource.close();

                // Fiil detail info
                for (int iL = 0; iL < mCategoryList.size(); iL++) {
                    Category c = mCategoryList.get(iL);
                    // Picks a default only while the uxid is still empty: on the first iteration
                    // the first category fills it, and later iterations change nothing once it is
                    // non-empty. With no categories in the list, the selection stays empty.
                    if (TextUtils.isEmpty(mCategoryUxid)) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                // The button keeps its layout text when no category name is known.
                if (!TextUtils.isEmpty(mCategoryName)) buttonCategory.setText(mCategoryName);
                // Choosing an existing category or creating a new one both update the button label
                // and the shared selection fields, so the next save uses that choice.
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category c) {
                                buttonCategory.setText(c.getName());
                                mCategoryUxid = c.getUxid();
                                mCategoryName = c.getName();
                            }
                            @Override
                            public void onNew() {
                                // Creating a category from the picker opens a nested form; the
                                // choice takes effect only once that form reports a finished
                                // category.
                                final CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category c) {
                                        buttonCategory.setText(c.getName());
                                        mCategoryUxid = c.getUxid();
                                        mCategoryName = c.getName();
                                    }
                                });
                            }

                            // Cancelling the picker keeps the previous selection.
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                // Forces upper-case letters as the code is typed.
                edtProductCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

                final EditText edtProductDetail = (EditText) dialog.findViewById(R.id.edtProductDetail);
                // The detail field is cleared each time the dialog is built.
                edtProductDetail.setText("");

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                // A new service product defaults its unit to "jasa".
                edtProductUnit.setText("jasa");

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final BarcodeScanner bs = new BarcodeScanner(mContext);
                        // The scanned value replaces whatever is in the code field; each dialog
                        // passes its own string to the scanner.
                        bs.open("ProductJasaAdd1", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                // Formats the price field as it is typed; the save handler converts it back with
                // StringFunc.strUSDToDbl.
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type is always stored as "JASA", whatever the form held before.
                        mProduct.setType("JASA");
                        mProduct.setCategoryName(mCategoryName);
                        // toUpperCase repeats the AllCaps filter, so the stored code is upper case
                        // however the text reached the field.
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        // Service products carry no weight and no base price, so both are forced
                        // to 0 on every save.
                        mProduct.setWeight(0d);
                        mProduct.setBasePrice(0d);
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                        // Validation
                        if (!TextUtils.isEmpty(mProduct.getName()) &&
                                !TextUtils.isEmpty(mProduct.getCode()) ) {
                            // Name and code must be non-empty, or the click does nothing and the
                            // dialog stays open. After that, the price must parse to more than 0;
                            // for example, a price that parses to 0 shows the price toast.
                            if (mProduct.getSalePrice() > 0d) {
                                ProductDataSource pSource = new ProductDataSource(mContext);
                                pSource.open();
                                // The duplicate check runs against every stored product code, so a
                                // taken code blocks the save and the dialog stays open for
                                // correction.
                                if (pSource.existsByCode(mProduct.getCode())) {
                                    Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                } else {
                                    // The listener receives the product returned by saveJasa;
                                    // mProduct itself stays with the form.
                                    Product sp = pSource.saveJasa(mProduct);
                                    onProduct.onFinish(sp);

                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    // The dialog is dismissed only on success, so validation
                                    // messages leave the user's input in place.
                                    dialog.dismiss();
                                }
                                // Closed on both the duplicate branch and the save branch, because
                                // both run after open().
                                pSource.close();
                            } else {
                                // Shown when the name and code are present but the price is not
                                // positive.
                                Toast.makeText(mContext, "Silahkan isi harga jasanya", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Cancel only dismisses; nothing is saved and the listener is not called.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // Title and button labels are fixed strings; all three entry points use the same layout.
        builder.title("Tambah Produk Jasa")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_jasa_form);

        // Shows the dialog and returns immediately; results arrive only through the listener.
        builder.build(mContext).show();
    }


    /**
     * Opens the add dialog prefilled from initProd and saves the result as a new product, so
     * initProd itself is never written to.
     */
    public void add(final Product initProd, final OnProduct onProduct) {

        // Only category, name, code, unit, weight and prices are copied; the detail field shows
        // whatever mProduct already holds.
        mProduct.setCategoryName(initProd.getCategoryName());
        mProduct.setName(initProd.getName());
        mProduct.setCode(initProd.getCode());
        mProduct.setUnit(initProd.getUnit());
        mProduct.setWeight(initProd.getWeight());
        mProduct.setBasePrice(initProd.getBasePrice());
        mProduct.setSalePrice(initProd.getSalePrice());

        // Captures the starting category name before the user can change the selection, so the
        // save handler can compare against it.
        final String categoryNameOld = initProd.getCategoryName();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CategoryDataSource cSource = new CategoryDataSource(mContext);
                cSource.open();
                mCategoryList = cSource.listAll();
                cSource.close();

                // Fiil detail info
                mCategoryName = mProduct.getCategoryName();
                // Matches categories by name, not uxid; when none matches, mCategoryName keeps the
                // product's name and mCategoryUxid keeps its earlier value.
                for (int iL = 0; iL < mCategoryList.size(); iL++) {
                    Category c = mCategoryList.get(iL);
                    // String.equals is called on each category's name, so every listed category is
                    // expected to have a non-null name.
                    if (c.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                // Prefills the button with the initial product's category, as found by the loop
                // above.
                if (!TextUtils.isEmpty(mCategoryName)) buttonCategory.setText(mCategoryName);
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category c) {
                                buttonCategory.setText(c.getName());
                                mCategoryUxid = c.getUxid();
                                mCategoryName = c.getName();
                            }
                            @Override
                            public void onNew() {
                                final CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category c) {
                                        buttonCategory.setText(c.getName());
                                        mCategoryUxid = c.getUxid();
                                        mCategoryName = c.getName();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                // Unlike the blank add, each field starts with the copied value from initProd.
                edtProductName.setText(mProduct.getName());

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtProductCode.setText(mProduct.getCode());

                final EditText edtProductDetail = (EditText) dialog.findViewById(R.id.edtProductDetail);
                edtProductDetail.setText(mProduct.getDetail());

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final BarcodeScanner bs = new BarcodeScanner(mContext);
                        bs.open("ProductJasaAdd2", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));
                // The price is formatted with StringFunc.toStrUSD after the watcher is attached,
                // so the watcher sees the initial text too.
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProduct.setType("JASA");
                        // The category name is taken from the current selection, so a category
                        // picked in the dialog overrides the copied one.
                        mProduct.setCategoryName(mCategoryName);
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        mProduct.setWeight(0d);
                        mProduct.setBasePrice(0d);
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                        // Validation
                        if (!TextUtils.isEmpty(mProduct.getName()) &&
                                !TextUtils.isEmpty(mProduct.getCode()) ) {

                            if (mProduct.getSalePrice() > 0d) {
                                ProductDataSource pSource = new ProductDataSource(mContext);
                                pSource.open();
                                // The prefilled code is checked like any new code; saving with
                                // initProd's code unchanged is refused if that code is already
                                // stored.
                                if (pSource.existsByCode(mProduct.getCode())) {
                                    Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                } else {
                                    // CategoryDataSource.add runs only when the original category
                                    // name is non-empty and the user left it unchanged; in that
                                    // case it is called with that name before the product is
                                    // saved.
                                    if (!TextUtils.isEmpty(categoryNameOld) && categoryNameOld.equals(mProduct.getCategoryName())) {
                                        CategoryDataSource cSource = new CategoryDataSource(mContext);
                                        cSource.open();
                                        cSource.add(mProduct.getCategoryName());
                                        cSource.close();
                                    }

                                    // Saved as a new record through saveJasa, as in the blank add
                                    // dialog.
                                    Product sp = pSource.saveJasa(mProduct);
                                    onProduct.onFinish(sp);

                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                                pSource.close();
                            } else {
                                Toast.makeText(mContext, "Silahkan isi harga jasanya", Toast.LENGTH_LONG).show();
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
            }
        };
        // Same title and labels as the blank add dialog, because this path also creates a product.
        builder.title("Tambah Produk Jasa")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_jasa_form);

        builder.build(mContext).show();
    }

    /**
     * Edits p in place: mProduct now points at the caller's object, so the save handler's setters
     * change that object before validation runs.
     */
    public void edit(Product p, final OnProduct onProduct) {

        // After this assignment, later add calls on the same form instance reuse p rather than a
        // fresh Product.
        mProduct = p;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                CategoryDataSource cSource = new CategoryDataSource(mContext);
                cSource.open();
                mCategoryList = cSource.listAll();
                cSource.close();

                // Fiil detail info
                mCategoryName = mProduct.getCategoryName();
                // Same name-based lookup as the prefilled add path; it resolves the uxid for the
                // product's stored category name.
                for (int iL = 0; iL < mCategoryList.size(); iL++) {
                    Category c = mCategoryList.get(iL);
                    if (c.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                if (!TextUtils.isEmpty(mCategoryName)) buttonCategory.setText(mCategoryName);
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category c) {
                                buttonCategory.setText(c.getName());
                                mCategoryUxid = c.getUxid();
                                mCategoryName = c.getName();
                            }
                            @Override
                            public void onNew() {
                                final CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category c) {
                                        buttonCategory.setText(c.getName());
                                        mCategoryUxid = c.getUxid();
                                        mCategoryName = c.getName();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName = (EditText) dialog.findViewById(R.id.edtProductName);
                edtProductName.setText(mProduct.getName());

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                edtProductCode.setText(mProduct.getCode());

                final EditText edtProductDetail = (EditText) dialog.findViewById(R.id.edtProductDetail);
                edtProductDetail.setText(mProduct.getDetail());

                final EditText edtProductUnit = (EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final BarcodeScanner bs = new BarcodeScanner(mContext);
                        bs.open("ProductJasaEdit", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductSalePrice = (EditText) dialog.findViewById(R.id.edtProductSalePrice);
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));
                // Shows the stored sale price in the formatted style that the watcher maintains.
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProduct.setType("JASA");
                        // These setters run before validation, so a refused save still leaves the
                        // caller's product holding the edited values.
                        mProduct.setCategoryName(mCategoryName);
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        mProduct.setWeight(0d);
                        mProduct.setBasePrice(0d);
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));
                        // Only the edit path stamps a new timestamp onto the product.
                        mProduct.setTimestamp(TimeFunc.getTimestamp());

                        // Validation
                        if (!TextUtils.isEmpty(mProduct.getName()) &&
                                !TextUtils.isEmpty(mProduct.getCode()) ) {
                            if (mProduct.getSalePrice() > 0d) {
                                ProductDataSource pSource = new ProductDataSource(mContext);
                                pSource.open();

                                // Reloads the stored record by uxid to learn the product's current
                                // code; the result is used without a null check.
                                Product sp = pSource.infoByUxid(mProduct.getUxid());
                                // An unchanged code belongs to this same product, so no duplicate
                                // check is needed. For example, stored "A1" saved again as "A1"
                                // updates directly, while a change to "B2" first checks whether
                                // "B2" exists.
                                if (mProduct.getCode().equals(sp.getCode())) {
                                    sp = pSource.updateJasa(mProduct);
                                    onProduct.onFinish(sp);

                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                } else {
                                    // Only a changed code can clash with another product's code.
                                    if (pSource.existsByCode(mProduct.getCode())) {
                                        Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Same update and callback as the unchanged-code branch,
                                        // reached once the new code is known to be free.
                                        sp = pSource.updateJasa(mProduct);
                                        onProduct.onFinish(sp);

                                        Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                                // Closed after whichever branch ran, matching the single open()
                                // above.
                                pSource.close();
                            } else {
                                Toast.makeText(mContext, "Silahkan isi harga jasanya", Toast.LENGTH_LONG).show();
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
            }
        };
        // The edit dialog differs only in its title; it uses the same layout and button labels.
        builder.title("Edit Produk Jasa")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_jasa_form);

        // Shows the edit dialog; the updated product arrives through onProduct only after a
        // successful update.
        builder.build(mContext).show();
    }
}
