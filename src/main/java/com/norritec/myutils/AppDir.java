package com.norritec.myutils;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage (/<ext>/<name>) and its sub folders. Only paths are
 * built here; callers create the folders they need.
 */
public class AppDir {

    private String name;

    public AppDir(String name) {
        this.name = name;
    }

    public File rootDir() {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    public File dir(String sub) {
        return new File(rootDir(), sub);
    }

    /**
     * Deletes the files directly inside dir(sub). Sub folders and the folder itself stay.
     */
    public void emptyAllFileAtDir(String sub) {
        File[] files = dir(sub).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
