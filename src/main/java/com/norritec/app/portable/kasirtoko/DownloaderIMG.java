package com.norritec.app.portable.kasirtoko;

import android.content.Context;

/**
 * Receives an images transfer: downloads img.zip from the sending device's built-in server
 * (http://&lt;ip&gt;:7575/img.zip) and unpacks it over the KasirToko/images folder, replacing
 * files with the same names. The archive is flat, one entry per product image.
 */
public class DownloaderIMG extends DownloaderDB {

    public DownloaderIMG(Context context) {
        super(context, "images", "gambar", "data GAMBAR");
    }
}
