/*
 * Runs as an AsyncTask in three phases: onPreExecute shows a progress dialog that cannot be
 * cancelled, doInBackground downloads the archive named by the first execute argument and unpacks
 * it into a folder under KasirToko, and onPostExecute closes the dialog and shows a toast. The
 * archive is first saved to a temporary file in the cache folder. Progress is split between the
 * two steps, 0 to 50 for the download and 50 to 100 for unpacking. It reaches the dialog through
 * publishProgress and onProgressUpdate. The background step returns null on success and a non-null
 * message on failure, and onPostExecute checks for null.
 */
package com.norritec.app.portable.kasirtoko;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.norritec.myutils.AppDir;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Receives a database transfer: downloads db.zip from the sending device's built-in server
 * (http://&lt;ip&gt;:7575/db.zip) and unpacks it over the KasirToko/database folder, replacing
 * files with the same names. The archive is flat, one entry per database file. DownloaderIMG does the
 * same with img.zip and the KasirToko/images folder.
 */
public class DownloaderDB extends AsyncTask<String, Integer, String> {
    /**
     * Size of every copy buffer and of the buffered streams, for both the network read and the
     * unzip.
     */
    private static final int BUFFER_SIZE = 8192;

    private Context mContext;
    private ProgressDialog mDialog;
    /**
     * Used twice: as the prefix of the temporary file name and as the sub-folder of KasirToko that
     * receives the files.
     */
    private final String mFolder;
    private final String mLabel;
    private final String mToastLabel;

    public DownloaderDB(Context context) {
        this(context, "database", "database", "DATABASE");
    }

    /**
     * Package-private; subclasses such as DownloaderIMG choose the target folder and the texts of
     * the dialog and the toasts here.
     */
    DownloaderDB(Context context, String folder, String label, String toastLabel) {
        mContext = context;
        mFolder = folder;
        mLabel = label;
        mToastLabel = toastLabel;
    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        // Back cannot close the dialog, so it stays up until onPostExecute dismisses it.
        mDialog.setCancelable(false);
        // 100 matches the two halves of progress: download 0 to 50, unpacking 50 to 100.
        mDialog.setMax(100);
        mDialog.setMessage("Menerima transfer " + mLabel + "...");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.show();
    }

    /**
     * Returns null on success, otherwise the reason of the failure.
     */
    @Override
    protected String doInBackground(String... urls) {
        File zipFile = null;
        try {
            // Each run gets a new, uniquely named file; the outer finally deletes it on every
            // exit, including the early HTTP return and any exception.
            zipFile = File.createTempFile(mFolder + "_transfer", ".zip", mContext.getCacheDir());

            // 1. download, progress 0..50
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 ends the task before anything is written; for
                    // example a 404 returns "HTTP 404".
                    return "HTTP " + connection.getResponseCode();
                }
                // Is -1 when the server sends no length; then no download progress is published
                // and the bar stays at 0 until unpacking starts.
                long total = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                OutputStream output = new FileOutputStream(zipFile);
                try {
                    byte[] data = new byte[BUFFER_SIZE];
                    long loaded = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        loaded += count;
                        if (total > 0) {
                            // Scales bytes to the range 0..50; for example 500000 of 2000000 bytes
                            // gives 500000 * 50 / 2000000 = 12. The product is computed in long,
                            // so large files do not overflow.
                            publishProgress((int) (loaded * 50 / total));
                        }
                        output.write(data, 0, count);
                    }
                } finally {
                    output.close();
                    input.close();
                }
            } finally {
                connection.disconnect();
            }

            // 2. unzip into the target folder, progress 50..100
            File dir = new AppDir("KasirToko").dir(mFolder);
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // first output file fails and the task reports that error.
                dir.mkdirs();
            }
            // The trailing separator makes the prefix test below strict, so a sibling folder whose
            // name merely begins with the same text does not pass.
            String basePath = dir.getCanonicalPath() + File.separator;
            long zipSize = zipFile.length();
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin, BUFFER_SIZE));
            try {
                byte[] data = new byte[BUFFER_SIZE];
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    // Directory entries are skipped and no parent folders are created, so an entry
                    // inside a sub-folder is written only when that folder already exists.
                    if (ze.isDirectory()) continue;

                    File target = new File(dir, ze.getName());
                    // An entry name such as "../x" resolves outside the target and aborts the
                    // whole task; files unpacked before it stay in place.
                    if (!target.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Entry is outside the target directory: " + ze.getName());
                    }

                    OutputStream fout = new BufferedOutputStream(new FileOutputStream(target), BUFFER_SIZE);
                    try {
                        int count;
                        while ((count = zin.read(data)) != -1) {
                            fout.write(data, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                    zin.closeEntry();
                    if (zipSize > 0) {
                        // Progress follows how far the zip file itself has been read; for example
                        // position 400000 of 1000000 bytes gives 50 + 20 = 70.
                        publishProgress(50 + (int) (fin.getChannel().position() * 50 / zipSize));
                    }
                }
            } finally {
                zin.close();
            }
            return null;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "transfer", e);
            // Failure never returns null, since null means success to onPostExecute. The reason
            // reaches only the log; the toast is the same for any failure.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before the toast so the toast is not covered.
        mDialog.dismiss();
        if (result == null) {
            Toast.makeText(mContext, "Berhasil menerima transfer " + mToastLabel, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, "Gagal menerima transfer " + mToastLabel, Toast.LENGTH_LONG).show();
        }
    }
}
