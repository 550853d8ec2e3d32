package com.norritec.myudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

/**
 * Plain-text UDP datagrams on one port of the local network. onDataReceived binds the port and
 * starts a listener thread; every datagram is handed to OnDataReceived on the main thread with the
 * sender's IP. send() and broadcast() go to the same port on the given host or on the wifi
 * broadcast address, from a background thread.
 */
public class UDP {

    public interface OnDataReceived {
        void OnMessage(String ip, String msg);
    }

    private static final String TAG = "UDP";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Context mContext;
    private int mPort;
    private Handler mHandler;
    private volatile DatagramSocket mSocket;
    private OnDataReceived mOnDataReceived;

    public UDP(Context context, int port) {
        this.mContext = context.getApplicationContext();
        this.mPort = port;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return intToIp(ip);
    }

    /**
     * Sets the callback and, when the socket is not open yet, binds the port and starts listening.
     */
    public void onDataReceived(OnDataReceived onDataReceived) {
        this.mOnDataReceived = onDataReceived;
        if (isActive()) return;
        try {
            DatagramSocket socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(new InetSocketAddress(mPort));
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            mSocket = socket;
        } catch (IOException e) {
            Log.e(TAG, "bind " + mPort + ": " + e.getMessage());
            return;
        }
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    final String ip = packet.getAddress().getHostAddress();
                    final String msg = new String(packet.getData(), packet.getOffset(),
                            packet.getLength(), UTF_8);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSocket == socket && mOnDataReceived != null) {
                                mOnDataReceived.OnMessage(ip, msg);
                            }
                        }
                    });
                }
            }
        }, "UDP-" + mPort).start();
    }

    public void send(final String ip, final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendTo(InetAddress.getByName(ip), msg);
                } catch (IOException e) {
                    Log.e(TAG, "send " + ip + ": " + e.getMessage());
                }
            }
        }).start();
    }

    public void broadcast(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendTo(InetAddress.getByName(getBroadcastAddress()), msg);
                } catch (IOException e) {
                    Log.e(TAG, "broadcast: " + e.getMessage());
                }
            }
        }).start();
    }

    public boolean isActive() {
        return mSocket != null && !mSocket.isClosed();
    }

    public void close() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Sends from the listening socket when it is open, so the peer sees this port as the source;
     * otherwise from a short-lived socket.
     */
    private void sendTo(InetAddress address, String msg) throws IOException {
        byte[] data = msg.getBytes(UTF_8);
        DatagramPacket packet = new DatagramPacket(data, data.length, address, mPort);
        DatagramSocket socket = mSocket;
        if (socket != null && !socket.isClosed()) {
            socket.send(packet);
        } else {
            DatagramSocket tmp = new DatagramSocket();
            try {
                tmp.setBroadcast(true);
                tmp.send(packet);
            } finally {
                tmp.close();
            }
        }
    }

    /**
     * The directed broadcast address of the wifi network (from its DHCP address and netmask);
     * 255.255.255.255 when these are not known.
     */
    private String getBroadcastAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) return "255.255.255.255";
        return intToIp((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
