/*
 * Shows an info dialog whose download button opens the report app if it is installed, or otherwise
 * its store listing. The listing is tried first through a market: URI and, when no activity can
 * handle that, through the web store page.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;

public class LaporanInfoForm {
    Context mContext;

    public LaporanInfoForm(Context mContext){
        this.mContext = mContext;
    }

    public void open(){
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Button buttonDownload = (Button) dialog.findViewById(R.id.buttonDownload);
                buttonDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null launch intent means the package is not installed, so the store
                        // branch is taken.
                        Intent intentDownload = mContext.getPackageManager().getLaunchIntentForPackage("com.norritec.app.report.kasirtoko");
                        if (intentDownload != null){
                            mContext.startActivity(intentDownload);
                        } else {
                            try {
                                // The market: scheme works only when a store app is present;
                                // ActivityNotFoundException falls back to opening the same listing
                                // in a browser.
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.norritec.app.report.kasirtoko")));
                            } catch (ActivityNotFoundException anfe) {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.norritec.app.report.kasirtoko")));
                            }
                        }
                    }
                });
            }
        };
        builder.contentView(R.layout.frm_laporan_info_form);
        Dialog dialog = builder.build(mContext);

        dialog.show();
    }
}
