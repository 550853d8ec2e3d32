/*
 * Holds the string keys used for purchases as shared constants, so every piece of code that names
 * an item spells it the same way; each value is the lowercase form of its constant name without
 * underscores.
 */
package com.norritec.app.portable.kasirtoko.purchase;

public interface PurchaseType {
        String IAP_RATING_SUPPLIER = "iapratingsupplier";
        String IAP_RATING_CUSTOMER = "iapratingcustomer";
        String IAP_RATING_PRODUCT = "iapratingproduct";
        String IAP_ETALASE = "iapetalase";
        String IAP_STOCK_LIMIT = "iapstocklimit";
        String IAP_USER_DONATION = "iapuserdonation";
        String IAP_INVOICE_PRINT = "iapinvoiceprint";
        String IAP_REMOVE_WATERMARK = "iapremovewatermark";
}
