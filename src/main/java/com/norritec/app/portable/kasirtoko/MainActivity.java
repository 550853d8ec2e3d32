/*
 * Launcher screen of a point-of-sale app. It gates login behind a privacy checkbox and the runtime
 * permissions, then opens PosActivity, and stays underneath as a hub that other screens reach
 * through AppMessage broadcasts. Each PRINT, SHARE, XLS, PDF or MESSAGE request rebuilds its
 * output from the JSON saved under "login_detail", "transaction" and "carts", so the sender must
 * save those settings first. Receipts go to a LAN printer, a USB OTG ESC/POS printer or a
 * Bluetooth printer, chosen from settings and from the shared flags isKTPrinterReady and
 * otgPrinterConnected. It also answers UDP discovery and runs a local HTTP server on port 7575
 * while PC access is on.
 */
package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.epson.epos2.printer.Printer;
import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.norritec.app.portable.kasirtoko.main.controller.AboutForm;
import com.norritec.app.portable.kasirtoko.main.controller.LoginAccountForm;
import com.norritec.app.portable.kasirtoko.main.controller.LoginOperatorForm;
import com.norritec.app.portable.kasirtoko.model.LoginDetail;
import com.norritec.app.portable.kasirtoko.otg.ESC_POS_EPSON_ANDROID;
import com.norritec.app.portable.kasirtoko.otg.USBPort;
import com.norritec.app.portable.kasirtoko.server.HttpServer;
import com.norritec.app.portable.kasirtoko.server.OnClearFromRecentService;
import com.norritec.mybroadcast.AppMessage;
import com.norritec.mybroadcast.AppMessageReceiver;
import com.norritec.mybroadcast.OnMessage;
import com.norritec.mymaterial.widget.Button;
import com.norritec.mymaterial.widget.ImageButton;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;
import com.norritec.myudp.UDP;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.TimeFunc;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.OutputStream;
import java.util.UUID;
import RT.BluetoothPrint.Bluetooth;
import com.norritec.app.portable.kasirtoko.bluebamboo.util.BlueBambooPrinter;
import com.norritec.app.portable.kasirtoko.main.controller.BuyPrinterForm;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Transaction;
import com.norritec.app.portable.kasirtoko.rongta.PrintUtils;
import com.norritec.app.portable.kasirtoko.rongta.PrinterItem;
import com.norritec.app.portable.kasirtoko.rongta.PrinterSelectPage;
import com.norritec.app.portable.kasirtoko.utils.BMPFile;
import com.norritec.myutils.StringFunc;
import java.io.IOException;
import java.util.LinkedList;
import org.json.JSONArray;
import org.json.JSONException;
import java.util.List;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.support.v4.content.FileProvider;
import com.norritec.myutils.AppDir;
import java.io.File;
import android.util.Log;
import java.io.FileOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.norritec.app.portable.kasirtoko.otg.OtgDevice;
import com.norritec.app.portable.kasirtoko.pdf.PdfCreator;
import com.norritec.app.portable.kasirtoko.utils.BitmapConvertor;
import com.norritec.mymaterial.app.Confirm;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.norritec.app.portable.kasirtoko.lanprinter.LanPrinterShowMsg;
import com.norritec.mybroadcast.AppMessageSender;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Builds a sales receipt from values stored in AppSettings and prints it either over a Bluetooth
 * socket or through the OTG ESC/POS driver.
 *
 * Builds receipt text line by line and sends it to an ESC/POS printer over OTG. The invoice and
 * the delivery note read the same stored settings, login, transaction and cart.
 *
 * Launcher screen. It routes a logged-in user with all permissions to PosActivity. It also builds
 * transaction and offer (penawaran) PDFs from the saved "transaction" and "carts" settings,
 * handles app exit, and tears down UDP, Bluetooth and USB printer connections.
 */
public class MainActivity extends Activity {
    /**
     * The activity itself, assigned first in onCreate. Toasts, forms, printers and helpers all
     * take it, so no listener or helper may run before that assignment.
     */
    Context mContext;

    /**
     * This device's own Wi-Fi address, compared against each UDP sender so that packets this
     * device broadcast itself are dropped. The "_" start value never matches a real address.
     * onCreate replaces it with udp.getWifiIpAddress, and runServer replaces it again with
     * getLocalIPAddress, which serverOpen then uses to build the server URL.
     */
    String myIPAddress = "_";
    /**
     * Persistent key-value store shared with the other screens. It holds the printer choice,
     * layout settings and the transaction and cart JSON that every print and export path here
     * reads back.
     */
    AppSettings appSettings;
    /**
     * Listener on UDP port 6767, created in onCreate. The SERVER message can close it and arm it
     * again, and exitApplication closes it for good.
     */
    UDP udp;
    /**
     * HTTP server on port 7575. It is non-null only from a successful start in serverOpen until
     * the next stop there.
     */
    HttpServer server;
    /**
     * Main-thread handler whose pending work is dropped in exitApplication and onDestroy.
     */
    Handler myHandler;
    /**
     * Receives the AppMessage broadcasts dispatched in onCreate. It is closed in exitApplication
     * and onDestroy.
     */
    AppMessageReceiver appMessageReceiver;
    /**
     * The one partial wake lock keepScreen holds while the screen is kept on.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Service UUID for the RFCOMM socket that connectKTPrinter opens to the printer saved under
     * "printerAddress".
     */
    private static final UUID SPP_UUID_KT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Default Bluetooth adapter, fetched lazily. A null value after lookup means the device has no
     * Bluetooth, which printStruk treats as OTG-only.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Adapter, device and socket of the persistent Bluetooth connection used by every printer
     * whose name lacks P25. The socket stays open between prints and is closed only in
     * exitApplication and onDestroy.
     */
    private BluetoothAdapter mBluetoothKTAdapter = null;
    private BluetoothDevice mBluetoothKTDevice = null;
    private BluetoothSocket mBluetoothKTSocket = null;
    /**
     * Output stream of mBluetoothKTSocket. It is fetched again on every KT print, because a
     * reconnect replaces the socket.
     */
    OutputStream mOutputKTStream = null;
    /**
     * True only after connectKTPrinter's connect returned, and until a write throws. While it is
     * false, each KT print reconnects first.
     */
    boolean isKTPrinterReady = false;
    /**
     * Set true only by a successful connectOtgDevice, which needs the USB setup from onCreate, so
     * a true value also means mUsbPort and mEscPos exist. A permission denial, an attach and a
     * detach each reset it.
     */
    boolean otgPrinterConnected = false;
    /**
     * Copy of the "swEnableAutoBluetooth" setting, read once in onCreate. When true the app may
     * switch Bluetooth on for printing, and it switches Bluetooth off again on exit.
     */
    boolean swEnableAutoBluetoothStatus = true;
    /**
     * USB port wrapper and the ESC/POS driver on top of it. Both are created only when
     * "swEnableAutoOTG" is on, and a detach replaces them with fresh instances.
     */
    private USBPort mUsbPort;
    private ESC_POS_EPSON_ANDROID mEscPos;
    /**
     * Broadcast that UsbManager sends back with the user's answer to a permission request. It
     * carries ACTION_USB_PERMISSION so that mUsbReceiver picks it up.
     */
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;

