package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImageButton dari com.norritec.mymaterial, berdasar android.widget.ImageButton
 */
public class ImageButton extends android.widget.ImageButton {

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
