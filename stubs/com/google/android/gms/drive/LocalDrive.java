// Part of the stand-in for the Google Play services Drive API (not served here; the Drive service
// itself is switched off); no counterpart in the real API. It is the stand-in's Drive service:
// everything lives in the local folder <files dir>/gdrive-standin of the client's context. A file
// or folder with id X inside a folder is the file or directory X there; its title, mime type and
// creation time are kept in the properties file X.meta beside it. Each call does its work at once
// and hands back a PendingResult that holds the result.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class LocalDrive implements DriveApi {

    private static final String TAG = "LocalDrive";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String META_SUFFIX = ".meta";

    private static File rootDir(GoogleApiClient apiClient) {
        // The whole store is this folder in the app's private files, so it is lost when the app's
        // data is cleared and is never shared with another device, unlike a Drive account.
        File root = new File(apiClient.getContext().getFilesDir(), "gdrive-standin");
        root.mkdirs();
        return root;
    }

    @Override
    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        return new Resource(rootDir(apiClient));
    }

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        DriveContents contents = null;
        try {
            // Written in the root folder, where it is never listed (it has no .meta file), until
            // createFile moves it into its folder.
            File file = File.createTempFile("new", ".contents", rootDir(apiClient));
            contents = new DriveContents(file, null, new FileOutputStream(file));
        } catch (IOException e) {
            Log.w(TAG, "newDriveContents", e);
        }
        return new PendingResult<DriveContentsResult>(contentsResult(contents));
    }

    @Override
    public PendingResult<Status> requestSync(GoogleApiClient apiClient) {
        // The local folder is the store itself: there is nothing to sync.
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    private static DriveContentsResult contentsResult(final DriveContents contents) {
        return new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return contents != null ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        };
    }

    private static File metaFile(File file) {
        return new File(file.getParentFile(), file.getName() + META_SUFFIX);
    }

    private static void writeMeta(File file, String title, String mimeType) throws IOException {
        Properties meta = new Properties();
        meta.setProperty("title", title != null ? title : "Untitled");
        meta.setProperty("mimeType", mimeType);
        meta.setProperty("created", String.valueOf(System.currentTimeMillis()));
        OutputStream out = new FileOutputStream(metaFile(file));
        try {
            meta.store(out, null);
        } finally {
            out.close();
        }
    }

    private static Metadata readMetadata(File file) throws IOException {
        Properties meta = new Properties();
        InputStream in = new FileInputStream(metaFile(file));
        try {
            meta.load(in);
        } finally {
            in.close();
        }
        return new Metadata(new DriveId(file), meta.getProperty("title"), meta.getProperty("mimeType"),
                file.isDirectory() ? 0 : file.length(), new Date(Long.parseLong(meta.getProperty("created"))));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    /**
     * A file or folder of the local folder; DriveId.asDriveFile/asDriveFolder give one.
     */
    static final class Resource implements DriveFile, DriveFolder {

        private final File mFile;

        Resource(File file) {
            mFile = file;
        }

        private File newChild() {
            return new File(mFile, UUID.randomUUID().toString());
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet, DriveContents driveContents) {
            boolean created = false;
            File target = newChild();
            try {
                driveContents.close();
                if (driveContents.getFile().renameTo(target)) {
                    writeMeta(target, changeSet.mTitle, changeSet.mMimeType != null ? changeSet.mMimeType : "application/octet-stream");
                    created = true;
                }
            } catch (IOException e) {
                Log.w(TAG, "createFile", e);
            }
            // Any failure here, whatever its cause, ends in RESULT_INTERNAL_ERROR, where Play
            // services can report a more specific status code.
            final Status status = created ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
            return new PendingResult<DriveFileResult>(new DriveFileResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
            DriveFolder folder = null;
            File target = newChild();
            try {
                if (target.mkdir()) {
                    writeMeta(target, changeSet.mTitle, FOLDER_MIME_TYPE);
                    folder = new Resource(target);
                }
            } catch (IOException e) {
                Log.w(TAG, "createFolder", e);
            }
            final DriveFolder createdFolder = folder;
            return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
                @Override
                public Status getStatus() {
                    return createdFolder != null ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
                }

                @Override
                public DriveFolder getDriveFolder() {
                    return createdFolder;
                }
            });
        }

        @Override
        public PendingResult<MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
            List<Metadata> rows = new ArrayList<>();
            File[] entries = mFile.listFiles();
            boolean listed = entries != null;
            if (entries != null) {
                for (File entry : entries) {
                    String name = entry.getName();
                    if (!name.endsWith(META_SUFFIX)) continue;
                    try {
                        // An entry whose .meta file cannot be read or parsed is left out with a
                        // warning, and the query still reports success.
                        Metadata metadata = readMetadata(new File(mFile, name.substring(0, name.length() - META_SUFFIX.length())));
                        if (query.getFilter().matches(metadata)) rows.add(metadata);
                    } catch (IOException | RuntimeException e) {
                        Log.w(TAG, "queryChildren: " + name, e);
                    }
                }
            }
            Collections.sort(rows, new Comparator<Metadata>() {
                @Override
                public int compare(Metadata a, Metadata b) {
                    return a.getCreatedDate().compareTo(b.getCreatedDate());
                }
            });
            final Status status = listed ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR;
            final MetadataBuffer buffer = new MetadataBuffer(rows);
            return new PendingResult<MetadataBufferResult>(new MetadataBufferResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public MetadataBuffer getMetadataBuffer() {
                    return buffer;
                }
            });
        }

        /**
         * The whole file is at hand at once, so the listener hears once, on the main looper, that
         * all of it is downloaded. Only reading is offered (mode is MODE_READ_ONLY at every call).
         */
        @Override
        public PendingResult<DriveContentsResult> open(GoogleApiClient apiClient, int mode, final DownloadProgressListener listener) {
            DriveContents contents = null;
            try {
                contents = new DriveContents(mFile, new FileInputStream(mFile), null);
                final long size = mFile.length();
                if (listener != null && size > 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(size, size);
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "open", e);
            }
            return new PendingResult<DriveContentsResult>(contentsResult(contents));
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient apiClient) {
            File meta = metaFile(mFile);
            // Only an entry with a .meta file beside it can be deleted, and deleting a folder also
            // removes everything in it.
            boolean deleted = meta.isFile() && deleteTree(mFile) && meta.delete();
            return new PendingResult<Status>(deleted ? Status.RESULT_SUCCESS : Status.RESULT_INTERNAL_ERROR);
        }
    }
}
