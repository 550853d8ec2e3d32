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

public class MainActivity extends Activity{
    Context mContext;

    String myIPAddress = "_";
    AppSettings appSettings;
    UDP udp;
    HttpServer server;
    Handler myHandler;
    AppMessageReceiver appMessageReceiver;
    private static final UUID SPP_UUID_KT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter mBtAdapter;
    private BluetoothAdapter mBluetoothKTAdapter = null;
    private BluetoothDevice mBluetoothKTDevice = null;
    private BluetoothSocket mBluetoothKTSocket = null;
    OutputStream mOutputKTStream = null;
    boolean isKTPrinterReady = false;
    boolean otgPrinterConnected = false;
    boolean swEnableAutoBluetoothStatus = true;
    private USBPort mUsbPort;
    private ESC_POS_EPSON_ANDROID mEscPos;
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;

    private static final String ACTION_USB_PERMISSION = "com.norritec.app.portable.kasirtoko.USB_PERMISSION";

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            otgPrinterConnected = false;
                            searchOtgDevices();
                        }
                    } else {
                        otgPrinterConnected = false;
                        searchOtgDevices();
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(usbDevice != null){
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
                        mUsbPort.close();
                    } catch (InterruptedException e) {
                    }
                    mUsbPort = new USBPort(mUsbManager);
                    mEscPos = new ESC_POS_EPSON_ANDROID(mUsbPort);
                    otgPrinterConnected = false;
                    Toast.makeText(mContext,"Usb OTG terputus",Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private Printer mPrinter = null;
    String mTargetIP = "TCP:192.168.192.168";
    int mDeviceSeries = 15;
    int mDeviceLang = 0;
    private static final int PERMISSION_REQUEST_STORAGE = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_CONTACTS = 103;
    private static final int PERMISSION_REQUEST_LOCATION = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;

        if(!isTaskRoot()) { finish(); return; }

        myHandler = new Handler();
        appSettings=new AppSettings(mContext);
        setContentView(R.layout.act_main_activity);

        //Auto enable bluetooth
        swEnableAutoBluetoothStatus=appSettings.getBoolean("swEnableAutoBluetooth",true);

        TextView txtzAppTitle=(TextView)findViewById(R.id.txtAppTitle);
        txtzAppTitle.setText("Kasir Toko Portable");

        TextView txtPrivacy=(TextView)findViewById(R.id.txtPrivacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://privacy.example/kasirtoko_portable_privacy.txt?ts="+TimeFunc.getTimestamp();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        final CheckBox checkBoxPribvacy = (CheckBox)findViewById(R.id.checkBoxPrivacy);
        checkBoxPribvacy.setChecked(appSettings.getBoolean("privacy_status",false));
        checkBoxPribvacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appSettings.saveBoolean("privacy_status", isChecked);
            }
        });

        final MyPopup myPopupConfig = new MyPopup(mContext);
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

                if(!appSettings.getBoolean("privacy_status",false)){
                    Toast.makeText(mContext,"Silahkan setujui Kebijakan Privasi terlebih dahulu",Toast.LENGTH_LONG).show();
                    return;
                }

                if(isPermissionGranted()) {
                    LoginAccountForm loginAccountForm=new LoginAccountForm(mContext);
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

        udp=new UDP(mContext,6767);
        myIPAddress=udp.getWifiIpAddress();
        udp.onDataReceived(new UDP.OnDataReceived() {
            @Override
            public void OnMessage(String ipAddress, String message) {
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

        appMessageReceiver=new AppMessageReceiver(mContext);
        appMessageReceiver.open(new OnMessage() {
            @Override
            public void OnMessage(AppMessage message) {
                if(message.getType().equals("PRINT") && message.getName().equals("TRANSACTION")) {
                    printStruk();
                }
                if(message.getType().equals("PRINT") && message.getName().equals("STRUK")) {
                    printStruk();
                }
                if(message.getType().equals("PRINT") && message.getName().equals("INVOICE")) {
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
                if(message.getType().equals("MESSAGE") && message.getName().equals("SERVER")) {
                    if(message.getValue().equals("ON")) {
                        keepScreen(true);
                        if(!udp.isActive()) {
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
                if(message.getType().equals("LOGO_STRUK") && message.getName().equals("REFRESH")) {
                    logoStrukLoad();
                }
                if(message.getType().equals("TRANSFER")) {
                    if(message.getName().equals("DATABASE")) udp.broadcast("TRANSFER_DATABASE");
                    if(message.getName().equals("IMAGES")) udp.broadcast("TRANSFER_IMAGES");
                }
            }
        });

        if(appSettings.getBoolean("exit",false)) {
            buttonAdminLogin.setVisibility(View.GONE);
            buttonOperatorLogin.setVisibility(View.GONE);
        }else {
            buttonAdminLogin.setVisibility(View.VISIBLE);
            buttonOperatorLogin.setVisibility(View.VISIBLE);
        }
        initPrinter();

        if(isWifiConnected()){
            keepScreen(true);
        }

        if(!isPermissionGranted()) {
            LinearLayout layInfo = findViewById(R.id.layInfo);
            layInfo.setVisibility(View.VISIBLE);
            LinearLayout laySetPermission = findViewById(R.id.laySetPermission);
            laySetPermission.setVisibility(View.VISIBLE);
        }else{
            appSettings.saveBoolean("AKSES_PC", true);
            appSettings.saveBoolean("server_status", false);
            runServer();
        }

        if(!appSettings.getBoolean("open_tutorial",false)) {
            appSettings.saveBoolean("open_tutorial", true);
            AboutForm aboutForm=new AboutForm(mContext);
            aboutForm.open();
        }

        if(appSettings.getBoolean("swEnableAutoOTG",false)) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            registerReceiver(mUsbReceiver, filter);
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            mUsbPort = new USBPort(mUsbManager);
            mEscPos = new ESC_POS_EPSON_ANDROID(mUsbPort);
        }

        startService(new Intent(mContext, OnClearFromRecentService.class));

        String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            appSettings.saveString("FCM_TOKEN", token);
            FirebaseMessaging.getInstance().subscribeToTopic("ktp");
            FirebaseMessaging.getInstance().subscribeToTopic("ktp_info");
        }
        appSettings.saveString("chat_room_uxid_active", "");
    }

    private void initPrinter() {
        if(mBtAdapter == null)mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter != null && !TextUtils.isEmpty(appSettings.getString("printerAddress","")) && !mBtAdapter.isEnabled() && swEnableAutoBluetoothStatus) {
            mBtAdapter.enable();
        }
        if(mBtAdapter == null)mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter == null) {
            Toast.makeText(mContext, "Tidak menemukan perangkat bluetooth", Toast.LENGTH_LONG).show();
            return;
        }
    }
}
