/*
 * Serves the product section of an on-device request server: open() compares the request path with
 * fixed strings, reads form values from a Properties map and hands them to one private handler,
 * which opens a data source, reads or writes, closes it and returns a JSON string that open()
 * wraps in a "200 OK" Response. Every route first needs a login detail stored in AppSettings under
 * the caller's ipAddress; without it open() returns null. That login detail is kept in a field and
 * later copied onto stock adjustments as the operator. Handlers report validation failures inside
 * the JSON body as status "ERROR", not through the response status.
 */
package com.norritec.app.portable.kasirtoko.server.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norritec.app.portable.kasirtoko.database.AppConfigs;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.database.CategoryDataSource;
import com.norritec.app.portable.kasirtoko.database.DiscountDataSource;
import com.norritec.app.portable.kasirtoko.database.PriceDataSource;
import com.norritec.app.portable.kasirtoko.database.ProductDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Category;
import com.norritec.app.portable.kasirtoko.model.Discount;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.model.Price;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.app.portable.kasirtoko.model.StoreConfig;
import com.norritec.app.portable.kasirtoko.server.Response;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import com.norritec.myutils.TimeFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductController {

    /**
     * Loaded from AppConfigs in the constructor; stays a default StoreConfig when nothing is
     * stored under "store_config".
     */
    StoreConfig storeConfig;
    /**
     * Replaced on each open() call by the login detail stored for the requesting ipAddress; the
     * stock adjustment handlers copy operator fields from it, so open() must set it before they
     * run.
     */
    LoginDetail loginDetail;
    /**
     * Holds per-client login details under keys of the form "login_detail_" plus the client's
     * ipAddress.
     */
    AppSettings appSettings;
    /**
     * Read once, in the constructor, for the "store_config" entry.
     */
    AppConfigs appConfigs;
    /**
     * Passed to every data source and settings helper this controller creates.
     */
    public Context mContext;

    /**
     * Builds default StoreConfig and LoginDetail objects first so neither field is null, then
     * replaces storeConfig only when AppConfigs returns something other than the "false" default.
     */
    public ProductController(Context context) {
        storeConfig = new StoreConfig();
        this.loginDetail = new LoginDetail();
        this.mContext = context;
        appSettings = new AppSettings(mContext);
        appConfigs = new AppConfigs(mContext);
        // "false" is the default returned when the key is absent, so it doubles as the marker for
        // "no stored config".
        String storeConfigJson = appConfigs.getString("store_config", "false");
        if (!storeConfigJson.equals("false")) {
            this.storeConfig = new StoreConfig(storeConfigJson);
        }
    }

    /**
     * Dispatches one request. The url must equal a route string exactly, including the "/product/"
     * prefix and the trailing slash; each route is tested by its own if, and since the route
     * strings all differ at most one branch runs. Returns null when the caller has no stored login
     * or the path matches nothing, so callers must treat null as "not handled".
     */
    public Response open(String url, Properties params) {
        // A missing ipAddress becomes "", so the lookup key is then just "login_detail_".
        String ipAddress = getParamValue(params, "ipAddress");
        Response res = null;
        String loginDetailJson = appSettings.getString("login_detail_" + ipAddress, "false");
        // The field is overwritten on every call, so if one controller instance serves several
        // clients, loginDetail reflects whichever client called open() last.
        if (!loginDetailJson.equals("false")) {
            this.loginDetail = new LoginDetail(loginDetailJson);
        } else {
            // res is still null here, so a request without a stored login gets null rather than an
            // error body.
            return res;
        }

        // Writes the workbook to KasirToko/excel/product.xls and answers {"status":"OK"}; if
        // productExportXLS returns false, res stays null and the client receives no JSON
        // explaining the failure.
        if (url.equals("/product/product_export/")) {
            AppDir appDir = new AppDir("KasirToko");
            File dir;
            // mkdir creates only one level, so the root directory is made before its excel
            // subdirectory; each call is skipped when that folder already exists.
            if (!appDir.rootDir().exists()) {
                appDir.rootDir().mkdir();
            }
            if (!appDir.dir("excel").exists()) {
                appDir.dir("excel").mkdir();
            }
            dir = appDir.dir("excel");
            // A fixed file name means each export overwrites the previous one.
            File f = new File(dir, "product.xls");
            if (productExportXLS(f)) {
                JSONObject o = new JSONObject();
                try {
                    o.put("status", "OK");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                res = new Response("200 OK", "application/json", o.toString());
            }
        }

        if (url.equals("/product/category_save/")) {
            // A missing category_name arrives as "" and is still passed on, since categorySave
            // applies no emptiness check.
            String category_name = getParamValue(params, "category_name");
            String m = categorySave(category_name);
            res = new Response("200 OK", "application/json", m);
        }

        // Passes category_uxid and the new name straight through; an empty uxid is not rejected at
        // this level.
        if (url.equals("/product/category_update/")) {
            String category_uxid = getParamValue(params, "category_uxid");
            String category_name = getParamValue(params, "category_name");
            String m = categoryUpdate(category_uxid, category_name);
            res = new Response("200 OK", "application/json", m);
        }

        // categoryDelete refuses the delete while only one category row remains.
        if (url.equals("/product/category_delete/")) {
            String category_uxid = getParamValue(params, "category_uxid");
            String m = categoryDelete(category_uxid);
            res = new Response("200 OK", "application/json", m);
        }

        // Needs no parameters beyond the login check above.
        if (url.equals("/product/category_list/")) {
            String m = categoryList();
            res = new Response("200 OK", "application/json", m);
        }

        // productSave reads all its form fields from params itself, unlike the category routes,
        // which extract them here.
        if (url.equals("/product/product_save/")) {
            String m = productSave(params);
            res = new Response("200 OK", "application/json", m);
        }

        // productUpdate likewise reads product_uxid and every other form field from params itself.
        if (url.equals("/product/product_update/")) {
            String m = productUpdate(params);
            res = new Response("200 OK", "application/json", m);
        }

        // Besides the product row, this also removes the product's discounts and price levels.
        if (url.equals("/product/product_delete/")) {
            String product_uxid = getParamValue(params, "product_uxid");
            String m = productDelete(product_uxid);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_list/")) {
            // last_count is turned into the paging offset with StringFunc.toInt inside the
            // handler; an empty category_name means no category filter.
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String m = productList(category_name, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // The search text comes from the "search" parameter; category_name narrows the search only
        // when non-empty.
        if (url.equals("/product/product_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String query = getParamValue(params, "search");
            String m = productSearch(category_name, query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // product_stock_list and product_buy_list run the same listBarang queries and return the
        // same JSON shape; only the route differs.
        if (url.equals("/product/product_stock_list/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String m = productStockList(category_name, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_stock_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String query = getParamValue(params, "search");
            String m = productStockSearch(category_name, query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // Returns the stock adjustment records for one product, paged by last_count.
        if (url.equals("/product/product_stock_history/")) {
            String lastCount = getParamValue(params, "last_count");
            String product_uxid = getParamValue(params, "product_uxid");
            String m = productStockHistory(product_uxid, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // Both stock routes record the adjustment under the operator held in loginDetail, which
        // was loaded at the top of this call.
        if (url.equals("/product/product_stock_plus_save/")) {
            String m = productStockPlus(params);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_stock_minus_save/")) {
            String m = productStockMinus(params);
            res = new Response("200 OK", "application/json", m);
        }

        // The sell routes use the markup list and search queries of ProductDataSource rather than
        // the plain ones.
        if (url.equals("/product/product_sell_list/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String m = productSellList(category_name, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_sell_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String query = getParamValue(params, "search");
            String m = productSellSearch(category_name, query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_buy_list/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String m = productBuyList(category_name, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_buy_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String category_name = getParamValue(params, "category_name");
            String query = getParamValue(params, "search");
            String m = productBuySearch(category_name, query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // Discount and price save handlers read the product uxid from discount_product_uxid and
        // price_product_uxid respectively.
        if (url.equals("/product/product_discount_save/")) {
            String m = productDiscountSave(params);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_discount_update/")) {
            String m = productDiscountUpdate(params);
            res = new Response("200 OK", "application/json", m);
        }

        // The client sends discount_uxid here; it identifies one discount record, not a product.
        if (url.equals("/product/product_discount_delete/")) {
            String product_discount_uxid = getParamValue(params, "discount_uxid");
            String m = productDiscountDelete(product_discount_uxid);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_discount_list/")) {
            String lastCount = getParamValue(params, "last_count");
            String m = productDiscountList(lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_discount_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String query = getParamValue(params, "search");
            String m = productDiscountSearch(query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_price_save/")) {
            String m = productPriceSave(params);
            res = new Response("200 OK", "application/json", m);
        }

        // Identifies the level by price_uxid; the link to its product is left as stored.
        if (url.equals("/product/product_price_update/")) {
            String m = productPriceUpdate(params);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_price_delete/")) {
            String price_uxid = getParamValue(params, "price_uxid");
            String m = productPriceDelete(price_uxid);
            res = new Response("200 OK", "application/json", m);
        }

        // Lists price levels across all products, paged by last_count.
        if (url.equals("/product/product_price_list/")) {
            String lastCount = getParamValue(params, "last_count");
            String m = productPriceList(lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        if (url.equals("/product/product_price_search/")) {
            String lastCount = getParamValue(params, "last_count");
            String query = getParamValue(params, "search");
            String m = productPriceSearch(query, lastCount);
            res = new Response("200 OK", "application/json", m);
        }

        // Returns every price level of one product, each carrying that product's current sale
        // price.
        if (url.equals("/product/product_price_level/")) {
            String product_uxid = getParamValue(params, "product_uxid");
            String m = productPriceLevel(product_uxid);
            res = new Response("200 OK", "application/json", m);
        }

        // Null when no route matched or when the export route failed.
        return res;
    }

    /**
     * Stores a new category under its upper-cased name, so "snack" and "Snack" are both saved as
     * "SNACK", and serialises whatever Category save hands back under "category". The response
     * status is always "OK"; no duplicate or empty-name check happens in this method.
     */
    private String categorySave(String category_name) {
        Category category = new Category();
        category_name = category_name.toUpperCase();
        category.setName(category_name);
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        category = categoryDataSource.save(category);
        categoryDataSource.close();
        JSONObject o = new JSONObject();
        try {
            o.put("status", "OK");
            o.put("message", "Berhasil menyimpan kategori");
            o.put("category", category.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same steps as categorySave except that the uxid is set before save, so the data source
     * receives the existing identifier together with the new upper-cased name. The success message
     * is the same text used for a new category.
     */
    private String categoryUpdate(String category_uxid, String category_name) {
        Category category = new Category();
        category.setUxid(category_uxid);
        category_name = category_name.toUpperCase();
        category.setName(category_name);
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        category = categoryDataSource.save(category);
        categoryDataSource.close();
        JSONObject o = new JSONObject();
        try {
            o.put("status", "OK");
            o.put("message", "Berhasil menyimpan kategori");
            o.put("category", category.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Checks the total number of categories, not whether category_uxid exists: with 2 or more rows
     * the delete runs and "OK" is returned even if the uxid matched nothing; with 1 row, or 0,
     * nothing is deleted and an "ERROR" body comes back. Products in the deleted category are not
     * touched here.
     */
    private String categoryDelete(String category_uxid) {
        int categoryCount = getCategoryCount();
        if (categoryCount > 1) {
            CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
            categoryDataSource.open();
            categoryDataSource.deleteUxid(category_uxid);
            categoryDataSource.close();
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("message", "Berhasil menghapus kategori");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", "Maaf tidak diperbolehkan menghapus kategori");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Returns every category in one response with no paging, under the key "categorys"; clients
     * must read that exact spelling.
     */
    private String categoryList() {
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        LinkedList<Category> categories;
        categories = categoryDataSource.listAll();
        categoryDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            JSONObject q = category.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("categorys", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Creates a product from form fields. Checks run in this order: the upper-cased code must not
     * already exist, then code and name must both be non-empty, so the existence lookup also runs
     * for an empty code. Unit, weight and prices are not validated; the numbers are parsed with
     * StringFunc.strUSDToDbl. The stored row is read back by uxid before the success response is
     * built.
     */
    private String productSave(Properties params) {
        Product product = new Product();

        String status = "";
        String msg = "";
        String type = getParamValue(params, "product_type");
        String categoryName = getParamValue(params, "product_category_name");
        String name = getParamValue(params, "product_name");
        String code = getParamValue(params, "product_code");
        String unit = getParamValue(params, "product_unit");
        String weight = getParamValue(params, "product_weight");
        String basePrice = getParamValue(params, "product_base_price");
        String salePrice = getParamValue(params, "product_sale_price");

        // Codes are stored upper-cased, so "ab12" and "AB12" count as the same code in both the
        // existence check and the save.
        String upperCode = code.toUpperCase();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean codeExists = productDataSource.existsByCode(upperCode);
        if (!codeExists) {
            if (!TextUtils.isEmpty(upperCode) && !TextUtils.isEmpty(name)) {
                product.setType(type);
                product.setCategoryName(categoryName);
                product.setName(name);
                product.setCode(upperCode);
                product.setUnit(unit);
                product.setWeight(StringFunc.strUSDToDbl(weight));
                product.setBasePrice(StringFunc.strUSDToDbl(basePrice));
                product.setSalePrice(StringFunc.strUSDToDbl(salePrice));
                // Only the exact string "BARANG" selects saveBarang; any other type, including an
                // empty one, goes to saveJasa.
                if (product.getType().equals("BARANG")) {
                    productDataSource.saveBarang(product);
                } else {
                    productDataSource.saveJasa(product);
                }
            } else {
                status = "error_form";
            }
        } else {
            status = "error_exists";
        }
        // Runs on every path, including the error ones where nothing was saved; the lookup uses
        // whatever uxid the Product object holds after save, and only the success branch uses the
        // result.
        product = productDataSource.infoByUxid(product.getUxid());
        productDataSource.close();
        // Error bodies carry only status and message; only the success body includes the product.
        if (status.equals("error_form")) {
            msg = "Silahkan isi form dengan lengkap";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_exists")) {
            msg = "Kode produk sudah digunakan, silahkan coba yang lain";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("product", product.toJSON());
                o.put("message", "Berhasil menyimpan produk");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Overwrites every field of an existing product from the form, so fields the client omits are
     * passed on as empty values. Checks run in this order: product_uxid must exist, code and name
     * must be non-empty, and a changed code must not belong to any product. Both write branches
     * build the same Product and differ only in whether a uniqueness check came first.
     */
    private String productUpdate(Properties params) {
        Product product;
        String status = "";
        String type = getParamValue(params, "product_type");
        String categoryName = getParamValue(params, "product_category_name");
        String productUxid = getParamValue(params, "product_uxid");
        String name = getParamValue(params, "product_name");
        String code = getParamValue(params, "product_code");
        String unit = getParamValue(params, "product_unit");
        String weight = getParamValue(params, "product_weight");
        String basePrice = getParamValue(params, "product_base_price");
        String salePrice = getParamValue(params, "product_sale_price");

        String upperCode = code.toUpperCase();

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByUxid(productUxid);
        if (productExists) {
            if (!TextUtils.isEmpty(upperCode) && !TextUtils.isEmpty(name)) {
                // The stored code is compared first because existsByCode would also match the
                // product's own code; without this branch, saving a product with its unchanged
                // code would be rejected as a duplicate. Example: stored "AB12", submitted "ab12",
                // upper-cased to "AB12", equals stored, so the update runs with no uniqueness
                // check.
                String storedCode = productDataSource.infoByUxid(productUxid).getCode();
                if (storedCode.equals(upperCode)) {
                    product = new Product();
                    product.setType(type);
                    product.setCategoryName(categoryName);
                    product.setUxid(productUxid);
                    product.setName(name);
                    product.setCode(upperCode);
                    product.setUnit(unit);
                    product.setWeight(StringFunc.strUSDToDbl(weight));
                    product.setBasePrice(StringFunc.strUSDToDbl(basePrice));
                    product.setSalePrice(StringFunc.strUSDToDbl(salePrice));
                    if (product.getType().equals("BARANG")) {
                        productDataSource.updateBarang(product);
                    } else {
                        productDataSource.updateJasa(product);
                    }
                } else {
                    // Reached only when the code changes: submitting "CD34" while another product
                    // already holds "CD34" sets error_code_exists and nothing is written.
                    boolean codeTaken = productDataSource.existsByCode(upperCode);
                    if (!codeTaken) {
                        product = new Product();
                        product.setType(type);
                        product.setCategoryName(categoryName);
                        product.setUxid(productUxid);
                        product.setName(name);
                        product.setCode(upperCode);
                        product.setUnit(unit);
                        product.setWeight(StringFunc.strUSDToDbl(weight));
                        product.setBasePrice(StringFunc.strUSDToDbl(basePrice));
                        product.setSalePrice(StringFunc.strUSDToDbl(salePrice));
                        // As in productSave, only "BARANG" selects updateBarang; every other type
                        // value goes to updateJasa.
                        if (product.getType().equals("BARANG")) {
                            productDataSource.updateBarang(product);
                        } else {
                            productDataSource.updateJasa(product);
                        }
                    } else {
                        status = "error_code_exists";
                    }
                }
            } else {
                status = "error_form";
            }
        } else {
            status = "error_not_exists";
        }
        // Re-read from the store so the success response shows the saved state; on error paths the
        // result is unused.
        product = productDataSource.infoByUxid(productUxid);
        productDataSource.close();
        if (status.equals("error_form")) {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", "Silahkan isi form dengan lengkap");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_not_exists")) {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", "Produk yang diedit sudah tidak terdaftar");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_code_exists")) {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", "Kode produk sudah digunakan, silahkan coba yang lain");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("product", product.toJSON());
                o.put("message", "Berhasil menyimpan produk");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Removes the product row, then its discounts, then its price levels, each through its own
     * data source opened and closed in turn. No existence check is made and the response is always
     * "OK", even when the uxid matched nothing. Cart records, and so the stock history, are not
     * touched here.
     */
    private String productDelete(String product_uxid) {
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        productDataSource.deleteUxid(product_uxid);
        productDataSource.close();

        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        discountDataSource.deleteByProductUxid(product_uxid);
        discountDataSource.close();

        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        priceDataSource.deleteByProductUxid(product_uxid);
        priceDataSource.close();

        JSONObject o = new JSONObject();
        try {
            o.put("status", "OK");
            o.put("message", "Berhasil menghapus produk");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Pages through products starting at the offset taken from last_count, limited to
     * category_name when one is given and over all products otherwise; page size is decided by the
     * data source. The body is always an object with a "products" array, which is empty when the
     * query returns nothing.
     */
    private String productList(String category_name, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.listPartByCategory(category_name, offset);
        } else {
            products = productDataSource.listPart(offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same paging and category rule as productList but filtered by query, which is passed on as
     * received, including an empty string.
     */
    private String productSearch(String category_name, String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.searchPartByCategory(category_name, query, offset);
        } else {
            products = productDataSource.searchPart(query, offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same paging and category rule as productList, but it uses the markupListPart queries, and
     * the sell routes return these products.
     */
    private String productSellList(String category_name, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.markupListPartByCategory(category_name, offset);
        } else {
            products = productDataSource.markupListPart(offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Search counterpart of productSellList, using the markupSearchPart queries with the same
     * category rule.
     */
    private String productSellSearch(String category_name, String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.markupSearchPartByCategory(category_name, query, offset);
        } else {
            products = productDataSource.markupSearchPart(query, offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Uses the listBarangPart queries, the same ones productStockList uses, so both routes return
     * identical pages for the same input.
     */
    private String productBuyList(String category_name, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.listBarangPartByCategory(category_name, offset);
        } else {
            products = productDataSource.listBarangPart(offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Search counterpart of productBuyList; identical queries to productStockSearch.
     */
    private String productBuySearch(String category_name, String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.searchBarangPartByCategory(category_name, query, offset);
        } else {
            products = productDataSource.searchBarangPart(query, offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Records a stock increase as a Cart of type "PLUS". The product is looked up and its data
     * source closed before any validation; the amount must then be strictly above zero, so "0" or
     * "-5" yields error_stock_lower_than_zero. On success the body carries the Product that
     * cartDataSource.addFast returns.
     */
    private String productStockPlus(Properties params) {
        String status = "";
        String msg = "";
        String productUxid = getParamValue(params, "product_uxid");
        String stockDate = getParamValue(params, "stock_date");
        String stockValue = getParamValue(params, "stock_value");
        double amount = StringFunc.strUSDToDbl(stockValue);
        // The entry date comes from the client's stock_date, converted by
        // TimeFunc.getTimestampFromDate, not from the device clock.
        int timestamp = TimeFunc.getTimestampFromDate(stockDate);
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByUxid(productUxid);
        // Fetched before the existence result is checked; p is used only on the branch where the
        // product exists.
        Product p = productDataSource.infoByUxid(productUxid);
        productDataSource.close();
        if (productExists) {
            if (amount > 0) {
                // The Cart copies the product's type, uxid, name, code, unit, weight and both
                // prices, plus the operator fields from loginDetail, so each record carries its
                // own copy of these values.
                Cart cart = new Cart();
                cart.setType("PLUS");
                cart.setOperatorUxid(loginDetail.getOperatorUxid());
                cart.setOperatorUsername(loginDetail.getOperatorUsername());
                cart.setOperatorRealname(loginDetail.getOperatorRealname());
                cart.setProductType(p.getType());
                cart.setProductUxid(p.getUxid());
                cart.setProductName(p.getName());
                cart.setProductCode(p.getCode());
                cart.setProductUnit(p.getUnit());
                cart.setProductWeight(p.getWeight());
                cart.setProductBasePrice(p.getBasePrice());
                cart.setProductSalePrice(p.getSalePrice());
                cart.setAmount(amount);
                cart.setTimestamp(timestamp);
                cart.setStatus("OK");
                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();
                // p is replaced by the Product that addFast returns, and that object is what the
                // response shows.
                p = cartDataSource.addFast(cart);
                cartDataSource.close();
                JSONObject o = new JSONObject();
                try {
                    o.put("status", "OK");
                    o.put("message", "Berhasil menambah stok");
                    o.put("product", p.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return o.toString();
            } else {
                status = "error_stock_lower_than_zero";
            }
        } else {
            status = "error_not_exists";
        }
        // Only two failure states exist here; any status other than the zero-amount case means the
        // product was not found.
        if (status.equals("error_stock_lower_than_zero")) {
            msg = "Penambahan stok harus lebih besar dari nol";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            msg = "Produk tidak terdaftar";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Mirror of productStockPlus that records a Cart of type "MINUS"; only the type string and the
     * messages differ. The code here checks only that the amount is above zero, not that it fits
     * within the current stock.
     */
    private String productStockMinus(Properties params) {
        String status = "";
        String msg = "";
        String productUxid = getParamValue(params, "product_uxid");
        String stockDate = getParamValue(params, "stock_date");
        String stockValue = getParamValue(params, "stock_value");
        double amount = StringFunc.strUSDToDbl(stockValue);
        int timestamp = TimeFunc.getTimestampFromDate(stockDate);
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByUxid(productUxid);
        Product p = productDataSource.infoByUxid(productUxid);
        productDataSource.close();
        if (productExists) {
            if (amount > 0) {
                Cart cart = new Cart();
                cart.setType("MINUS");
                cart.setOperatorUxid(loginDetail.getOperatorUxid());
                cart.setOperatorUsername(loginDetail.getOperatorUsername());
                cart.setOperatorRealname(loginDetail.getOperatorRealname());
                cart.setProductType(p.getType());
                cart.setProductUxid(p.getUxid());
                cart.setProductName(p.getName());
                cart.setProductCode(p.getCode());
                cart.setProductUnit(p.getUnit());
                cart.setProductWeight(p.getWeight());
                cart.setProductBasePrice(p.getBasePrice());
                cart.setProductSalePrice(p.getSalePrice());
                cart.setAmount(amount);
                cart.setTimestamp(timestamp);
                cart.setStatus("OK");
                CartDataSource cartDataSource = new CartDataSource(mContext);
                cartDataSource.open();
                p = cartDataSource.addFast(cart);
                cartDataSource.close();
                JSONObject o = new JSONObject();
                try {
                    o.put("status", "OK");
                    o.put("message", "Berhasil mengurangi stok");
                    o.put("product", p.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return o.toString();
            } else {
                status = "error_stock_lower_than_zero";
            }
        } else {
            status = "error_not_exists";
        }
        if (status.equals("error_stock_lower_than_zero")) {
            msg = "Pengurangan stok harus lebih besar dari nol";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            msg = "Produk tidak terdaftar";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Lists Cart records for one product through listStockHistoryPart, paged by last_count, under
     * the key "carts"; no product existence check is made first.
     */
    private String productStockHistory(String product_uxid, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Cart> carts;
        CartDataSource cartDataSource = new CartDataSource(mContext);
        cartDataSource.open();
        carts = cartDataSource.listStockHistoryPart(product_uxid, offset);
        cartDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < carts.size(); i++) {
            Cart cart = carts.get(i);
            JSONObject q = cart.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("carts", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same queries as productBuyList, listBarangPart or listBarangPartByCategory, paged by
     * last_count.
     */
    private String productStockList(String category_name, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.listBarangPartByCategory(category_name, offset);
        } else {
            products = productDataSource.listBarangPart(offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Same queries as productBuySearch; category_name narrows the search only when non-empty.
     */
    private String productStockSearch(String category_name, String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Product> products;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        products = new LinkedList<>();
        if (!TextUtils.isEmpty(category_name)) {
            products = productDataSource.searchBarangPartByCategory(category_name, query, offset);
        } else {
            products = productDataSource.searchBarangPart(query, offset);
        }
        productDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            JSONObject q = product.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Creates a discount for a product. The product is read with infoByUxidMarkUp and its name,
     * code, unit and both prices are copied into the discount. Amount and value must both be
     * non-empty strings; their numeric values are not range-checked. Both expired and timestamp
     * are set to the current TimeFunc.getTimestamp().
     */
    private String productDiscountSave(Properties params) {
        Discount discount = new Discount();
        String status = "";
        String msg = "";
        String productUxid = getParamValue(params, "discount_product_uxid");
        String discountAmount = getParamValue(params, "discount_amount");
        String discountValue = getParamValue(params, "discount_value");
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByUxid(productUxid);
        Product p = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();
        // The discount data source is opened before validation so the read-back below can run on
        // every path; it is closed once, after that read.
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        if (productExists) {
            if (!TextUtils.isEmpty(discountAmount) && !TextUtils.isEmpty(discountValue)) {
                discount.setProductUxid(productUxid);
                discount.setProductName(p.getName());
                discount.setProductCode(p.getCode());
                discount.setProductUnit(p.getUnit());
                discount.setProductBasePrice(p.getBasePrice());
                discount.setProductSalePrice(p.getSalePrice());
                discount.setAmount(StringFunc.strUSDToDbl(discountAmount));
                discount.setValue(StringFunc.strUSDToDbl(discountValue));
                discount.setExpired(TimeFunc.getTimestamp());
                discount.setTimestamp(TimeFunc.getTimestamp());
                discountDataSource.save(discount);
            } else {
                status = "error_form";
            }
        } else {
            status = "error_not_exists";
        }
        // Read back by the uxid held on the Discount object after save; only the success branch
        // uses it.
        discount = discountDataSource.infoByUxid(discount.getUxid());
        discountDataSource.close();
        if (status.equals("error_form")) {
            msg = "Silahkan isi form dengan lengkap";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_not_exists")) {
            msg = "Produk tidak terdaftar";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("discount", discount.toJSON());
                o.put("message", "Berhasil menyimpan discount");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Loads the stored discount, replaces amount and value, resets expired and timestamp to the
     * current time, then calls the same save used for creation. The product fields copied when the
     * discount was created are kept as they were.
     */
    private String productDiscountUpdate(Properties params) {
        Discount discount;
        String status = "";
        String msg = "";
        String discountUxid = getParamValue(params, "discount_uxid");
        String discountAmount = getParamValue(params, "discount_amount");
        String discountValue = getParamValue(params, "discount_value");
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        boolean discountExists = discountDataSource.existsByUxid(discountUxid);
        if (discountExists) {
            if (!TextUtils.isEmpty(discountAmount) && !TextUtils.isEmpty(discountValue)) {
                discount = discountDataSource.infoByUxid(discountUxid);
                discount.setAmount(StringFunc.strUSDToDbl(discountAmount));
                discount.setValue(StringFunc.strUSDToDbl(discountValue));
                discount.setExpired(TimeFunc.getTimestamp());
                discount.setTimestamp(TimeFunc.getTimestamp());
                discountDataSource.save(discount);
            } else {
                status = "error_form";
            }
        } else {
            status = "error_not_exists";
        }
        // Read again after the save so the response shows the stored values; unused on the error
        // paths.
        discount = discountDataSource.infoByUxid(discountUxid);
        discountDataSource.close();
        if (status.equals("error_form")) {
            msg = "Silahkan isi form dengan lengkap";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_not_exists")) {
            msg = "Diskon tidak ditemukan";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("discount", discount.toJSON());
                o.put("message", "Berhasil menyimpan discount");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Deletes one discount by uxid and always answers "OK", whether or not a row matched.
     */
    private String productDiscountDelete(String product_discount_uxid) {
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        discountDataSource.deleteByUxid(product_discount_uxid);
        discountDataSource.close();
        JSONObject o = new JSONObject();
        try {
            o.put("status", "OK");
            o.put("message", "Berhasil menghapus paket diskon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Pages discounts by the offset from last_count with no category filter, under the key
     * "discounts".
     */
    private String productDiscountList(String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Discount> discounts;
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        discounts = discountDataSource.listPart(offset);
        discountDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            JSONObject q = discount.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("discounts", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Search counterpart of productDiscountList; query is passed on as received.
     */
    private String productDiscountSearch(String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Discount> discounts;
        DiscountDataSource discountDataSource = new DiscountDataSource(mContext);
        discountDataSource.open();
        discounts = discountDataSource.searchPart(query, offset);
        discountDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < discounts.size(); i++) {
            Discount discount = discounts.get(i);
            JSONObject q = discount.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("discounts", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Creates a named price level for a product. Like productDiscountSave, it copies the product's
     * name, code, unit and prices from infoByUxidMarkUp, requires a non-empty name and value, and
     * reads the saved row back for the response. The value is parsed with StringFunc.strUSDToDbl
     * and is not range-checked.
     */
    private String productPriceSave(Properties params) {
        Price price = new Price();
        String status = "";
        String msg = "";
        String productUxid = getParamValue(params, "price_product_uxid");
        String priceName = getParamValue(params, "price_name");
        String priceValue = getParamValue(params, "price_value");
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        boolean productExists = productDataSource.existsByUxid(productUxid);
        Product p = productDataSource.infoByUxidMarkUp(productUxid);
        productDataSource.close();
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        if (productExists) {
            if (!TextUtils.isEmpty(priceName) && !TextUtils.isEmpty(priceValue)) {
                price.setProductUxid(productUxid);
                price.setProductName(p.getName());
                price.setProductCode(p.getCode());
                price.setProductUnit(p.getUnit());
                price.setProductBasePrice(p.getBasePrice());
                price.setProductSalePrice(p.getSalePrice());
                price.setName(priceName);
                price.setValue(StringFunc.strUSDToDbl(priceValue));
                priceDataSource.save(price);
            } else {
                status = "error_form";
            }
        } else {
            status = "error_not_exists";
        }
        price = priceDataSource.infoByUxid(price.getUxid());
        priceDataSource.close();
        if (status.equals("error_form")) {
            msg = "Silahkan isi form dengan lengkap";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_not_exists")) {
            msg = "Produk tidak terdaftar";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("price", price.toJSON());
                o.put("message", "Berhasil menyimpan level harga");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Loads the stored price level, replaces its name and value, and saves it; the product fields
     * stored with it are left unchanged. Answers "ERROR" when price_uxid matches no row.
     */
    private String productPriceUpdate(Properties params) {
        Price price;
        String status = "";
        String msg = "";
        String priceUxid = getParamValue(params, "price_uxid");
        String priceName = getParamValue(params, "price_name");
        String priceValue = getParamValue(params, "price_value");
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        boolean priceExists = priceDataSource.existsByUxid(priceUxid);
        if (priceExists) {
            if (!TextUtils.isEmpty(priceName) && !TextUtils.isEmpty(priceValue)) {
                price = priceDataSource.infoByUxid(priceUxid);
                price.setUxid(priceUxid);
                price.setName(priceName);
                price.setValue(StringFunc.strUSDToDbl(priceValue));
                priceDataSource.save(price);
            } else {
                status = "error_form";
            }
        } else {
            status = "error_not_exists";
        }
        price = priceDataSource.infoByUxid(priceUxid);
        priceDataSource.close();
        if (status.equals("error_form")) {
            msg = "Silahkan isi form dengan lengkap";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else if (status.equals("error_not_exists")) {
            msg = "Harga tidak ditemukan";
            JSONObject o = new JSONObject();
            try {
                o.put("status", "ERROR");
                o.put("message", msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        } else {
            JSONObject o = new JSONObject();
            try {
                o.put("status", "OK");
                o.put("price", price.toJSON());
                o.put("message", "Berhasil menyimpan level harga");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return o.toString();
        }
    }

    /**
     * Deletes one price level by uxid and always answers "OK", whether or not a row matched.
     */
    private String productPriceDelete(String uxid) {
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        priceDataSource.deleteByUxid(uxid);
        priceDataSource.close();
        JSONObject o = new JSONObject();
        try {
            o.put("status", "OK");
            o.put("message", "Berhasil menghapus level harga");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Pages price levels of all products by the offset from last_count, under the key "prices".
     */
    private String productPriceList(String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Price> prices;
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        prices = priceDataSource.listPart(offset);
        priceDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);
            JSONObject q = price.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("prices", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Search counterpart of productPriceList; query is passed on as received.
     */
    private String productPriceSearch(String query, String last_count) {
        int offset = StringFunc.toInt(last_count);
        LinkedList<Price> prices;
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        prices = priceDataSource.searchPart(query, offset);
        priceDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);
            JSONObject q = price.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("prices", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Lists all price levels of one product with no paging. Each Price's stored product sale price
     * is replaced in memory by the current sale price of the product read through
     * infoByUxidMarkUp, so the client sees every level next to the current sale price.
     */
    private String productPriceLevel(String product_uxid) {
        Product product;
        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        product = productDataSource.infoByUxidMarkUp(product_uxid);
        productDataSource.close();
        LinkedList<Price> prices;
        PriceDataSource priceDataSource = new PriceDataSource(mContext);
        priceDataSource.open();
        prices = priceDataSource.listAllByProductUxid(product_uxid);
        priceDataSource.close();
        JSONArray array = new JSONArray();
        for (int i = 0; i < prices.size(); i++) {
            Price price = prices.get(i);
            // Changes only the copy being serialised; priceDataSource is already closed and
            // nothing is written back.
            price.setProductSalePrice(product.getSalePrice());
            JSONObject q = price.toJSON();
            array.put(q);
        }
        JSONObject o = new JSONObject();
        try {
            o.put("prices", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Writes every product from listBarangAll to a single-sheet .xls workbook at file, one header
     * row followed by one row per product, and returns true only when the write finished without
     * an exception. Any existing file at that path is replaced.
     */
    public boolean productExportXLS(File file) {
        boolean success = false;

        //New Workbook
        Workbook wb = new HSSFWorkbook();

        Cell c = null;

        //Cell style for header row
        CellStyle cs = wb.createCellStyle();
        // Header fill uses palette index 50; the SOLID_FOREGROUND pattern is what makes that
        // foreground colour show in the cell.
        cs.setFillForegroundColor((short) 50);
        cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cs.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

        //Cell style for header row
        CellStyle cs2 = wb.createCellStyle();
        // Same header look as cs plus centred text; used for every header cell except ID, KODE and
        // NAMA PRODUK.
        cs2.setFillForegroundColor((short) 50);
        cs2.setFillPattern(CellStyle.SOLID_FOREGROUND);
        cs2.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
        cs2.setAlignment(CellStyle.ALIGN_CENTER);

        //New Sheet
        Sheet sheet1 = null;
        // The workbook holds this one sheet only.
        sheet1 = wb.createSheet("DATA PRODUK");

        // Generate column headings
        Row row = sheet1.createRow(0);

        // Header cells 0 to 9 set the column order, and the data loop below writes its cells in
        // the same order.
        c = row.createCell(0);
        c.setCellValue("NO");
        c.setCellStyle(cs2);

        c = row.createCell(1);
        c.setCellValue("ID");
        c.setCellStyle(cs);

        c = row.createCell(2);
        c.setCellValue("KODE");
        c.setCellStyle(cs);

        c = row.createCell(3);
        c.setCellValue("NAMA PRODUK");
        c.setCellStyle(cs);

        c = row.createCell(4);
        c.setCellValue("UNIT/SATUAN");
        c.setCellStyle(cs2);

        c = row.createCell(5);
        c.setCellValue("HARGA DASAR");
        c.setCellStyle(cs2);

        c = row.createCell(6);
        c.setCellValue("HARGA JUAL");
        c.setCellStyle(cs2);

        c = row.createCell(7);
        c.setCellValue("BERAT (gr)");
        c.setCellStyle(cs2);

        c = row.createCell(8);
        c.setCellValue("STOK");
        c.setCellStyle(cs2);

        c = row.createCell(9);
        c.setCellValue("KATEGORI");
        c.setCellStyle(cs2);

        // ds is a default style with nothing set; cs3 only centres, and is used for the row number
        // and unit columns.
        CellStyle ds = wb.createCellStyle();
        CellStyle cs3 = wb.createCellStyle();
        cs3.setAlignment(CellStyle.ALIGN_CENTER);

        ProductDataSource productDataSource = new ProductDataSource(mContext);
        productDataSource.open();
        LinkedList<Product> products = productDataSource.listBarangAll();
        // row_count starts at 0 and is incremented before each row, so data fills rows 1 to n
        // below the header and the NO column shows 1 to n. Example: three products give sheet rows
        // 1, 2, 3 numbered 1, 2, 3.
        int row_count = 0;
        for (int i = 0; i < products.size(); i++) {
            ++row_count;
            Product p = products.get(i);
            row = sheet1.createRow(row_count);

            c = row.createCell(0);
            // Written as a numeric cell, since the int is passed to setCellValue as a double.
            c.setCellValue(row_count);
            c.setCellStyle(cs3);

            c = row.createCell(1);
            c.setCellValue(p.getUxid());
            c.setCellStyle(ds);

            c = row.createCell(2);
            c.setCellValue(p.getCode());
            c.setCellStyle(ds);

            c = row.createCell(3);
            c.setCellValue(p.getName());
            c.setCellStyle(ds);

            c = row.createCell(4);
            c.setCellValue(p.getUnit());
            c.setCellStyle(cs3);

            c = row.createCell(5);
            // Prices, weight and stock go in as numeric cells, so spreadsheet formulas can use
            // them directly.
            c.setCellValue(p.getBasePrice());
            c.setCellStyle(ds);

            c = row.createCell(6);
            c.setCellValue(p.getSalePrice());
            c.setCellStyle(ds);

            c = row.createCell(7);
            c.setCellValue(p.getWeight());
            c.setCellStyle(ds);

            c = row.createCell(8);
            c.setCellValue(p.getStockAmount());
            c.setCellStyle(ds);

            c = row.createCell(9);
            c.setCellValue(p.getCategoryName());
            c.setCellStyle(ds);
        }
        productDataSource.close();

        // POI widths are in 1/256ths of a character: 2500 is about 9.8 characters for the NO
        // column, 5000 about 19.5 for the unit column, and 7500 about 29.3 for the rest.
        sheet1.setColumnWidth(0, (2500));
        sheet1.setColumnWidth(1, (7500));
        sheet1.setColumnWidth(2, (7500));
        sheet1.setColumnWidth(3, (7500));
        sheet1.setColumnWidth(4, (5000));
        sheet1.setColumnWidth(5, (7500));
        sheet1.setColumnWidth(6, (7500));
        sheet1.setColumnWidth(7, (7500));
        sheet1.setColumnWidth(8, (7500));
        sheet1.setColumnWidth(9, (7500));

        FileOutputStream os = null;
        try {
            // FileOutputStream truncates an existing file, so the previous export is replaced.
            os = new FileOutputStream(file);
            wb.write(os);
            // Logged at warning level even on success.
            Log.w("FileUtils", "Writing file" + file.getName());
            success = true;
        } catch (IOException e) {
            // IOException and any other exception both leave success false; the cause goes only to
            // the log.
            Log.w("FileUtils", "Error writing " + file.getName(), e);
            success = false;
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
            success = false;
        } finally {
            // The stream is closed on every path and errors from close are ignored, so a failed
            // close does not change the returned result.
            try {
                if (null != os)
                    os.close();
            } catch (Exception ex) {
            }
        }

        return success;
    }

    /**
     * Turns a missing parameter into "", so handlers never get null from this helper and rely on
     * TextUtils.isEmpty or the data sources to deal with empty values.
     */
    private String getParamValue(Properties params, String key) {
        String val = params.getProperty(key);
        val = val == null ? "" : val;
        return val;
    }

    /**
     * Counts all category rows through a short-lived data source; categoryDelete uses the count to
     * keep the last category from being removed.
     */
    private int getCategoryCount() {
        CategoryDataSource categoryDataSource = new CategoryDataSource(mContext);
        categoryDataSource.open();
        int e = categoryDataSource.rowCount();
        categoryDataSource.close();
        return e;
    }

}
