package com.norritec.app.portable.kasirtoko.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned by the user, by SKU, as found by an inventory query.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns the purchase of the given SKU, or null if the item is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
