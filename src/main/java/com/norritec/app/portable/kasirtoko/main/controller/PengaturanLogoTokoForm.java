/*
 * Shows a dialog for choosing or removing the shop logo, kept as logo.png in the same KasirToko
 * folder on external storage. The gallery (negative) button opens the crop explorer, scales the
 * result to 200x200 and writes it as PNG. The preview is updated only when that write succeeds;
 * otherwise a toast reports the failure. The delete (neutral) button removes the file and shows
 * the bundled default drawable, and no camera (positive) action is set up here.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.myexplorer.ExplorerCrop;
import com.norritec.myexplorer.OnCropUri;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PengaturanLogoTokoForm {
    Context mContext;
    AppSettings appSettings;
    /**
     * Stays null until open() has built the dialog, so the listeners below only work after
     * onBuildDone.
     */
    File logoFile;

    public PengaturanLogoTokoForm(Context context){
        mContext = context;
        appSettings = new AppSettings(mContext);
    }

    public void open(){
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                // mkdir creates only this last folder level, and its result is ignored.
                final File appDir = new File(Environment.getExternalStorageDirectory(),"KasirToko");
                if(!appDir.exists()){
                    appDir.mkdir();
                }

                logoFile = new File(appDir,"logo.png");
                final ImageView imgLogo =  (ImageView) dialog.findViewById(R.id.imgLogo);

                // If logo.png is absent, the ImageView keeps the image it already has.
                if (logoFile.exists()) {
                    Bitmap logo = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                    imgLogo.setImageBitmap(logo);
                }

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ExplorerCrop explorerCrop = new ExplorerCrop(mContext);
                        explorerCrop.open("logo_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri resultUri) {
                                Bitmap bitmap = null;
                                try {
                                    // The unscaled bitmap is kept for the preview, while only the
                                    // 200x200 copy is saved.
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), resultUri);

                                    // A 200x200 target stretches or squeezes any non-square crop
                                    // to a square.
                                    Bitmap resized = Bitmap.createScaledBitmap(bitmap,200,200,true);
                                    // Overwrites logo.png. The preview only changes when the write
                                    // succeeded; otherwise the user is told it was not saved.
                                    if (saveBmpToFile(resized,logoFile) != null) {
                                        imgLogo.setImageBitmap(bitmap);
                                    } else {
                                        Toast.makeText(mContext, "Logo gagal disimpan", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (IOException e) {

                                }
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result of delete() is not checked, and the preview switches to the
                        // default either way.
                        if (logoFile.exists()) {
                            logoFile.delete();
                        }

                        // On API 21 and above the theme-aware getDrawable overload is used; older
                        // versions only have the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
                            imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo, mContext.getTheme()));
                        } else {
                            imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo));
                        }

                    }
                });

            }
        };
        builder.title("Pengaturan Logo Toko")
                .negativeAction("GALLERY")
                .neutralAction("HAPUS")
                .contentView(R.layout.frm_pengaturan_logo_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }


    /**
     * Writes bmp as PNG over any existing file; quality 100 is ignored for PNG. Errors are
     * logged, and null is returned when the file could not be written.
     */
    private File saveBmpToFile(Bitmap bmp, File file) {
        FileOutputStream out = null;
        // saved starts false, so an exception thrown before compress returns leads to a null
        // result.
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // A failed close also makes the method return null, even when compress had
                // reported success.
                saved = false;
                e.printStackTrace();
            }
        }
        // A failed write returns null but does not delete the file, so a partial logo.png can
        // remain on disk.
        return saved ? file : null;
    }




}
