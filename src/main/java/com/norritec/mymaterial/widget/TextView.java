/*
 * Platform TextView subclass that adds no behaviour; each constructor passes its arguments
 * unchanged to the parent.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TextView dari com.norritec.mymaterial, berdasar android.widget.TextView
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, with attrs holding the attributes declared in XML.
     */
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
