/*
 * Robolectric tests that drive the app's backup screens end to end, from PosActivity's drawer
 * through the Drive and Dropbox activities, answering confirm dialogs and settings forms along the
 * way. Before each test, AsyncTasks are made to run inline on the calling thread, and
 * DropboxServer is started over a fresh temporary folder that plays the account's file store and
 * accepts TOKEN. Drive results are checked by querying the app's "KasirToko" Drive folder through
 * the Drive API. Dropbox results are checked by reading that folder directly and by reading
 * DropboxServer.calls(), the list of requests in the order they came in. Local checks cover the
 * external-storage database folder, the temporary zips left on external storage, and the saved
 * settings.
 */
package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxBackupActivity;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxFileItem;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxFilesActivity;
import com.norritec.app.portable.kasirtoko.dropbox.DropboxLoginActivity;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupActivity;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveBackupWithResultActivity;
import com.norritec.app.portable.kasirtoko.gdrive.GoogleDriveFilesActivity;
import com.norritec.app.portable.kasirtoko.main.PosActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import dropboxstub.DropboxServer;

/**
 * Jobs BK1-BK13: backups of the database folder to Google Drive (over the Drive stand-in) and to
 * Dropbox (over the Dropbox replacement in stubs/dropboxstub, reached by its real host names).
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS: with Conscrypt first among the providers the replacement's handshakes fail.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackupTest {

    /**
     * The only token DropboxServer accepts; tests save it where the app reads its Dropbox token,
     * and bk7 checks that requests carry it.
     */
    private static final String TOKEN = "sl.kasir-toko-token";

    /** The folder the Dropbox replacement keeps the account's files in. */
    private File cloud;

    @Before
    public void dropbox() throws Exception {
        // Makes AsyncTask work run on the calling thread, so a click's background job has finished
        // by the time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new folder for every test, so no backups carry over from one test to the next; tests
        // copy zips into it to stand for earlier backups and read it to check uploads.
        cloud = Files.createTempDirectory("dropbox").toFile();
        DropboxServer.start(cloud, TOKEN);
    }

    @After
    public void stopDropbox() {
        DropboxServer.stop();
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the activity that from has just asked for, as Android would. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next intent the activity started, checks that it targets the expected class,
        // and then runs the new activity through setup (create, start, resume) with that same
        // intent, so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static File databaseDir() {
        return new File(Environment.getExternalStorageDirectory(), "KasirToko/database");
    }

    private static String backupNamePattern(String prefix) {
        // Pattern.quote makes the prefix literal, for example a "_" in "Toko_Maju". The rest needs
        // "_[", two digits, "-", three word characters, "-", four digits, "]_", two digits and
        // ".zip".
        return Pattern.quote(prefix) + "_\\[\\d{2}-\\w{3}-\\d{4}\\]_\\d{2}\\.zip";
    }

    // ---------------------------------------------------------------- Drive helpers

    private static GoogleApiClient driveClient() {
        // A new client for each query, built on the application context.
        return new GoogleApiClient.Builder(app()).build();
    }

    private static Query folderQuery() {
        // Matches only folders titled "KasirToko", the folder the app keeps its Drive backups in.
        return new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .addFilter(Filters.eq(SearchableField.TITLE, "KasirToko"))
                .build();
    }

    private static boolean driveFolderExists() {
        GoogleApiClient c = driveClient();
        return Drive.DriveApi.getRootFolder(c).queryChildren(c, folderQuery()).await().getMetadataBuffer().getCount() > 0;
    }

    /** The app's folder "KasirToko" in Drive, made if missing. */
    private static DriveFolder driveFolder() {
        GoogleApiClient c = driveClient();
        DriveFolder root = Drive.DriveApi.getRootFolder(c);
        MetadataBuffer found = root.queryChildren(c, folderQuery()).await().getMetadataBuffer();
        // Reuses the first matching folder, so setup uploads and the later checks read and write
        // the same folder.
        if (found.getCount() > 0) return found.get(0).getDriveId().asDriveFolder();
        return root.createFolder(c, new MetadataChangeSet.Builder().setTitle("KasirToko").build()).await().getDriveFolder();
    }

    /** Puts a file into the app's Drive folder, as an earlier backup did. */
    private static void driveUpload(String title, byte[] data) throws IOException {
        GoogleApiClient c = driveClient();
        DriveContents contents = Drive.DriveApi.newDriveContents(c).await().getDriveContents();
        // The bytes go into the new contents before createFile, which saves them together with the
        // title and the zip MIME type.
        contents.getOutputStream().write(data);
        MetadataChangeSet set = new MetadataChangeSet.Builder().setMimeType("application/zip").setTitle(title).build();
        // A failed upload stops the test here, instead of surfacing later as a confusing list
        // mismatch.
        assertTrue(driveFolder().createFile(c, set, contents).await().getStatus().isSuccess());
    }

    /** The files of the app's Drive folder: title to content. */
    private static Map<String, byte[]> driveFiles() throws IOException {
        GoogleApiClient c = driveClient();
        MetadataBuffer all = driveFolder().queryChildren(c, new Query.Builder().build()).await().getMetadataBuffer();
        // A TreeMap keeps the titles sorted, so with a single file its first key is that file;
        // files that share a title keep only the last one read.
        Map<String, byte[]> files = new TreeMap<>();
        for (int i = 0; i < all.getCount(); i++) {
            Metadata m = all.get(i);
            // Each file is opened read-only and read to the end, so the test can unzip and compare
            // its contents.
            files.put(m.getTitle(), bytes(m.getDriveId().asDriveFile()
                    .open(c, DriveFile.MODE_READ_ONLY, null).await().getDriveContents().getInputStream()));
        }
        return files;
    }

    /** Opens "Google Drive" from the drawer; it lists the backups once connected. */
    private GoogleDriveFilesActivity openDrive(PosActivity a) {
        nav(a, R.id.nav_gdrive);
        GoogleDriveFilesActivity g = started(a, GoogleDriveFilesActivity.class);
        // The second idle lets the connection and the first listing finish before the test looks
        // at the rows.
        idle();
        return g;
    }

    /** The titles of the Drive list, sorted. */
    private static List<String> driveRows(GoogleDriveFilesActivity g) {
        ListAdapter adapter = ((ListView) g.findViewById(R.id.listViewResults)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((Metadata) adapter.getItem(i)).getTitle());
        // Sorted so the assertions do not depend on the order in which the adapter lists the
        // backups.
        Collections.sort(titles);
        return titles;
    }

    /** Taps a view of the Drive list row that shows the backup with this title. */
    private static void driveRow(GoogleDriveFilesActivity g, String title, int view) {
        ListView list = (ListView) g.findViewById(R.id.listViewResults);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Metadata) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                // getView builds a new row view for position i, and clicking a view inside it
                // fires the listener the adapter attached to that row.
                list.getAdapter().getView(i, null, list).findViewById(view).performClick();
                idle();
                return;
            }
        }
        fail("no row " + title);
    }

    private static String confirmMessage(Dialog d) {
        // The message view comes from the mymaterial confirm dialog's layout, not from the app's
        // own resources.
        return ((TextView) d.findViewById(com.norritec.mymaterial.R.id.mymaterial_confirm_message)).getText().toString();
    }

    // ---------------------------------------------------------------- Google Drive

    @Test
    public void bk1_backUpToDriveNow() throws Exception {
        PosActivity a = pos();
        write(new File(databaseDir(), "catatan.db"), "isi catatan");
        GoogleDriveFilesActivity g = openDrive(a);

        g.findViewById(R.id.buttonUpload).performClick();
        idle();
        // endsWith, because the message may start with more text before the question.
        assertTrue(confirmMessage(dialog()).endsWith("Backup data ke Google Drive ?"));
        positive(dialog());
        GoogleDriveBackupActivity backup = started(g, GoogleDriveBackupActivity.class);
        // The backup activity finishes itself once the upload is done, so its finishing marks the
        // end of the job.
        await(backup::isFinishing);

        Map<String, byte[]> drive = driveFiles();
        assertEquals(1, drive.size());
        String name = drive.keySet().iterator().next();
        assertTrue(name, name.matches(backupNamePattern("KasirToko")));
        // The zip must hold exactly the files in the database folder, with the same contents.
        assertEquals(files(databaseDir()), unzip(drive.get(name)));
        // The zip the backup built on external storage has been removed after the upload.
        assertFalse(new File(Environment.getExternalStorageDirectory(), name).exists());
    }

    @Test
    public void bk2_listAndSyncDriveBackups() throws Exception {
        PosActivity a = pos();
        GoogleDriveFilesActivity g = openDrive(a);
        // Opening the screen is enough to create the app's Drive folder.
        assertTrue(driveFolderExists());
        assertTrue(driveRows(g).isEmpty());

        driveUpload("KasirToko_[01-Mar-2024]_10.zip", zip("a.db", "1"));
        driveUpload("KasirToko_[02-Mar-2024]_11.zip", zip("a.db", "2"));
        // This title lacks the "KasirToko_" prefix, so the list must leave it out after syncing.
        driveUpload("Catatan.zip", zip("a.txt", "3"));
        g.findViewById(R.id.buttonSinchronize).performClick();
        idle(2);
        assertEquals(Arrays.asList("KasirToko_[01-Mar-2024]_10.zip", "KasirToko_[02-Mar-2024]_11.zip"), driveRows(g));
    }

    @Test
    public void bk3_restoreFromDrive() throws Exception {
        PosActivity a = pos();
        write(new File(databaseDir(), "catatan.db"), "catatan lokal");
        driveUpload("KasirToko_[01-Mar-2024]_10.zip", zip("catatan.db", "catatan dari drive"));
        GoogleDriveFilesActivity g = openDrive(a);

        driveRow(g, "KasirToko_[01-Mar-2024]_10.zip", R.id.txtTitle);
        // Tapping a row's title asks about a restore rather than opening the file.
        assertEquals("Yakin ingin RESTORE data ?", confirmMessage(dialog()));
        positive(dialog());
        // first a backup of the data as it is now, then the download and the unzip
        started(g, GoogleDriveBackupWithResultActivity.class);
        await(() -> "Berhasil restore data".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("catatan dari drive", read(new File(databaseDir(), "catatan.db")));
        // The copy taken before the restore is uploaded under a fixed name and holds the local
        // data as it was before.
        assertEquals("catatan lokal", unzip(driveFiles().get("KasirTokoSblmRestore.zip")).get("catatan.db"));
        // The downloaded zip has been removed from external storage after unzipping.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "KasirTokoRestore.zip").exists());
    }

    @Test
    public void bk4_deleteADriveBackup() throws Exception {
        PosActivity a = pos();
        driveUpload("KasirToko_[01-Mar-2024]_10.zip", zip("a.db", "1"));
        driveUpload("KasirToko_[02-Mar-2024]_11.zip", zip("a.db", "2"));
        GoogleDriveFilesActivity g = openDrive(a);

        driveRow(g, "KasirToko_[01-Mar-2024]_10.zip", R.id.buttonDelete);
        assertEquals("Yakin ingin HAPUS data backup ?", confirmMessage(dialog()));
        positive(dialog());
        // Waits for the list to reload without the deleted backup.
        await(() -> driveRows(g).size() == 1);

        assertEquals("Berhasil menghapus data backup", ShadowToast.getTextOfLatestToast());
        // The file is gone from Drive itself, not only from the list.
        assertEquals(Arrays.asList("KasirToko_[02-Mar-2024]_11.zip"), new ArrayList<>(driveFiles().keySet()));
        assertEquals(Arrays.asList("KasirToko_[02-Mar-2024]_11.zip"), driveRows(g));
    }

    @Test
    public void bk5_driveBackupSettings() throws Exception {
        PosActivity a = pos();
        driveUpload("KasirToko_[01-Mar-2024]_10.zip", zip("a.db", "1"));
        driveUpload("TokoMaju_[02-Mar-2024]_11.zip", zip("a.db", "2"));
        GoogleDriveFilesActivity g = openDrive(a);
        // Only titles that start with the current backup name are listed, so the "TokoMaju" backup
        // is hidden at first.
        assertEquals(Arrays.asList("KasirToko_[01-Mar-2024]_10.zip"), driveRows(g));

        g.findViewById(R.id.buttonConfig).performClick();
        idle();
        // The first item of the config menu opens the backup settings form.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        idle();
        Dialog form = dialog();
        // Defaults: name "KasirToko", interval 50, automatic backup on.
        assertEquals("KasirToko", ((TextView) form.findViewById(R.id.edtBackupName)).getText().toString());
        assertEquals("50", ((TextView) form.findViewById(R.id.edtBackupInterval)).getText().toString());
        assertTrue(((CompoundButton) form.findViewById(R.id.swBackupAuto)).isChecked());

        type(form, R.id.edtBackupName, " Toko Maju ");
        type(form, R.id.edtBackupInterval, "0");
        positive(form);
        // An interval of zero is rejected, and the name typed alongside it is not saved either.
        assertEquals("Interval backup transaksi harus lebih besar dari nol", ShadowToast.getTextOfLatestToast());
        assertEquals("KasirToko", settings().getString("configs_backup_name", "KasirToko"));

        type(form, R.id.edtBackupInterval, "10");
        ((CompoundButton) form.findViewById(R.id.swBackupAuto)).setChecked(false);
        ((CompoundButton) form.findViewById(R.id.swBackupDay)).setChecked(true);
        positive(form);
        // " Toko Maju " is saved as "TokoMaju": the outer spaces are trimmed and the inner space
        // is dropped, unlike the Dropbox form in bk12.
        assertEquals("TokoMaju", settings().getString("configs_backup_name", ""));
        assertEquals(10, settings().getInteger("configs_backup_interval", 0));
        assertFalse(settings().getBoolean("configs_backup_auto", true));
        assertTrue(settings().getBoolean("configs_backup_day", false));
        // the list now shows the backups of the new name
        assertEquals(Arrays.asList("TokoMaju_[02-Mar-2024]_11.zip"), driveRows(g));
    }

    /** Sells one soap for cash on the open sale screen and closes the result form. */
    private static void sellOne(PosActivity a) {
        a.findViewById(R.id.buttonCart).performClick();
        idle();
        // pick chooses the item with this text from the open menu.
        pick("Pilih Produk");
        idle(1);
        row(dialog(), 0);
        type(dialog(), R.id.edtCartAmount, "1");
        positive(dialog());
        idle(1);
        positive(dialog());
        a.findViewById(R.id.buttonSave).performClick();
        idle();
        pick("Bayar Tunai");
        idle(1);
        // The same 3,000 typed into the cash field that the amount form shows.
        type(dialog(), R.id.edtTransactionCashPay, "3,000");
        positive(dialog());
        // Closing the result form brings back the sale screen and its next open sale.
        dialog().dismiss();
        idle(1);
    }

    @Test
    public void bk6_automaticDriveBackupEveryNTransactions() throws Exception {
        PosActivity a = pos();
        nav(a, R.id.nav_sell);
        idle(1);
        goods("899001", "Sabun", 2000, 3000, 100);
        // a paid extra: no ads, so every sale ends with the backup check
        settings().saveBoolean("iapinvoiceprint", true);
        // Files in the excel and pdf folders, which an automatic backup is expected to clear.
        File excel = new File(Environment.getExternalStorageDirectory(), "KasirToko/excel/laporan.xls");
        File pdf = new File(Environment.getExternalStorageDirectory(), "KasirToko/pdf/struk.pdf");
        write(excel, "xls");
        write(pdf, "pdf");

        // An interval of 1 makes every finished sale trigger a backup.
        settings().saveInteger("configs_backup_interval", 1);
        sellOne(a);
        // PosActivity itself starts the backup activity right after the sale.
        GoogleDriveBackupActivity backup = started(a, GoogleDriveBackupActivity.class);
        // The excel and pdf files are already gone before the backup has finished.
        assertFalse(excel.exists());
        assertFalse(pdf.exists());
        await(backup::isFinishing);
        String name = driveFiles().keySet().iterator().next();
        assertTrue(name, name.matches(backupNamePattern("KasirToko")));

        // every second transaction: the count (the next open sale included) is 3, then 4
        settings().saveInteger("configs_backup_interval", 2);
        sellOne(a);
        // No backup after the first sale at interval 2; the second one starts it.
        assertNull(shadowOf(a).getNextStartedActivity());
        sellOne(a);
        assertEquals(GoogleDriveBackupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // switched off
        settings().saveInteger("configs_backup_interval", 1);
        // With automatic backup off, nothing starts, even at interval 1.
        settings().saveBoolean("configs_backup_auto", false);
        sellOne(a);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- Dropbox helpers

    private static void dropboxToken(String token) {
        // The preferences file and key the Dropbox screens read the token from; commit writes at
        // once, so the next activity sees it.
        app().getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", Context.MODE_PRIVATE)
                .edit().putString("access-token", token).commit();
    }

    /** Opens "Dropbox" from the drawer; it looks up the account and lists the backups. */
    private DropboxFilesActivity openDropbox(PosActivity a) {
        nav(a, R.id.nav_dropbox);
        DropboxFilesActivity d = started(a, DropboxFilesActivity.class);
        // Lets the account lookup and the first listing finish before the rows are read.
        idle();
        return d;
    }

    private static List<String> dropboxRows(DropboxFilesActivity d) {
        ListAdapter adapter = ((ListView) d.findViewById(R.id.listView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Kept in adapter order, unlike driveRows, because the order of the Dropbox list is
            // itself under test.
            titles.add(((DropboxFileItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps a button of row n of the Dropbox list. */
    private static void dropboxRowButton(DropboxFilesActivity d, int n, int button) {
        ListView list = (ListView) d.findViewById(R.id.listView);
        // Row n is built anew from the adapter, and the click fires that row's button listener.
        list.getAdapter().getView(n, null, list).findViewById(button).performClick();
        idle();
    }

    /** Answers yes in the latest android.app.AlertDialog and checks its question. */
    private static void yes(String question) {
        AlertDialog alert = (AlertDialog) dialog();
        // The question is checked before it is answered, so the test confirms the right dialog.
        assertEquals(question, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> cloudFiles(File cloud) {
        String[] names = cloud.list();
        // Sorted, because File.list gives no fixed order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static List<String> endpoints() {
        List<String> out = new ArrayList<>();
        // The endpoint of each request, in the order DropboxServer received them.
        for (DropboxServer.Call c : DropboxServer.calls()) out.add(c.endpoint);
        return out;
    }

    // ---------------------------------------------------------------- Dropbox

    @Test
    public void bk7_logInToDropbox() throws Exception {
        PosActivity a = pos();
        nav(a, R.id.nav_dropbox);
        DropboxFilesActivity files = started(a, DropboxFilesActivity.class);
        // With no saved token, the files screen closes itself and sends the user to the login
        // screen.
        assertTrue(files.isFinishing());
        DropboxLoginActivity login = started(files, DropboxLoginActivity.class);

        login.findViewById(R.id.buttonSaveToken).performClick();
        // An empty token is rejected with a toast.
        assertEquals("Silahkan isi access token", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edtAccessToken)).setText(" " + TOKEN + " ");
        login.findViewById(R.id.buttonSaveToken).performClick();
        assertTrue(login.isFinishing());
        // The token typed with spaces around it is saved trimmed.
        assertEquals(TOKEN, app().getSharedPreferences("com.norritec.app.portable.kasirtoko.dropbox", Context.MODE_PRIVATE)
                .getString("access-token", null));

        // the next visit signs in to the account with the token and lists its backups
        openDropbox(a);
        // Exactly two requests, the account lookup and then the folder listing, both made by
        // opening the screen.
        assertEquals(Arrays.asList("users/get_current_account", "files/list_folder"), endpoints());
        assertEquals(TOKEN, DropboxServer.calls().get(0).token);
    }

    @Test
    public void bk8_backUpToDropbox() throws Exception {
        dropboxToken(TOKEN);
        PosActivity a = pos();
        write(new File(databaseDir(), "catatan.db"), "isi catatan");
        DropboxFilesActivity d = openDropbox(a);

        d.findViewById(R.id.buttonUpload).performClick();
        yes("Backup data ke dropbox ?");
        // Waits until the zip is stored in the folder and the list has reloaded to show it.
        await(() -> cloudFiles(cloud).size() == 1 && dropboxRows(d).size() == 1);

        String name = cloudFiles(cloud).get(0);
        assertTrue(name, name.matches(backupNamePattern("KasirToko")));
        assertEquals(files(databaseDir()), unzip(Files.readAllBytes(new File(cloud, name).toPath())));
        // The third request is the upload, and it is sent in overwrite mode.
        assertEquals("overwrite", DropboxServer.calls().get(2).arg.get("mode"));
        // The zip built on external storage has been removed after the upload.
        assertFalse(new File(Environment.getExternalStorageDirectory(), name).exists());
        assertEquals(Arrays.asList(name), dropboxRows(d));
    }

    @Test
    public void bk9_listAndSyncDropboxBackups() throws Exception {
        dropboxToken(TOKEN);
        Files.write(new File(cloud, "KasirToko_[01-Mar-2024]_10.zip").toPath(), zip("a.db", "1"));
        Files.write(new File(cloud, "KasirToko_[02-Mar-2024]_11.zip").toPath(), zip("a.db", "2"));
        DropboxFilesActivity d = openDropbox(pos());
        // Newest backup first.
        assertEquals(Arrays.asList("KasirToko_[02-Mar-2024]_11.zip", "KasirToko_[01-Mar-2024]_10.zip"), dropboxRows(d));

        // A backup added in the meantime shows up only after the sync button reloads the list.
        Files.write(new File(cloud, "KasirToko_[03-Mar-2024]_12.zip").toPath(), zip("a.db", "3"));
        d.findViewById(R.id.buttonSinchronize).performClick();
        idle();
        assertEquals(Arrays.asList("KasirToko_[03-Mar-2024]_12.zip", "KasirToko_[02-Mar-2024]_11.zip",
                "KasirToko_[01-Mar-2024]_10.zip"), dropboxRows(d));
    }

    @Test
    public void bk10_restoreFromDropbox() throws Exception {
        dropboxToken(TOKEN);
        PosActivity a = pos();
        write(new File(databaseDir(), "catatan.db"), "catatan lokal");
        Files.write(new File(cloud, "KasirToko_[01-Mar-2024]_10.zip").toPath(), zip("catatan.db", "catatan dari dropbox"));
        DropboxFilesActivity d = openDropbox(a);

        dropboxRowButton(d, 0, R.id.buttonDownload);
        yes("Yakin ingin restore data dengan file KasirToko_[01-Mar-2024]_10.zip dari dropbox ?");
        await(() -> "Berhasil restore data".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("catatan dari dropbox", read(new File(databaseDir(), "catatan.db")));
        // The download asks for the file by a lower-case path with a leading slash.
        assertEquals("/kasirtoko_[01-mar-2024]_10.zip", DropboxServer.calls().get(2).arg.get("path"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "KasirToko_[01-Mar-2024]_10.zip").exists());
    }

    @Test
    public void bk11_deleteADropboxBackup() throws Exception {
        dropboxToken(TOKEN);
        Files.write(new File(cloud, "KasirToko_[01-Mar-2024]_10.zip").toPath(), zip("a.db", "1"));
        Files.write(new File(cloud, "KasirToko_[02-Mar-2024]_11.zip").toPath(), zip("a.db", "2"));
        DropboxFilesActivity d = openDropbox(pos());

        // Row 1 is the older backup, because the list shows the newest first.
        dropboxRowButton(d, 1, R.id.buttonDelete);
        yes("Yakin ingin hapus file KasirToko_[01-Mar-2024]_10.zip dari dropbox ?");
        await(() -> dropboxRows(d).size() == 1);

        // Only the other file is left in the account folder.
        assertEquals(Arrays.asList("KasirToko_[02-Mar-2024]_11.zip"), cloudFiles(cloud));
        assertEquals(Arrays.asList("KasirToko_[02-Mar-2024]_11.zip"), dropboxRows(d));
    }

    @Test
    public void bk12_dropboxBackupSettings() throws Exception {
        dropboxToken(TOKEN);
        DropboxFilesActivity d = openDropbox(pos());

        d.findViewById(R.id.buttonConfig).performClick();
        idle();
        assertEquals("KasirToko", ((TextView) dialog().findViewById(R.id.edtBackupName)).getText().toString());
        // A name of only spaces is rejected, and the saved name stays the same.
        type(dialog(), R.id.edtBackupName, "  ");
        positive(dialog());
        assertEquals("Silahkan isi nama backup", ShadowToast.getTextOfLatestToast());
        assertEquals("KasirToko", settings().getString("dropbox_backup_name", "KasirToko"));

        type(dialog(), R.id.edtBackupName, " Toko Maju ");
        positive(dialog());
        // " Toko Maju " is trimmed and its inner space becomes "_", unlike the Drive form in bk5.
        assertEquals("Toko_Maju", settings().getString("dropbox_backup_name", ""));
        // The form closes only after a valid save.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void bk13_oneShotDropboxBackup() throws Exception {
        PosActivity a = pos();
        nav(a, R.id.nav_dropbox_backup);
        DropboxBackupActivity none = started(a, DropboxBackupActivity.class);
        // With no token, the one-shot backup shows a toast and closes without sending any request.
        assertEquals("Aplikasi belum login ke dropbox", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        assertTrue(DropboxServer.calls().isEmpty());

        dropboxToken(TOKEN);
        // The saved Dropbox backup name becomes the prefix of the uploaded file's name.
        settings().saveString("dropbox_backup_name", "Toko_Maju");
        nav(a, R.id.nav_dropbox_backup);
        DropboxBackupActivity once = started(a, DropboxBackupActivity.class);
        // The activity finishes itself once the upload is done.
        await(once::isFinishing);

        assertEquals("Berhasil melakukan backup data ke dropbox", ShadowToast.getTextOfLatestToast());
        String name = cloudFiles(cloud).get(0);
        assertTrue(name, name.matches(backupNamePattern("Toko_Maju")));
        assertEquals(files(databaseDir()), unzip(Files.readAllBytes(new File(cloud, name).toPath())));
        // The local zip is removed once the upload is done.
        assertFalse(new File(Environment.getExternalStorageDirectory(), name).exists());
    }
}
