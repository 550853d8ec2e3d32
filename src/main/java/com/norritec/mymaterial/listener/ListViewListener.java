package com.norritec.mymaterial.listener;

/**
 * Callback scroll dari com.norritec.mymaterial.widget.ListView
 */
public interface ListViewListener {

    /**
     * dipanggil saat list digulir ke atas dan item pertama sudah tampil
     */
    public void onUpScrolling();

    /**
     * dipanggil saat list digulir ke bawah dan item terakhir sudah tampil
     */
    public void onDownScrolling();

}