    /**
     * Private action name that ties the permission result broadcast to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.norritec.app.portable.kasirtoko.USB_PERMISSION";

    /**
     * Handles three actions. A granted permission or a newly attached device triggers
     * searchOtgDevices, which connects the first OTG device found, while a denial only clears the
     * flag. On detach the old port is closed and replaced, so the next attach starts from a clean
     * connection. The receiver is registered only on the auto-OTG path of onCreate, which is also
     * the only path that creates mUsbPort, so mUsbPort is never null here.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is the anonymous receiver instance, not the activity, so it serializes
                // only this block.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing EXTRA_PERMISSION_GRANTED extra counts as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // Cleared before the search, so the flag ends up true only if the new
                            // connect succeeds.
                            otgPrinterConnected = false;
                            searchOtgDevices();
                        }
                    } else {
                        otgPrinterConnected = false;
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(usbDevice != null){
                    // Marks the old port as disconnected before searching, so the attached device
                    // gets a fresh connect rather than being treated as already open.
                    mUsbPort.SetUSBConnectionFlag(false);
                    otgPrinterConnected = false;
                    searchOtgDevices();
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(usbDevice != null){
                    mUsbPort.SetUSBConnectionFlag(false);
                    try {
                        // An interrupted close is ignored, because the port object is replaced
                        // right below anyway.
                        mUsbPort.close();
                    } catch (InterruptedException e) {
                    }
                    // A new port and driver instead of reusing the old ones, so no state of the
                    // removed device carries over to the next attach.
                    mUsbPort = new USBPort(mUsbManager);
                    mEscPos = new ESC_POS_EPSON_ANDROID(mUsbPort);
                    otgPrinterConnected = false;
                    // The toast is the only feedback on detach; nothing else tells the printing
                    // paths, apart from the flag above.
                    Toast.makeText(mContext,"Usb OTG terputus",Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    //PRINTING - LAN
    private Printer mPrinter = null;
    /**
     * Default LAN target in the printer library's connection-string form. lanPrintData and
     * lanPrintStruk overwrite it from "PRINTER_LAN_TARGET_IP" before every print.
     */
    String mTargetIP = "TCP:192.168.192.168";
    /**
     * Series and language passed to the Printer constructor. Both are reloaded from settings
     * before each LAN print, so these values apply only when nothing is saved.
     */
    int mDeviceSeries = 15;
    int mDeviceLang = 0;
    /**
     * Request codes given to requestPermissions, one for each permission group that openPermission
     * may ask for.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_CONTACTS = 103;
    private static final int PERMISSION_REQUEST_LOCATION = 104;

    /**
     * Wires the whole screen: buttons and popup, UDP discovery, the AppMessage dispatcher,
     * Bluetooth and the optional USB setup, the server and the push topics. Order matters.
     * appSettings must exist before any listener reads it. "server_status" is reset to false just
     * before runServer, so serverOpen does not skip the start because of a value left over from an
     * earlier process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;

        // If another activity already sits at the root of this task, this extra instance finishes
        // at once. That keeps receivers, the UDP socket and the server from being set up a second
        // time. The early return leaves appSettings null, which onResume and onDestroy check for.
        if(!isTaskRoot()) { finish(); return; }

        myHandler = new Handler();
        appSettings=new AppSettings(mContext);
        setContentView(R.layout.act_main_activity);

        //Auto enable bluetooth
        swEnableAutoBluetoothStatus=appSettings.getBoolean("swEnableAutoBluetooth",true);

        TextView txtAppTitle=(TextView)findViewById(R.id.txtAppTitle);
        // The title is set in code, overriding whatever the layout holds.
        txtAppTitle.setText("Kasir Toko Portable");

        TextView txtPrivacy=(TextView)findViewById(R.id.txtPrivacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the current timestamp as a query parameter, so each tap opens a distinct
                // URL.
                String url = "https://privacy.example/kasirtoko_portable_privacy.txt?ts="+TimeFunc.getTimestamp();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        final CheckBox checkBoxPribvacy = (CheckBox)findViewById(R.id.checkBoxPrivacy);
        // This checkbox is the only gate for both login buttons. Toggling it saves
        // "privacy_status" at once, and the buttons read the saved value on each click, not the
        // widget state.
        checkBoxPribvacy.setChecked(appSettings.getBoolean("privacy_status",false));
        checkBoxPribvacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.saveBoolean("privacy_status", isChecked);
            }
        });

        final MyPopup myPopupConfig = new MyPopup(mContext);
        // Selection is matched by item value rather than position. The permission entry is present
        // only while permissions are missing, which shifts the positions of the other items.
        myPopupConfig.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItemSelected = source.getMyPopupItem(pos);
                String selectedValue=myPopupItemSelected.getValue();
                if(selectedValue.equals("configPermission")){
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                if(selectedValue.equals("configPrinter")){
                    setPrinter();
                }
                if(selectedValue.equals("configAbout")){
                    AboutForm aboutForm = new AboutForm(mContext);
                    aboutForm.open();
                }
            }
        });

        ImageButton buttonConfig=(ImageButton) findViewById(R.id.buttonConfig);
        buttonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every click, so the permission entry reflects the grant
                // state at that moment.
                myPopupConfig.clear();
                if(!isPermissionGranted()){
                    MyPopupItem configPermission=new MyPopupItem(0, "configPermission", "Screen Overlay Permissions");
                    myPopupConfig.addMyPopupItem(configPermission);
                }
                MyPopupItem configPrinter=new MyPopupItem(0, "configPrinter", "Pengaturan Printer");
                myPopupConfig.addMyPopupItem(configPrinter);
                MyPopupItem configAbout=new MyPopupItem(0, "configAbout", "About");
                myPopupConfig.addMyPopupItem(configAbout);
                myPopupConfig.show(view);
            }
        });

        Button buttonAdminLogin=(com.norritec.mymaterial.widget.Button) findViewById(R.id.buttonAdminLogin);
        buttonAdminLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Two checks run on every click, privacy consent first, then runtime permissions.
                // With permissions missing, the system prompts are raised instead of the login
                // form.
                if(!appSettings.getBoolean("privacy_status",false)){
                    Toast.makeText(mContext,"Silahkan setujui Kebijakan Privasi terlebih dahulu",Toast.LENGTH_LONG).show();
                    return;
                }

                if(isPermissionGranted()) {
                    LoginAccountForm loginAccountForm=new LoginAccountForm(mContext);
                    // The LoginDetail passed to onSuccess is not used. The print and export paths
                    // here read the login back from the "login_detail" setting instead.
                    loginAccountForm.open(new LoginAccountForm.OnLogin() {
                        @Override
                        public void onSuccess(LoginDetail loginDetail) {
                            Intent intent = new Intent(mContext, PosActivity.class);
                            startActivity(intent);
                        }
                        @Override
                        public void onCancel() {

                        }
                    });
                }else{
                    Toast.makeText(mContext,"Silahkan pilih ALLOW/IJINKAN", Toast.LENGTH_SHORT).show();
                    openPermission();
                }
            }
        });

        Button buttonOperatorLogin=(com.norritec.mymaterial.widget.Button) findViewById(R.id.buttonOperatorLogin);
        // Same gating as the admin button, with the operator login form in its place.
        buttonOperatorLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!appSettings.getBoolean("privacy_status",false)){
                    Toast.makeText(mContext,"Silahkan setujui Kebijakan Privasi terlebih dahulu",Toast.LENGTH_LONG).show();
                    return;
                }

                if(isPermissionGranted()) {
                    LoginOperatorForm loginOperatorForm=new LoginOperatorForm(mContext);
                    loginOperatorForm.open(new LoginOperatorForm.OnLogin() {
                        @Override
                        public void onSuccess(LoginDetail loginDetail) {
                            Intent intent = new Intent(mContext, PosActivity.class);
                            startActivity(intent);
                        }
                        @Override
                        public void onCancel() {

                        }
                    });
                }else{
                    Toast.makeText(mContext,"Silahkan pilih ALLOW/IJINKAN", Toast.LENGTH_SHORT).show();
                    openPermission();
                }
            }
        });

        final Button buttonSetPermission=(Button) findViewById(R.id.buttonSetPermission);
        // Opens the system page for this app, where the user can grant permissions that the
        // dialogs did not obtain.
        buttonSetPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        // Discovery on UDP port 6767. Packets from this device's own Wi-Fi address are ignored.
        // "GetIP" is answered with "KasirToko", sent back to the asking address. The two TRANSFER
        // commands start an import from the sender's HTTP server, once the user confirms.
        udp=new UDP(mContext,6767);
        myIPAddress=udp.getWifiIpAddress();
        udp.onDataReceived(new UDP.OnDataReceived() {
            @Override
            public void OnMessage(String ipAddress, String message) {
                // Compares against the address read when this callback was set. If the Wi-Fi
                // address changed since then, this device's own broadcasts are no longer filtered
                // out.
                if(!ipAddress.equals(myIPAddress)){
                    if(message.equals("GetIP")){
                        udp.send(ipAddress,"KasirToko");
                    }
                    if(message.equals("TRANSFER_DATABASE")){
                        downloadDB(ipAddress);
                    }
                    if(message.equals("TRANSFER_IMAGES")){
                        downloadIMG(ipAddress);
                    }
                }
            }
        });

        // Dispatcher for requests from other screens, matched on type and name with independent if
        // blocks. The export branches also require isPermissionGranted, because they write to
        // external storage. Without it they do nothing and show no message.
        appMessageReceiver=new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                // TRANSACTION and STRUK both print the same receipt through printStruk.
                if(message.getType().equals("PRINT") && message.getName().equals("TRANSACTION")) {
                    printStruk();
                }
                if(message.getType().equals("PRINT") && message.getName().equals("STRUK")) {
                    printStruk();
                }
                if(message.getType().equals("PRINT") && message.getName().equals("INVOICE")) {
                    // Invoices and delivery notes use only the wide OTG layout. Without a
                    // connected OTG printer the user just gets a toast, and no other printer is
                    // tried.
                    if(otgPrinterConnected) {
                        printInvoiceOtg();
                    }else {
                        Toast.makeText(mContext, "OTG belum terhubung ke printer LX-310", Toast.LENGTH_LONG).show();
                    }
                }
                if(message.getType().equals("PRINT") && message.getName().equals("SURAT_JALAN")) {
                    if(otgPrinterConnected) {
                        printSuratJalanOtg();
                    }else {
                        Toast.makeText(mContext, "OTG belum terhubung ke printer LX-310", Toast.LENGTH_LONG).show();
                    }
                }
                // The barcode text arrives in the message value. printBarcode accepts only
                // printers whose name contains P25.
                if(message.getType().equals("PRINT") && message.getName().equals("BARCODE")) {
                    String barcodeValue=message.getValue();
                    printBarcode(barcodeValue);
                }
                if(message.getType().equals("PRINT") && message.getName().equals("DATA")) {
                    printData();
                }
                if(message.getType().equals("SHARE") && message.getName().equals("TRANSACTION")) {
                    transactionShare();
                }
                if(message.getType().equals("EMAIL_XLS") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    transactionEmailExcel();
                }
                if(message.getType().equals("XLS") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    transactionExcel();
                }
                if(message.getType().equals("EMAIL_PDF") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    transactionEmailPdf();
                }
                if(message.getType().equals("PDF") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    transactionPdf();
                }
                if(message.getType().equals("PENAWARAN_EMAIL_PDF") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    penawaranEmailPdf();
                }
                if(message.getType().equals("PENAWARAN_PDF") && message.getName().equals("TRANSACTION") && isPermissionGranted()) {
                    penawaranPdf();
                }
                // ON holds the wake lock and, if the UDP listener was closed, arms it again with a
                // callback that answers only "GetIP", so transfer commands are not handled after
                // that. OFF releases the lock and closes UDP. The HTTP server is not touched here.
                if(message.getType().equals("MESSAGE") && message.getName().equals("SERVER")) {
                    if(message.getValue().equals("ON")) {
                        keepScreen(true);
                        if(!udp.isActive()) {
                            // The address is read again, because the network may have changed
                            // since the listener was closed.
                            myIPAddress = udp.getWifiIpAddress();
                            udp.onDataReceived(new UDP.OnDataReceived() {
                                @Override
                                public void OnMessage(String ipAddress, String message) {
                                    if(!ipAddress.equals(myIPAddress)){
                                        if(message.equals("GetIP")){
                                            udp.send(ipAddress, "KasirToko");
                                        }
                                    }
                                }
                            });
                        }
                    }else {
                        keepScreen(false);
                        if(udp.isActive()) { udp.close(); }
                    }
                }
                // Reloads the logo file after another screen replaced it.
                if(message.getType().equals("LOGO_STRUK") && message.getName().equals("REFRESH")) {
                    logoStrukLoad();
                }
                // Asks peers on the network to pull this device's database or images. Each peer
                // handles the broadcast in its own UDP callback through downloadDB or downloadIMG.
                if(message.getType().equals("TRANSFER")) {
                    if(message.getName().equals("DATABASE")) udp.broadcast("TRANSFER_DATABASE");
                    if(message.getName().equals("IMAGES")) udp.broadcast("TRANSFER_IMAGES");
                }
            }
        });

        // The "exit" flag, set when the app is to close, hides both login buttons. onResume then
        // sees the same flag and runs exitApplication.
        if(appSettings.getBoolean("exit",false)) {
            buttonAdminLogin.setVisibility(View.GONE);
            buttonOperatorLogin.setVisibility(View.GONE);
        }else {
            buttonAdminLogin.setVisibility(View.VISIBLE);
            buttonOperatorLogin.setVisibility(View.VISIBLE);
        }
        // Bluetooth is prepared before any print message can arrive, so the adapter may already be
        // on when the first receipt comes in.
        initPrinter();

        // Holds the wake lock while on Wi-Fi, the network that UDP discovery and the local server
        // use.
        if(isWifiConnected()){
            keepScreen(true);
        }

        // Without permissions, the info and permission panels are shown and the server is not
        // started. runServer is reached only from here, so PC access waits for a launch with
        // permissions granted.
        if(!isPermissionGranted()) {
            LinearLayout layInfo = findViewById(R.id.layInfo);
            layInfo.setVisibility(View.VISIBLE);
            LinearLayout laySetPermission = findViewById(R.id.laySetPermission);
            laySetPermission.setVisibility(View.VISIBLE);
        }else{
            // AKSES_PC true lets serverOpen start the server. server_status false clears the
            // stored running state, so the start check in serverOpen passes for this fresh
            // process.
            appSettings.saveBoolean("AKSES_PC", true);
            appSettings.saveBoolean("server_status", false);
            runServer();
        }

        // Shows the About form only on the first launch. The flag is saved before the form opens,
        // so a crash inside the form does not bring it back.
        if(!appSettings.getBoolean("open_tutorial",false)) {
            appSettings.saveBoolean("open_tutorial", true);
            AboutForm aboutForm=new AboutForm(mContext);
            aboutForm.open();
        }

        // USB setup runs only when auto-OTG is on. The receiver is registered three times with one
        // action each. mUsbPort and mEscPos exist only on this path, which is why the OTG print
        // paths run only behind otgPrinterConnected.
        if(appSettings.getBoolean("swEnableAutoOTG",false)) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // Request code 0 and flags 0. The user's answer comes back to mUsbReceiver as an
            // ACTION_USB_PERMISSION broadcast.
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(mUsbReceiver, filter);
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            mUsbPort = new USBPort(mUsbManager);
            mEscPos = new ESC_POS_EPSON_ANDROID(mUsbPort);
        }

        // Starts the companion service. Nothing in this class stops it.
        startService(new Intent(mContext, OnClearFromRecentService.class));

        // getToken can return null before the push token is ready. Then neither is the token saved
        // nor are the topics subscribed on this launch.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            appSettings.saveString("FCM_TOKEN", token);
            FirebaseMessaging.getInstance().subscribeToTopic("ktp");
            FirebaseMessaging.getInstance().subscribeToTopic("ktp_info");
        }
        // Clears the active chat room marker on every start.
        appSettings.saveString("chat_room_uxid_active", "");
    }

    private void initPrinter() {
        // Turns Bluetooth on at start only when a printer address is saved, the adapter is off and
        // auto-Bluetooth is allowed. enable returns before the adapter is fully on.
        if(mBtAdapter == null)mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter != null && !TextUtils.isEmpty(appSettings.getString("printerAddress","")) && !mBtAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
            mBtAdapter.enable();
        }
        if(mBtAdapter == null)mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter after lookup means no Bluetooth hardware. The toast is the only effect,
        // and printing can still go through OTG or LAN.
        if(mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Opens the printer picker and saves the chosen device's name and address. The name decides
     * the print path later: names containing P25 use the one-job Bluetooth helper, all others use
     * the persistent KT socket. Reset saves empty strings, which the print paths treat as no
     * printer set.
     */
    private void setPrinter() {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        // The picker needs Bluetooth on to list devices, so it is enabled here whatever the
        // auto-Bluetooth setting says.
        if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
        PrinterSelectPage printerSelectPage = new PrinterSelectPage(mContext);
        printerSelectPage.open(new PrinterSelectPage.OnSelect() {
            @Override
            public void onClick(PrinterItem item) {
                appSettings.saveString("printerName", item.getName());
                appSettings.saveString("printerAddress", item.getAddress());
                Toast.makeText(mContext, "Printer telah diset menggunakan " + item.getName(), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onReset() {
                appSettings.saveString("printerName", "");
                appSettings.saveString("printerAddress", "");
            }
        });
    }

    /**
     * Opens a one-job connection through the Bluetooth helper, sends the barcode command bytes
     * followed by the code text, feeds two lines and closes. A failed open shows the helper's
     * error message and closes. A missing address only shows a toast. A printer whose name lacks
     * P25 is refused after connecting, and the connection is still closed.
     */
    public void printBarcode(String code) {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = false;
        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            // OpenPrinter runs right after enable, so an adapter that is still starting can make
            // the open fail and show the helper's error message.
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }
        if (connected) {
            String printerName = appSettings.getString("printerName", "");
            if (printerName.contains("P25")) {
                byte[] command = {0x1D, 0x6B, 0x02, 0x0D};
                // getBytes uses the platform default charset, which gives one byte per character
                // for ASCII codes.
                byte[] barcode = code.getBytes();
                // Command and code go into one buffer so they leave in a single write. For the
                // code "123" the buffer holds the 4 command bytes and then 3 code bytes, 7 bytes
                // in all.
                byte[] urCode = new byte[command.length + barcode.length];
                System.arraycopy(command, 0, urCode, 0, command.length);
                System.arraycopy(barcode, 0, urCode, command.length, barcode.length);
                Bluetooth.printByteData(urCode);
                // feed two blank lines after the barcode
                byte[] fallingCommand = BlueBambooPrinter.printfont("\n\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0);
                Bluetooth.printByteData(fallingCommand);
            } else {
                Toast.makeText(mContext, "Print barcode hanya support untuk printer merk Bluebamboo P25", Toast.LENGTH_LONG).show();
            }
            // Closed on both branches once connected, so a refused printer does not keep the
            // helper's connection open.
            Bluetooth.close();
        }
    }

    /**
     * Prints free text saved under "PRINT_DATA". Route order: LAN when enabled, else OTG when
     * connected, else Bluetooth chosen by printer name. Every name except one containing P25 goes
     * to printDataKT. Empty text with a printer set prints nothing and shows nothing.
     */
    public void printData() {
        String data = appSettings.getString("PRINT_DATA", "");
        boolean swEnableLanPrinter = appSettings.getBoolean("swEnableLanPrinter", false);
        if (swEnableLanPrinter) {
            lanPrintData(data);
        } else {
            if (otgPrinterConnected) {
                printDataOtg(data);
            } else {
                if (!TextUtils.isEmpty(appSettings.getString("printerAddress",""))) {
                    // Only the Bluetooth branch checks for empty text. The LAN and OTG branches
                    // send even an empty string.
                    if (!TextUtils.isEmpty(data)) {
                        String printerNAme = appSettings.getString("printerName", "");
                        // The KT, KasirToko and RPP checks and the final else all call
                        // printDataKT, so only P25 selects a different path.
                        if (printerNAme.contains("KT")) {
                            printDataKT(data);
                        } else if (printerNAme.contains("KasirToko")) {
                            printDataKT(data);
                        } else if (printerNAme.contains("P25")) {
                            printDataP25(data);
                        } else if (printerNAme.contains("RPP")) {
                            printDataKT(data);
                        } else {
                            printDataKT(data);
                        }
                    }
                } else {
                    Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
                    // The form opens 2000 ms after the toast, not together with it.
                    new Handler().postDelayed(new Runnable() { @Override public void run() {
                            BuyPrinterForm buyPrinterForm = new BuyPrinterForm(mContext); buyPrinterForm.open();
                    }},2000);
                }
            }
        }
    }

    /**
     * Converts the text with toByte and sends it over a one-job connection. The helper is closed
     * after each job, so nothing stays connected between prints.
     */
    public void printDataP25(final String data) {
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = false;
        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }
        if (connected) {
            // toByte wraps the whole text in one printfont call before sending.
            byte[] request = toByte(data);
            Bluetooth.printByteData(request);
            Bluetooth.close();
        }
    }

    /**
     * Writes over the persistent socket: optional logo bytes, then the text encoded as GBK, then a
     * flush. When the socket is not ready, connectKTPrinter runs first and one retry is posted for
     * 1500 ms later. The retry runs only if that connect succeeded, so a failed connect ends the
     * job without looping.
     */
    public void printDataKT(final String data) {
        if (isKTPrinterReady) {
            try {
                // Fetched on every call, because the stream belongs to the current socket and a
                // reconnect replaces it.
                mOutputKTStream = mBluetoothKTSocket.getOutputStream();

                // logoStrukExists checks only that the PNG exists. The converted bytes in
                // BMPFile.writeByte can still be null, hence the second check.
                if (logoStrukExists()) {
                    if (BMPFile.writeByte != null)
                        mOutputKTStream.write(BMPFile.writeByte);
                }

                // Characters that GBK cannot map are replaced by the charset's replacement byte,
                // not dropped.
                mOutputKTStream.write(data.getBytes("GBK"));
                mOutputKTStream.flush();
            } catch (IOException e) {
                // A write failure marks the printer not ready, so the next print reconnects. This
                // job is not retried.
                e.printStackTrace();
                isKTPrinterReady = false;
            }

        } else {
            // connectKTPrinter blocks until the socket connects or fails, on whichever thread
            // called this method.
            connectKTPrinter();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isKTPrinterReady) printDataKT(data);
                }
            }, 1500);

        }
    }

    /**
     * Sends init, font A and left alignment at once, and the logo at once if present. The text and
     * the bottom margin are then scheduled on a handler, spaced by the "speedPrintOtg" tick. With
     * the default tick 50 and a logo: a = 500, the text goes at 550 ms, and the 14 default margin
     * steps go at 600, 650 … 1250 ms. Without a logo the text goes at 50 ms and the margin at 100
     * … 750 ms.
     */
    public void printDataOtg(final String data) {
        int tick = appSettings.getInteger("speedPrintOtg", 50);

        int a = 0;
        mEscPos.init_printer();
        mEscPos.select_fontA();
        mEscPos.justification_left();

        boolean isLogoExists = logoStrukExists();

        if (isLogoExists) {
            // The logo gets ten ticks, 500 ms at the default, before any text follows it.
            a = (tick * 10);
            // A blank line goes ahead of the logo bytes, as in transactionPrintOtg.
            mEscPos.print_line(" ");
            if (BMPFile.writeByte != null) {
                mEscPos.print_bytes(BMPFile.writeByte);
            }
        }

        Handler handler = new Handler();
        // Text delay: one tick after the logo pause, or a single tick when there is no logo.
        final int delay = a > 0 ? tick + a : tick;

        handler.postDelayed(new Runnable() { @Override public void run() {
            mEscPos.print_line(data);
        }}, delay);

        int bottomMargin = appSettings.getInteger("printStrukOtgBottomMargin", 14);
        // Zero or a negative margin sends nothing after the text.
        if (bottomMargin > 0) {
            for (int j = 0; j < bottomMargin; j++) {
                int k = (j+1)*tick + delay;
                // The last margin step prints a blank line instead of a bare line feed, so the
                // margin ends with a print_line like the text before it.
                if ((j+1) == bottomMargin) {
                    handler.postDelayed(new Runnable() { @Override public void run() {
                        mEscPos.print_line(" ");
                    }}, k);
                } else {
                    handler.postDelayed(new Runnable() { @Override public void run() {
                        mEscPos.print_linefeed();
                    }}, k);
                }
            }
        }

    }

    /**
     * Route order: LAN when enabled. Otherwise, with no Bluetooth hardware, only OTG is tried.
     * With Bluetooth on and an address saved, the name picks P25 or the KT socket. With Bluetooth
     * on but no address, or with Bluetooth off, OTG is used when connected. So a saved Bluetooth
     * printer is not used while the adapter is off.
     */
    public void printStruk() {
        boolean swEnableLanPrinter = appSettings.getBoolean("swEnableLanPrinter", false);
        if (swEnableLanPrinter) {
            lanPrintStruk();
        } else {
            if (mBtAdapter == null) {
                if (otgPrinterConnected) {
                    transactionPrintOtg();
                } else {
                    Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
                }
            } else if (mBtAdapter.isEnabled()) {
                if (!TextUtils.isEmpty(appSettings.getString("printerAddress",""))) {
                    String printerNAme = appSettings.getString("printerName", "");
                    if (printerNAme.contains("KT")) {
                        transactionPrintKT();
                    } else if (printerNAme.contains("KasirToko")) {
                        transactionPrintKT();
                    } else if (printerNAme.contains("P25")) {
                        transactionPrintP25();
                    } else if (printerNAme.contains("RPP")) {
                        transactionPrintKT();
                    } else {
                        transactionPrintKT();
                    }
                } else {
                    if (otgPrinterConnected) {
                        transactionPrintOtg();
                    } else {
                        Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (otgPrinterConnected) {
                transactionPrintOtg();
            } else {
                Toast.makeText(mContext, "Tidak terkoneksi ke Printer", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Builds the whole receipt as one string and sends it in one Bluetooth job. A header falls
     * back to the login's store name, address or phone when its setting is absent, and is skipped
     * when the value is empty. Cart lines come from the "carts" JSON array. A malformed array
     * keeps the items parsed before the error. An empty list skips the whole item and totals
     * section, leaving headers, details and footers.
     */
    public void transactionPrintP25() {
        // Characters per line, default 32. It is passed to every PrintUtils layout call below.
        int width = appSettings.getInteger("printDigit", 32);

        LoginDetail loginDetail = new LoginDetail();
        // The string "false" marks that no login is saved. The empty LoginDetail then supplies the
        // header defaults.
        String userDetail = appSettings.getString("login_detail", "false");
        if (!userDetail.equals("false")) {
            loginDetail = new LoginDetail(userDetail);
        }

        // The default is a blank Transaction's own string, so a missing setting parses into an
        // empty transaction rather than failing.
        String siTransaction = appSettings.getString("transaction", (new Transaction()).getString());
        Transaction transaction = new Transaction(siTransaction);

        boolean connected = false;
        if (mBtAdapter == null) mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }

        // The connection is opened after the data is read but before the text is built, and it
        // stays open while the layout is assembled.
        String address = appSettings.getString("printerAddress", "");
        if (!TextUtils.isEmpty(address)) {
            if (!mBtAdapter.isEnabled()) mBtAdapter.enable();
            connected = Bluetooth.OpenPrinter(address);
            if (!connected) {
                Toast.makeText(mContext, Bluetooth.ErrorMessage, Toast.LENGTH_LONG).show();
                Bluetooth.close();
            }
        } else {
            Toast.makeText(mContext, "Printer belum di set di pengaturan printer", Toast.LENGTH_LONG).show();
        }

        if (connected) {
            StringBuilder data = new StringBuilder();

            String header1 = appSettings.getString("printHeader1", loginDetail.getStoreName());
            if (!TextUtils.isEmpty(header1)) data.append(PrintUtils.center(header1, width) + "\n");

            String header2 = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if (!TextUtils.isEmpty(header2)) data.append(PrintUtils.center(header2, width) + "\n");

            String header3 = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if (!TextUtils.isEmpty(header3)) data.append(PrintUtils.center(header3, width) + "\n");

            String header4 = appSettings.getString("printHeader4", "");
            if (!TextUtils.isEmpty(header4)) data.append(PrintUtils.center(header4, width) + "\n");

            // ID, number, date and operator always print. The customer, supplier and shipping code
            // lines are added only when their values are not empty.
            data.append(PrintUtils.leftRight("ID", transaction.getUxid(), width) + "\n");
            data.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), width) + "\n");
            data.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), width) + "\n");
            data.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), width) + "\n");
            if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
                data.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), width) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
                data.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), width) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getShippingCode())) {
                data.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), width) + "\n");
            }
            data.append(PrintUtils.doubleLine(width) + "\n");
            LinkedList<Cart> carts = new LinkedList<>();
            try {
                String siCarts = appSettings.getString("carts", "[]");
                JSONArray dCart = new JSONArray(siCarts);
                // Clearing a list that is still empty has no effect. The parse starts from an
                // empty list either way.
                carts.clear();
                if (dCart.length() > 0) {
                    for (int i = 0; i < dCart.length(); i++) {
                        String siCart = dCart.getString(i);
                        Cart cart = new Cart(siCart);
                        carts.add(cart);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            boolean swCounter = appSettings.getBoolean("swEnableCartNumber",false);

            if (carts.size() > 0) {
                double QTY = 0;
                for (int i = 0; i < carts.size(); i++) {
                    Cart row = carts.get(i);
                    String prodName = "";
                    if (!TextUtils.isEmpty(row.getNote())) prodName = " " + row.getNote();
                    String discTxt = "";
                    if (!TextUtils.isEmpty(row.getDiscountInfo())) discTxt = " " + row.getDiscountInfo();

                    String seqNo = "";
                    // Numbering puts "n. " before the name and indents the quantity line to match:
                    // three spaces for items 1 to 9, and four from item 10 on (index 9), the width
                    // of "10. ".
                    if (swCounter) {
                        if (i >= 9) {
                            seqNo = "    ";
                        } else {
                            seqNo = "   ";
                        }
                        prodName = String.valueOf((i+1)) + ". " + row.getProductName() + prodName + discTxt;
                        data.append(prodName + "\n");
                    } else {
                        prodName = row.getProductName() + prodName + discTxt;
                        data.append(prodName + "\n");
                    }

                    // The line type decides which price is shown: sale price and value for SELL
                    // and RSELL, base price and value for BUY and RBUY. Any other type prints the
                    // name line only.
                    if (row.getType().equals("SELL") || row.getType().equals("RSELL")) {
                        String qtyPart = seqNo + StringFunc.toStrIND(row.getAmount(), 2) + " " + row.getProductUnit() + " X " +
                                StringFunc.toRupiah(row.getProductSalePrice());
                        data.append(PrintUtils.leftRight(qtyPart, StringFunc.toRupiah(row.getSaleValue()), width) + "\n");
                    }
                    if (row.getType().equals("BUY") || row.getType().equals("RBUY")) {
                        String qtyPart = seqNo + StringFunc.toStrIND(row.getAmount(), 2) + " " + row.getProductUnit() + " X " +
                                StringFunc.toRupiah(row.getProductBasePrice());
                        data.append(PrintUtils.leftRight(qtyPart, StringFunc.toRupiah(row.getBaseValue()), width) + "\n");
                    }
                    // Sums quantities, not lines, so 2 kg and 3 pcs give ITEM 5.
                    QTY = StringFunc.diTambah(QTY, row.getAmount());
                }
                data.append(PrintUtils.doubleLine(width) + "\n");
                data.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(QTY, 2), width) + "\n");

                // With tax, shipping or a discount, TOTAL shows getValue and a JUMLAH TOTAL line
                // further down shows getTotal. Without any of them, TOTAL shows getTotal and
                // JUMLAH TOTAL is skipped.
                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    data.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), width) + "\n");
                } else {
                    data.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), width) + "\n");
                }

                if (transaction.getDiscountValue() > 0) {
                    // A discount value below 100 gets a percent label, and 100 or more a plain
                    // label. A value of 10 reads "DISKON 10%", 5000 reads "DISKON", and both lines
                    // show getDiscountPrice as the amount.
                    if (transaction.getDiscountValue() < 100) {
                        data.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%",
                                StringFunc.toRupiah(transaction.getDiscountPrice()), width) + "\n");
                    } else {
                        data.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), width) + "\n");
                    }
                }

                if (transaction.getTaxPercent() > 0) {
                    data.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), width) + "\n");
                }

                if (transaction.getShippingCost() > 0) {
                    data.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), width) + "\n");
                }

                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    data.append(PrintUtils.doubleLine(width) + "\n");
                    data.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), width) + "\n");
                }

                // Cash lines appear only for SELL and BUY with a positive cash payment. Return
                // transactions never show them.
                if (transaction.getCashPay() > 0 &&
                        (transaction.getType().equals("SELL") || transaction.getType().equals("BUY"))) {
                    data.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), width) + "\n");
                }

                if (transaction.getCashPay() > 0 &&
                        (transaction.getType().equals("SELL") || transaction.getType().equals("BUY"))) {
                    // A negative cash back is a shortfall and prints under KEKURANGAN as a
                    // positive number, so -10000 prints as 10000.
                    if (transaction.getCashBack() >= 0) {
                        data.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), width) + "\n");
                    } else {
                        data.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah((transaction.getCashBack() * -1)), width) + "\n");
                    }
                }
            }
            data.append(PrintUtils.doubleLine(width) + "\n");

            // The store footnote line is added without an emptiness check, unlike the four footers
            // below.
            data.append(PrintUtils.center(loginDetail.getStoreFootnote(), width) + "\n");

            String footer1 = appSettings.getString("printFooter1","");
            if (!TextUtils.isEmpty(footer1)) {
                data.append(PrintUtils.center(footer1, width) + "\n");
            }

            String footer2 = appSettings.getString("printFooter2","");
            if (!TextUtils.isEmpty(footer2)) {
                data.append(PrintUtils.center(footer2, width) + "\n");
            }

            String footer3 = appSettings.getString("printFooter3","");
            if (!TextUtils.isEmpty(footer3)) {
                data.append(PrintUtils.center(footer3, width) + "\n");
            }

            String footer4 = appSettings.getString("printFooter4","");
            if (!TextUtils.isEmpty(footer4)) {
                data.append(PrintUtils.center(footer4, width) + "\n");
            }

            // Three centered blank lines end the text before the job is sent.
            data.append(PrintUtils.center(" ", width) + "\n");
            data.append(PrintUtils.center(" ", width) + "\n");
            data.append(PrintUtils.center(" ", width) + "\n");

            byte[] request = toByte(data.toString());

            Bluetooth.printByteData(request);
            // The builder is emptied before close. It is local and dropped on return anyway.
            data.delete(0, data.length());
            Bluetooth.close(); //Closing bluetooth and device
        }
    }

    /**
     * Same receipt layout as transactionPrintP25, sent over the persistent KT socket with a drawer
     * pulse first. When the socket is not ready it reconnects, then retries once after 1500 ms,
     * only if that connect succeeded.
     */
    public void transactionPrintKT()
    {
        int digit = appSettings.getInteger("printDigit", 32);

        /* Default atau Kosong */
        LoginDetail loginDetail = new LoginDetail();
        Transaction transaction = new Transaction();

        /* Load dari settings */
        String strLoginDetail = appSettings.getString("login_detail", "false");
        // The string "false" is the saved value for no login, and the empty LoginDetail then
        // supplies the header fallbacks.
        if (!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        String strTransaction = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(strTransaction);


        /* Memulai transaksi print [BEGIN] */
        if(isKTPrinterReady)
        {
            // The text is built only when the socket is ready. Otherwise the whole method runs
            // again after the reconnect.
            StringBuilder stringBuilder = new StringBuilder();

            /* Header Text Brand/store */
            String headerText1 = appSettings.getString("printHeader1", loginDetail.getStoreName());
            if(!TextUtils.isEmpty(headerText1)) stringBuilder.append(PrintUtils.center(headerText1, digit) + "\n");

            String headerText2 = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if(!TextUtils.isEmpty(headerText2)) stringBuilder.append(PrintUtils.center(headerText2, digit) + "\n");

            String headerText3 = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if(!TextUtils.isEmpty(headerText3)) stringBuilder.append(PrintUtils.center(headerText3, digit) + "\n");

            String headerText4 = appSettings.getString("printHeader4", "");
            if(!TextUtils.isEmpty(headerText4)) stringBuilder.append(PrintUtils.center(headerText4, digit) + "\n");

            /* Transaction detail */
            stringBuilder.append(PrintUtils.leftRight("ID", transaction.getUxid(), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), digit) + "\n");
            stringBuilder.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getCustomerRealname())) stringBuilder.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getSupplierRealname())) stringBuilder.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), digit) + "\n");
            if(!TextUtils.isEmpty(transaction.getShippingCode()))     stringBuilder.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), digit) + "\n");

            stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");

            /* List transaction carts */
            List<Cart> listCarts = new LinkedList<Cart>();
            JSONArray objCarts;
            try
            {
                String carts_array = appSettings.getString("carts", "[]");
                objCarts = new JSONArray(carts_array);

                listCarts.clear();
                if(objCarts.length() > 0)
                {
                    for (int i = 0; i < objCarts.length(); i++)  {
                        String cartString = objCarts.getString(i);
                        listCarts.add(new Cart(cartString));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Same numbering rule as the P25 layout: three spaces of indent for items 1 to 9, four
            // from item 10.
            boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);

            if(listCarts.size() > 0)
            {
                double totalItem = 0;

                for(int no = 0; no < listCarts.size(); no++)
                {
                    Cart cart = listCarts.get(no);

                    /* Menampilkan Nama Item (Produk/Servis) (untuk barang) */
                    String SpaceNote = "";
                    String SpaceDisc = "";
                    if (!TextUtils.isEmpty(cart.getNote()))         { SpaceNote = " " + cart.getNote(); }
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) { SpaceDisc = " " + cart.getDiscountInfo(); }

                    String ss = "";
                    if(swEnableCartNumber)
                    {
                        // Index 9 is item number 10, the first item whose "10. " prefix is one
                        // character wider.
                        if(no >= 9)  ss = "    ";
                        else         ss = "   ";

                        /* Menampilkan Nama Item (barang) */
                        stringBuilder.append(String.valueOf(no + 1) + ". " + cart.getProductName() + SpaceNote + SpaceDisc + "\n");
                    } else {
                        /* Menampilkan Nama Item (barang) */
                        stringBuilder.append(cart.getProductName() + SpaceNote + SpaceDisc + "\n");
                    }

                    /* Menampilkan harga Jual per produk/servis (PELANGGAN) */
                    if(cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                    {
                        // Quantity is formatted with two decimals by toStrIND, and prices go
                        // through toRupiah.
                        stringBuilder.append(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), digit) + "\n");
                    }

                    /* Menampilkan harga beli per produk/servis (SUPPLIER) */
                    if(cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                    {
                        stringBuilder.append(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), digit) + "\n");
                    }

                    /* Menghitung jumlah item */
                    totalItem = StringFunc.diTambah(totalItem,cart.getAmount());
                }

                stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");

                /* Menampilkan jumlah item */
                stringBuilder.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(totalItem, 2), digit) + "\n");

                /* Menampilkan total */
                if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
                {
                    stringBuilder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), digit) + "\n");
                } else {
                    stringBuilder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit) + "\n");
                }

                /* Menampilkan Diskon */
                if(transaction.getDiscountValue() > 0)
                {
                    if(transaction.getDiscountValue() < 100) {
                        stringBuilder.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), digit) + "\n");
                    } else {
                        stringBuilder.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), digit) + "\n");
                    }
                }

                /* Menampilkan Tax/Pajak */
                if(transaction.getTaxPercent() > 0) {
                    stringBuilder.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), digit) + "\n");
                }

                /* Menampilkan Ongkos Kirim */
                if(transaction.getShippingCost() > 0) {
                    stringBuilder.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), digit) + "\n");
                }

                // JUMLAH TOTAL follows under a second double line only when an adjustment was
                // printed above it.
                if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
                {
                    stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");
                    stringBuilder.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit) + "\n");
                }

                /* Menampilkan Bayar */
                if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) )
                {
                    /* Menampilkan Total bayar Konsumen (Setor uang) */
                    stringBuilder.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), digit) + "\n");

                    /* Menampilkan Bayar kembali Konsumen (jika bayar lebih) */
                    if(transaction.getCashBack() >= 0) {
                        stringBuilder.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), digit) + "\n");
                    } else {
                        stringBuilder.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(transaction.getCashBack() * (-1)), digit) + "\n");
                    }
                }
            }

            // The footer section prints even when the cart list is empty or failed to parse.
            stringBuilder.append(PrintUtils.doubleLine(digit) + "\n");
            stringBuilder.append(PrintUtils.center(loginDetail.getStoreFootnote(), digit) + "\n");

            String footerText1 = appSettings.getString("printFooter1", "");
            if(!TextUtils.isEmpty(footerText1)) stringBuilder.append(PrintUtils.center(footerText1, digit) + "\n");

            String footerText2 = appSettings.getString("printFooter2", "");
            if(!TextUtils.isEmpty(footerText2)) stringBuilder.append(PrintUtils.center(footerText2, digit) + "\n");

            String footerText3 = appSettings.getString("printFooter3", "");
            if(!TextUtils.isEmpty(footerText3)) stringBuilder.append(PrintUtils.center(footerText3, digit) + "\n");

            String footerText4 = appSettings.getString("printFooter4", "");
            if(!TextUtils.isEmpty(footerText4)) stringBuilder.append(PrintUtils.center(footerText4, digit) + "\n");

            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");
            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");
            stringBuilder.append(PrintUtils.center(" ", digit) + "\n");

            /* Sending to KT Printer */
            try{
                // Send order is drawer pulse, optional logo, then the text encoded as GBK, then
                // flush. An IOException at any step is logged, skips the rest and is not retried,
                // but marks the printer not ready, so the next print reconnects.
                mOutputKTStream = mBluetoothKTSocket.getOutputStream();

                /* ESC p: pulse to open the cash drawer */
                byte[] a_InitPrinter = new byte[5];
                a_InitPrinter[0] = 0x1B;
                a_InitPrinter[1] = 0x70;
                a_InitPrinter[2] = 0x30;
                a_InitPrinter[3] = 0x37;
                a_InitPrinter[4] = 0x79;
                mOutputKTStream.write(a_InitPrinter);

                /* Check if Logo Struk is exists and send to bluetooth KT Printer */
                if(logoStrukExists()) {
                    if(BMPFile.writeByte != null) {
                        mOutputKTStream.write(BMPFile.writeByte); // then send logo to printer
                    }
                }

                /* Send text to KT Printer */
                mOutputKTStream.write(stringBuilder.toString().getBytes("GBK"));
                mOutputKTStream.flush();

            } catch (IOException e) {
                e.printStackTrace();
                isKTPrinterReady = false;
            }
        } else {
            /* reconnect to KT Printer */
            connectKTPrinter();

            // One retry only. If the reconnect failed, this Runnable does nothing and the receipt
            // is not printed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isKTPrinterReady) {
                        transactionPrintKT();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Builds the receipt as a list of lines instead of one string, then sends each line in its own
     * delayed print_line on the OTG link. Unlike the Bluetooth layouts, the first three header
     * lines are added even when empty. The bottom margin from "printStrukOtgBottomMargin" is
     * appended as blank lines, ahead of a final feed and cut.
     */
    public void transactionPrintOtg()
    {
        /* Retrieve prints Digit */
        int digit = appSettings.getInteger("printDigit", 32);

        /* Default atau Kosong */
        LoginDetail loginDetail = new LoginDetail();
        Transaction transaction = new Transaction();

        /* Load dari settings */
        String strLoginDetail = appSettings.getString("login_detail", "false");
        // "false" is the saved marker for no login, as in the Bluetooth layouts.
        if(!strLoginDetail.equals("false")) {
            loginDetail = new LoginDetail(strLoginDetail);
        }

        String strTransaction = appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(strTransaction);

        /* -------------------------------------------------------------------------------------- */
        /* Menampilkan Struk Penjualan */
        List<String> blockPrinter = new LinkedList<>();

        /* Header Text Brand/store */
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()), digit));
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()), digit));
        blockPrinter.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()), digit));
        String headerText = appSettings.getString("printHeader4", "");
        // Only the fourth header is skipped when empty. The first three always take a line, blank
        // or not.
        if(!TextUtils.isEmpty(headerText))  blockPrinter.add(PrintUtils.center(headerText, digit));

        /* Transaction detail */
        blockPrinter.add(PrintUtils.leftRight("ID", transaction.getUxid(), digit));
        blockPrinter.add(PrintUtils.leftRight("NOMOR", transaction.getNumber(), digit));
        blockPrinter.add(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), digit));
        blockPrinter.add(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getCustomerRealname()))     blockPrinter.add(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getSupplierRealname()))     blockPrinter.add(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), digit));
        if(!TextUtils.isEmpty(transaction.getShippingCode()))     blockPrinter.add(PrintUtils.leftRight("Resi", transaction.getShippingCode(), digit));

        // Lines here carry no trailing newline, because each entry becomes its own print_line
        // call.
        blockPrinter.add(PrintUtils.doubleLine(digit));

        /* List transaction carts */
        List<Cart> listCarts = new LinkedList<>();
        JSONArray objCarts;
        try
        {
            String carts_array = appSettings.getString("carts", "[]");
            objCarts = new JSONArray(carts_array);

            listCarts.clear();
            if(objCarts.length() > 0)
            {
                for (int i = 0; i < objCarts.length(); i++)  {
                    String cartString = objCarts.getString(i);
                    listCarts.add(new Cart(cartString));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Same numbering and indent rule as the Bluetooth receipts.
        boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);

        if(listCarts.size() > 0)
        {
            double totalItem = 0;

            for(int no = 0; no < listCarts.size(); no++)
            {
                Cart cart = listCarts.get(no);

                /* Menampilkan Nama Item (Produk/Servis) (untuk barang) */
                String SpaceNote = "";
                String SpaceDisc = "";
                if (!TextUtils.isEmpty(cart.getNote()))         { SpaceNote = " " + cart.getNote(); }
                if (!TextUtils.isEmpty(cart.getDiscountInfo())) { SpaceDisc = " " + cart.getDiscountInfo(); }

                String ss = "";
                if(swEnableCartNumber)
                {
                    if(no >= 9)  ss = "    ";
                    else         ss = "   ";

                    /* Menampilkan Nama Item (barang) */
                    blockPrinter.add(String.valueOf(no + 1) + ". " + cart.getProductName() + SpaceNote + SpaceDisc);
                } else {
                    /* Menampilkan Nama Item (barang) */
                    blockPrinter.add(cart.getProductName() + SpaceNote + SpaceDisc);
                }

                /* Menampilkan harga Jual per produk/servis (PELANGGAN) */
                if(cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                {
                    blockPrinter.add(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), digit));
                }

                /* Menampilkan harga beli per produk/servis (SUPPLIER) */
                if(cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                {
                    blockPrinter.add(PrintUtils.leftRight(ss + StringFunc.toStrIND(cart.getAmount(),2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), digit));
                }

                /* Menghitung jumlah item */
                totalItem = StringFunc.diTambah(totalItem,cart.getAmount());
            }

            // The totals block follows the same rules as the Bluetooth receipt, line for line.
            blockPrinter.add(PrintUtils.doubleLine(digit));

            /* Menampilkan jumlah item */
            blockPrinter.add(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(totalItem, 2), digit));

            /* Menampilkan total */
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
            {
                blockPrinter.add(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), digit));
            } else {
                blockPrinter.add(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            /* Menampilkan Diskon */
            if(transaction.getDiscountValue() > 0)
            {
                if(transaction.getDiscountValue() < 100) {
                    blockPrinter.add(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                } else {
                    blockPrinter.add(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }
            }

            /* Menampilkan Tax/Pajak */
            if(transaction.getTaxPercent() > 0) {
                blockPrinter.add(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), digit));
            }

            /* Menampilkan Ongkos Kirim */
            if(transaction.getShippingCost() > 0) {
                blockPrinter.add(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), digit));
            }

            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0)
            {
                blockPrinter.add(PrintUtils.doubleLine(digit));
                blockPrinter.add(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            /* Menampilkan Bayar */
            if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) )
            {
                /* Menampilkan Total bayar Konsumen (Setor uang) */
                blockPrinter.add(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), digit));

                /* Menampilkan Bayar kembali Konsumen (jika bayar lebih) */
                if(transaction.getCashBack() >= 0) {
                    blockPrinter.add(PrintUtils.leftRight("KEMBALI",StringFunc.toRupiah(transaction.getCashBack()), digit));
                } else {
                    blockPrinter.add(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah((transaction.getCashBack())*(-1)), digit));
                }
            }
        }

        blockPrinter.add(PrintUtils.doubleLine(digit));
        // As on the other receipts, the store footnote is added without an emptiness check.
        blockPrinter.add(PrintUtils.center(loginDetail.getStoreFootnote(), digit));

        String footerText1 = appSettings.getString("printFooter1", "");
        if(!TextUtils.isEmpty(footerText1)) blockPrinter.add(PrintUtils.center(footerText1, digit));

        String footerText2 = appSettings.getString("printFooter2", "");
        if(!TextUtils.isEmpty(footerText2)) blockPrinter.add(PrintUtils.center(footerText2, digit));

        String footerText3 = appSettings.getString("printFooter3", "");
        if(!TextUtils.isEmpty(footerText3)) blockPrinter.add(PrintUtils.center(footerText3, digit));

        String footerText4 = appSettings.getString("printFooter4", "");
        if(!TextUtils.isEmpty(footerText4)) blockPrinter.add(PrintUtils.center(footerText4, digit));

        // Each margin step is one more blank entry, so it also adds one tick to the send time.
        int strukOtgBottomMargin = appSettings.getInteger("printStrukOtgBottomMargin", 14);
        if(strukOtgBottomMargin > 0)
        {
            for(int i=0; i<strukOtgBottomMargin; i++) {
                blockPrinter.add(" ");
            }
        }
        /* -------------------------------------------------------------------------------------- */

        /* Print Text */
        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);

        /* Init printer */
        mEscPos.init_printer();
        // Sends the drawer pulse, as transactionPrintKT does over Bluetooth. The invoice and
        // delivery note do not send it.
        mEscPos.drawer_kick();
        mEscPos.select_fontA();
        mEscPos.justification_left();

        // The logo gets ten ticks before the first line; without a logo the lines start at 0 ms.
        int maxDelayPrintLogoOtg = 0;
        if(logoStrukExists()) {
            maxDelayPrintLogoOtg = 10 * speedPrint;
            mEscPos.print_line(" ");
            if(BMPFile.writeByte != null) {
                mEscPos.print_bytes(BMPFile.writeByte);
            }
        }

        Handler h = new Handler();
        Handler h2 = new Handler();
        // All lines are posted in one pass. Each Runnable captures its own final copy of the line.
        for(int i=0; i<blockPrinter.size(); i++)
        {
            // Worked example with tick 50, a logo and 40 lines: every delay is shifted by 500 ms,
            // line i goes at 500 + 50·i ms, the last at 2450 ms, and the cut at 500 + 40·50 = 2500
            // ms, one tick after the last line.
            int delayCut  = blockPrinter.size()*speedPrint;
            int delayStep = i*speedPrint;
            if(maxDelayPrintLogoOtg > 0) {
                delayCut  += maxDelayPrintLogoOtg;
                delayStep += maxDelayPrintLogoOtg;
            }

            final String str = blockPrinter.get(i);
            h.postDelayed(new Runnable() {
                public void run() {
                    mEscPos.print_line(str);
                }
            }, delayStep);

            // The cut is posted once, together with the last line.
            if(i == (blockPrinter.size()-1))
            {
                h2.postDelayed(new Runnable() {
                    public void run() {
                        mEscPos.feedpapercut();
                    }
                }, delayCut);
            }
        }
    }

    /**
     * Print Invoice OTG
     */

    public void printInvoiceOtg(){
        // Builds a wide invoice, 86 characters per line by default from "printDigitInvoice", and
        // sends one line per tick with no logo and no cut. Order: top margin, four centered
        // headers, the title, the customer block beside ID, number, date and terms, a six-column
        // item table, totals and payment, the note, the bank and signature footer, and the bottom
        // margin.
        int digit = appSettings.getInteger("printDigitInvoice", 86);
        LoginDetail loginDetail = new LoginDetail();
        String LoginJson = appSettings.getString("login_detail", "false");
        if( !LoginJson.equals("false")){
            loginDetail = new LoginDetail(LoginJson);
        }

        Transaction blank = new Transaction();
        String transStr = appSettings.getString("transaction",blank.getString());
        Transaction transaction = new Transaction(transStr);

        LinkedList<String> printInvoice = new LinkedList<String>();
        // Top margin, default one blank line. Zero or a negative value adds none.
        int mAddPrintInvoice = appSettings.getInteger("printInvoiceTopMargin", 1);
        if(mAddPrintInvoice > 0){
            for (int loop = 0; loop < mAddPrintInvoice; loop++){
                printInvoice.add(" ");
            }
        }
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()),digit));
        // All four header lines take a row here, even when empty, so the title always sits at the
        // same height.
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader4", ""),digit));
        printInvoice.add(" ");
        printInvoice.add(PrintUtils.center("INVOICE",digit));
        printInvoice.add(" ");

        printInvoice.add(PrintUtils.lineInfo("Kepada :" , " " , " ", digit));
        // Name and company are joined with a space. If both are empty, the row holds only the ID
        // on the right.
        printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerRealname() + " " + transaction.getCustomerCompany() , "ID :" , transaction.getUxid(), digit));
        if(TextUtils.isEmpty(transaction.getCustomerPhone())){
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1(), "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }else{
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerPhone() , "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress3())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }

        printInvoice.add(PrintUtils.doubleLine(digit));

        printInvoice.add(PrintUtils.lineItem("NO", "NAMA PRODUK", "JML", "UNIT", "HARGA", "TOTAL" , digit));

        printInvoice.add(PrintUtils.doubleLine(digit));
        LinkedList<Cart> carts = new LinkedList<>();

        try {
            String cartJson = appSettings.getString("carts", "[]");
            JSONArray json = new JSONArray(cartJson);

            carts.clear();
            if(json.length() > 0){
                for(int a=0;a<json.length();a++){
                    String itemStr = json.getString(a);
                    carts.add(new Cart(itemStr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(carts.size() > 0){
            double grandTot=0;
            String itemName;
            for(int a=0;a<carts.size();a++){
                Cart item = carts.get(a);
                String note = "";
                if(!TextUtils.isEmpty(item.getNote())){
                    // Notes are shown in brackets after the name. Discount info follows, separated
                    // by a space.
                    note = " ["+item.getNote()+"]";
                }
                String diskon = "";
                if(!TextUtils.isEmpty(item.getDiscountInfo())){
                    diskon = " "+item.getDiscountInfo();
                }
                itemName = item.getProductName() + note + diskon;


                // The item number is the 1-based position. The price columns always show sale
                // price and sale value, whatever the line type.
                printInvoice.add(PrintUtils.lineItem(String.valueOf(a+1),
                        itemName,
                        StringFunc.toStrIND(item.getAmount(),2),
                        item.getProductUnit(),
                        StringFunc.toRupiah(item.getProductSalePrice()),
                        StringFunc.toRupiah(item.getSaleValue()), digit));
                // grandTot sums quantities, not money, and fills the JML column of the total rows.
                grandTot = StringFunc.diTambah(grandTot, item.getAmount());

                // Without the "iapinvoiceprint" purchase flag, a sample-marker row follows every
                // item, and a purchase prompt is added above the note.
                boolean isBought = appSettings.getBoolean("iapinvoiceprint",false);
                if(!isBought){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "--Contoh Invoice--",
                            " ",
                            " ",
                            " ",
                            " ", digit));
                }
            }

            // With tax, shipping or a discount, a single line and a SUB TOTAL row showing getValue
            // close the items. Otherwise a double line and one JUMLAH TOTAL row showing getTotal
            // do. Adjustments print in the order tax, discount, shipping, whereas the receipts
            // print the discount first.
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printInvoice.add(PrintUtils.singleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "SUB TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getValue()), digit));

            }else{
                printInvoice.add(PrintUtils.doubleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "JUMLAH TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            if(transaction.getTaxPercent() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "Pajak "+StringFunc.toStrIND(transaction.getTaxPercent())+"%",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTaxValue()), digit));
            }

            if(transaction.getDiscountValue() > 0){
                // Same percent-or-amount rule as the receipts: a value below 100 gets a percent
                // label.
                if(transaction.getDiscountValue() < 100) {
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "Diskon " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }else{
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "Diskon ",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getDiscountPrice()), digit));
                }
            }

            if(transaction.getShippingCost() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "Biaya Pengiriman",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getShippingCost()), digit));
            }

            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printInvoice.add(PrintUtils.doubleLine(digit));
                printInvoice.add(PrintUtils.lineItem(" ",
                        "JUMLAH TOTAL",
                        StringFunc.toStrIND(grandTot, 2),
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getTotal()), digit));
            }

            // No transaction-type check here, so returns also show the payment rows. A cash back
            // of exactly zero prints neither KEKURANGAN nor KEMBALI.
            if(transaction.getCashPay() > 0){
                printInvoice.add(PrintUtils.lineItem(" ",
                        "PEMBAYARAN",
                        " ",
                        " ",
                        " ",
                        StringFunc.toRupiah(transaction.getCashPay()), digit));

                if(transaction.getCashBack() < 0){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "KEKURANGAN PEMBAYARAN",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getCashBack()*-1), digit));
                }
                if(transaction.getCashBack() > 0){
                    printInvoice.add(PrintUtils.lineItem(" ",
                            "KEMBALI",
                            " ",
                            " ",
                            " ",
                            StringFunc.toRupiah(transaction.getCashBack()), digit));
                }
            }
        }
        printInvoice.add(PrintUtils.doubleLine(digit));
        //Catatan
        boolean isBoughtBtn = appSettings.getBoolean("iapinvoiceprint",false);
        if(!isBoughtBtn){
            // The purchase prompt appears only when the invoice feature is not bought, in the same
            // place on the invoice and the delivery note.
            printInvoice.add(PrintUtils.paragraph("Silahkan membeli Fitur Tambahan Print Invoice untuk menghilangkan teks ini", digit));
        }
        printInvoice.add(PrintUtils.paragraph("Catatan : "+transaction.getNote(),digit));
        printInvoice.add(" ");
        //Catatan

        String bank1 = appSettings.getString("infoBank1","BCA 123456 a/n KASIR");
        // bank1 has a non-empty default, so the "Rekening Pembayaran" heading appears unless all
        // four keys are saved as empty.
        String bank2 = appSettings.getString("infoBank2","");
        String bank3 = appSettings.getString("infoBank3","");
        String bank4 = appSettings.getString("infoBank4","");

        if(TextUtils.isEmpty(bank1) && TextUtils.isEmpty(bank2) && TextUtils.isEmpty(bank3) && TextUtils.isEmpty(bank4)){
            printInvoice.add(PrintUtils.lineFooter2Column(" ", "Hormat Kami", digit));
        }else{
            printInvoice.add(PrintUtils.lineFooter2Column("Rekening Pembayaran", "Hormat Kami", digit));
        }
        // All four bank lines print even when empty, which keeps the signature row at a fixed
        // distance below the heading.
        printInvoice.add(PrintUtils.lineFooter2Column(bank1, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank2, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank3, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(bank4, " ", digit));
        printInvoice.add(PrintUtils.lineFooter2Column(" ", "(________________)", digit));

        // Bottom margin, default 14 blank lines, each taking one tick like any other line.
        int mAddPrintInvoiceBottom = appSettings.getInteger("printInvoiceBottomMargin", 14);
        if(mAddPrintInvoiceBottom > 0){
            for (int loop1 = 0; loop1 < mAddPrintInvoiceBottom; loop1++){
                printInvoice.add(" ");
            }
        }

        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);
        // Initialize the ESC/POS printer
        mEscPos.init_printer();
        mEscPos.select_fontA();
        // Center justification is sent once for the whole invoice. Each line has already been laid
        // out to the digit width by PrintUtils.
        mEscPos.justification_center();

        final Handler handler = new Handler();

        // Line x goes at x·speedPrint ms, so 60 lines at 50 ms finish at 2950 ms. The method
        // returns long before that.
        for(int x=0; x<printInvoice.size(); x++){
            //delay loop adalah matematika, loop pertama harus 0
            final String lineText = printInvoice.get(x);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEscPos.print_line(lineText);
                }
            }, x * speedPrint);
        }
    }

    /**
     * Delivery note with the same header, customer block and margins as printInvoiceOtg, but its
     * table has five columns and no prices, and it ends with three signature boxes. The KETERANGAN
     * column is left blank for every item.
     */
    public void printSuratJalanOtg(){
        int digit = appSettings.getInteger("printDigitInvoice", 86);
        LoginDetail loginDetail = new LoginDetail();
        String LoginJson = appSettings.getString("login_detail", "false");
        if( !LoginJson.equals("false")){
            loginDetail = new LoginDetail(LoginJson);
        }

        Transaction blank = new Transaction();
        String transStr = appSettings.getString("transaction",blank.getString());
        Transaction transaction = new Transaction(transStr);

        LinkedList<String> printInvoice = new LinkedList<String>();
        int mAddPrintInvoice = appSettings.getInteger("printInvoiceTopMargin", 1);
        if(mAddPrintInvoice > 0){
            for (int loop = 0; loop < mAddPrintInvoice; loop++){
                printInvoice.add(" ");
            }
        }
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader1", loginDetail.getStoreName()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader2", loginDetail.getStoreAddress()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader3", loginDetail.getStorePhone()),digit));
        printInvoice.add(PrintUtils.center(appSettings.getString("printHeader4", ""),digit));
        printInvoice.add(" ");
        // The title is the only header difference from the invoice.
        printInvoice.add(PrintUtils.center("SURAT JALAN",digit));
        printInvoice.add(" ");

        printInvoice.add(PrintUtils.lineInfo("Kepada :" , " " , " ", digit));
        printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerRealname() + " " + transaction.getCustomerCompany() , "ID :" , transaction.getUxid(), digit));
        if(TextUtils.isEmpty(transaction.getCustomerPhone())){
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1(), "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }else{
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerPhone() , "Nomor :" , transaction.getNumber(), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress1() , "Tanggal :" , TimeFunc.getDateTime(transaction.getTimestamp()), digit));
            printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress2() , "Terms :" , transaction.getTerms(), digit));
            if(!TextUtils.isEmpty(transaction.getCustomerAddress3())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress3() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress4())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress4() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerAddress5())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerAddress5() , " " , " ", digit));
            }
            if(!TextUtils.isEmpty(transaction.getCustomerEmail())){
                printInvoice.add(PrintUtils.lineInfo(transaction.getCustomerEmail(), " " , " ", digit));
            }
        }

        printInvoice.add(PrintUtils.doubleLine(digit));

        // lineItemSj lays out the five-column delivery table, with no price columns.
        printInvoice.add(PrintUtils.lineItemSj("NO", "NAMA PRODUK", "JML", "UNIT", "KETERANGAN", digit));

        printInvoice.add(PrintUtils.doubleLine(digit));
        LinkedList<Cart> carts = new LinkedList<>();

        try {
            String cartJson = appSettings.getString("carts", "[]");
            JSONArray json = new JSONArray(cartJson);

            carts.clear();
            if(json.length() > 0){
                for(int a=0;a<json.length();a++){
                    String itemStr = json.getString(a);
                    carts.add(new Cart(itemStr));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(carts.size() > 0){
            double grandTot=0;
            String itemName;
            for(int a=0;a<carts.size();a++){
                Cart item = carts.get(a);
                String note = "";
                if(!TextUtils.isEmpty(item.getNote())){
                    note = " ["+item.getNote()+"]";
                }

                // Only the note is appended to the name, not the discount info.
                itemName = item.getProductName() + note;

                printInvoice.add(PrintUtils.lineItemSj(String.valueOf(a+1),
                        itemName,
                        StringFunc.toStrIND(item.getAmount(),2),
                        item.getProductUnit(),
                        " ", digit));
                grandTot = StringFunc.diTambah(grandTot, item.getAmount());
            }

            printInvoice.add(PrintUtils.doubleLine(digit));
            // The summary row reuses the invoice's six-column lineItem and fills only the
            // quantity.
            printInvoice.add(PrintUtils.lineItem(" ",
                    "JUMLAH TOTAL",
                    StringFunc.toStrIND(grandTot, 2),
                    " ",
                    " ",
                    " ", digit));
        }
        printInvoice.add(PrintUtils.doubleLine(digit));
        //Catatan
        boolean isBought = appSettings.getBoolean("iapinvoiceprint",false);
        if(!isBought){
            printInvoice.add(PrintUtils.paragraph("Silahkan membeli Fitur Tambahan Print Invoice untuk menghilangkan teks ini", digit));
        }
        printInvoice.add(PrintUtils.paragraph("Catatan : "+transaction.getNote(),digit));
        printInvoice.add(" ");
        //Catatan
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter("Diterima Oleh", "Dikirim Oleh", "Hormat Kami", digit));
        // Four blank rows leave signature space under the three column titles.
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter(" ", " ", " ", digit));
        printInvoice.add(PrintUtils.lineFooter3ColumnCenter("(________________)", "(________________)", "(________________)", digit));

        // Same bottom margin setting as the invoice, so both documents leave the same feed.
        int mAddPrintInvoiceBottom = appSettings.getInteger("printInvoiceBottomMargin", 14);
        if(mAddPrintInvoiceBottom > 0){
            for (int loop1 = 0; loop1 < mAddPrintInvoiceBottom; loop1++){
                printInvoice.add(" ");
            }
        }

        int speedPrint = appSettings.getInteger("speedPrintOtg", 50);
        // Initialize the ESC/POS printer
        mEscPos.init_printer();
        mEscPos.select_fontA();
        mEscPos.justification_center();

        final Handler handler = new Handler();

        for(int x=0; x<printInvoice.size(); x++){
            //delay loop adalah matematika, loop pertama harus 0
            final String lineText = printInvoice.get(x);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEscPos.print_line(lineText);
                }
            }, x * speedPrint);
        }
    }

    /**
     * Clears isKTPrinterReady, then opens an RFCOMM socket to the saved address and sets the flag
     * only after connect returns. connect blocks until it succeeds or fails. An empty address
     * leaves the printer not ready with no message, so the callers' delayed retry then does
     * nothing.
     */
    private void connectKTPrinter() {
        isKTPrinterReady = false;
        if(mBluetoothKTAdapter == null)
            mBluetoothKTAdapter = BluetoothAdapter.getDefaultAdapter();

        //ADDRESS
        String printerAddress = this.appSettings.getString("printerAddress", "");

        //CONNECT PRINTER
        if(!TextUtils.isEmpty(printerAddress)){
            // Bluetooth is enabled here regardless of the auto-Bluetooth setting, and the connect
            // that follows runs without waiting for the adapter to finish starting.
            if(!mBluetoothKTAdapter.isEnabled()) mBluetoothKTAdapter.enable();

            try {
                // getRemoteDevice needs the saved string to be a valid hardware address.
                mBluetoothKTDevice = mBluetoothKTAdapter.getRemoteDevice(printerAddress);
                                mBluetoothKTSocket = mBluetoothKTDevice.createRfcommSocketToServiceRecord(SPP_UUID_KT);
                mBluetoothKTSocket.connect();
                // Set only after connect returns without an IOException, so a true flag always
                // means an opened socket.
                isKTPrinterReady = true;
            } catch (IOException e) {
                isKTPrinterReady = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps text with the printfont helper using fixed parameters. The P25 paths send its result
     * unchanged.
     */
    private byte[] toByte(String text){
        return BlueBambooPrinter.printfont(text, (byte) 1, (byte) 0x30, (byte) 26, (byte) 0);
    }

    /**
     * Builds a plain-text receipt from the saved data and offers it to any app that accepts text.
     * The header always uses the login's store name, address and phone rather than the header
     * settings. It leaves out the ID, operator and footers, and shares nothing when the cart list
     * is empty. Cash lines appear only when the change is positive.
     */
    public void transactionShare(){
        int charLength = this.appSettings.getInteger("printDigit", 32);
        LoginDetail loginDetail = new LoginDetail();
        String loginDetailStr = this.appSettings.getString("login_detail", "false");
        // "false" means no saved login, and the empty LoginDetail fills the header.
        if(!loginDetailStr.equals("false")) loginDetail = new LoginDetail(loginDetailStr);
        String storeName = loginDetail.getStoreName();
        String storeAddress = loginDetail.getStoreAddress();
        String storePhone = loginDetail.getStorePhone();

        Transaction transaction = new Transaction();
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        //HEADER
        String printStr = PrintUtils.center(storeName, charLength) + "\n";
        printStr+= PrintUtils.center(storeAddress, charLength) + "\n";
        printStr+= PrintUtils.center(storePhone, charLength) + "\n";
        // Only the number is shown; the transaction ID is not part of the shared text.
        printStr+= PrintUtils.leftRight("NOMOR", transaction.getNumber(), charLength) + "\n";

        //SHIPPING CODE
        if(!TextUtils.isEmpty(transaction.getShippingCode()))
            printStr+= PrintUtils.leftRight("Resi", transaction.getShippingCode(), charLength) + "\n";



        printStr+= PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), charLength) + "\n";

        //CUSTOMER
        if(!TextUtils.isEmpty(transaction.getCustomerRealname()))
            printStr+= PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), charLength) + "\n";

        //SUPPLIER
        if(!TextUtils.isEmpty(transaction.getSupplierRealname()))
            printStr+= PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), charLength) + "\n";



        printStr+= PrintUtils.doubleLine(charLength) + "\n";

        LinkedList<Cart> orders = new LinkedList<>();
        try {
            String cartsString = this.appSettings.getString("carts", "[]");
            JSONArray cartsJson = new JSONArray(cartsString);
            orders.clear();
            if(cartsJson.length() > 0){
                for (int cc = 0; cc < cartsJson.length(); cc++){
                    String cartStr = cartsJson.getString(cc);
                    Cart cart = new Cart(cartStr);
                    orders.add(cart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same numbering setting and indent rule as the printed receipts.
        boolean isEnableNoItems = this.appSettings.getBoolean("swEnableCartNumber", false);

        //CARTS
        if(orders.size() > 0){
            double items = 0;
            for (int cc = 0; cc < orders.size(); cc++){
                Cart cart = orders.get(cc);
                String cartNote = "";
                String cartDiscount = "";
                if(!TextUtils.isEmpty(cart.getNote())) cartNote = " " + cart.getNote();
                if(!TextUtils.isEmpty(cart.getDiscountInfo())) cartDiscount = " " + cart.getDiscountInfo();
                String extraStrSpace = "";
                if(isEnableNoItems){
                    if(cc >= 9)
                        extraStrSpace = "    ";
                    else
                        extraStrSpace = "   ";

                    printStr+= String.valueOf(cc + 1) + ". " + cart.getProductName() + cartNote + cartDiscount + "\n";
                }else{
                    printStr+= cart.getProductName() + cartNote + cartDiscount + "\n";
                }
                if((cart.getType().equals("SELL") || cart.getType().equals("RSELL"))){
                    printStr+= PrintUtils.leftRight(extraStrSpace + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice()), StringFunc.toRupiah(cart.getSaleValue()), charLength) + "\n";
                }
                if((cart.getType().equals("BUY") || cart.getType().equals("RBUY")))
                    printStr+= PrintUtils.leftRight(extraStrSpace + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice()), StringFunc.toRupiah(cart.getBaseValue()), charLength) + "\n";

                items = StringFunc.diTambah(items, cart.getAmount());
            }

            //FOOTER ITEMS
            printStr+= PrintUtils.doubleLine(charLength) + "\n";
            printStr+= PrintUtils.leftRight("ITEM", StringFunc.toStrIND(items, 2), charLength) + "\n";
            // The adjustment lines appear only when at least one of tax, shipping or discount is
            // set. TOTAL then shows getValue.
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0){
                printStr+= PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), charLength) + "\n";
                if(transaction.getDiscountValue() > 0)
                    printStr += (transaction.getDiscountValue() < 100 ? PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%", StringFunc.toRupiah(transaction.getDiscountPrice()), charLength) : PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), charLength)) + "\n";
                if(transaction.getTaxPercent() > 0)
                    printStr += PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), charLength) + "\n";
                if(transaction.getShippingCost() > 0)
                    printStr += PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), charLength) + "\n";
            }


            // Without adjustments a single TOTAL line with getTotal is shared; with them, JUMLAH
            // TOTAL follows the adjustments.
            if(transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                printStr += PrintUtils.doubleLine(charLength) + "\n";
                printStr += PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), charLength) + "\n";
            }else{
                printStr += PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), charLength) + "\n";
            }


            // Cash lines need SELL or BUY, a positive payment and positive change. A payment with
            // no change or with a shortfall shares no cash lines.
            if(transaction.getCashPay() > 0 && (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) && transaction.getCashBack() > 0){
                printStr+= PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), charLength) + "\n";
                //CASHBACK or MINCAP
                if(transaction.getCashBack() >= 0)
                    printStr+= PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), charLength) + "\n";
                else
                    printStr+= PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(transaction.getCashBack()), charLength) + "\n";
            }


            printStr+= PrintUtils.doubleLine(charLength) + "\n";


            //FOOTER
            printStr+= PrintUtils.center(" ", charLength) + "\n";

            // The share sheet is the only output; nothing is written to storage.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "NOTA");
            sendIntent.putExtra(Intent.EXTRA_TEXT, printStr);
            mContext.startActivity(Intent.createChooser(sendIntent, "SHARE"));
        }



    }

    /**
     * Writes the workbook to KasirToko/excel/TRANSAKSI_<number>.xls and opens it in a spreadsheet
     * viewer. Exporting the same number again replaces the earlier file. When saving fails,
     * nothing happens beyond the log line written in transactionSaveExcel.
     */
    private void transactionExcel(){
        Transaction transaction = new Transaction();
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        // The file name comes from the transaction number alone.
        String filename = "TRANSAKSI_" + transaction.getNumber() + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        // mkdir creates one level only, so the root folder is made before the excel subfolder. The
        // results are not checked; a missing folder shows up as a failed write.
        if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
        if(!appDir.dir("excel").exists()) appDir.dir("excel").mkdir();

        File path = appDir.dir("excel");
        File file = new File(path, filename);

        if (transactionSaveExcel(file)) {
            Toast.makeText(mContext, "File excel telah disimpan ke " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            // From API 26 the file is shared through the app's FileProvider with a read grant,
            // under the authority "<package>.provider". Older releases get a plain file URI.
            if (Build.VERSION.SDK_INT >= 26) {
                String authority = mContext.getApplicationContext().getPackageName() + ".provider";
                Uri uri = FileProvider.getUriForFile(mContext, authority, file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                // If no app handles the type, the exception is swallowed and the save toast is the
                // only feedback.
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }else{
                Uri uri = Uri.fromFile(file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }

        }
    }

    /**
     * Saves the same workbook as transactionExcel, then opens an email chooser. The message is
     * addressed to the transaction's shipping email, with the file attached by a file URI.
     */
    private void transactionEmailExcel(){
        Transaction transaction = new Transaction();
        String trxString = this.appSettings.getString("transaction", transaction.getString());
        transaction = new Transaction(trxString);

        String filename = "TRANSAKSI_" + transaction.getNumber() + ".xls";

        AppDir appDir = new AppDir("KasirToko");
        if(!appDir.rootDir().exists()) appDir.rootDir().mkdir();
        if(!appDir.dir("excel").exists()) appDir.dir("excel").mkdir();

        File path = appDir.dir("excel");
        File file = new File(path, filename);

        if (transactionSaveExcel(file)) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // This MIME type limits the chooser to apps that register for it.
            emailIntent.setType("vnd.android.cursor.dir/email");
            String to[] = {transaction.getShippingEmail()};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            // The attachment is a raw file URI on every API level, unlike the viewer path, which
            // uses FileProvider from API 26.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TRANSAKSI_" + transaction.getNumber());
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");
            startActivity(Intent.createChooser(emailIntent, "Kirim email..."));
        }
    }

    /**
     * Lays out one sheet with Apache POI. Rows 0 to 4 hold the store header and title. Rows 5 to 9
     * hold the recipient on the left and ID, number, date and terms on the right. Row 10 holds the
     * column headings, and the items start at row 11. After them come the footer rows, one for
     * each amount present, then the signature block and the watermark. Returns true once the
     * workbook is written and false when writing fails.
     */
    public boolean transactionSaveExcel(File file) {
        try {
            LoginDetail loginDetail = new LoginDetail();
            // "false" marks no saved login, and the empty LoginDetail supplies blank store fields.
            String loginDetailString = appSettings.getString("login_detail", "false");
            if (!loginDetailString.equals("false")) {
                loginDetail = new LoginDetail(loginDetailString);
            }

            /**
             * VARS OF TRANSACTION
             */
            Transaction transactionDefault = new Transaction();
            String transactionData = appSettings.getString("transaction", transactionDefault.getString());
            Transaction transaction = new Transaction(transactionData);

            // HSSF writes the older binary .xls format, matching the file extension.
            Workbook wb = new HSSFWorkbook();
            // cs1 is a filled, bordered style for the KETERANGAN heading. csheader is the same
            // style with centered text, used for the other headings.
            CellStyle cs1 = wb.createCellStyle();
            cs1.setFillForegroundColor((short) 50);
            cs1.setFillPattern(CellStyle.SOLID_FOREGROUND);
            cs1.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            cs1.setBorderTop(CellStyle.BORDER_MEDIUM);
            cs1.setBorderRight(CellStyle.BORDER_MEDIUM);
            cs1.setBorderBottom(CellStyle.BORDER_MEDIUM);
            cs1.setBorderLeft(CellStyle.BORDER_MEDIUM);
            CellStyle csheader = wb.createCellStyle();
            csheader.setFillForegroundColor((short) 50);
            csheader.setFillPattern(CellStyle.SOLID_FOREGROUND);
            csheader.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            csheader.setAlignment(CellStyle.ALIGN_CENTER);
            csheader.setBorderTop(CellStyle.BORDER_MEDIUM);
            csheader.setBorderRight(CellStyle.BORDER_MEDIUM);
            csheader.setBorderBottom(CellStyle.BORDER_MEDIUM);
            csheader.setBorderLeft(CellStyle.BORDER_MEDIUM);
            // Plain centered, left and right styles for the unbordered header area.
            CellStyle cscenter = wb.createCellStyle();
            cscenter.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            cscenter.setAlignment(CellStyle.ALIGN_CENTER);
            CellStyle csleft = wb.createCellStyle();
            csleft.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            csleft.setAlignment(CellStyle.ALIGN_LEFT);
            CellStyle csright = wb.createCellStyle();
            csright.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            csright.setAlignment(CellStyle.ALIGN_RIGHT);

            // One sheet, named TRANSAKSI, holds the whole document.
            Sheet sheet1 = wb.createSheet("TRANSAKSI");

            // row pertama
            Row rowHeadline = sheet1.createRow((short) 0);
            Cell cellHeadline = rowHeadline.createCell((short) 0);
            cellHeadline.setCellValue(loginDetail.getStoreName());
            cellHeadline.setCellStyle(cscenter);
            // Rows 0 to 4 each merge columns 0 to 5, so their centered text spans the full table
            // width.
            sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, 5));

            Row rowAddress = sheet1.createRow((short) 1);
            Cell cellAddress = rowAddress.createCell((short) 0);
            cellAddress.setCellValue(loginDetail.getStoreAddress());
            cellAddress.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(1, 1, 0, 5));

            Row rowCp = sheet1.createRow((short) 2);
            Cell cellCp = rowCp.createCell((short) 0);
            cellCp.setCellValue(loginDetail.getStorePhone());
            cellCp.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(2, 2, 0, 5));

            Row rowSpace0 = sheet1.createRow((short) 3);
            Cell cellSpace0 = rowSpace0.createCell((short) 0);
            cellSpace0.setCellValue(" ");
            cellSpace0.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(3, 3, 0, 5));

            Row rowInvoice = sheet1.createRow((short) 4);
            Cell cellInvoice = rowInvoice.createCell((short) 0);
            // SELL gives INVOICE, BUY gives PURCHASE ORDER and both return types give SURAT RETUR.
            // Any other type leaves the title cell empty.
            if (transaction.getType().equals("SELL")) cellInvoice.setCellValue("INVOICE");
            if (transaction.getType().equals("BUY")) cellInvoice.setCellValue("PURCHASE ORDER");
            if (transaction.getType().equals("RSELL") || transaction.getType().equals("RBUY"))
                cellInvoice.setCellValue("SURAT RETUR");
            cellInvoice.setCellStyle(cscenter);
            sheet1.addMergedRegion(new CellRangeAddress(4, 4, 0, 5));

            Row rowSpace = sheet1.createRow((short) 5);
            Cell cellCostumer = rowSpace.createCell((short) 0);
            // SELL, BUY and RBUY get "Kepada :". RSELL and any other type get "Alamat".
            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY") || transaction.getType().equals("RBUY"))
                cellCostumer.setCellValue("Kepada :");
            else cellCostumer.setCellValue("Alamat");
            cellCostumer.setCellStyle(csleft);
            Cell cellCostumerId = rowSpace.createCell((short) 4);
            cellCostumerId.setCellValue("ID");
            cellCostumerId.setCellStyle(csright);
            Cell cellCostumerIdVal = rowSpace.createCell((short) 5);
            cellCostumerIdVal.setCellValue(transaction.getUxid());
            cellCostumerIdVal.setCellStyle(csright);
            // The left block merges columns 0 to 2. Column 3 stays empty, and columns 4 and 5 hold
            // the label and its value.
            sheet1.addMergedRegion(new CellRangeAddress(5, 5, 0, 2));

            Row rowCostumer = sheet1.createRow((short) 6);
            Cell cellCostumerName = rowCostumer.createCell((short) 0);
            // The recipient block uses the shipping fields, while the OTG invoice uses the
            // customer fields.
            cellCostumerName.setCellValue(transaction.getShippingRealname() + " " + transaction.getShippingCompany());
            cellCostumerName.setCellStyle(csleft);
            Cell cellNumber = rowCostumer.createCell((short) 4);
            cellNumber.setCellValue("Nomor");
            cellNumber.setCellStyle(csright);
            Cell cellNumberVal = rowCostumer.createCell((short) 5);
            cellNumberVal.setCellValue(transaction.getNumber());
            cellNumberVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(6, 6, 0, 2));

            Row rowCostumerPhone = sheet1.createRow((short) 7);
            Cell cellShippingAddress1 = rowCostumerPhone.createCell((short) 0);
            cellShippingAddress1.setCellValue(transaction.getShippingAddress1());
            cellShippingAddress1.setCellStyle(csleft);
            Cell cellDate = rowCostumerPhone.createCell((short) 4);
            cellDate.setCellValue("Tanggal");
            cellDate.setCellStyle(csright);
            Cell cellDateVal = rowCostumerPhone.createCell((short) 5);
            // Date only, through TimeFunc.getDate, where the printed documents use date and time.
            cellDateVal.setCellValue(TimeFunc.getDate(transaction.getTimestamp()));
            cellDateVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(7, 7, 0, 2));

            Row rowShippingAddress2 = sheet1.createRow((short) 8);
            Cell cellShippingAddress2 = rowShippingAddress2.createCell((short) 0);
            cellShippingAddress2.setCellValue(transaction.getShippingAddress2());
            cellShippingAddress2.setCellStyle(csleft);
            Cell cellTerm = rowShippingAddress2.createCell((short) 4);
            cellTerm.setCellValue("Terms");
            cellTerm.setCellStyle(csright);
            Cell cellTermVal = rowShippingAddress2.createCell((short) 5);
            cellTermVal.setCellValue(transaction.getTerms());
            cellTermVal.setCellStyle(csright);
            sheet1.addMergedRegion(new CellRangeAddress(8, 8, 0, 2));

            Row rowShippingAddress3 = sheet1.createRow((short) 9);
            Cell cellShippingAddress3 = rowShippingAddress3.createCell((short) 0);
            cellShippingAddress3.setCellValue(transaction.getShippingAddress3());
            cellShippingAddress3.setCellStyle(csleft);
            sheet1.addMergedRegion(new CellRangeAddress(9, 9, 0, 2));

            Row rowHeader = sheet1.createRow((short) 10);
            Cell cellItemNumber = rowHeader.createCell((short) 0);
            cellItemNumber.setCellValue("NO");
            cellItemNumber.setCellStyle(csheader);
            Cell cellItemCode = rowHeader.createCell((short) 1);
            cellItemCode.setCellValue("KODE");
            cellItemCode.setCellStyle(csheader);
            Cell cellItemName = rowHeader.createCell((short) 2);
            cellItemName.setCellValue("KETERANGAN");
            cellItemName.setCellStyle(cs1);
            Cell cellItemAmount = rowHeader.createCell((short) 3);
            cellItemAmount.setCellValue("JML");
            cellItemAmount.setCellStyle(csheader);
            Cell cellItemPrice = rowHeader.createCell((short) 4);
            cellItemPrice.setCellValue("HARGA");
            cellItemPrice.setCellStyle(csheader);
            Cell cellItemValue = rowHeader.createCell((short) 5);
            cellItemValue.setCellValue("TOTAL");
            cellItemValue.setCellStyle(csheader);

            // Bordered styles for item and footer cells: plain, centered and right-aligned.
            CellStyle cselemen = wb.createCellStyle();
            cselemen.setBorderTop(CellStyle.BORDER_MEDIUM);
            cselemen.setBorderRight(CellStyle.BORDER_MEDIUM);
            cselemen.setBorderBottom(CellStyle.BORDER_MEDIUM);
            cselemen.setBorderLeft(CellStyle.BORDER_MEDIUM);
            CellStyle cselemenright = wb.createCellStyle();
            cselemenright.setAlignment(CellStyle.ALIGN_CENTER);
            cselemenright.setBorderTop(CellStyle.BORDER_MEDIUM);
            cselemenright.setBorderRight(CellStyle.BORDER_MEDIUM);
            cselemenright.setBorderBottom(CellStyle.BORDER_MEDIUM);
            cselemenright.setBorderLeft(CellStyle.BORDER_MEDIUM);
            CellStyle cselemenright2 = wb.createCellStyle();
            cselemenright2.setAlignment(CellStyle.ALIGN_RIGHT);
            cselemenright2.setBorderTop(CellStyle.BORDER_MEDIUM);
            cselemenright2.setBorderRight(CellStyle.BORDER_MEDIUM);
            cselemenright2.setBorderBottom(CellStyle.BORDER_MEDIUM);
            cselemenright2.setBorderLeft(CellStyle.BORDER_MEDIUM);

            // ITEM
            int iteration = 1;
            // total_rows is the first item row. paging counts the item rows written, so total_rows
            // + paging is always the next free row below the items.
            int total_rows = 11;
            int paging = 0;
            double total = 0;
            LinkedList<Cart> carts = new LinkedList<>();

            try {
                String cartsJson = appSettings.getString("carts", "[]");
                JSONArray jsonArray = new JSONArray(cartsJson);
                carts.clear();
                if (jsonArray.length() > 0) {
                    for (int jArr = 0; jArr < jsonArray.length(); jArr++) {
                        String cartJson = jsonArray.getString(jArr);
                        carts.add(new Cart(cartJson));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (carts.size() > 0) {
                for (int jj = 0; jj < carts.size(); jj++) {
                    Cart cart = carts.get(jj);

                    // The row index is an int sum, because the short cast applies to 11 alone.
                    Row rowItem = sheet1.createRow((short) 11 + paging);
                    Cell cellItemNumberVal = rowItem.createCell((short) 0);
                    // iteration is the 1-based item number, written as a numeric cell.
                    cellItemNumberVal.setCellValue(iteration);
                    cellItemNumberVal.setCellStyle(cselemenright);
                    Cell cellItemCodeVal = rowItem.createCell((short) 1);
                    cellItemCodeVal.setCellValue(cart.getProductCode());
                    cellItemCodeVal.setCellStyle(cselemenright);
                    String countVolume = "";
                    if (!TextUtils.isEmpty(cart.getNote())) countVolume += " " + cart.getNote();
                    String countDisc = "";
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) countDisc += " " + cart.getDiscountInfo();

                    Cell cellItemNameVal = rowItem.createCell((short) 2);
                    cellItemNameVal.setCellValue(cart.getProductName() + countVolume + countDisc);
                    cellItemNameVal.setCellStyle(cselemen);
                    Cell cellItemAmountVal = rowItem.createCell((short) 3);
                    cellItemAmountVal.setCellValue(StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit());
                    cellItemAmountVal.setCellStyle(cselemenright);
                    Cell cellItemPriceVal = rowItem.createCell((short) 4);
                    // Price and total are numeric cells. A type other than the four known ones
                    // leaves them blank but still styled.
                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                        cellItemPriceVal.setCellValue(cart.getProductSalePrice());
                    if (cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                        cellItemPriceVal.setCellValue(cart.getProductBasePrice());
                    cellItemPriceVal.setCellStyle(cselemenright2);
                    Cell cellItemValueVal = rowItem.createCell((short) 5);
                    if (cart.getType().equals("SELL") || cart.getType().equals("RSELL"))
                        cellItemValueVal.setCellValue(cart.getSaleValue());
                    if (cart.getType().equals("BUY") || cart.getType().equals("RBUY"))
                        cellItemValueVal.setCellValue(cart.getBaseValue());
                    cellItemValueVal.setCellStyle(cselemenright2);

                    paging++;
                    iteration++;

                    total = StringFunc.diTambah(total, cart.getAmount());
                }
            }

            // no_footer_row_after1 is the offset of the next footer row below the items; each
            // footer block writes at total_rows + paging + offset and then adds one. With 3 items,
            // a discount, tax, a cash payment and change of zero or more: items at rows 11 to 13,
            // JUMLAH at 14, discount 15, tax 16, JUMLAH TOTAL 17, Pembayaran 18, Kembali 19. The
            // offset ends at 6.
            int no_footer_row_after1 = 0;
            // Without any adjustment a single JUMLAH TOTAL row holds getTotal. Otherwise a JUMLAH
            // row holds getValue, and a JUMLAH TOTAL row with getTotal follows the adjustment
            // rows.
            if (!(transaction.getTaxPercent() > 0) && !(transaction.getShippingCost() > 0) && !(transaction.getDiscountValue() > 0)) {
                Row rowFooter1 = sheet1.createRow((short) total_rows + paging);
                Cell cellFooter1Desc = rowFooter1.createCell((short) 0);
                cellFooter1Desc.setCellValue("JUMLAH TOTAL");
                cellFooter1Desc.setCellStyle(cselemenright2);
                Cell cellFooter1Volume = rowFooter1.createCell((short) 1);
                cellFooter1Volume.setCellValue("");
                cellFooter1Volume.setCellStyle(cselemenright2);
                Cell cellFooter1Nama = rowFooter1.createCell((short) 2);
                cellFooter1Nama.setCellValue("");
                cellFooter1Nama.setCellStyle(cselemenright2);
                Cell cellFooter1Jumlah = rowFooter1.createCell((short) 3);
                cellFooter1Jumlah.setCellValue("");
                cellFooter1Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter1Harga = rowFooter1.createCell((short) 4);
                cellFooter1Harga.setCellValue("");
                cellFooter1Harga.setCellStyle(cselemenright2);
                // The label spans columns 0 to 4, leaving the amount alone in column 5.
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging, total_rows + paging, 0, 4));
                Cell cellFooter1Value = rowFooter1.createCell((short) 5);
                cellFooter1Value.setCellValue(transaction.getTotal());
                cellFooter1Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = 1;
            } else {
                Row rowFooter1 = sheet1.createRow((short) total_rows + paging);
                Cell cellFooter1Desc = rowFooter1.createCell((short) 0);
                cellFooter1Desc.setCellValue("JUMLAH");
                cellFooter1Desc.setCellStyle(cselemenright2);
                Cell cellFooter1Volume = rowFooter1.createCell((short) 1);
                cellFooter1Volume.setCellValue("");
                cellFooter1Volume.setCellStyle(cselemenright2);
                Cell cellFooter1Nama = rowFooter1.createCell((short) 2);
                cellFooter1Nama.setCellValue("");
                cellFooter1Nama.setCellStyle(cselemenright2);
                Cell cellFooter1Jumlah = rowFooter1.createCell((short) 3);
                cellFooter1Jumlah.setCellValue("");
                cellFooter1Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter1Harga = rowFooter1.createCell((short) 4);
                cellFooter1Harga.setCellValue("");
                cellFooter1Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging, total_rows + paging, 0, 4));
                Cell cellFooter1Value = rowFooter1.createCell((short) 5);
                cellFooter1Value.setCellValue(transaction.getValue());
                cellFooter1Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = 1;
            }

            // Adjustment rows leave column 0 empty and merge columns 1 to 4 for the label. The
            // order is discount, tax, shipping.
            if (transaction.getDiscountValue() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                // Same percent-or-amount rule as the receipts, with 100 as the boundary.
                if (transaction.getDiscountValue() < 100)
                    cellFooter2Volume.setCellValue("Diskon " + StringFunc.toStrIND(transaction.getDiscountValue()) + "%");
                else cellFooter2Volume.setCellValue("Diskon ");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getDiscountPrice());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            if (transaction.getTaxPercent() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("Pajak " + StringFunc.toStrIND(transaction.getTaxPercent()) + "%");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getTaxValue());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            if (transaction.getShippingCost() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("Biaya Pengiriman");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 1, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getShippingCost());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }


            if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                Row rowFooter2 = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Desc = rowFooter2.createCell((short) 0);
                cellFooter2Desc.setCellValue("JUMLAH TOTAL");
                cellFooter2Desc.setCellStyle(cselemenright2);
                Cell cellFooter2Volume = rowFooter2.createCell((short) 1);
                cellFooter2Volume.setCellValue("");
                cellFooter2Volume.setCellStyle(cselemenright2);
                Cell cellFooter2Nama = rowFooter2.createCell((short) 2);
                cellFooter2Nama.setCellValue("");
                cellFooter2Nama.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlah = rowFooter2.createCell((short) 3);
                cellFooter2Jumlah.setCellValue("");
                cellFooter2Jumlah.setCellStyle(cselemenright2);
                Cell cellFooter2Harga = rowFooter2.createCell((short) 4);
                cellFooter2Harga.setCellValue("");
                cellFooter2Harga.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                Cell cellFooter2Value = rowFooter2.createCell((short) 5);
                cellFooter2Value.setCellValue(transaction.getTotal());
                cellFooter2Value.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;
            }

            // The payment row needs a positive cash payment. The transaction type is not checked.
            if (transaction.getCashPay() > 0) {
                Row rowFooter2pay = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                Cell cellFooter2Descpay = rowFooter2pay.createCell((short) 0);
                cellFooter2Descpay.setCellValue("Pembayaran");
                cellFooter2Descpay.setCellStyle(cselemenright2);
                Cell cellFooter2Volumepay = rowFooter2pay.createCell((short) 1);
                cellFooter2Volumepay.setCellValue("");
                cellFooter2Volumepay.setCellStyle(cselemenright2);
                Cell cellFooter2Namapay = rowFooter2pay.createCell((short) 2);
                cellFooter2Namapay.setCellValue("");
                cellFooter2Namapay.setCellStyle(cselemenright2);
                Cell cellFooter2Jumlahpay = rowFooter2pay.createCell((short) 3);
                cellFooter2Jumlahpay.setCellValue("");
                cellFooter2Jumlahpay.setCellStyle(cselemenright2);
                Cell cellFooter2Hargapay = rowFooter2pay.createCell((short) 4);
                cellFooter2Hargapay.setCellValue("");
                cellFooter2Hargapay.setCellStyle(cselemenright2);
                sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                Cell cellFooter2Valuepay = rowFooter2pay.createCell((short) 5);
                cellFooter2Valuepay.setCellValue(transaction.getCashPay());
                cellFooter2Valuepay.setCellStyle(cselemenright2);
                no_footer_row_after1 = no_footer_row_after1 + 1;

                if (transaction.getCashPay() > 0) {
                    // Change of zero or more gives a Kembali row. A negative value gives
                    // Kekurangan Pembayaran, written as a positive number.
                    if (transaction.getCashBack() >= 0) {
                        Row rowFooter2Rem = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                        Cell cellFooter2DescRem = rowFooter2Rem.createCell((short) 0);
                        cellFooter2DescRem.setCellValue("Kembali");
                        cellFooter2DescRem.setCellStyle(cselemenright2);
                        Cell cellFooter2VolumeRem = rowFooter2Rem.createCell((short) 1);
                        cellFooter2VolumeRem.setCellValue("");
                        cellFooter2VolumeRem.setCellStyle(cselemenright2);
                        Cell cellFooter2NamaRem = rowFooter2Rem.createCell((short) 2);
                        cellFooter2NamaRem.setCellValue("");
                        cellFooter2NamaRem.setCellStyle(cselemenright2);
                        Cell cellFooter2JumlahRem = rowFooter2Rem.createCell((short) 3);
                        cellFooter2JumlahRem.setCellValue("");
                        cellFooter2JumlahRem.setCellStyle(cselemenright2);
                        Cell cellFooter2HargaRem = rowFooter2Rem.createCell((short) 4);
                        cellFooter2HargaRem.setCellValue("");
                        cellFooter2HargaRem.setCellStyle(cselemenright2);
                        sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                        Cell cellFooter2ValueRem = rowFooter2Rem.createCell((short) 5);
                        cellFooter2ValueRem.setCellValue(transaction.getCashBack());
                        cellFooter2ValueRem.setCellStyle(cselemenright2);
                        no_footer_row_after1 = no_footer_row_after1 + 1;
                    } else {
                        Row rowFooter2Rem = sheet1.createRow((short) total_rows + paging + no_footer_row_after1);
                        Cell cellFooter2DescRem = rowFooter2Rem.createCell((short) 0);
                        cellFooter2DescRem.setCellValue("Kekurangan Pembayaran");
                        cellFooter2DescRem.setCellStyle(cselemenright2);
                        Cell cellFooter2VolumeRem = rowFooter2Rem.createCell((short) 1);
                        cellFooter2VolumeRem.setCellValue("");
                        cellFooter2VolumeRem.setCellStyle(cselemenright2);
                        Cell cellFooter2NamaRem = rowFooter2Rem.createCell((short) 2);
                        cellFooter2NamaRem.setCellValue("");
                        cellFooter2NamaRem.setCellStyle(cselemenright2);
                        Cell cellFooter2JumlahRem = rowFooter2Rem.createCell((short) 3);
                        cellFooter2JumlahRem.setCellValue("");
                        cellFooter2JumlahRem.setCellStyle(cselemenright2);
                        Cell cellFooter2HargaRem = rowFooter2Rem.createCell((short) 4);
                        cellFooter2HargaRem.setCellValue("");
                        cellFooter2HargaRem.setCellStyle(cselemenright2);
                        sheet1.addMergedRegion(new CellRangeAddress(total_rows + paging + no_footer_row_after1, total_rows + paging + no_footer_row_after1, 0, 4));
                        Cell cellFooter2ValueRem = rowFooter2Rem.createCell((short) 5);
                        cellFooter2ValueRem.setCellValue(transaction.getCashBack() * -1);
                        cellFooter2ValueRem.setCellStyle(cselemenright2);
                        no_footer_row_after1 = no_footer_row_after1 + 1;
                    }
                }
            }

            // The signature block starts one empty row below the footer. In the example above,
            // last_rows = 11 + 3 + 6 + 1 = 21: "Hormat kami," at 21, the owner's name at 26, a
            // blank row at 27 and the watermark at 28.
            int last_rows = total_rows + paging + no_footer_row_after1 + 1;
            // For types without a signature block, the watermark goes one row below last_rows.
            int last_rows_remove_wm = last_rows;

            // Only SELL, BUY and RBUY get the signature block. It leaves four empty rows for a
            // signature between the greeting and the owner's name.
            if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY") || transaction.getType().equals("RBUY")) {
                Row rowRegard = sheet1.createRow((short) last_rows);
                Cell cellRegard = rowRegard.createCell((short) 5);
                cellRegard.setCellValue("Hormat kami,");
                cellRegard.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows, last_rows, 4, 5));

                Row rowOwner = sheet1.createRow((short) last_rows + 5);
                Cell cellOwner = rowOwner.createCell((short) 5);
                cellOwner.setCellValue(loginDetail.getStoreOwner());
                cellOwner.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows + 5, last_rows + 5, 4, 5));

                Row rowAdmin = sheet1.createRow((short) last_rows + 6);
                Cell cellAdmin = rowAdmin.createCell((short) 5);
                cellAdmin.setCellValue("");
                cellAdmin.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows + 6, last_rows + 6, 4, 5));
                last_rows_remove_wm = last_rows + 6;
            }

            // The watermark row is skipped once the "iapremovewatermark" purchase flag is set.
            if (!appSettings.getBoolean("iapremovewatermark", false)) {
                Row rowCopyright = sheet1.createRow((short) last_rows_remove_wm + 1);
                Cell cellCopyright = rowCopyright.createCell((short) 0);
                cellCopyright.setCellValue("powered by Kasir Toko Portable");
                cellCopyright.setCellStyle(cscenter);
                sheet1.addMergedRegion(new CellRangeAddress(last_rows_remove_wm + 1, last_rows_remove_wm + 1, 0, 5));
            }

            // Widths are in 1/256 of a character, so 2500 is about 10 characters and 7500 about
            // 29.
            sheet1.setColumnWidth(0, 2500);
            sheet1.setColumnWidth(1, 5000);
            sheet1.setColumnWidth(2, 7500);
            sheet1.setColumnWidth(3, 2500);
            sheet1.setColumnWidth(4, 5000);
            sheet1.setColumnWidth(5, 5000);

            FileOutputStream fos = null;
            // A write failure is logged and leads to false; a file that was partly written stays
            // on disk.
            try {
                fos = new FileOutputStream(file);
                wb.write(fos);
                Log.w("FileUtils", "Writing file " + file.getName());
                // The finally block still closes the stream before this true reaches the caller.
                return true;
            } catch (IOException e) {
                Log.w("FileUtils", "Error writing " + file.getName(), e);
            } catch (Exception e) {
                Log.w("FileUtils", "Failed to save file", e);
            } finally {
                // A failed close is ignored, because the write outcome is already decided.
                try {
                    if (null != fos) fos.close();
                } catch (Exception e) {
                }
            }
            return false;
        } catch (Throwable thrown) {
            // Anything thrown outside the inner write block leaves unchanged and unchecked through
            // rethrow$. It is written as a throw statement because rethrow$ never returns.
            throw rethrow$(thrown);
        }
    }


    /**
     * Parses the saved transaction and carts, has PdfCreator write
     * KasirToko/pdf/TRANSAKSI_<number>.pdf, and opens it in a PDF viewer. Folders, URI sharing and
     * the no-viewer case work as in transactionExcel.
     */
    private void transactionPdf(){
        Transaction tmpTrx = new Transaction();

        String sTrx = appSettings.getString("transaction", tmpTrx.getString());
        final Transaction transaction = new Transaction(sTrx);

        // A malformed cart array keeps the items parsed before the error and still produces a PDF.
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
        // Root first, then the pdf subfolder, because mkdir creates a single level.
        if(!appDir.rootDir().exists()){
            appDir.rootDir().mkdir();
        }
        if(!appDir.dir("pdf").exists()){
            appDir.dir("pdf").mkdir();
        }

        File root = appDir.dir("pdf");

        File fileTmp = new File(root,fileTitlePdf);

        // The PDF is opened only when PdfCreator reports success. Otherwise the method ends
        // without a message.
        boolean lanjut = transactionSavePdf(transaction,carts,fileTmp);
        if(lanjut){
            Toast.makeText(mContext,"File pdf telah disimpan ke "+fileTmp.getAbsolutePath(),Toast.LENGTH_LONG).show();

            // From API 26 the viewer gets a FileProvider URI with a read grant; older releases get
            // a file URI.
            if (Build.VERSION.SDK_INT >= 26) {
                Uri uriTmp = FileProvider.getUriForFile(
                        mContext,
                        mContext.getApplicationContext().getPackageName() + ".provider",
                        fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriTmp, "application/pdf");

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            } else {
                Uri uri = Uri.fromFile(fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/pdf");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            }

        }
    }
    /**
     * Same file as transactionPdf, sent by email to the shipping address instead of being opened.
     */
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
        if(lanjut){

            Intent email = new Intent(Intent.ACTION_SEND);

            email.setType("vnd.android.cursor.dir/email");

            email.putExtra(Intent.EXTRA_EMAIL,  new String[] { transaction.getShippingEmail() });

            // Attached through a raw file URI on every API level.
            email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fileTmp.getAbsolutePath()));

            email.putExtra(Intent.EXTRA_SUBJECT, "TRANSAKSI_"+transaction.getNumber());

            email.putExtra(Intent.EXTRA_TEXT, "Detail transaksi ada pada attachment");

            startActivity(Intent.createChooser(email, "Kirim email..."));

        }
    }
    /**
     * Delegates layout and writing to PdfCreator. The boolean it returns decides whether the
     * caller opens or mails the file.
     */
    private boolean transactionSavePdf(final Transaction transaction,final LinkedList<Cart> carts,File fileTmp){
        final PdfCreator pdfCreator = new PdfCreator(mContext);
        return  pdfCreator.transactionSave(transaction,carts,fileTmp.getAbsolutePath());

    }

    /**
     * Offer document written to KasirToko/pdf/PENAWARAN_P<number>.pdf with PdfCreator's offer
     * layout, then opened like the transaction PDF. penawaranEmailPdf names its file
     * PENAWARAN_<number>.pdf, so the two produce separate files.
     */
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

        // The offer uses transactionPenawaranSave rather than transactionSave, with the same
        // transaction and carts.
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
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriTmp, "application/pdf");

                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            } else {
                Uri uri = Uri.fromFile(fileTmp);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setDataAndType(uri, "application/pdf");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No Activity found to handle Intent
                }
            }

        }
    }
    /**
     * Writes PENAWARAN_<number>.pdf in the same folder and mails it to the transaction's shipping
     * email.
     */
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
     * Same delegation as transactionSavePdf, with the offer layout.
     */
    private boolean penawaranSavePdf(final Transaction transaction,final LinkedList<Cart> carts,File fileTmp){
        final PdfCreator pdfCreator = new PdfCreator(mContext);
        return  pdfCreator.transactionPenawaranSave(transaction,carts,fileTmp.getAbsolutePath());

    }


    /**
     * Runs on every return to this screen, including right after onCreate. A pending "exit" flag
     * is cleared before exitApplication, so the next launch does not exit again. Otherwise a saved
     * login with permissions granted sends the user straight on to PosActivity, so coming back
     * here while logged in reopens the POS screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // appSettings is null only for an instance that finished early in onCreate.
        if(appSettings!=null) {
            boolean isExit = appSettings.getBoolean("exit", false);
            if (isExit) {
                appSettings.saveBoolean("exit", false);
                exitApplication();
            } else {
                String sUserLogin = appSettings.getString("login_detail", "false");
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

    /**
     * The first back press, with repeat count 0, opens the quit dialog and consumes the key.
     * Repeats of a held key and all other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialogQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Asks before exiting. No does nothing and leaves the screen as it is.
     */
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
    /**
     * Releases what this screen owns, then finishes after one second. AKSES_PC is set false before
     * serverOpen, which sends serverOpen down its stop branch: server stopped, notification
     * removed, server_status false. Bluetooth is switched off only when auto-Bluetooth is allowed,
     * the same setting under which initPrinter may switch it on.
     */
    private void exitApplication(){

        if(udp!=null){
            udp.close();
        }
        if(myHandler!=null){
            // Drops the pending work queued on myHandler. Handlers created elsewhere in this class
            // keep their queued lines.
            myHandler.removeCallbacksAndMessages(null);
        }

        if(appSettings!=null) {
            appSettings.saveString("chat_room_uxid_active", "");
            // With PC access off, the serverOpen call below goes down its stop branch.
            appSettings.saveBoolean("AKSES_PC", false);
        }

        serverOpen(mContext,false);

        if(appMessageReceiver!=null) {
            appMessageReceiver.close();
        }

        if(mBtAdapter != null) {
            if (mBtAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBtAdapter.disable();
            }
        }

        if(this.mBluetoothKTAdapter != null) {
            // Close failures are ignored. Since stream and socket share one try, a failure on the
            // stream also skips closing the socket.
            try {
                mOutputKTStream.close();
                mBluetoothKTSocket.close();
            } catch (Exception e) {
            }
            if (this.mBluetoothKTAdapter != null && this.mBluetoothKTAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
                mBluetoothKTAdapter.disable();
            }
        }

        // The wake lock is released before the delayed finish.
        keepScreen(false);

        // give pending work a moment before closing the activity
        new Handler().postDelayed(new Runnable() {
            // finish runs 1000 ms later on a new handler, which the queue clearing above does not
            // affect.
            @Override
            public void run() {
                finish();
            }
        }, 1000);

    }
    /**
     * true acquires a partial wake lock and sets FLAG_KEEP_SCREEN_ON on the window. The lock is
     * created once and held without a timeout until keepScreen(false). The isHeld checks keep
     * acquire and release paired, because wake locks count acquisitions by default, so repeated
     * calls with the same argument change nothing.
     */
    public void keepScreen(boolean set) {
        if(set) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            // The tag names this lock in system diagnostics.
            if(wakeLock == null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KTP:WakeLock");
            if(!wakeLock.isHeld()) wakeLock.acquire();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Passing false releases the wake lock if held and clears the keep-screen-on flag.
            if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //cek permission SDK baru
    public static boolean checkPermission(final Context context, final String permission) {
        // PermissionChecker also takes app-ops into account, which ContextCompat's plain check
        // does not.
        return PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static boolean areExplicitPermissionsRequired() {
        // Runtime permissions exist from API 23. Below that, isPermissionGranted returns true
        // without checking anything.
        return Build.VERSION.SDK_INT >= 23;
    }
    /**
     * Requests each missing permission in its own call with its own request code, issued one after
     * another. Location asks only for the fine permission, and only when neither fine nor coarse
     * is granted. The result is read back by isPermissionGranted on the next click.
     */
    public void openPermission() {
        if (!checkPermission(mContext, WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { WRITE_EXTERNAL_STORAGE },
                    PERMISSION_REQUEST_STORAGE);
        }
        if (!checkPermission(mContext, CAMERA)) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { CAMERA },
                    PERMISSION_REQUEST_CAMERA);
        }
        if (!checkPermission(mContext, READ_CONTACTS)) {
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] { READ_CONTACTS },
                    PERMISSION_REQUEST_CONTACTS);
        }
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{ ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_LOCATION);
        }
    }
    /**
     * From API 23, true only when storage write, contacts, camera and at least one of fine or
     * coarse location are all granted. This one check gates login, the exports, the logo and the
     * server.
     */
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
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                storagePermission = false;
            }
            // The variable covers all four checks, not just storage.
            return storagePermission;
        }else{
            return true;
        }
    }

    /**
     * First asks ConnectivityManager whether the active network is Wi-Fi. If not, it scans
     * interfaces whose name contains "wlan" for a non-loopback IPv4 address, so a wlan interface
     * with an address counts even when the active network is of another type. A SocketException
     * ends the scan with the answer found so far.
     */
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
                            // A 4-byte address is IPv4. IPv6 addresses on the same interface are
                            // skipped.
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

    /**
     * True when an active network exists and is connected or connecting, whatever its type.
     */
    private boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Unregisters the USB receiver. The IllegalArgumentException it raises when it was never
     * registered, because auto-OTG was off or the instance finished early, is ignored. Then it
     * closes the USB port, the message receiver and the Bluetooth connection the same way
     * exitApplication does, and resets "exit". It does not close the UDP listener or stop the HTTP
     * server.
     */
    @Override
    protected void onDestroy() {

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
            // Clears the exit flag so a later launch does not close right away in onResume.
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

        // keepScreen(false) is safe with no lock, since both the null and the isHeld case are
        // checked.
        keepScreen(false);

        super.onDestroy();
    }

    /**
     * Connects only the first device that mUsbPort reports. An empty list leaves
     * otgPrinterConnected as the caller set it, false on every current path.
     */
    public void searchOtgDevices() {

        LinkedList<OtgDevice> otgDevices = mUsbPort.getOtgDevices();
        if(otgDevices.size()>0){
            connectOtgDevice(otgDevices.get(0));
        }
    }

    /**
     * Returns quietly when the port finds no matching UsbDevice. Without permission it asks for it
     * and still tries to connect. When the user grants later, mUsbReceiver runs the search again,
     * which retries the connect. Any exception is swallowed and leaves otgPrinterConnected
     * unchanged.
     */
    public void connectOtgDevice(OtgDevice device) {

        UsbDevice usbDevice = mUsbPort.searchDevice(device);
        if(usbDevice==null){
            return;
        }
        try {

            if (!mUsbManager.hasPermission(usbDevice)){
                otgPrinterConnected = false;
                mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            }

            // The connect attempt runs even right after a permission request, when the user has
            // not answered yet.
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


    /**
     * Reads KasirToko/logo_struk.png from external storage, scales it to at most 384 pixels wide
     * with getResizedBitmap, and hands it to BitmapConvertor under the name "logo_struk". Without
     * permissions or without the file, nothing happens.
     */
    private void logoStrukLoad(){

        if(isPermissionGranted()){
            String ROOT_DIR = "KasirToko";
            File sdCardDir = Environment.getExternalStorageDirectory();
            File root = new File(sdCardDir, ROOT_DIR);
            File file = new File(root, "logo_struk.png");
            if (file.exists()) {
                String bmpUri = file.getAbsolutePath();
                Bitmap bitmapOrg = BitmapFactory.decodeFile(bmpUri);
                // Images at most 384 pixels wide keep their size, and wider ones are scaled down
                // with the aspect ratio kept.
                Bitmap bitmap = getResizedBitmap(bitmapOrg);

                BitmapConvertor bc = new BitmapConvertor(mContext);
                bc.convertBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),"logo_struk");
            }
        }
    }

    /**
     * Checks only the permissions and that the PNG exists. It does not decode the image or look at
     * the converted bytes.
     */
    private boolean logoStrukExists(){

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


    /**
     * Caps the width at 384 pixels and keeps the aspect ratio. Example: 768×200 gives x = 3.84, so
     * the result is 384 × (384 / 3.84) = 384×100. A 300×300 image comes back at its own size. The
     * height is truncated to int.
     */
    public Bitmap getResizedBitmap(Bitmap image) {
        int maxWidth = 384;

        double w = image.getWidth();
        double h = image.getHeight();

        double x = w / h;

        double targetWidth = image.getWidth();
        double targetHeight = image.getHeight();

        if (targetWidth > maxWidth) {
            targetWidth = maxWidth;
            targetHeight = (double) targetWidth / x;
        }

        return Bitmap.createScaledBitmap(image, (int) targetWidth, (int) targetHeight, true);
    }

    /**
     * Broadcasts the LOGOUT command first, whether the user then answers Yes or No. On Yes it
     * downloads db.zip from the sender's HTTP server on port 7575 with DownloaderDB.
     */
    private void downloadDB(final String ipAddress) {
        logoutApp();

        new Confirm(mContext).open("Terima transfer DATABASE?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                // The URL uses the address the UDP command came from, so the download comes from
                // the device that broadcast the transfer.
                String urlImage = "http://" + ipAddress + ":7575/db.zip";
                DownloaderDB downloaderDB =new DownloaderDB(mContext);
                downloaderDB.execute(urlImage);

            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * Same flow as downloadDB, for img.zip and DownloaderIMG.
     */
    private void downloadIMG(final String ipAddress) {
        logoutApp();

        new Confirm(mContext).open("Terima transfer data GAMBAR?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                String urlImage = "http://" + ipAddress + ":7575/img.zip";
                DownloaderIMG downloaderIMG =new DownloaderIMG(mContext);
                downloaderIMG.execute(urlImage);

            }

            @Override
            public void onNo() {
            }
        });
    }

    /**
     * Sends an APP_CMD message named LOGOUT through the app broadcast channel, for every receiver
     * that handles that command.
     */
    private void logoutApp() {
        AppMessage appMessage = new AppMessage();
        appMessage.setType("APP_CMD");
        appMessage.setName("LOGOUT");
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.send(appMessage);
    }


    ////////////////////
    //  PRINTING LAN  //
    ////////////////////
    private boolean lanPrintData(String dataText) {
        // Settings are read again on each print, so a changed target takes effect at once. The
        // steps are: create the printer object, queue the text, then connect and send. A failure
        // before the send finalizes the object here. After a successful send the object stays
        // alive until the receive callback disconnects and finalizes it.
        mTargetIP = appSettings.getString("PRINTER_LAN_TARGET_IP", mTargetIP);
        mDeviceSeries = appSettings.getInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
        mDeviceLang = appSettings.getInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);

        // A failed constructor already showed its error and left mPrinter unchanged, so there is
        // nothing to finalize here.
        if (!lanInitializeObject()) {
            return false;
        }

        if (!lanCreateDataText(dataText)) {
            lanFinalizeObject();
            return false;
        }

        if (!lanPrintDo()) {
            lanFinalizeObject();
            return false;
        }

        return true;
    }

    /**
     * Same sequence and settings as lanPrintData, with the receipt layout in place of the free
     * text.
     */
    private boolean lanPrintStruk() {
        mTargetIP = appSettings.getString("PRINTER_LAN_TARGET_IP", mTargetIP);
        mDeviceSeries = appSettings.getInteger("PRINTER_LAN_DEVICE_SERIES", mDeviceSeries);
        mDeviceLang = appSettings.getInteger("PRINTER_LAN_DEVICE_LANG", mDeviceLang);

        if (!lanInitializeObject()) {
            return false;
        }

        if (!lanCreateStrukText()) {
            lanFinalizeObject();
            return false;
        }

        if (!lanPrintDo()) {
            lanFinalizeObject();
            return false;
        }

        return true;
    }

    /**
     * Creates the Printer for the configured series and language, and registers the completion
     * listener. When the printer reports a job result, the listener moves to the UI thread and
     * from there starts a worker thread that ends the transaction and disconnects, so the blocking
     * disconnect runs off the UI thread. The result code is not examined, and the connection is
     * closed whatever the outcome.
     */
    private boolean lanInitializeObject() {
        try {
            // Replaces any previous object without finalizing it.
            mPrinter = new Printer(mDeviceSeries, mDeviceLang, mContext);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "Printer", mContext);
            return false;
        }

        mPrinter.setReceiveEventListener(new ReceiveListener() {
            @Override
            public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                lanDisconnectPrinter();
                            }
                        }).start();
                    }
                });
            }
        });

        return true;
    }

    /**
     * Queues commands in the printer's buffer without sending them: left alignment, the logo if
     * present, the text with a trailing newline, four feed lines, then feed and cut. Returns
     * false, after showing the error, if any add call throws.
     */
    private boolean lanCreateDataText(String dataText) {
        StringBuilder textData = new StringBuilder();

        if (mPrinter == null) {
            return false;
        }

        try {
            // Alignment
            mPrinter.addTextAlign(Printer.ALIGN_LEFT);

            //LOGO
            if (isPermissionGranted()) {
                File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
                File imagePath = new File(dir, "logo_struk.png");
                if (imagePath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                    //Scale image
                    bitmap = Bitmap.createScaledBitmap(bitmap, 160, 40, true);
                    mPrinter.addImage(bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            0,
                            0,
                            Printer.PARAM_DEFAULT, 2);
                    mPrinter.addFeedLine(1);
                }
            }

            // Print Data
            textData.append(dataText + "\n");
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            // Footer
            mPrinter.addFeedLine(4);

            // Cut
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "", mContext);
            return false;
        }

        return true;
    }

    /**
     * Queues the receipt in chunks: drawer pulse, headers, transaction details, each cart item,
     * totals, footers, then feed and cut. The layout follows transactionPrintKT, except that item
     * names pass through PrintUtils.left and only two blank lines close the text. Alignment is set
     * to center once, before all the text.
     */
    private boolean lanCreateStrukText() {
        StringBuilder textData = new StringBuilder();
        if (mPrinter == null) {
            return false;
        }

        // The width defaults to 32 and is read from "printDigit" only after the logo is queued.
        int printDigit = 32;

        try {
            // ESC p: pulse command sent ahead of the receipt
            byte[] printModeFont = new byte[5];
            printModeFont[0] = 0x1B;
            printModeFont[1] = 0x70;
            printModeFont[2] = 0x30;
            printModeFont[3] = 0x37;
            printModeFont[4] = 0x79;
            mPrinter.addCommand(printModeFont);

            // Alignment
            mPrinter.addTextAlign(Printer.ALIGN_CENTER);

            if (isPermissionGranted()) {
                File dir = new File(Environment.getExternalStorageDirectory(), "KasirToko");
                File imagePath = new File(dir, "logo_struk.png");
                if (imagePath.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
                    //Scale image
                    bitmap = Bitmap.createScaledBitmap(bitmap, 160, 40, true);
                    mPrinter.addImage(bitmap, 0, 0,
                            bitmap.getWidth(),
                            bitmap.getHeight(),
                            1,
                            0,
                            0,
                            Printer.PARAM_DEFAULT, 2);
                    mPrinter.addFeedLine(1);
                }
            }

            printDigit = appSettings.getInteger("printDigit", 32);

            LoginDetail loginDetail = new LoginDetail();
            String loginDetailStr = appSettings.getString("login_detail", "false");
            // "false" marks no saved login, as on every other path.
            if (!loginDetailStr.equals("false")) {
                loginDetail = new LoginDetail(loginDetailStr);
            }

            Transaction tempTransaction = new Transaction();
            String transactionStr = appSettings.getString("transaction",tempTransaction.getString());
            Transaction transaction = new Transaction(transactionStr);

            String printHeader = appSettings.getString("printHeader1", loginDetail.getStoreName());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader2", loginDetail.getStoreAddress());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader3", loginDetail.getStorePhone());
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printHeader4", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            // Each addText appends to the same command buffer. The builder is emptied after each
            // call, so no text is queued twice.
            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append(PrintUtils.leftRight("ID", transaction.getUxid(), printDigit) + "\n");
            textData.append(PrintUtils.leftRight("NOMOR", transaction.getNumber(), printDigit) + "\n");

            textData.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()) , printDigit) + "\n");
            textData.append(PrintUtils.leftRight("Operator", transaction.getOperatorRealname(), printDigit) + "\n");
            if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
                textData.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), printDigit) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getSupplierRealname())) {
                textData.append(PrintUtils.leftRight("Supplier", transaction.getSupplierRealname(), printDigit) + "\n");
            }
            if (!TextUtils.isEmpty(transaction.getShippingCode())) {
                textData.append(PrintUtils.leftRight("Resi", transaction.getShippingCode(), printDigit) + "\n");
            }
            textData.append(PrintUtils.doubleLine(printDigit) + "\n");

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            //CARTS
            LinkedList<Cart> cartList = new LinkedList<>();
            try {
                String cartJsonString = appSettings.getString("carts", "[]");
                JSONArray jsonArray = new JSONArray(cartJsonString);
                cartList.clear();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String cartString = jsonArray.getString(i);
                        Cart cart = new Cart(cartString);
                        cartList.add(cart);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same numbering and indent rule as the other receipts.
            boolean swEnableCartNumber = appSettings.getBoolean("swEnableCartNumber", false);
            if (cartList.size() > 0) {
                double qtyTotal = 0;
                for (int i = 0; i < cartList.size(); i++) {
                    Cart cart = cartList.get(i);
                    String note = "";
                    String discInfo = "";
                    String number = "";
                    if (!TextUtils.isEmpty(cart.getNote())) {
                        note = " " + cart.getNote();
                    }
                    if (!TextUtils.isEmpty(cart.getDiscountInfo())) {
                        discInfo = " " + cart.getDiscountInfo();
                    }

                    if (swEnableCartNumber) {
                        number = "   ";
                        if (i >= 9) {
                            number = "    ";
                        }
                        textData.append(PrintUtils.left(String.valueOf(i + 1) + ". " + cart.getProductName() + note + discInfo, printDigit) + "\n");


                    } else {
                        textData.append(PrintUtils.left(cart.getProductName() + note + discInfo, printDigit) + "\n");
                    }

                    if (cart.getType().equals("SELL") || (cart.getType().equals("RSELL"))) {
                        String text = number + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductSalePrice());

                        textData.append(PrintUtils.leftRight(text, StringFunc.toRupiah(cart.getSaleValue()), printDigit) + "\n");

                    }

                    if (cart.getType().equals("BUY") || (cart.getType().equals("RBUY"))) {
                        String text = number + StringFunc.toStrIND(cart.getAmount(), 2) + " " + cart.getProductUnit() + " X " + StringFunc.toRupiah(cart.getProductBasePrice());

                        textData.append(PrintUtils.leftRight(text, StringFunc.toRupiah(cart.getBaseValue()), printDigit) + "\n");
                    }

                    qtyTotal = StringFunc.diTambah(qtyTotal, cart.getAmount());

                    // Each item is queued as soon as its lines are built, rather than after the
                    // loop.
                    mPrinter.addText(textData.toString());
                    textData.delete(0, textData.length());

                }
                textData.append(PrintUtils.doubleLine(printDigit) + "\n");

                textData.append(PrintUtils.leftRight("ITEM", StringFunc.toStrIND(qtyTotal, 2), printDigit) + "\n");


                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    textData.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getValue()), printDigit) + "\n");
                } else {
                    textData.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), printDigit) + "\n");
                }

                if (transaction.getDiscountValue() > 0) {
                    if(transaction.getDiscountValue() < 100) {
                        textData.append(PrintUtils.leftRight("DISKON " + StringFunc.toStrIND(transaction.getDiscountValue())+"%", StringFunc.toRupiah(transaction.getDiscountPrice()), printDigit) + "\n");
                    } else {
                        textData.append(PrintUtils.leftRight("DISKON", StringFunc.toRupiah(transaction.getDiscountPrice()), printDigit) + "\n");

                    }

                }

                if (transaction.getTaxPercent() > 0) {
                    textData.append(PrintUtils.leftRight("PAJAK", StringFunc.toRupiah(transaction.getTaxValue()), printDigit) + "\n");
                }

                if (transaction.getShippingCost() > 0) {
                    textData.append(PrintUtils.leftRight("PENGIRIMAN", StringFunc.toRupiah(transaction.getShippingCost()), printDigit) + "\n");
                }

                if (transaction.getTaxPercent() > 0 || transaction.getShippingCost() > 0 || transaction.getDiscountValue() > 0) {
                    textData.append(PrintUtils.doubleLine(printDigit) + "\n");
                    textData.append(PrintUtils.leftRight("JUMLAH TOTAL", StringFunc.toRupiah(transaction.getTotal()), printDigit) + "\n");
                }

                // Cash lines follow the same rules as the Bluetooth receipt: SELL or BUY with a
                // positive payment.
                if (transaction.getCashPay() > 0) {
                    if (transaction.getType().equals("SELL") || transaction.getType().equals("BUY")) {

                        textData.append(PrintUtils.leftRight("TUNAI", StringFunc.toRupiah(transaction.getCashPay()), printDigit) + "\n");

                        if (transaction.getCashBack() >= 0) {
                            textData.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getCashBack()), printDigit) + "\n");
                        } else {
                            textData.append(PrintUtils.leftRight("KEKURANGAN", StringFunc.toRupiah(-1 * transaction.getCashBack()), printDigit) + "\n");
                        }
                    }
                }
            }

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            textData.append(PrintUtils.doubleLine(printDigit) + "\n");
            // The footnote line is added without an emptiness check, like on the other receipts.
            textData.append(PrintUtils.center(loginDetail.getStoreFootnote(), printDigit) + "\n");

            printHeader = appSettings.getString("printFooter1", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter2", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter3", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            printHeader = appSettings.getString("printFooter4", "");
            if (!TextUtils.isEmpty(printHeader)) {
                textData.append(PrintUtils.center(printHeader, printDigit) + "\n");
            }

            textData.append(PrintUtils.center(" ", printDigit) + "\n");
            textData.append(PrintUtils.center(" ", printDigit) + "\n");

            mPrinter.addText(textData.toString());
            textData.delete(0, textData.length());

            // Cut
            mPrinter.addCut(Printer.CUT_FEED);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "", mContext);
            return false;
        }

        return true;
    }


    /**
     * Connects, checks the status and sends the buffer. On a non-printable status or a send error
     * it shows the reason and disconnects. The result of a successful send arrives later at the
     * receive listener.
     */
    private boolean lanPrintDo() {
        if (mPrinter == null) {
            return false;
        }

        if (!lanConnectPrinter()) {
            return false;
        }

        // The status is read after connecting, so it reflects the printer at this moment.
        PrinterStatusInfo status = mPrinter.getStatus();

        if (!lanIsPrintable(status)) {
            LanPrinterShowMsg.showMsg(lanMakeErrorMessage(status), mContext);
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        try {
            // sendData returns once the job is handed over. Completion is reported through
            // onPtrReceive.
            mPrinter.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "sendData", mContext);
            try {
                mPrinter.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        return true;
    }

    /**
     * Drops the queued commands and the listener, then the object. With the listener cleared, no
     * further callback arrives. With mPrinter null, lanDisconnectPrinter and the other helpers
     * return at once.
     */
    private void lanFinalizeObject() {
        if (mPrinter == null) {
            return;
        }

        mPrinter.clearCommandBuffer();
        mPrinter.setReceiveEventListener(null);
        mPrinter = null;
    }

    /**
     * Connects to mTargetIP and opens a transaction. When beginTransaction fails the connection is
     * closed again. The method returns false only when connect throws or when that disconnect
     * throws.
     */
    private boolean lanConnectPrinter() {
        if (mPrinter == null) {
            return false;
        }

        try {
            mPrinter.connect(mTargetIP, Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "connect", mContext);
            return false;
        }

        boolean isBeginTransaction = false;

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            LanPrinterShowMsg.showException(e, "beginTransaction", mContext);
            isBeginTransaction = false;
        }

        if (!isBeginTransaction) {
            try {
                mPrinter.disconnect();
            } catch (Epos2Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the worker thread started by the receive listener. It ends the transaction and
     * disconnects, reporting each failure on the UI thread, then finalizes the object in every
     * case.
     */
    private void lanDisconnectPrinter() {
        if (mPrinter == null) {
            return;
        }

        try {
            mPrinter.endTransaction();
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "endTransaction", mContext);
                }
            });
        }

        try {
            mPrinter.disconnect();
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    LanPrinterShowMsg.showException(e, "disconnect", mContext);
                }
            });
        }

        lanFinalizeObject();
    }

    /**
     * Printable means a status exists, the printer answers and it is online. Paper, cover and
     * error fields are not considered here.
     */
    private boolean lanIsPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }

    /**
     * Appends one message resource for each status field that matches its listed code. Several
     * messages can combine into one string, and none gives an empty string.
     */
    private String lanMakeErrorMessage(PrinterStatusInfo status){
        String msg = "";

        if (status.getOnline() == 0) {msg += getString(R.string.handlingmsg_err_offline);}
        if (status.getConnection() == 0) {msg += getString(R.string.handlingmsg_err_no_response);}
        if (status.getCoverOpen() == 1) {msg += getString(R.string.handlingmsg_err_cover_open);}
        if (status.getPaper() == 2) {msg += getString(R.string.handlingmsg_err_receipt_end);}
        if (status.getPaperFeed() == 1 || status.getPanelSwitch() == 1) {msg += getString(R.string.handlingmsg_err_paper_feed);}
        if (status.getErrorStatus() == 1 || status.getErrorStatus() == 2) {
            msg += getString(R.string.handlingmsg_err_autocutter);
            msg += getString(R.string.handlingmsg_err_need_recover);
        }
        if (status.getErrorStatus() == 3) {msg += getString(R.string.handlingmsg_err_unrecover);}
        if (status.getErrorStatus() == 4) {
            if (status.getAutoRecoverError() == 0) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_head);
            }
            if (status.getAutoRecoverError() == 1) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_motor);
            }
            if (status.getAutoRecoverError() == 2) {
                msg += getString(R.string.handlingmsg_err_overheat);
                msg += getString(R.string.handlingmsg_err_battery);
            }
            if (status.getAutoRecoverError() == 3) {
                msg += getString(R.string.handlingmsg_err_wrong_paper);
            }
        }
        if (status.getBatteryLevel() == 0) {msg += getString(R.string.handlingmsg_err_battery_real_end);}

        return msg;
    }

    /**
     * Resolves the local address and starts the server when one was found. Otherwise serverOpen
     * takes its stop path.
     */
    public void runServer(){
        myIPAddress = getLocalIPAddress(mContext);
        if(myIPAddress!=null){
            serverOpen(mContext, true);
        }else{
            serverOpen(mContext, false);
        }
    }

    /**
     * Starts the server only when all of these hold: "AKSES_PC" is true, status is true,
     * myIPAddress is set, no server object exists and the saved "server_status" is false. Starting
     * shows a notification with the URL on port 7575, creates HttpServer and saves server_status
     * true. With AKSES_PC false, status false or no address, it stops the server, removes the
     * notification and saves server_status false. A running server or a saved true status changes
     * nothing.
     */
    public void serverOpen(Context context, boolean status) {

        // A separate AppSettings on the given context, reading the same keys as appSettings.
        AppSettings sp = new AppSettings(context);

        Boolean akses_pc = sp.getBoolean("AKSES_PC", false);
        if(akses_pc){
            String alamat = null;

            if(status){
                alamat = myIPAddress;
                if(alamat!=null){
                    // The chosen address is saved as "myIPAddress" for the other screens, even
                    // when no new server is started.
                    sp.saveString("myIPAddress", alamat);
                    if(server==null) {
                        Boolean server_status = sp.getBoolean("server_status", false);
                        if(!server_status){
                            String url = "http://" + alamat + ":7575/";
                            // The notification goes up before the constructor runs, so it is shown
                            // even if HttpServer fails to start.
                            showNotification(context, url);
                            try {
                                server = new HttpServer(context, 7575);
                            } catch (IOException ioe) {
                                server = null;
                                ioe.printStackTrace();
                            }
                            Log.d("WifiReceiver", "SERVER ON");
                            sp.saveBoolean("server_status", true);
                        }
                    }
                }else{
                    Log.d("WifiReceiver", "SERVER OFF");
                    sp.saveBoolean("server_status", false);
                    removeNotification(context);
                    if(server!=null){
                        server.stop();
                        server = null;
                    }
                }
            }else{
                Log.d("WifiReceiver", "SERVER OFF");
                sp.saveBoolean("server_status", false);
                removeNotification(context);
                if(server!=null){
                    server.stop();
                    server = null;
                }
            }
        }else{
            Log.d("WifiReceiver", "SERVER OFF");
            sp.saveBoolean("server_status", false);
            removeNotification(context);
            if(server!=null){
                server.stop();
                server = null;
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface named like wlan. The break
     * leaves only the inner loop; the result == null condition then keeps later wlan interfaces
     * from replacing it. A SocketException gives null.
     */
    private String getWlanIpAddress(){
        String result = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements() && result == null; ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4)) {
                            result = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException ex) {}
        return result;
    }

    /**
     * Returns the first non-loopback address on any interface that isValidIp4Address accepts, in
     * the order the system lists interfaces. Any exception gives null.
     */
    private String getInterfaceIpAddress(){
        try {
            List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf : intfs) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for(InetAddress addr : addrs) {
                    if(!addr.isLoopbackAddress()) {
                        // Upper-casing changes only the letters that IPv6 text can contain; IPv4
                        // text stays as it was.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        if(isValidIp4Address(sAddr)) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    private String getWifiIpAddress(Context context){
        WifiManager mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * Lifts StrictMode for the calling thread with permitAll, so that the lookup may run on the
     * main thread. The relaxed policy stays in force after return. Returns true when getByName
     * resolves the string, and false on UnknownHostException.
     */
    private boolean isValidIp4Address(final String ip) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            return Inet4Address.getByName(ip) != null;
        }catch (UnknownHostException ex) {
        }
        return false;
    }

    // Prefers an address containing "192"; falls back to the default hotspot address.
    private String getLocalIPAddress(Context context){

        String address = null;

        // Sources are tried from most specific to least. getWifiIpAddress yields a string even with
        // no Wi-Fi address, so a null here means only that it threw.
        address = getWlanIpAddress();
        if(address==null){
            address = getInterfaceIpAddress();
        }
        if(address==null){
            address = getWifiIpAddress(context);
        }

        if(address!=null){

            if(!address.contains("192")){
                address = getInterfaceIpAddress();
            }
            if(address!=null){
                if(!address.contains("192")){
                    address = getWifiIpAddress(context);
                }
            }

            if(address!=null){
                if(!address.contains("192")){
                    address = "192.168.43.1";
                }
            }

        }

        // Null only when the interface scan at 3911 came back empty or failed.
        return address;
    }

    /**
     * Posts the server URL as a notification under a fixed ID derived from the text
     * "notifyAksesPc", so repeated calls replace one notification and removeNotification cancels
     * it. From Android O a silent channel with no sound, lights or vibration is created first.
     * Creating an existing channel again leaves it in place. Tapping the notification opens
     * MainActivity.
     */
    private void showNotification(Context context, String msg) {
        if(!TextUtils.isEmpty("Akses Via Laptop") && !TextUtils.isEmpty(msg)){

            msg = StringFunc.decodeString(msg);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The ID comes from the same text in removeNotification, so both methods address the
            // same notification.
            int notify_ID = StringFunc.textToInt("notifyAksesPc");

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder;

            String channelId = "notifyAksesPc";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "Akses Via Laptop", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(null, null);
                channel.enableLights(false);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);

                mBuilder = new NotificationCompat.Builder(context, channel.getId());
            }else{
                mBuilder = new NotificationCompat.Builder(context);
            }

            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setDefaults(0)
                    .setContentTitle("Akses Via Laptop")
                    .setContentText(msg);

            // FLAG_UPDATE_CURRENT reuses one PendingIntent for every post, with its extras
            // refreshed.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            notificationManager.notify(notify_ID, mBuilder.build());
        }
    }

    /**
     * Uses the same derived ID as showNotification. Cancelling when nothing is shown has no
     * effect.
     */
    private void removeNotification(Context context) {

        int notify_ID = StringFunc.textToInt("notifyAksesPc");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notify_ID);

    }

    /** Throws any Throwable unchecked; transactionSaveExcel rethrows what escapes its body with it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler requires no throws
        // clause. The cast is erased at run time, so the original Throwable, checked or not, is
        // thrown as is. The return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
