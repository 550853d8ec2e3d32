/*
 * Subclass of the platform EditText that only forwards its two constructors; NumberUSDTextWatcher
 * is written against this type.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * EditText dari com.norritec.mymaterial, berdasar android.widget.EditText
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
