package com.norritec.app.portable.kasirtoko;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.otg.OtgDevice;
import com.norritec.app.portable.kasirtoko.otg.USBPort;
import com.norritec.app.portable.kasirtoko.pdf.PdfCreator;
import com.norritec.app.portable.kasirtoko.utils.BitmapConvertor;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.myudp.UDP;
import com.norritec.myutils.AppDir;
import com.norritec.myutils.AppSettings;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Launcher screen. It routes a logged-in user with all permissions to PosActivity. It also builds
 * transaction and offer (penawaran) PDFs from the saved "transaction" and "carts" settings,
 * handles app exit, and tears down UDP, Bluetooth and USB printer connections.
 */
public class MainActivity extends Activity {

    Context mContext;

    AppSettings appSettings;
    AppMessageReceiver appMessageReceiver;

    UDP udp;
    Handler myHandler;

    private USBPort mUsbPort;

    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private BluetoothAdapter mBtAdapter;

    private BluetoothAdapter mBluetoothKTAdapter = null;
    private BluetoothSocket mBluetoothKTSocket = null;

    OutputStream mOutputKTStream = null;

    /**
     * Set by connectOtgDevice; true only after the last connect attempt succeeded.
     */
    boolean otgPrinterConnected = false;
    /**
     * Controls whether the Bluetooth adapters are switched off on exit and destroy.
     */
    boolean swEnableAutoBluetoothStatus = true;


