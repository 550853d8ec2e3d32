/*
 * Receives the picked contact's name, which may be null, and its non-null number.
 */
package com.norritec.myexplorer;

public interface OnContactPick {
    void onSelected(String name, String number);
}
