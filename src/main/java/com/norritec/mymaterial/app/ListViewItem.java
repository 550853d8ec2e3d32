package com.norritec.mymaterial.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/**
 * Class ini representasi dari item yang akan diisi ke dalam ListViewAdapter.
 */
public class ListViewItem {

    /**
     * The built item keeps the builder itself, not a copy, so changing the builder after build()
     * also changes every item built from it.
     */
    private Builder mBuilder;

    private ListViewItem(Builder builder) {
        mBuilder = builder;
    }

    /**
     * get icon untuk item listview
     */
    public Drawable getIcon() {
        return mBuilder.mIcon;
    }

    /**
     * get value untuk item listview; jika value kosong, title dipakai selama bukan progress
     */
    public CharSequence getValue() {
        // Falls back to the title only when value is empty and progress is off; null counts as
        // empty. Example: value "", title "Nama", progress false gives "Nama", while progress true
        // gives "".
        return !TextUtils.isEmpty(mBuilder.mValue) ? mBuilder.mValue : (!mBuilder.mProgress && !TextUtils.isEmpty(mBuilder.mTitle)) ? mBuilder.mTitle : "";
    }

    /**
     * get title untuk item listview
     */
    public CharSequence getTitle() {
        return mBuilder.mTitle;
    }

    /**
     * get detail untuk item listview
     */
    public CharSequence getDetail() {
        return mBuilder.mDetail;
    }

    /**
     * get progress untuk item listview
     */
    public boolean getProgress() {
        return mBuilder.mProgress;
    }

    @Override
    public String toString(){
        // Title can be null if title(null) was called, so a fixed label is used instead.
        return getTitle() != null ? getTitle().toString() : "(no title)";
    }

    public static class Builder {

        protected Drawable mIcon;
        protected CharSequence mValue;
        protected CharSequence mTitle;
        protected CharSequence mDetail;
        protected boolean mSelected;
        protected boolean mProgress;
        private Context mContext;

        /**
         * Set context
         * @param context
         */
        public Builder(Context context) {
            mContext = context;
            // Text fields start empty so their getters return "" rather than null unless null is
            // set explicitly; the icon has no default and stays null.
            mValue = "";
            mTitle = "";
            mDetail = "";
            mSelected = false;
            mProgress = false;
        }

        /**
         * Set icon dari drawable
         * @param icon
         */
        public Builder icon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        /**
         * Set icon dari resource id
         * @param iconRes
         */
        public Builder icon(@DrawableRes int iconRes) {
            // Resource variants resolve through the context at call time, so the context given to
            // the constructor must be non-null.
            icon(ContextCompat.getDrawable(mContext, iconRes));
            return this;
        }

        /**
         * Set value dari string
         * @param value
         */
        public Builder value(CharSequence value) {
            mValue = value;
            return this;
        }

        /**
         * Set value dari resource id
         * @param valueRes
         */
        public Builder value(@StringRes int valueRes) {
            value(mContext.getString(valueRes));
            return this;
        }

        /**
         * Set title dari string
         * @param title
         */
        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * Set title dari resource id
         * @param titleRes
         */
        public Builder title(@StringRes int titleRes) {
            title(mContext.getString(titleRes));
            return this;
        }

        /**
         * Set detail dari string
         * @param detail
         */
        public Builder detail(CharSequence detail) {
            mDetail = detail;
            return this;
        }

        /**
         * Set detail dari resource id
         * @param detailRes
         */
        public Builder detail(@StringRes int detailRes) {
            detail(mContext.getString(detailRes));
            return this;
        }

        /**
         * Set progress
         * @param progress
         */
        public Builder progress(boolean progress) {
            mProgress = progress;
            return this;
        }

        /**
         * Fungsi untuk build
         */
        public ListViewItem build() {
            return new ListViewItem(this);
        }

    }

}
