/*
 * Platform Switch whose checked-change listener receives this Switch typed as the library class,
 * by wrapping the caller's listener in a CompoundButton adapter.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Switch dari com.norritec.mymaterial, berdasar android.widget.Switch, dengan listener yang
 * menerima Switch ini
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * callback saat status checked berubah
     */
    public interface OnCheckedChangeListener {
        public void onCheckedChanged(Switch view, boolean checked);
    }

    /**
     * Set listener perubahan status checked
     * @param listener
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        if (listener == null) {
            // Clearing passes null straight through, so no wrapper is left behind that would call
            // a missing listener.
            super.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            return;
        }
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch.this is passed instead of buttonView so callers get the library type
                // without a cast.
                listener.onCheckedChanged(Switch.this, isChecked);
            }
        });
    }

}
