/*
 * Holds the details of a logged-in operator: the operator's identity, the store's profile and
 * receipt text, a markup, a stock-alert number, a set of per-feature rights flags, a type and one
 * switch. It converts them to and from one flat JSON object. The String constructor reads the keys
 * that toJSON writes, so getString output fed back into new LoginDetail(String) restores the same
 * values. Fields start as empty strings, zero numbers or "0" for the rights and switch, and keep
 * those defaults for any key that is absent. setRightsAll overwrites every rights flag at once,
 * and the single rights setters can then adjust individual flags.
 */
package com.norritec.app.portable.kasirtoko.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDetail {

    /**
     * The operator fields are filled only from JSON or their setters; nothing here checks or
     * derives them.
     */
    private String operator_uxid        = "";
    private String operator_username    = "";
    private String operator_realname    = "";
    /**
     * The store fields are plain strings copied as they are. store_address and store_address1 to
     * store_address5 are independent fields, and none of them is built from the others.
     */
    private String store_email          = "";
    private String store_category       = "";
    private String store_type           = "";
    private String store_owner          = "";
    private String store_name           = "";
    private String store_about          = "";
    private String store_company        = "";
    private String store_phone          = "";
    private String store_address        = "";
    private String store_address1       = "";
    private String store_address2       = "";
    private String store_address3       = "";
    private String store_address4       = "";
    private String store_address5       = "";
    private String store_info           = "";
    private String store_footnote       = "";
    /**
     * These are the only numeric fields. They are read with getDouble and getInt, so a JSON value
     * that org.json cannot read as a number leaves them at 0.
     */
    private double store_markup         = 0;
    private int store_stock_alert       = 0;
    /**
     * The rights flags are strings rather than booleans and default to "0". This class never
     * interprets or validates their values.
     */
    private String rights_sell          = "0";
    private String rights_rsell         = "0";
    private String rights_buy           = "0";
    private String rights_rbuy          = "0";
    private String rights_cashin        = "0";
    private String rights_cashout       = "0";
    private String rights_product       = "0";
    private String rights_stock         = "0";
    private String rights_customer      = "0";
    private String rights_supplier      = "0";
    private String rights_operator      = "0";
    private String rights_edit          = "0";
    private String rights_delete        = "0";
    private String rights_hutang        = "0";
    private String rights_piutang       = "0";
    private String rights_cashflow      = "0";
    private String rights_report        = "0";
    private String rights_sell_price_edit = "0";
    private String rights_date_edit     = "0";
    private String rights_discount      = "0";
    private String rights_price_level   = "0";
    /**
     * Loaded from the "login_type" key. setRightsAll does not change it.
     */
    private String type                 = "";
    /**
     * Its JSON key is the only one without the "login_" prefix, and setRightsAll leaves it alone.
     */
    private String sw_product_weight    = "0";

    /**
     * Leaves every field at its default, for example every rights flag "0", until setters fill it.
     */
    public LoginDetail(){}

    /**
     * Each key is read in its own try, so one missing or mistyped key leaves only that field at
     * its default and the rest still load. Text that is not valid JSON is caught by the outer
     * catch, and every field keeps its default.
     */
    public LoginDetail(String jsonDetail){
        try {
            JSONObject object = new JSONObject(jsonDetail);
            try { operator_uxid = object.getString("login_operator_uxid"); }
            catch (JSONException e){}

            try { operator_username = object.getString("login_operator_username"); }
            catch (JSONException e){}

            try { operator_realname = object.getString("login_operator_realname"); }
            catch (JSONException e){}

            try { store_email = object.getString("login_store_email"); }
            catch (JSONException e){}

            try { store_category = object.getString("login_store_category"); }
            catch (JSONException e){}

            try { store_type = object.getString("login_store_type");}
            catch (JSONException e){}

            try { store_owner = object.getString("login_store_owner"); }
            catch (JSONException e){}

            try { store_name = object.getString("login_store_name"); }
            catch (JSONException e){}

            try { store_about = object.getString("login_store_about"); }
            catch (JSONException e){}

            try { store_category = object.getString("login_store_category"); }
            catch (JSONException e){}

            try { store_company = object.getString("login_store_company"); }
            catch (JSONException e){}

            try { store_phone = object.getString("login_store_phone"); }
            catch (JSONException e){}

            try { store_address = object.getString("login_store_address"); }
            catch (JSONException e){}

            try { store_address1 = object.getString("login_store_address1"); }
            catch (JSONException e){}

            try { store_address2 = object.getString("login_store_address2"); }
            catch (JSONException e){}

            try { store_address3 = object.getString("login_store_address3"); }
            catch (JSONException e){}

            try { store_address4 = object.getString("login_store_address4"); }
            catch (JSONException e){}

            try { store_address5 = object.getString("login_store_address5"); }
            catch (JSONException e){}

            try { store_info = object.getString("login_store_info"); }
            catch (JSONException e){}

            try { store_footnote = object.getString("login_store_footnote"); }
            catch (JSONException e){}

            // A markup such as 12.5 is kept as a double. The stock-alert number is kept as an int.
            try { store_markup = object.getDouble("login_store_markup"); }
            catch (JSONException e){}

            try { store_stock_alert = object.getInt("login_store_stock_alert"); }
            catch (JSONException e){}

            // Each rights flag is read on its own, so a JSON object that holds only some rights
            // keys sets those rights and leaves the others at "0".
            try { rights_sell = object.getString("login_rights_sell"); }
            catch (JSONException e){}

            try { rights_rsell = object.getString("login_rights_rsell"); }
            catch (JSONException e){}

            try { rights_buy = object.getString("login_rights_buy"); }
            catch (JSONException e){}

            try { rights_rbuy = object.getString("login_rights_rbuy"); }
            catch (JSONException e){}

            try { rights_cashin = object.getString("login_rights_cashin"); }
            catch (JSONException e){}

            try { rights_cashout = object.getString("login_rights_cashout"); }
            catch (JSONException e){}

            try { rights_product = object.getString("login_rights_product"); }
            catch (JSONException e){}

            try { rights_stock = object.getString("login_rights_stock"); }
            catch (JSONException e){}

            try { rights_customer = object.getString("login_rights_customer"); }
            catch (JSONException e){}

            try { rights_supplier = object.getString("login_rights_supplier"); }
            catch (JSONException e){}

            try { rights_operator = object.getString("login_rights_operator"); }
            catch (JSONException e){}

            try { rights_edit = object.getString("login_rights_edit"); }
            catch (JSONException e){}

            try { rights_delete = object.getString("login_rights_delete"); }
            catch (JSONException e){}

            try { rights_hutang = object.getString("login_rights_hutang"); }
            catch (JSONException e){}

            try { rights_piutang = object.getString("login_rights_piutang"); }
            catch (JSONException e){}

            try { rights_cashflow = object.getString("login_rights_cashflow"); }
            catch (JSONException e){}

            try { rights_report = object.getString("login_rights_report"); }
            catch (JSONException e){}

            try { rights_sell_price_edit = object.getString("login_rights_sell_price_edit"); }
            catch (JSONException e){}

            try { rights_date_edit = object.getString("login_rights_date_edit"); }
            catch (JSONException e){}

            try { rights_discount = object.getString("login_rights_discount"); }
            catch (JSONException e){}

            try { rights_price_level = object.getString("login_rights_price_level"); }
            catch (JSONException e){}

            try { type = object.getString("login_type"); }
            catch (JSONException e){}

            // This read has no try of its own. A missing key therefore goes to the outer catch and
            // leaves the switch at "0". Because this is the last statement, all other fields are
            // already loaded when that happens.
            sw_product_weight = object.getString("sw_product_weight");

        }catch (JSONException e){}
    }

    /**
     * Assigns the same string to all 21 rights fields. Operator, store, type and sw_product_weight
     * are left as they are. For example, setRightsAll("1") followed by setRightsDelete("0") leaves
     * every right "1" except delete.
     */
    public void setRightsAll(String value){
        this.rights_sell = value;
        this.rights_rsell = value;
        this.rights_buy = value;
        this.rights_rbuy = value;
        this.rights_cashin = value;
        this.rights_cashout = value;
        this.rights_product = value;
        this.rights_stock = value;
        this.rights_customer = value;
        this.rights_supplier = value;
        this.rights_operator = value;
        this.rights_edit = value;
        this.rights_delete = value;
        this.rights_hutang = value;
        this.rights_piutang = value;
        this.rights_cashflow = value;
        this.rights_report = value;
        this.rights_sell_price_edit = value;
        this.rights_date_edit = value;
        this.rights_discount = value;
        this.rights_price_level = value;
    }

    public void setOperatorUxid(String operator_uxid){ this.operator_uxid = operator_uxid; }
    public String getOperatorUxid(){ return this.operator_uxid; }

    public void setOperatorUsername(String operator_username){ this.operator_username = operator_username; }
    public String getOperatorUsername(){ return this.operator_username; }

    public void setOperatorRealname(String operator_realname){ this.operator_realname = operator_realname; }
    public String getOperatorRealname(){ return this.operator_realname; }

    public void setStoreEmail(String store_email){ this.store_email = store_email; }
    public String getStoreEmail(){ return this.store_email; }

    public void setStoreCategory(String store_category){ this.store_category = store_category; }
    public String getStoreCategory(){ return this.store_category; }

    public void setStoreType(String store_type){ this.store_type = store_type; }
    public String getStoreType(){ return this.store_type; }

    public void setStoreOwner(String store_owner){ this.store_owner = store_owner; }
    public String getStoreOwner(){ return this.store_owner; }

    public void setStoreName(String store_name){ this.store_name = store_name; }
    public String getStoreName(){ return this.store_name; }

    public void setStoreAbout(String store_about){ this.store_about = store_about; }
    public String getStoreAbout(){ return this.store_about; }

    public void setStoreCompany(String store_company){ this.store_company = store_company; }
    public String getStoreCompany(){ return this.store_company; }

    public void setStorePhone(String store_phone){ this.store_phone = store_phone; }
    public String getStorePhone(){ return this.store_phone; }

    /**
     * Changes only store_address; the five numbered address fields are not touched.
     */
    public void setStoreAddress(String store_address){
        this.store_address = store_address;
    }
    public String getStoreAddress(){ return this.store_address; }

    /**
     * Each numbered address setter changes only its own line, and store_address is not rebuilt
     * from them.
     */
    public void setStoreAddress1(String value){ this.store_address1 = value; }
    public String getStoreAddress1(){ return this.store_address1; }

    public void setStoreAddress2(String value){ this.store_address2 = value; }
    public String getStoreAddress2(){ return this.store_address2; }

    public void setStoreAddress3(String value){ this.store_address3 = value; }
    public String getStoreAddress3(){ return this.store_address3; }

    public void setStoreAddress4(String value){ this.store_address4 = value; }
    public String getStoreAddress4(){ return this.store_address4; }

    public void setStoreAddress5(String value){ this.store_address5 = value; }
    public String getStoreAddress5(){ return this.store_address5; }

    /**
     * store_info and store_footnote are stored as given with no trimming or length limit.
     */
    public void setStoreInfo(String store_info){
        this.store_info = store_info;
    }
    public String getStoreInfo(){ return this.store_info; }

    public void setStoreFootnote(String store_footnote){
        this.store_footnote = store_footnote;
    }
    public String getStoreFootnote(){ return this.store_footnote; }

    /**
     * No range check is made, so a negative or zero markup is stored as given.
     */
    public void setStoreMarkup(double store_markup){ this.store_markup = store_markup; }
    public double getStoreMarkup(){ return this.store_markup; }

    /**
     * Any int is accepted, including 0 and negative values.
     */
    public void setStoreStockAlert(int store_stock_alert){ this.store_stock_alert = store_stock_alert; }
    public int getStoreStockAlert(){ return this.store_stock_alert; }

    /**
     * Each rights setter changes one flag and accepts any string, so values other than "0" pass
     * through unchanged to toJSON.
     */
    public void setRightsSell(String rights_sell){ this.rights_sell = rights_sell; }
    public String getRightsSell(){ return this.rights_sell; }

    public void setRightsRsell(String rights_rsell){ this.rights_rsell = rights_rsell; }
    public String getRightsRsell(){ return this.rights_rsell; }

    public void setRightsBuy(String rights_buy){ this.rights_buy = rights_buy; }
    public String getRightsBuy(){ return this.rights_buy; }

    public void setRightsRbuy(String rights_rbuy){ this.rights_rbuy = rights_rbuy; }
    public String getRightsRbuy(){ return this.rights_rbuy; }

    public void setRightsCashin(String rights_cashin){ this.rights_cashin = rights_cashin; }
    public String getRightsCashin(){ return this.rights_cashin; }

    public void setRightsCashout(String rights_cashout){ this.rights_cashout = rights_cashout; }
    public String getRightsCashout(){ return this.rights_cashout; }

    public void setRightsProduct(String rights_product){ this.rights_product = rights_product; }
    public String getRightsProduct(){ return this.rights_product; }

    public void setRightsStock(String rights_stock){ this.rights_stock = rights_stock; }
    public String getRightsStock(){ return this.rights_stock; }

    public void setRightsCustomer(String rights_customer){ this.rights_customer = rights_customer; }
    public String getRightsCustomer(){ return this.rights_customer; }

    public void setRightsSupplier(String rights_supplier){ this.rights_supplier = rights_supplier; }
    public String getRightsSupplier(){ return this.rights_supplier; }

    public void setRightsOperator(String rights_operator){ this.rights_operator = rights_operator; }
    public String getRightsOperator(){ return this.rights_operator; }

    public void setRightsEdit(String rights_edit){ this.rights_edit = rights_edit; }
    public String getRightsEdit(){ return this.rights_edit; }

    public void setRightsDelete(String rights_delete){ this.rights_delete = rights_delete; }
    public String getRightsDelete(){ return this.rights_delete; }

    public void setRightsHutang(String rights_hutang){ this.rights_hutang = rights_hutang; }
    public String getRightsHutang(){ return this.rights_hutang; }

    public void setRightsPiutang(String rights_piutang){ this.rights_piutang = rights_piutang; }
    public String getRightsPiutang(){ return this.rights_piutang; }

    public void setRightsCashflow(String rights_cashflow){ this.rights_cashflow = rights_cashflow; }
    public String getRightsCashflow(){ return this.rights_cashflow; }

    public void setRightsReport(String rights_report){ this.rights_report = rights_report; }
    public String getRightsReport(){ return this.rights_report; }

    /**
     * The last three rights flags (sell price edit, date edit, discount) and price level are also
     * covered by setRightsAll.
     */
    public void setRightsSellPriceEdit(String rights_sell_price_edit){ this.rights_sell_price_edit = rights_sell_price_edit; }
    public String getRightsSellPriceEdit(){ return this.rights_sell_price_edit; }

    public void setRightsDateEdit(String rights_date_edit){ this.rights_date_edit = rights_date_edit; }
    public String getRightsDateEdit(){ return this.rights_date_edit; }

    public void setRightsDiscount(String rights_discount){ this.rights_discount = rights_discount; }
    public String getRightsDiscount(){ return this.rights_discount; }

    public void setRightsPriceLevel(String rights_price_level){ this.rights_price_level = rights_price_level; }
    public String getRightsPriceLevel(){ return this.rights_price_level; }

    /**
     * type is a free string; nothing in this class compares it to known values.
     */
    public void setType(String type){ this.type = type; }
    public String getType(){ return this.type; }

    /**
     * The switch is a string like the rights flags and defaults to "0".
     */
    public void setSwProductWeight(String sw_product_weight){ this.sw_product_weight = sw_product_weight; }
    public String getSwProductWeight(){ return this.sw_product_weight; }

    /**
     * Writes every field under the key the String constructor reads. A JSONException is swallowed
     * and the partly filled object is returned.
     */
    public JSONObject toJSON(){
        JSONObject detail_object = new JSONObject();
        try {
            detail_object.put("login_operator_uxid", this.operator_uxid);
            detail_object.put("login_operator_username", this.operator_username);
            detail_object.put("login_operator_realname", this.operator_realname);
            detail_object.put("login_store_email", this.store_email);
            detail_object.put("login_store_category", this.store_category);
            detail_object.put("login_store_type", this.store_type);
            detail_object.put("login_store_owner", this.store_owner);
            detail_object.put("login_store_name", this.store_name);
            detail_object.put("login_store_about", this.store_about);
            detail_object.put("login_store_company", this.store_company);
            detail_object.put("login_store_phone", this.store_phone);
            detail_object.put("login_store_address", this.store_address);
            detail_object.put("login_store_address1", this.store_address1);
            detail_object.put("login_store_address2", this.store_address2);
            detail_object.put("login_store_address3", this.store_address3);
            detail_object.put("login_store_address4", this.store_address4);
            detail_object.put("login_store_address5", this.store_address5);
            detail_object.put("login_store_info", this.store_info);
            detail_object.put("login_store_footnote", this.store_footnote);
            detail_object.put("login_store_markup", this.store_markup);
            detail_object.put("login_store_stock_alert", store_stock_alert);
            detail_object.put("login_rights_sell", this.rights_sell);
            detail_object.put("login_rights_rsell", this.rights_rsell);
            detail_object.put("login_rights_buy", this.rights_buy);
            detail_object.put("login_rights_rbuy", this.rights_rbuy);
            detail_object.put("login_rights_cashin", this.rights_cashin);
            detail_object.put("login_rights_cashout", this.rights_cashout);
            detail_object.put("login_rights_product", this.rights_product);
            detail_object.put("login_rights_stock", this.rights_stock);
            detail_object.put("login_rights_customer", this.rights_customer);
            detail_object.put("login_rights_supplier", this.rights_supplier);
            detail_object.put("login_rights_operator", this.rights_operator);
            detail_object.put("login_rights_edit", this.rights_edit);
            detail_object.put("login_rights_delete", this.rights_delete);
            detail_object.put("login_rights_hutang", this.rights_hutang);
            detail_object.put("login_rights_piutang", this.rights_piutang);
            detail_object.put("login_rights_cashflow", this.rights_cashflow);
            detail_object.put("login_rights_report", this.rights_report);
            detail_object.put("login_rights_sell_price_edit", this.rights_sell_price_edit);
            detail_object.put("login_rights_date_edit", this.rights_date_edit);
            detail_object.put("login_rights_discount", this.rights_discount);
            detail_object.put("login_rights_price_level", this.rights_price_level);
            detail_object.put("login_type", this.type);
            // The unprefixed key matches the one the String constructor reads, which keeps the
            // round trip intact.
            detail_object.put("sw_product_weight", this.sw_product_weight);
        } catch (JSONException e) {}
        return detail_object;
    }

    /**
     * Serialises the output of toJSON; the result is the text the String constructor parses.
     */
    public String getString(){ return toJSON().toString(); }
}
