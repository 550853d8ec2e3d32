/*
 * Builds and shows material dialogs for creating, copying and editing goods-type products. Each
 * entry point loads the category list, fills the shared form layout, and wires up a category
 * picker, a barcode scanner, formatted price fields and an optional weight row. The save button
 * copies the form into mProduct and tags it with type "BARANG". It then requires a non-empty name
 * and code and a sale price above zero, checks the code against stored products through
 * ProductDataSource, and saves or updates the product before passing the stored result to the
 * caller's OnProduct listener. The category selection lives in mCategoryUxid and mCategoryName,
 * which the dialog setup, the picker callbacks and the save handlers all share. As a result, one
 * instance carries its selection and mProduct from one call to the next.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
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
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;
import com.norritec.myzxingscan.BarcodeScanner;

import java.util.LinkedList;

/**
 * All state below is per instance and is never reset between calls. A second add on the same
 * object therefore starts from the previous category choice and the previous mProduct contents.
 */
public class ProductBarangForm {

    Context mContext;
    /**
     * Read only to decide whether the weight row is shown. The setting key is the same in all
     * three dialogs.
     */
    AppSettings appSettings;

    /**
     * In the two add flows this one object is filled at save time and handed to saveBarang. The
     * edit flow replaces it with the caller's own Product, so the form then writes straight into
     * that object.
     */
    Product mProduct = new Product();
    /**
     * An empty string means no category has been chosen yet. The plain add flow uses that to pick
     * a default category; both fields are overwritten whenever the picker or CategoryForm returns
     * a category.
     */
    String mCategoryUxid = "";
    String mCategoryName = "";
    /**
     * Replaced by a fresh database read each time a dialog is built. It is used only to resolve
     * the default or matching category during setup.
     */
    LinkedList<Category> mCategoryList = new LinkedList<>();

