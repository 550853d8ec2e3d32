package com.norritec.app.portable.kasirtoko;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.norritec.app.portable.kasirtoko.server.HttpServer;
import com.norritec.myutils.AppSettings;
import com.norritec.myutils.StringFunc;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends Activity {

    Context mContext;

    String myIPAddress = "_";
    HttpServer server;

    private String lanMakeErrorMessage(PrinterStatusInfo status){
        // Messages are joined with no separator, in check order. The result is empty when no
        // condition matches.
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
        // For errorStatus 4, autoRecoverError 3 adds only the wrong-paper message, without the
        // overheat one.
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

    public void runServer(){
        myIPAddress = getLocalIPAddress(mContext);
        if(myIPAddress!=null){
            serverOpen(mContext, true);
        }else{
            serverOpen(mContext, false);
        }
    }

    public void serverOpen(Context context, boolean status) {

        AppSettings sp = new AppSettings(context);

        Boolean akses_pc = sp.getBoolean("AKSES_PC", false);
        if(akses_pc){
            String alamat = null;

            if(status){
                alamat = myIPAddress;
                if(alamat!=null){
                    sp.saveString("myIPAddress", alamat);
                    // A server starts only when this instance holds none and the stored
                    // server_status is false. A true value left in settings blocks the start even
                    // when server is null.
                    if(server==null) {
                        Boolean server_status = sp.getBoolean("server_status", false);
                        if(!server_status){
                            // The port here must match the one passed to HttpServer, or the
                            // notification shows a dead URL.
                            String url = "http://" + alamat + ":7575/";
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

    private String getIPAddress1(){
        String result = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (intf.getName().contains("wlan")) {
                    // The result == null condition stops the scan once an address is found, so the
                    // first IPv4 address on the first "wlan" interface wins.
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements() && result == null; ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // A 4-byte raw address means IPv4; IPv6 addresses on the same interface
                        // are skipped.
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

    private String getIPAddress2(){
        try {
            List<NetworkInterface> intfs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf : intfs) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for(InetAddress addr : addrs) {
                    if(!addr.isLoopbackAddress()) {
                        // Upper-casing changes only hex digits, which appear in IPv6 text.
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

    private String getIPAddress3(Context context){
        WifiManager mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    private boolean isValidIp4Address(final String ip) {
        // Relaxes the calling thread's policy so getByName can run here without a
        // network-on-main-thread exception. The relaxed policy stays in effect after this method
        // returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // Returns false only when the lookup throws UnknownHostException.
            return Inet4Address.getByName(ip) != null;
        }catch (UnknownHostException ex) {
        }
        return false;
    }

    // Prefers an address containing "192"; falls back to the default hotspot address.
    private String getLocalIPAddress(Context context){

        String address = null;

        // Sources are tried from most specific to least. getIPAddress3 yields a string even with
        // no Wi-Fi address, so a null here means only that it threw.
        address = getIPAddress1();
        if(address==null){
            address = getIPAddress2();
        }
        if(address==null){
            address = getIPAddress3(context);
        }

        if(address!=null){

            if(!address.contains("192")){
                address = getIPAddress2();
            }
            if(address!=null){
                if(!address.contains("192")){
                    address = getIPAddress3(context);
                }
            }

            if(address!=null){
                if(!address.contains("192")){
                    address = "192.168.43.1";
                }
            }

        }

        return address;
    }

    private void showNotification(Context context, String msg) {
        // The first test is on a constant, so only an empty msg skips the notification.
        if(!TextUtils.isEmpty("Akses Via Laptop") && !TextUtils.isEmpty(msg)){

            msg = StringFunc.decodeString(msg);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The ID comes from the same text in removeNotification, so both calls must keep that
            // text identical.
            int notify_ID = StringFunc.textToInt("notifyAksesPc");

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder;

            String channelId = "notifyAksesPc";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The channel is created on every call. Sound and vibration are fixed when the
                // channel is first created, so later changes here do not reach existing installs.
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

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            notificationManager.notify(notify_ID, mBuilder.build());
        }
    }

    private void removeNotification(Context context) {

        int notify_ID = StringFunc.textToInt("notifyAksesPc");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notify_ID);

    }

}
