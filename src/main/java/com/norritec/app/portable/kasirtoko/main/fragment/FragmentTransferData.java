/*
 * Lets the user send either the database folder or the images folder to another phone. Each button
 * asks for confirmation, shows the loading dialog and starts a ZipCompress task that packs the
 * folder's files into db.zip or img.zip in the app's root directory. When the task finishes,
 * onPostExecute calls back through OnZip. On success the dialog is hidden and an AppMessage of
 * type TRANSFER, named DATABASE or IMAGES, is sent; on failure the dialog is only hidden. The
 * shared loading field ties these steps together, so it is created in onCreateView before either
 * button can be pressed.
 */
package com.norritec.app.portable.kasirtoko.main.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageSender;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Loading;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FragmentTransferData extends Fragment {
    Context mContext;
    AppSettings appSettings;
    /**
     * Default used when the "login_detail" setting is absent.
     */
    LoginDetail loginDetail = new LoginDetail();
    Loading loading;

    public FragmentTransferData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();

        appSettings = new AppSettings(mContext);
        // The "false" fallback stands for no saved login; any other value is parsed into
        // loginDetail.
        String isLogin = appSettings.getString("login_detail", "false");
        if (!isLogin.equals("false")) {
            loginDetail = new LoginDetail(isLogin);
        }

        ((PosActivity) getActivity()).setActionBarTitle("Transfer Data");
        View view = inflater.inflate(R.layout.f_fragment_transfer_data, container, false);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(lp);

        // Created before the listeners below, which show it on confirm and hide it from the zip
        // callbacks.
        loading = new Loading(mContext);

        ImageButton buttonTransferDatabase = (ImageButton) view.findViewById(R.id.buttonTransferDatabase);
        buttonTransferDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("Transfer DATABASE ke HP lain?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {

                        // Shown before the task starts; both OnZip outcomes hide it, so a
                        // completed task never leaves it on screen.
                        loading.show();
                        createZipDB();
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        ImageButton buttonTransferImages = (ImageButton) view.findViewById(R.id.buttonTransferImages);
        buttonTransferImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Confirm(mContext).open("Transfer data GAMBAR ke HP lain?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {

                        loading.show();
                        createZipIMG();
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        return view;
    }

    private void createZipDB() {
        File mFolder = new AppDir("KasirToko").rootDir();
        File mPathDB  = new AppDir("KasirToko").dir("database");
        // The archive path is the root directory plus "db.zip". FileOutputStream opens it without
        // append, so an archive already at that path is overwritten.
        String file = mFolder.getAbsolutePath() + File.separator + "db.zip";

        new ZipCompress(mPathDB, file, new OnZip() {
            @Override
            public void onSuccess() {
                loading.hide();
                // The message is sent only after the archive has been written and closed without
                // error.
                transferBroadcastDB();
            }

            @Override
            public void onError() {
                // Failure only hides the dialog; no message goes out, and the task has already
                // logged the exception.
                loading.hide();
            }
        }).execute();
    }

    private void createZipIMG() {
        File mFolder = new AppDir("KasirToko").rootDir();
        File mPathDB  = new AppDir("KasirToko").dir("images");
        // Same flow as createZipDB, but for the images folder, written to img.zip and followed by
        // the IMAGES message.
        String file = mFolder.getAbsolutePath() + File.separator + "img.zip";

        new ZipCompress(mPathDB, file, new OnZip() {
            @Override
            public void onSuccess() {
                loading.hide();
                transferBroadcastIMG();
            }

            @Override
            public void onError() {
                loading.hide();
            }
        }).execute();
    }

    private void transferBroadcastDB() {
        AppMessage appMessage = new AppMessage();
        appMessage.setType("TRANSFER");
        appMessage.setName("DATABASE");

        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);
    }

    private void transferBroadcastIMG() {
        AppMessage appMessage = new AppMessage();
        appMessage.setType("TRANSFER");
        appMessage.setName("IMAGES");

        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);
    }

    /**
     * ZipCompress calls this pair from onPostExecute, on the UI thread, invoking exactly one of
     * the two methods per completed run.
     */
    public interface OnZip {
        void onSuccess();
        void onError();
    }

    /**
     * Writes every file of one folder into a single zip file on a background thread. Subfolders
     * are skipped.
     */
    public class ZipCompress extends AsyncTask<Void, Long, Boolean> {
        /**
         * Used both as the chunk size for each read and as the BufferedInputStream size.
         */
        private static final int  BUFFER_SIZE = 8192;

        private String mZipFile;
        private File[] mFiles;
        private OnZip mOnZip;
        /**
         * Counts processed entries of mFiles, directories included, and is published as progress
         * after each increment.
         */
        private Long per = 0L;

        public ZipCompress(File file, String zipFile, OnZip onZip) {

            mZipFile = zipFile;
            // The folder is listed once, when the task is built on the calling thread, so files
            // added later are not included. If listFiles returns null, reading mFiles.length in
            // doInBackground throws inside the try and the task ends with onError.
            mFiles = file.listFiles();
            mOnZip = onZip;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                // Any exception from opening, reading or writing is caught below, logged and
                // turned into false.
                ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mZipFile)));
                try {
                    byte data[] = new byte[BUFFER_SIZE];

                    for (int i = 0; i < mFiles.length; i++) {
                        per++;
                        publishProgress(per);

                        if (mFiles[i].isDirectory()) {
                            continue;
                        }

                        FileInputStream fileInputStream = new FileInputStream(mFiles[i]);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                        try {
                            String unmodifiedFilePath = mFiles[i].getAbsolutePath();
                            // Entry names are the part after the last "/", so every file lands at
                            // the top level of the archive; for a/b/c.db the entry is c.db.
                            String relativePath = unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1);
                            ZipEntry entry = new ZipEntry(relativePath);

                            zipOutputStream.putNextEntry(entry);

                            int count;

                            // Copies the file in chunks of at most BUFFER_SIZE bytes until read
                            // returns -1 at end of file.
                            while ((count = bufferedInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                                zipOutputStream.write(data, 0, count);
                            }
                        }
                        finally {
                            // Closes the input even when a write fails, before the exception
                            // reaches the outer handler.
                            bufferedInputStream.close();
                        }
                    }
                }
                finally {
                    // Closing finishes the archive and also runs when an entry fails. True is
                    // returned only if this close succeeds as well.
                    zipOutputStream.close();
                }
                return true;
            }
            catch (Exception e) {
                Log.e("Compress", "zip", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            int total = mFiles.length;
            long loaded = values[0].longValue();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the callbacks may touch views such as the loading dialog.
            if(result) {
                mOnZip.onSuccess();
            } else {
                mOnZip.onError();
            }
        }


    }
}
