/*
 * Receives the Uri of the cropped PNG that TakeCamera wrote.
 */
package com.norritec.myexplorer;

import android.net.Uri;

public interface OnCameraUri {
    void onComplete(Uri uri);
}