    /**
     * Only stores the context and opens settings; no dialog is shown until one of the add or edit
     * methods runs.
     */
    public ProductBarangForm(Context context) {
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    /**
     * Called once per successful save, with the Product returned by the data source rather than
     * mProduct itself. It is never called on cancel or on a rejected save.
     */
    public interface OnProduct {
        public void onFinish(Product product);
    }

    /**
     * Presets the selection before delegating. A non-empty categoryUxid stops the default-category
     * loop from replacing it, so the button shows categoryName. An empty one lets the first stored
     * category win and overwrites categoryName as well.
     */
    public void add(String categoryUxid, String categoryName, OnProduct listener) {
        mCategoryUxid  = categoryUxid;
        mCategoryName  = categoryName;
        add(listener);
    }

    /**
     * The blank-form flow. All UI wiring happens inside onBuildDone because the views from the
     * content layout exist only after the builder has inflated it.
     */
    public void add(final OnProduct listener) {
        Dialog.Builder builder = null;

        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2, -2);

                // The data source is opened, read and closed within these lines, so no connection
                // stays open while the dialog is on screen.
                CategoryDataSource ds = new CategoryDataSource(mContext);
                ds.open();
                mCategoryList = ds.listAll();
                ds.close();

                // Only the first pass can change anything, because mCategoryUxid is no longer
                // empty after it. For example, with categories [Food, Drink] and no preset, the
                // selection becomes Food. With an empty list the selection stays empty and the
                // button keeps its layout text.
                for(int i = 0; i < mCategoryList.size(); i++) {
                    Category c = mCategoryList.get(i);
                    if(TextUtils.isEmpty(mCategoryUxid)) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                // Guards against blanking the button's layout text when no category exists yet.
                if(!TextUtils.isEmpty(mCategoryName)) {
                    buttonCategory.setText(mCategoryName);
                }
                // The picker and the category form both report back asynchronously. Their
                // callbacks update the button label and the shared fields together, so the save
                // handler always reads the latest choice.
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category category) {
                                buttonCategory.setText(category.getName());
                                mCategoryUxid = category.getUxid();
                                mCategoryName = category.getName();
                            }
                            @Override
                            public void onNew() {
                                CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category category) {
                                        buttonCategory.setText(category.getName());
                                        mCategoryUxid = category.getUxid();
                                        mCategoryName = category.getName();
                                    }
                                });
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName =(EditText) dialog.findViewById(R.id.edtProductName);

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                // Upper-cases codes as they are typed. The save handler upper-cases them again, so
                // the stored code and the duplicate check always use capitals.
                edtProductCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                // A completed scan simply replaces the code field's text. Nothing is saved until
                // the positive button is pressed.
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeScanner sc = new BarcodeScanner(mContext);
                        sc.open("ProductAdd1", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductDetail =(EditText) dialog.findViewById(R.id.edtProductDetail);
                // Fresh form defaults: an empty detail and a unit of "pcs". Name, code, weight and
                // prices start with whatever the layout provides.
                edtProductDetail.setText("");

                final EditText edtProductUnit =(EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText("pcs");

                final EditText edtProductWeightGr =(EditText) dialog.findViewById(R.id.edtProductWeightGr);

                final EditText edtProductBasePrice =(EditText) dialog.findViewById(R.id.edtProductBasePrice);
                final EditText edtProductSalePrice =(EditText) dialog.findViewById(R.id.edtProductSalePrice);

                // The watchers keep the price fields in the formatted currency style. That is why
                // the save handler parses them with strUSDToDbl instead of a plain number parse.
                edtProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductBasePrice));
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));


                // Hiding the row does not exclude the weight from saving. The save handler still
                // parses the hidden field's text.
                boolean swProductWeight = appSettings.getBoolean("sw_product_weight", false);
                LinearLayout layProductWeight = (LinearLayout) dialog.findViewById(R.id.layProductWeight);
                if(swProductWeight) {
                    layProductWeight.setVisibility(View.VISIBLE);
                } else {
                    layProductWeight.setVisibility(View.GONE);
                }

                // Runs on every press of the positive button. The dialog is dismissed only after a
                // successful save, so a failed check leaves the form open for correction.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The form fields are copied into mProduct before validation, so a
                        // rejected attempt still leaves mProduct holding the entered values.
                        mProduct.setType("BARANG");
                        // Only the category name is stored on the product. mCategoryUxid is not
                        // written here.
                        mProduct.setCategoryName(mCategoryName);
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        mProduct.setWeight(StringFunc.toDbl(edtProductWeightGr.getText().toString().trim()));
                        mProduct.setBasePrice(StringFunc.strUSDToDbl(edtProductBasePrice.getText().toString().trim()));
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                        // A missing name or code fails silently: no toast is shown and the dialog
                        // stays open. A missing sale price is the only failure that shows a
                        // message before any database access.
                        if(!TextUtils.isEmpty(mProduct.getName()) && !TextUtils.isEmpty(mProduct.getCode())) {
                            // The sale price must be strictly positive, so 0 or an unparsable
                            // field is rejected. The base price is not checked and may be 0.
                            if(mProduct.getSalePrice() > 0) {
                                // simpan product
                                ProductDataSource ds = new ProductDataSource(mContext);
                                ds.open();

                                // Any stored product with the same upper-cased code blocks the
                                // save and shows the duplicate-code toast.
                                if(ds.existsByCode(mProduct.getCode())) {
                                    Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                } else {
                                    // The listener receives the product returned by saveBarang. It
                                    // is notified before the dialog is dismissed and while the
                                    // data source is still open.
                                    Product product = ds.saveBarang(mProduct);
                                    listener.onFinish(product);
                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                                // Reached on both the duplicate and the saved branch, so the data
                                // source opened above is always closed here.
                                ds.close();
                            } else {
                                Toast.makeText(mContext, "Silahkan isi harga jualnya", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Cancel only dismisses the dialog. Selections already made stay in the instance
                // fields.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // All three flows share this layout and these button labels. The builder calls onBuildDone
        // after it inflates the content view.
        builder.title("Tambah Produk Barang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_barang_form);

        // Showing is asynchronous: this method returns right away, and results arrive only through
        // the listener.
        builder.build(mContext).show();
    }

    /**
     * The copy flow: it opens the add form pre-filled from an existing product and saves the
     * result as a new record through saveBarang.
     */
    public void add(Product product, final OnProduct listener) {

        // Copies category name, name, code, unit, weight and both prices into this instance's
        // mProduct. Detail and uxid are not copied from the source.
        mProduct.setCategoryName(product.getCategoryName());
        mProduct.setName(product.getName());
        mProduct.setCode(product.getCode());
        mProduct.setUnit(product.getUnit());
        mProduct.setWeight(product.getWeight());
        mProduct.setBasePrice(product.getBasePrice());
        mProduct.setSalePrice(product.getSalePrice());

        // Holds the source product's category name so that, at save time, the code can tell
        // whether the user kept that category.
        final String category_name_ori = product.getCategoryName();

        Dialog.Builder builder = null;

        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2, -2);

                CategoryDataSource ds = new CategoryDataSource(mContext);
                ds.open();
                mCategoryList = ds.listAll();
                ds.close();

                // Starts from the source product's category name, so the button shows it even when
                // no stored category has that name.
                mCategoryName = mProduct.getCategoryName();

                // Matches by exact name. For example, with a source category "Drink" and a stored
                // category "Drink", that category's uxid and name are taken. If nothing matches,
                // mCategoryUxid keeps its previous value and the name stays as copied.
                for(int i = 0; i < mCategoryList.size(); i++) {
                    Category c = mCategoryList.get(i);
                    if(c.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                if(!TextUtils.isEmpty(mCategoryName )) {
                    buttonCategory.setText(mCategoryName);
                }
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category category) {
                                buttonCategory.setText(category.getName());
                                mCategoryUxid = category.getUxid();
                                mCategoryName = category.getName();
                            }
                            @Override
                            public void onNew() {
                                CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category category) {
                                        buttonCategory.setText(category.getName());
                                        mCategoryUxid = category.getUxid();
                                        mCategoryName = category.getName();
                                    }
                                });
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName =(EditText) dialog.findViewById(R.id.edtProductName);
                // Pre-fills the form from mProduct so the user edits a copy of the source values.
                edtProductName.setText(mProduct.getName());

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                // The source code is filled in as well. If a product with that code is stored,
                // saving without changing it hits the duplicate-code branch below.
                edtProductCode.setText(mProduct.getCode());
                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeScanner sc = new BarcodeScanner(mContext);
                        sc.open("ProductAdd2", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductDetail =(EditText) dialog.findViewById(R.id.edtProductDetail);
                // Detail is not copied in this flow, so the field shows whatever mProduct already
                // holds.
                edtProductDetail.setText(mProduct.getDetail());

                final EditText edtProductUnit =(EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());

                final EditText edtProductWeightGr =(EditText) dialog.findViewById(R.id.edtProductWeightGr);
                edtProductWeightGr.setText(StringFunc.toStr(mProduct.getWeight(),0));

                final EditText edtProductBasePrice =(EditText) dialog.findViewById(R.id.edtProductBasePrice);
                final EditText edtProductSalePrice =(EditText) dialog.findViewById(R.id.edtProductSalePrice);

                // The watchers are attached before the pre-filled prices are set, so the text set
                // on the next lines passes through them just like typed input.
                edtProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductBasePrice));
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                // Prices are formatted with toStrUSD so the text round-trips through strUSDToDbl
                // at save time.
                edtProductBasePrice.setText(StringFunc.toStrUSD(mProduct.getBasePrice()));
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                boolean swProductWeight = appSettings.getBoolean("sw_product_weight", false);
                LinearLayout layProductWeight = (LinearLayout) dialog.findViewById(R.id.layProductWeight);
                if(swProductWeight) {
                    layProductWeight.setVisibility(View.VISIBLE);
                } else {
                    layProductWeight.setVisibility(View.GONE);
                }

                // Same steps as the blank add flow, plus one category step performed only after
                // the duplicate check passes.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProduct.setType("BARANG");
                        mProduct.setCategoryName(mCategoryName);
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        mProduct.setWeight(StringFunc.toDbl(edtProductWeightGr.getText().toString().trim()));
                        mProduct.setBasePrice(StringFunc.strUSDToDbl(edtProductBasePrice.getText().toString().trim()));
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));

                        if(!TextUtils.isEmpty(mProduct.getName()) && !TextUtils.isEmpty(mProduct.getCode())) {
                            if(mProduct.getSalePrice() > 0) {
                                // simpan product
                                ProductDataSource ds = new ProductDataSource(mContext);
                                ds.open();

                                // A new record must not reuse any stored code, including the
                                // source product's code.
                                if(ds.existsByCode(mProduct.getCode())) {
                                    Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                } else {
                                    // When the source had a category name and the user kept it,
                                    // that name is passed to CategoryDataSource.add before the
                                    // product is saved. A changed or empty original category skips
                                    // this step.
                                    if(!TextUtils.isEmpty(category_name_ori) &&
                                        category_name_ori.equals(mProduct.getCategoryName())) {
                                        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
                                        categoryDataSource.open();
                                        categoryDataSource.add(mProduct.getCategoryName());
                                        categoryDataSource.close();
                                    }
                                    // Saved as a new product, and the listener receives the stored
                                    // result.
                                    Product product = ds.saveBarang(mProduct);
                                    listener.onFinish(product);
                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                                // Closed on both the duplicate and the saved branch.
                                ds.close();
                            } else {
                                Toast.makeText(mContext, "Silahkan isi harga jualnya", Toast.LENGTH_LONG).show();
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

        // Same title and layout as the blank add flow.
        builder.title("Tambah Produk Barang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_barang_form);

        builder.build(mContext).show();
    }

    /**
     * The edit flow: it works on the caller's own Product object and updates it in storage through
     * updateBarang.
     */
    public void edit(Product product, final OnProduct listener) {

        // No copy is made. Every save attempt writes the form into the caller's object, even one
        // rejected by validation or the duplicate check.
        mProduct = product;

        Dialog.Builder builder = null;

        builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2, -2);

                CategoryDataSource ds = new CategoryDataSource(mContext);
                ds.open();
                mCategoryList = ds.listAll();
                ds.close();

                // As in the copy flow, this resolves the uxid by matching the product's category
                // name against the stored list. The product's own name is kept if there is no
                // match.
                mCategoryName = mProduct.getCategoryName();
                for(int i = 0; i < mCategoryList.size(); i++) {
                    Category c = mCategoryList.get(i);
                    if(c.getName().equals(mProduct.getCategoryName())) {
                        mCategoryUxid = c.getUxid();
                        mCategoryName = c.getName();
                    }
                }

                final Button buttonCategory = (Button) dialog.findViewById(R.id.buttonCategory);
                if(!TextUtils.isEmpty(mCategoryName)) {
                    buttonCategory.setText(mCategoryName);
                }
                buttonCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryPickModal categoryPickModal = new CategoryPickModal(mContext);
                        categoryPickModal.open(new CategoryPickModal.OnPick() {
                            @Override
                            public void onClick(Category category) {
                                buttonCategory.setText(category.getName());
                                mCategoryUxid = category.getUxid();
                                mCategoryName = category.getName();
                            }
                            @Override
                            public void onNew() {
                                CategoryForm categoryForm = new CategoryForm(mContext);
                                categoryForm.add(new CategoryForm.OnCategory() {
                                    @Override
                                    public void onFinish(Category category) {
                                        buttonCategory.setText(category.getName());
                                        mCategoryUxid = category.getUxid();
                                        mCategoryName = category.getName();
                                    }
                                });
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtProductName =(EditText) dialog.findViewById(R.id.edtProductName);
                // All fields, including detail, come from the product being edited.
                edtProductName.setText(mProduct.getName());

                final EditText edtProductCode = (EditText) dialog.findViewById(R.id.edtProductCode);
                edtProductCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                edtProductCode.setText(mProduct.getCode());
                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BarcodeScanner sc = new BarcodeScanner(mContext);
                        // Each flow passes its own label to the scanner. A completed scan only
                        // replaces the code text.
                        sc.open("ProductEdit", new BarcodeScanner.OnScan() {
                            @Override
                            public void onComplete(String barcode) {
                                edtProductCode.setText(barcode);
                            }
                        });
                    }
                });

                final EditText edtProductDetail =(EditText) dialog.findViewById(R.id.edtProductDetail);
                edtProductDetail.setText(mProduct.getDetail());

                final EditText edtProductUnit =(EditText) dialog.findViewById(R.id.edtProductUnit);
                edtProductUnit.setText(mProduct.getUnit());

                final EditText edtProductWeightGr =(EditText) dialog.findViewById(R.id.edtProductWeightGr);
                // The weight is shown with the second argument 0 and is parsed back with toDbl on
                // save.
                edtProductWeightGr.setText(StringFunc.toStr(mProduct.getWeight(),0));

                final EditText edtProductBasePrice =(EditText) dialog.findViewById(R.id.edtProductBasePrice);
                final EditText edtProductSalePrice =(EditText) dialog.findViewById(R.id.edtProductSalePrice);

                // Same order as in the copy flow: watchers first, then the pre-filled prices, so
                // they appear in the formatted style.
                edtProductBasePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductBasePrice));
                edtProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtProductSalePrice));

                edtProductBasePrice.setText(StringFunc.toStrUSD(mProduct.getBasePrice()));
                edtProductSalePrice.setText(StringFunc.toStrUSD(mProduct.getSalePrice()));

                boolean swProductWeight = appSettings.getBoolean("sw_product_weight", false);
                LinearLayout layProductWeight = (LinearLayout) dialog.findViewById(R.id.layProductWeight);
                if(swProductWeight) {
                    layProductWeight.setVisibility(View.VISIBLE);
                } else {
                    layProductWeight.setVisibility(View.GONE);
                }

                // Validates like the add flows, but decides the duplicate check by comparing
                // against the stored copy of this same product.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProduct.setType("BARANG");
                        mProduct.setCategoryName(mCategoryName);
                        mProduct.setCode(edtProductCode.getText().toString().trim().toUpperCase());
                        mProduct.setName(edtProductName.getText().toString().trim());
                        mProduct.setDetail(edtProductDetail.getText().toString().trim());
                        mProduct.setUnit(edtProductUnit.getText().toString().trim());
                        mProduct.setWeight(StringFunc.toDbl(edtProductWeightGr.getText().toString().trim()));
                        mProduct.setBasePrice(StringFunc.strUSDToDbl(edtProductBasePrice.getText().toString().trim()));
                        mProduct.setSalePrice(StringFunc.strUSDToDbl(edtProductSalePrice.getText().toString().trim()));
                        // Only the edit flow stamps the product with the current time, and it does
                        // so before validation.
                        mProduct.setTimestamp(TimeFunc.getTimestamp());

                        if(!TextUtils.isEmpty(mProduct.getName()) && !TextUtils.isEmpty(mProduct.getCode())) {
                            if(mProduct.getSalePrice() > 0) {
                                // update product
                                ProductDataSource ds = new ProductDataSource(mContext);
                                ds.open();

                                // Reads the stored record by uxid to recover the code it had
                                // before editing. The form has already overwritten mProduct's
                                // code, so the old value is only available from storage.
                                Product product_old = ds.infoByUxid(mProduct.getUxid());
                                // If the code is unchanged, existsByCode would find this very
                                // product, so the update goes ahead without the check. For
                                // example, editing the price of product "A1" and keeping "A1"
                                // saves directly.
                                if(mProduct.getCode().equals(product_old.getCode())) {
                                    Product product = ds.updateBarang(mProduct);
                                    listener.onFinish(product);
                                    Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                } else {
                                    // A changed code is checked against all stored products. For
                                    // example, changing "A1" to "B2" is refused if another product
                                    // already uses "B2".
                                    if (ds.existsByCode(mProduct.getCode())) {
                                        Toast.makeText(mContext, "Kode produk sudah digunakan, silahkan gunakan kode yang lain", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The listener receives the product returned by
                                        // updateBarang, and the dialog closes only on this path or
                                        // the unchanged-code path.
                                        Product product = ds.updateBarang(mProduct);
                                        listener.onFinish(product);
                                        Toast.makeText(mContext, "Berhasil menyimpan produk", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                                // Closed after every branch of the code comparison.
                                ds.close();
                            } else {
                                Toast.makeText(mContext, "Silahkan isi harga jualnya", Toast.LENGTH_LONG).show();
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

        // Only the title differs from the add flows; the layout and buttons are the same.
        builder.title("Edit Produk Barang")
                .positiveAction("SIMPAN")
                .negativeAction("BATAL")
                .contentView(R.layout.frm_product_barang_form);

        builder.build(mContext).show();
    }
}
