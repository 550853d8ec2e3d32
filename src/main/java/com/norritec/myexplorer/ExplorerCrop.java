package com.norritec.myexplorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
     * Decodes source, cuts the largest centred aspectX:aspectY part out of it and writes it as
     * <cache dir>/<name>.png. Returns the file's Uri, or null when the image can't be read or
     * written.
     */
    static Uri crop(Context context, Uri source, int aspectX, int aspectY, String name) {
        try {
            InputStream in = context.getContentResolver().openInputStream(source);
            if (in == null) return null;
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) return null;

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cropW = w;
            int cropH = w * aspectY / aspectX;
            if (cropH > h) {
                cropH = h;
                cropW = h * aspectX / aspectY;
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);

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
}