    private void transactionPdf(){
        Transaction tmpTrx = new Transaction();

        // With no saved transaction, this falls back to the string form of a blank Transaction.
        String sTrx = appSettings.getString("transaction", tmpTrx.getString());
        final Transaction transaction = new Transaction(sTrx);

        LinkedList<Cart> carts = new LinkedList<>();
        try{
            sTrx = appSettings.getString("carts", "[]");
            JSONArray jsonArray = new JSONArray(sTrx);
            carts.clear();
            if(jsonArray.length()>0){
                for (int i = 0; i < jsonArray.length(); i++){
                    String json = jsonArray.getString(i);
                    Cart cart = new Cart(json);
                    // If an entry fails to parse, the catch below leaves only the carts added so
                    // far. An empty or "[]" setting gives an empty list.
                    carts.add(cart);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        String fileTitlePdf = "TRANSAKSI_"+transaction.getNumber()+".pdf";
        // create the pdf directory if missing
        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()){
            // mkdir does not create parents, so the KasirToko root must exist before the pdf
            // subfolder can be made.
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("pdf").exists()){
            appDir.dir("pdf").mkdir();
        }

        File root = appDir.dir("pdf");

        File fileTmp = new File(root,fileTitlePdf);

        boolean lanjut = transactionSavePdf(transaction,carts,fileTmp);
        // The toast shows the saved path before any viewer is tried, so the path is reported even
        // when no PDF viewer is installed.
        if(lanjut){
            Toast.makeText(mContext,"File pdf telah disimpan ke "+fileTmp.getAbsolutePath(),Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= 26) {
                // The authority must match the FileProvider declared for this package. The file
                // must also sit under a path that provider exposes, or getUriForFile throws
                // IllegalArgumentException.
                Uri uriTmp = FileProvider.getUriForFile(
                        mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider",
                        fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uriTmp, "application/vnd.ms-pdf");

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            } else {
                Uri uri = Uri.fromFile(fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/vnd.ms-pdf");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            }

        }
    }
    private void transactionEmailPdf(){
        Transaction tmpTrx = new Transaction();

        String sTrx = appSettings.getString("transaction", tmpTrx.getString());
        final Transaction transaction = new Transaction(sTrx);

        LinkedList<Cart> carts = new LinkedList<>();
        try{
            sTrx = appSettings.getString("carts", "[]");
            JSONArray jsonArray = new JSONArray(sTrx);
            carts.clear();
            if(jsonArray.length()>0){
                for (int i = 0; i < jsonArray.length(); i++){
                    String json = jsonArray.getString(i);
                    Cart cart = new Cart(json);
                    carts.add(cart);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        String fileTitlePdf = "TRANSAKSI_"+transaction.getNumber()+".pdf";
        // create the pdf directory if missing
        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()){
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("pdf").exists()){
            appDir.dir("pdf").mkdir();
        }

        File root = appDir.dir("pdf");

        File fileTmp = new File(root,fileTitlePdf);

        boolean lanjut = transactionSavePdf(transaction,carts,fileTmp);
        // Only a successful save leads to the email step. A failed save leaves the user with no
        // message.
        if(lanjut){

            Intent email = new Intent(Intent.ACTION_SEND);

            email.setType("vnd.android.cursor.dir/email");

            // The recipient comes from the transaction's shipping email.
            email.putExtra(Intent.EXTRA_EMAIL,  new String[] { transaction.getShippingEmail() });

            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fileTmp.getAbsolutePath()));

            email.putExtra(Intent.EXTRA_SUBJECT, "TRANSAKSI_"+transaction.getNumber());

            email.putExtra(Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");

            startActivity(Intent.createChooser(email, "Kirim email..."));

        }
    }
    /**
     * Returns PdfCreator's result. Callers show or send the file only when this is true.
     */
    private boolean transactionSavePdf(final Transaction transaction,final LinkedList<Cart> carts,File fileTmp){
        final PdfCreator pdfCreator = new PdfCreator(mContext);
        return  pdfCreator.transactionSave(transaction,carts,fileTmp.getAbsolutePath());

    }

    private void penawaranPdf(){
        Transaction tmpTrx = new Transaction();

        String sTrx = appSettings.getString("transaction", tmpTrx.getString());
        final Transaction transaction = new Transaction(sTrx);

        LinkedList<Cart> carts = new LinkedList<>();
        try{
            sTrx = appSettings.getString("carts", "[]");
            JSONArray jsonArray = new JSONArray(sTrx);
            carts.clear();
            if(jsonArray.length()>0){
                for (int i = 0; i < jsonArray.length(); i++){
                    String json = jsonArray.getString(i);
                    Cart cart = new Cart(json);
                    carts.add(cart);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        // This file is named PENAWARAN_P<number>.pdf, so it is a separate file from the
        // PENAWARAN_<number>.pdf that penawaranEmailPdf writes.
        String fileTitlePdf = "PENAWARAN_P"+transaction.getNumber()+".pdf";
        // create the pdf directory if missing
        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()){
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("pdf").exists()){
            appDir.dir("pdf").mkdir();
        }

        File root = appDir.dir("pdf");

        File fileTmp = new File(root,fileTitlePdf);

        boolean lanjut = penawaranSavePdf(transaction,carts,fileTmp);
        if(lanjut){
            Toast.makeText(mContext,"File pdf telah disimpan ke "+fileTmp.getAbsolutePath(),Toast.LENGTH_LONG).show();

            if (Build.VERSION.SDK_INT >= 26) {
                Uri uriTmp = FileProvider.getUriForFile(
                        mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider",
                        fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uriTmp, "application/vnd.ms-pdf");

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            } else {
                Uri uri = Uri.fromFile(fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/vnd.ms-pdf");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            }

        }
    }
    private void penawaranEmailPdf(){
        Transaction tmpTrx = new Transaction();

        String sTrx = appSettings.getString("transaction", tmpTrx.getString());
        final Transaction transaction = new Transaction(sTrx);

        LinkedList<Cart> carts = new LinkedList<>();
        try{
            sTrx = appSettings.getString("carts", "[]");
            JSONArray jsonArray = new JSONArray(sTrx);
            carts.clear();
            if(jsonArray.length()>0){
                for (int i = 0; i < jsonArray.length(); i++){
                    String json = jsonArray.getString(i);
                    Cart cart = new Cart(json);
                    carts.add(cart);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }


        String fileTitlePdf = "PENAWARAN_"+transaction.getNumber()+".pdf";
        // create the pdf directory if missing
        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()){
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("pdf").exists()){
            appDir.dir("pdf").mkdir();
        }

        File root = appDir.dir("pdf");

        File fileTmp = new File(root,fileTitlePdf);

        boolean lanjut = penawaranSavePdf(transaction,carts,fileTmp);
        if(lanjut){

            Intent email = new Intent(Intent.ACTION_SEND);

            email.setType("vnd.android.cursor.dir/email");

            email.putExtra(Intent.EXTRA_EMAIL,  new String[] { transaction.getShippingEmail() });

            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fileTmp.getAbsolutePath()));

            email.putExtra(Intent.EXTRA_SUBJECT, "PENAWARAN_"+transaction.getNumber());

            email.putExtra(Intent.EXTRA_TEXT, "Detail penawaran ada pada attachment");

            startActivity(Intent.createChooser(email, "Kirim email..."));

        }
    }
    /**
     * Same as transactionSavePdf but uses the offer layout.
     */
    private boolean penawaranSavePdf(final Transaction transaction,final LinkedList<Cart> carts,File fileTmp){
        final PdfCreator pdfCreator = new PdfCreator(mContext);
        return  pdfCreator.transactionPenawaranSave(transaction,carts,fileTmp.getAbsolutePath());

    }


    @Override
    protected void onResume() {
        super.onResume();

        if(appSettings!=null) {
            boolean isExit = appSettings.getBoolean("exit", false);
            if (isExit) {
                // Clear the flag before exiting, so the next resume does not close the app again
                // straight away.
                appSettings.saveBoolean("exit", false);
                exitApplication();
            } else {
                String sUserLogin = appSettings.getString("login_detail", "false");
                // Any stored login_detail other than the literal "false" counts as logged in. The
                // POS screen opens only once every permission checked by isPermissionGranted is
                // held, so a user who denies one stays on this screen.
                if (!sUserLogin.equals("false") && isPermissionGranted()) {
                    startActivity(new Intent(mContext, PosActivity.class));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, so holding back opens one quit dialog rather than one
        // per key repeat.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialogQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void dialogQuit(){

        new Confirm(mContext).open("Apakah ingin keluar aplikasi?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                exitApplication();
            }

            @Override
            public void onNo() {

            }
        });

    }
    private void exitApplication(){

        // Shutdown order: stop the network and handler work first, clear the session flags, then
        // close the server, receiver, Bluetooth and screen flag.
        if(udp!=null){
            udp.close();
        }
        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
        }

        if(appSettings!=null) {
            // Clears the active chat room and PC access flags so the next launch starts without
            // them.
            appSettings.saveString("chat_room_uxid_active", "");
            appSettings.saveBoolean("AKSES_PC", false);
        }

        serverOpen(mContext,false);

        if(appMessageReceiver!=null) {
            appMessageReceiver.close();
        }

        if(mBtAdapter != null) {
            // Adapters are turned off only when swEnableAutoBluetoothStatus is set. The same rule
            // applies in onDestroy.
            if (mBtAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBtAdapter.disable();
            }
        }

        if(this.mBluetoothKTAdapter != null) {
            try {
                // A null stream or socket throws here and the exception is swallowed. The adapter
                // check below still runs either way.
                mOutputKTStream.close();
                mBluetoothKTSocket.close();
            } catch (Exception e) {
            }
            if (this.mBluetoothKTAdapter != null && this.mBluetoothKTAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBluetoothKTAdapter.disable();
            }
        }

        keepScreen(false);

        // give pending work a moment before closing the activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);

    }
    public void keepScreen(boolean set) {
        if(set) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KTP:WakeLock");
            wakeLock.acquire();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Passing false only clears the keep-screen-on window flag.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //cek permission SDK baru
    public static boolean checkPermission(final Context context, final String permission) {
        // PermissionChecker also takes app-op restrictions into account, not just the manifest
        // grant.
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean areExplicitPermissionsRequired() {
        return Build.VERSION.SDK_INT >= 23;
    }
    public void openPermission() {
        if (!checkPermission(mContext, WRITE_EXTERNAL_STORAGE)) {
            // Each permission is requested on its own with request codes 101 to 104, so a result
            // handler can tell them apart.
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { WRITE_EXTERNAL_STORAGE },
                    101);
        }
        if (!checkPermission(mContext, CAMERA)) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { CAMERA },
                    102);
        }
        if (!checkPermission(mContext, READ_CONTACTS)) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { READ_CONTACTS },
                    103);
        }
        // Location is requested only when neither fine nor coarse is held, and then only the fine
        // permission is asked for.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{ ACCESS_FINE_LOCATION }, 104);
        }
    }
    public boolean isPermissionGranted(){
        if(areExplicitPermissionsRequired()) {
            boolean storagePermission = true;
            if (!checkPermission(mContext, WRITE_EXTERNAL_STORAGE)) {
                storagePermission = false;
            }
            if (!checkPermission(mContext, READ_CONTACTS)) {
                storagePermission = false;
            }
            if (!checkPermission(mContext, CAMERA)) {
                storagePermission = false;
            }
            // Location counts as granted when either the fine or the coarse permission is held.
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                storagePermission = false;
            }
            return storagePermission;
        }else{
            // Below API 23, permissions are granted at install time, so nothing is checked.
            return true;
        }
    }

    public boolean isWifiConnected(){
        boolean connected = false;
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connected = true;
            }
        }

        // fall back to looking for an IPv4 address on a wlan interface
        if(!connected){
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();

                    if(intf.getName().contains("wlan")) {
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()&&(inetAddress.getAddress().length == 4)) {
                                connected = true;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
            }
        }

        return connected;
    }

    private boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Unlike isWifiConnected, this counts a network that is still connecting, of any type.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // That case is ignored so the rest of the teardown still runs.
        try {
            unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {

        }
        if (mUsbPort != null) {
            try {
                mUsbPort.close();
            }catch (InterruptedException x){

            }
        }

        if(myHandler!=null){
            myHandler.removeCallbacksAndMessages(null);
        }

        if(appSettings!=null) {
            // Reset the exit flag so a later instance of this activity does not exit on its first
            // resume.
            appSettings.saveBoolean("exit", false);
        }

        if(appMessageReceiver!=null) {
            appMessageReceiver.close();
        }

        if(mBtAdapter != null) {
            if (mBtAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBtAdapter.disable();
            }
        }

        if(this.mBluetoothKTAdapter != null) {
            try {
                mOutputKTStream.close();
                mBluetoothKTSocket.close();
            } catch (Exception e) {
            }
            if (this.mBluetoothKTAdapter != null && this.mBluetoothKTAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBluetoothKTAdapter.disable();
            }
        }

        super.onDestroy();
    }

    public void searchOtgDevices() {

        LinkedList<OtgDevice> otgDevices = mUsbPort.getOtgDevices();
        // Only the first device found is connected. An empty list does nothing.
        if(otgDevices.size()>0){
            connectOtgDevice(otgDevices.get(0));
        }
    }

    public void connectOtgDevice(OtgDevice device) {

        UsbDevice usbDevice = mUsbPort.searchDevice(device);
        // No matching USB device means nothing is attempted and otgPrinterConnected is left
        // unchanged.
        if(usbDevice==null){
            return;
        }
        try {

            // requestPermission only shows the system prompt and returns. The connect attempt
            // below runs at once whether or not the user has answered.
            if (!mUsbManager.hasPermission(usbDevice)){
                otgPrinterConnected = false;
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            }

            boolean connected = mUsbPort.connectDevice(usbDevice);
            if (connected) {
                otgPrinterConnected = true;
                Toast.makeText(mContext, "Terkoneksi printer OTG", Toast.LENGTH_LONG).show();
            } else {
                otgPrinterConnected = false;
            }
        } catch(Exception x){

        }

    }


    private void logoStrukLoad(){

        // The logo is read only with all permissions held, from KasirToko/logo_struk.png at the
        // external storage root. It is converted under the name "logo_struk".
        if(isPermissionGranted()){
            String ROOT_DIR = "KasirToko";
            File sdCardDir = Environment.getExternalStorageDirectory();
            File root = new File(sdCardDir, ROOT_DIR);
            File file = new File(root, "logo_struk.png");
            if (file.exists()) {
                String bmpUri = file.getAbsolutePath();
                Bitmap bitmapOrg = BitmapFactory.decodeFile(bmpUri);
                Bitmap bitmap = getResizedBitmap(bitmapOrg);

                BitmapConvertor bc = new BitmapConvertor(mContext);
                bc.convertBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),"logo_struk");
            }
        }
    }

    private boolean logoStrukExists(){

        // Without the permissions this reports false even when the file is present.
        if(isPermissionGranted()){
            String ROOT_DIR = "KasirToko";
            File sdCardDir = Environment.getExternalStorageDirectory();
            File root = new File(sdCardDir, ROOT_DIR);
            File file = new File(root, "logo_struk.png");
            if (file.exists()) {
                return true;

            } else {
                return false;
            }
        }else {
            return false;
        }
    }

}
