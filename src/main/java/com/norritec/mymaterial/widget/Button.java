/*
 * Subclass of the platform Button that adds nothing beyond forwarding the code and XML
 * constructors to its parent.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button dari com.norritec.mymaterial, berdasar android.widget.Button
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
