/*
 * Shows one image from a URL in a centered dialog, loading it with Picasso and hiding the progress
 * indicator when loading finishes.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norritec.app.portable.kasirtoko.R;

import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.widget.ProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatImageShowForm {
    Context mContext;

    public ChatImageShowForm(Context context){
        mContext = context;
    }

    public void open(final String imageUrl){
        final Dialog dialog = new Dialog(mContext, R.style.DialogCenterAnim);
        dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content view must be set before the findViewById calls below, or they find nothing.
        dialog.setContentView(R.layout.chat_image_show_form);

        final ProgressView progressView = (ProgressView) dialog.findViewById(R.id.progressView);
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);

        // With a null or empty URL no load starts, so the progress view is never hidden and the
        // dialog shows without an image.
        if(!TextUtils.isEmpty(imageUrl)){
            // The placeholder and the error image are the same drawable, so a failed load looks
            // just like the background.
            Picasso.with(mContext)
                    .load(imageUrl)
                    .error(R.drawable.black_bg)
                    .placeholder(R.drawable.black_bg)
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressView.setVisibility(View.GONE);
                        }
                        @Override
                        public void onError() {
                            // The indicator is hidden on failure too, so it never stays on after
                            // an error.
                            progressView.setVisibility(View.GONE);
                        }
                    });
        }

        // Shown immediately; Picasso loads asynchronously and fills the view later.
        dialog.show();
    }
}
