package com.norritec.myexplorer;

import android.net.Uri;

/**
 * Receives the file Uri of the cropped PNG that ExplorerCrop wrote.
 */
public interface OnCropUri {
    void onComplete(Uri uri);
}
