/*
 * Reserves an empty MediaStore image row, hands its Uri to the camera app as the output target,
 * and when the result comes back cuts the photo with ExplorerCrop.crop before deleting the row.
 * OnCameraUri is called only when the crop gives a Uri. The row is also deleted when no Activity
 * can be found to start the camera.
 */
package com.norritec.myexplorer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Takes a photo with the camera app, cuts it to a centred square (crop) or a centred 4:1 banner
 * (cropBanner) like ExplorerCrop, and hands the cropped PNG (<cache dir>/<name>.png) to OnCameraUri.
 * The full photo goes to a temporary MediaStore image, which is deleted afterwards.
 */
public class TakeCamera {

    private Context mContext;

    public TakeCamera(Context context) {
        this.mContext = context;
    }

    public void crop(String name, OnCameraUri onCameraUri) {
        take(name, 1, 1, onCameraUri);
    }

    public void cropBanner(String name, OnCameraUri onCameraUri) {
        take(name, 4, 1, onCameraUri);
    }

    /**
     * aspectX:aspectY is 1:1 for crop and 4:1 for cropBanner.
     */
    private void take(final String name, final int aspectX, final int aspectY, final OnCameraUri onCameraUri) {
        final Uri photoUri;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Insert can throw when external storage cannot be used; that case gets the same toast
            // as a null Uri.
            photoUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Toast.makeText(mContext, "Penyimpanan tidak bisa dipakai", Toast.LENGTH_LONG).show();
            return;
        }
        if (photoUri == null) {
            Toast.makeText(mContext, "Penyimpanan tidak bisa dipakai", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The grant flags let the camera app write the photo into photoUri and read it back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean started = ActivityResultFragment.start(mContext, intent, new ActivityResultFragment.OnResult() {
            @Override
            public void onResult(int resultCode, Intent data) {
                Uri uri = null;
                if (resultCode == Activity.RESULT_OK) {
                    // The crop has to read the photo before the delete below removes it.
                    uri = ExplorerCrop.crop(mContext, photoUri, aspectX, aspectY, name);
                }
                // The temporary row is deleted whether the crop worked, failed or was cancelled;
                // the PNG in the cache dir is kept.
                mContext.getContentResolver().delete(photoUri, null, null);
                if (uri != null) {
                    onCameraUri.onComplete(uri);
                } else if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(mContext, "Foto tidak bisa dibuka", Toast.LENGTH_LONG).show();
                }
            }
        });
        // start returns false when no Activity is behind the context; onResult then never runs, so
        // the row is removed here.
        if (!started) {
            mContext.getContentResolver().delete(photoUri, null, null);
        }
    }
}
