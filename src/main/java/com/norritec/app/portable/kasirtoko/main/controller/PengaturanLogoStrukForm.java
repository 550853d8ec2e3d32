/*
 * Shows a dialog for choosing, replacing or removing the receipt logo, which is kept in a
 * KasirToko folder on external storage. The camera (positive) and gallery (negative) buttons both
 * get a cropped image URI and show it. They then scale it to 400x100, write it as logo_struk.png,
 * decode that file again, shrink it to at most 384 px wide and pass it to BitmapConvertor under
 * the name "logo_struk". When the conversion finishes, logo_struk.bmp is reloaded into the
 * preview. Each pick also sends a LOGO_STRUK/REFRESH AppMessage, and the delete (neutral) button
 * removes both files and shows the bundled default drawable.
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

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.utils.BitmapConvertor;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.myexplorer.ExplorerCrop;
import com.norritec.myexplorer.OnCameraUri;
import com.norritec.myexplorer.OnCropUri;
import com.norritec.myexplorer.TakeCamera;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PengaturanLogoStrukForm {
    Context mContext;
    /**
     * imgLogoStrukPng holds the scaled intermediate PNG and imgLogoStrukBmp the converted file
     * that the preview and delete button use; both stay null until open() has built the dialog.
     */
    File imgLogoStrukPng, imgLogoStrukBmp;

    public PengaturanLogoStrukForm(Context context){
        mContext = context;
    }

    public void open(){
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                // mkdir creates only this last folder level and its result is ignored, so if the
                // folder cannot be made the later PNG write fails inside saveBmpToFile.
                final File appDir = new File(Environment.getExternalStorageDirectory(),"KasirToko");
                if(!appDir.exists()){
                    appDir.mkdir();
                }

                imgLogoStrukPng = new File(appDir,"logo_struk.png");
                imgLogoStrukBmp = new File(appDir,"logo_struk.bmp");
                final ImageView imgLogo =  (ImageView) dialog.findViewById(R.id.imgLogo);

                // The preview shows the converted .bmp, not the PNG; when no .bmp exists the
                // ImageView keeps the image it already has.
                if (imgLogoStrukBmp.exists()) {
                    Bitmap logo = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                    imgLogo.setImageBitmap(logo);
                }

                // kamera
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TakeCamera takeCamera = new TakeCamera(mContext);
                        takeCamera.cropBanner("logo_struk_cam", new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    // The full-size crop is shown at once and is later replaced by
                                    // the converted BMP when onFinish runs.
                                    imgLogo.setImageBitmap(bitmap);

                                    // The fixed 400x100 size ignores the crop's aspect ratio, so
                                    // any image is stretched or squeezed to 4:1.
                                    Bitmap resized = Bitmap.createScaledBitmap(bitmap,400,100,true);
                                    // saveBmpToFile returns the same File even when writing fails,
                                    // but it deletes the file in that case, so exists() is what
                                    // tells success from failure here.
                                    File file = saveBmpToFile(resized,imgLogoStrukPng);
                                    if(file.exists()){

                                        Bitmap savedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        // For the 400x100 PNG the ratio is 4 and 400 > 384, so the
                                        // result is 384 wide by 384/4 = 96 high.
                                        Bitmap resizedBitmap = getResizedBitmap(savedBitmap);
                                        BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                        bitmapConvertor.convertBitmap(resizedBitmap, resizedBitmap.getWidth(), resizedBitmap.getHeight(), "logo_struk", new BitmapConvertor.OnConvert() {
                                            @Override
                                            public void onFinish() {
                                                // This rebuilds the same path as before, so the
                                                // delete button still targets the file this
                                                // conversion produced.
                                                imgLogoStrukBmp = new File(appDir,"logo_struk.bmp");
                                                if (imgLogoStrukBmp.exists()) {
                                                    Bitmap bmp = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                    imgLogo.setImageBitmap(bmp);
                                                }
                                            }
                                        });
                                    }

                                    // The refresh message is sent whether or not the PNG was
                                    // written.
                                    AppMessage appMessage = new AppMessage();
                                    appMessage.setType("LOGO_STRUK");
                                    appMessage.setName("REFRESH");

                                    AppMessageSender appMessageSender = new AppMessageSender(mContext);
                                    appMessageSender.send(appMessage);

                                } catch (IOException e) {
                                    // If the URI cannot be read, nothing has been shown or written
                                    // yet, so the preview and files stay as they were and the
                                    // error is only logged.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the camera path step for step; only the image source and the
                        // name passed to it differ.
                        ExplorerCrop explorerCrop = new ExplorerCrop(mContext);
                        explorerCrop.openBanner("logo_struk_ex", new OnCropUri() {
                            @Override
                            public void onComplete(Uri resultUri) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), resultUri);
                                    imgLogo.setImageBitmap(bitmap);

                                    Bitmap resized = Bitmap.createScaledBitmap(bitmap,400,100,true);
                                    File file = saveBmpToFile(resized,imgLogoStrukPng);
                                    if(file.exists()){

                                        Bitmap savedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        Bitmap resizedBitmap = getResizedBitmap(savedBitmap);
                                        BitmapConvertor bitmapConvertor = new BitmapConvertor(mContext);
                                        bitmapConvertor.convertBitmap(resizedBitmap, resizedBitmap.getWidth(), resizedBitmap.getHeight(), "logo_struk", new BitmapConvertor.OnConvert() {
                                            @Override
                                            public void onFinish() {
                                                imgLogoStrukBmp = new File(appDir,"logo_struk.bmp");
                                                if (imgLogoStrukBmp.exists()) {
                                                    Bitmap bmp = BitmapFactory.decodeFile(imgLogoStrukBmp.getPath());
                                                    imgLogo.setImageBitmap(bmp);
                                                }
                                            }
                                        });
                                    }

                                    AppMessage appMessage = new AppMessage();
                                    appMessage.setType("LOGO_STRUK");
                                    appMessage.setName("REFRESH");

                                    AppMessageSender appMessageSender = new AppMessageSender(mContext);
                                    appMessageSender.send(appMessage);


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The results of delete() are not checked, and the preview switches to the
                        // default whether or not the files were removed.
                        if (imgLogoStrukPng.exists()) {
                            imgLogoStrukPng.delete();
                        }
                        if (imgLogoStrukBmp.exists()) {
                            imgLogoStrukBmp.delete();
                        }

                        // On API 21 and above the theme-aware getDrawable overload is used; older
                        // versions only have the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
                            imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_struk, mContext.getTheme()));
                        } else {
                            imgLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.logo_struk));
                        }
                    }
                });
            }
        };
        builder.title("Pengaturan Logo Struk")
                .positiveAction("CAMERA")
                .negativeAction("GALLERY")
                .neutralAction("HAPUS")
                .contentView(R.layout.frm_pengaturan_logo_struk_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Writes bmp as PNG over any existing file; the quality value of 100 is ignored for lossless
     * PNG. Errors are logged and the file is deleted, and the same File is returned either way.
     */
    private File saveBmpToFile(Bitmap bmp, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A false return from compress is turned into an exception so that the catch below
            // deletes the partial file.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG compress failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if (out != null) {
                    // Closing in finally releases the stream even when compression throws.
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    // Scales down to at most 384 px wide, keeping the aspect ratio.
    public Bitmap getResizedBitmap(Bitmap bm) {
        double srcWidth = bm.getWidth();
        double srcHeight = bm.getHeight();
        // The ratio comes from the source size, so the new height follows the capped width and the
        // aspect ratio is kept.
        double ratio = srcWidth  / srcHeight;
        double width = bm.getWidth();
        double height = bm.getHeight();
        double maxWidth = 384;
        if (width > maxWidth) {
            height = maxWidth / ratio;
            width = maxWidth;
        }
        // The (int) casts truncate: a 1000x333 bitmap gives 384 x 127.87, which becomes 384x127.
        // Bitmaps 384 px wide or narrower keep their own size.
        return Bitmap.createScaledBitmap(bm, (int)width, (int)height, true);
    }
}
