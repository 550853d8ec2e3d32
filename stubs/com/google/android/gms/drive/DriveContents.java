// Stand-in for com.google.android.gms.drive.DriveContents of the Google Play services Drive API
// (not served here): the open stream of a local file. New contents are written to a temporary file
// that createFile moves into the folder; opened contents read the stored file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final File mFile;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    DriveContents(File file, InputStream inputStream, OutputStream outputStream) {
        mFile = file;
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    File getFile() {
        return mFile;
    }

    public void discard(GoogleApiClient apiClient) {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void close() throws IOException {
        if (mInputStream != null) mInputStream.close();
        if (mOutputStream != null) mOutputStream.close();
    }
}
