package com.norritec.myexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick an image from the gallery/files, cuts it to a centred square (open) or a
 * centred 4:1 banner (openBanner), and hands the cropped PNG to OnCropUri as a file Uri. The file
 * is <cache dir>/<name>.png and is overwritten by the next crop of the same name.
 */
public class ExplorerCrop {

    private static final String TAG = "ExplorerCrop";
    private static final int MAX_SIDE = 1024;

    private Context mContext;

    public ExplorerCrop(Context context) {
        this.mContext = context;
    }

    public void open(String name, OnCropUri onCropUri) {
        pick(name, 1, 1, onCropUri);
    }

    public void openBanner(String name, OnCropUri onCropUri) {
        pick(name, 4, 1, onCropUri);
    }

    private void pick(final String name, final int aspectX, final int aspectY, final OnCropUri onCropUri) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ActivityResultFragment.start(mContext, intent, new ActivityResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
                Uri uri = crop(mContext, data.getData(), aspectX, aspectY, name);
                if (uri != null) {
                    onCropUri.onComplete(uri);
                } else {
                    Toast.makeText(mContext, "Gambar tidak bisa dibuka", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Decodes source (turned upright by its EXIF orientation), cuts the largest centred
     * aspectX:aspectY part out of it, scales that down to at most MAX_SIDE on its longer side and
     * writes it as <cache dir>/<name>.png. Returns the file's Uri, or null when the image can't be read or
     * written.
     */
    static Uri crop(Context context, Uri source, int aspectX, int aspectY, String name) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(source);
            if (in == null) return null;
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(source);
            if (in == null) return null;
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (bitmap == null) return null;

            int degrees = orientation(context, source);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // The aspect applies to the upright picture, so a quarter turn swaps the axes.
            boolean turned = degrees == 90 || degrees == 270;
            int uprightW = turned ? h : w;
            int uprightH = turned ? w : h;
            int cropW = uprightW;
            int cropH = uprightW * aspectY / aspectX;
            if (cropH > uprightH) {
                cropH = uprightH;
                cropW = uprightH * aspectX / aspectY;
            }
            int srcW = turned ? cropH : cropW;
            int srcH = turned ? cropW : cropH;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            if (Math.max(cropW, cropH) > MAX_SIDE) {
                float scale = (float) MAX_SIDE / Math.max(cropW, cropH);
                matrix.postScale(scale, scale);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (w - srcW) / 2, (h - srcH) / 2, srcW, srcH,
                    matrix, true);

            File file = new File(context.getCacheDir(), name + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "crop " + source + ": " + e.getMessage());
            return null;
        }
    }

    private static int orientation(Context context, Uri source) {
        if (Build.VERSION.SDK_INT < 24) return 0;
        try {
            InputStream in = context.getContentResolver().openInputStream(source);
            if (in == null) return 0;
            try {
                int value = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (value == ExifInterface.ORIENTATION_ROTATE_90) return 90;
                if (value == ExifInterface.ORIENTATION_ROTATE_180) return 180;
                if (value == ExifInterface.ORIENTATION_ROTATE_270) return 270;
                return 0;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
