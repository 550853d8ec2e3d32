/*
 * Lets the user choose a product picture from the gallery through ExplorerCrop or from the camera
 * through TakeCamera. The picture is shown in the dialog, and a 200 by 200 PNG copy is saved under
 * the images folder of the KasirToko app directory. The fields productImageFile and imageName
 * carry the target file and its name between the dialog setup and the two pick handlers. Each pick
 * first deletes the file from the previous pick, unless it is the product's stored image, and then
 * takes a new random ten-character name. A successful save hands the new file name, not its path,
 * to OnComplete.onPicture.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.myexplorer.ExplorerCrop;
import com.norritec.myexplorer.OnCameraUri;
import com.norritec.myexplorer.OnCropUri;
import com.norritec.myexplorer.TakeCamera;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ProductImageLocalForm {

    Context mContext;
    /**
     * Target of the next save. It starts as a fresh random name, or as the product's stored image
     * when that file exists, and is replaced before every pick.
     */
    File productImageFile;
    Product mProduct=new Product();
    AppSettings appSettings;
    /**
     * Name passed to onPicture. It keeps the random name even when productImageFile is pointed at
     * the stored image.
     */
    String imageName = "";

    public interface OnComplete{
        public void onFinish();
        public void onPicture(String fname);
    }

    public ProductImageLocalForm(Context context){
        this.mContext=context;
        appSettings=new AppSettings(mContext);

    }

    public void open(final Product product, final OnComplete onComplete){
        mProduct=product;
        Dialog.Builder builder=new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(-2,-2);

                TextView txtProductName=(TextView)dialog.findViewById(R.id.txtProductName);
                txtProductName.setText(mProduct.getName());

                final AppDir mAppDir=new AppDir("KasirToko");
                // The root is created before the images folder because mkdir makes only the last
                // level. The result of mkdir is not checked.
                if(!mAppDir.rootDir().exists()){
                    mAppDir.rootDir().mkdir();
                }

                if(!mAppDir.dir("images").exists()){
                    mAppDir.dir("images").mkdir();
                }

                final File imagesDir=mAppDir.dir("images");

                // Ten characters from the 36-character alphabet plus .png give a 14-character name
                // such as k3x9a0qpzm.png.
                String imgUxid=getRandomStringLower(10);
                imageName=imgUxid+".png";
                productImageFile=new File(imagesDir,imageName);

                final ImageView imgProduct=(ImageView)dialog.findViewById(R.id.imgProduct);
                // Pointing productImageFile at the existing image keeps the first pick from
                // deleting it, since the delete check compares against product.getImage().
                if(!TextUtils.isEmpty(mProduct.getImage())) {
                    File imgfile = new File(imagesDir,mProduct.getImage());

                    if (imgfile.exists()) {
                        Ion.with(imgProduct).placeholder(R.drawable.loading)
                                .error(R.drawable.product_default)
                                .load(imgfile.getAbsolutePath());
                        productImageFile=new File(imagesDir,mProduct.getImage());
                    }
                }

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the file from an earlier pick in this dialog. Only the file name
                        // is compared, so the stored image is kept. For example, picking twice
                        // deletes the first pick's PNG before the second one is saved.
                        if (!productImageFile.getName().equals(product.getImage()) && productImageFile.exists())
                            productImageFile.delete();

                        String imgUxid=getRandomStringLower(10);
                        imageName=imgUxid+".png";
                        productImageFile=new File(imagesDir, imageName);

                        new ExplorerCrop(mContext).open("ex_product_image", new OnCropUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                Bitmap bitmap = null;
                                try {
                                    // A decoding failure throws IOException, which is printed and
                                    // leaves both the preview and onPicture untouched.
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    imgProduct.setImageBitmap(bitmap);
                                    // The preview shows the full bitmap, but the saved copy is
                                    // scaled to exactly 200 by 200 with filtering, so a 400 by 300
                                    // crop is stretched.
                                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                                    if (saveBmpToFile(resized, productImageFile) != null)
                                        onComplete.onPicture(imageName);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!productImageFile.getName().equals(product.getImage()) && productImageFile.exists())
                            productImageFile.delete();

                        String imgUxid=getRandomStringLower(10);
                        imageName=imgUxid+".png";
                        productImageFile=new File(imagesDir, imageName);

                        // The camera path repeats the gallery steps of delete, rename, decode,
                        // scale and save, with TakeCamera cropping the shot.
                        new TakeCamera(mContext).crop("cam_product_image", new OnCameraUri() {
                            @Override
                            public void onComplete(Uri uri) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    imgProduct.setImageBitmap(bitmap);
                                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                                    if (saveBmpToFile(resized, productImageFile) != null)
                                        onComplete.onPicture(imageName);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }

        };
        // The positive button opens the camera and the neutral one opens the gallery. The layout
        // must provide txtProductName and imgProduct.
        builder.title("Gambar Produk").positiveAction("CAMERA").neutralAction("GALLERY")
                .contentView(R.layout.frm_product_image_form);

        Dialog dialog=builder.build(mContext);
        dialog.show();
    }


    /**
     * Writes bmp to f as PNG, where quality 100 has no effect because PNG is lossless. Errors are
     * printed, not thrown, and f is returned only if the write succeeded, otherwise null.
     */
    private File saveBmpToFile(Bitmap bmp,File f) {
        FileOutputStream out = null;
        File result = f;
        try {
            out = new FileOutputStream(f);
            // A false return from compress, an exception while writing, or a failed close all give
            // null. The file opened by FileOutputStream is not removed in those cases.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) // bmp is your Bitmap instance
                result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }


    /**
     * Draws length characters independently from digits and lowercase letters using a new Random.
     * A length of 0 gives an empty string, and the result is not checked against existing files.
     */
    private String getRandomStringLower(int length){
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        String CHAR_LOWER = "0123456789qwertyuiopasdfghjklzxcvbnm";
        for (int i = 0; i < length; i++) {
            sb.append(CHAR_LOWER.charAt(random.nextInt(CHAR_LOWER.length())));
        }
        return sb.toString();
    }
}
