/*
 * Spinning progress indicator whose two constructors force indeterminate mode.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indikator proses berputar; ditampilkan / disembunyikan dengan setVisibility
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context) {
        super(context);
        // This is set after super so it overrides whatever the XML attributes chose.
        setIndeterminate(true);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

}
