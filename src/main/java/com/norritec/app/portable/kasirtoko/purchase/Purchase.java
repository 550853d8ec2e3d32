package com.norritec.app.portable.kasirtoko.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app item, read from the purchase data JSON the billing service returns.
 */
public class Purchase {
    String mSku;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
    }

    public String getSku() { return mSku; }
}
