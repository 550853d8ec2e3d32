package com.norritec.mymaterial.app;

import android.content.Context;

/**
 * Dialog sederhana: judul, isi dari layout dan tombol aksi, dibuat lewat SimpleDialog.Builder.
 */
public class SimpleDialog extends Dialog {

    public SimpleDialog(Context context, int style) {
        super(context, style);
    }

    public static class Builder extends Dialog.Builder {

        /**
         * Menyimpan style (theme) dialog
         * @param styleId
         */
        public Builder(int styleId) {
            super(styleId);
        }

        @Override
        protected Dialog onBuild(Context context, int styleId) {
            return new SimpleDialog(context, styleId);
        }

    }

}
