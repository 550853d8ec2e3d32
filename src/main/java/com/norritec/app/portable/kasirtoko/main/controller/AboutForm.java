/*
 * Shows a light Material "about" dialog whose three actions each leave the app: an email chooser
 * for contact, a web manual, and a social page. The action listeners are attached in onBuildDone,
 * and each uses the stored context to start its intent. Every call to open builds and shows a new
 * dialog.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;

public class AboutForm {

    /**
     * Used both to build the dialog and to start every outgoing intent.
     */
    Context mContext;

    public AboutForm(Context context) {
        mContext = context;
    }

    public void open(){

        // The anonymous builder overrides onBuildDone so the click listeners are attached to the
        // dialog the builder creates, while the labels and content layout are set on the builder
        // below.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strEmail = "contact@mail.example";
                        // ACTION_SENDTO with a mailto URI limits the targets to email apps, and
                        // the chooser asks the user to pick one each time.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",strEmail, null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Kasir Toko Portable" );
                        intent.putExtra(Intent.EXTRA_TEXT, " ");
                        mContext.startActivity(Intent.createChooser(intent, "Kirim email..."));
                    }

                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String link = "https://manual.example/manualbook";
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        mContext.startActivity(i);
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });

            }
        };

        // Configure the dialog actions and content
        builder
                .positiveAction("EMAIL")
                .neutralAction("FACEBOOK")
                .negativeAction("MANUALBOOK")
                .contentView(R.layout.frm_about_form);

        builder.build(mContext).show();

    }

    /**
     * Picks a deep link based on which version of the social app is installed, and falls back to
     * the browser when that app is not installed.
     */
    private void openFacebook() {
        String urlFacebook = "https://social.example/app-page/";
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which sends
            // control to the browser fallback.
            int versionCode = mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + urlFacebook);
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else { //older versions of fb app
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback opens the same web URL in whatever app handles it, usually a browser.
            Intent goBrowser = new Intent(Intent.ACTION_VIEW);
            goBrowser.setData(Uri.parse(urlFacebook));
            mContext.startActivity(goBrowser);
        }
    }
}
