/*
 * Two-method callback; whoever implements it reacts through onFull or through onCancel.
 */
package com.norritec.app.portable.kasirtoko.purchase;

public interface OnPurchase {
    void onFull();

    void onCancel();
}
