package com.norritec.app.portable.kasirtoko;

import static com.norritec.app.portable.kasirtoko.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.main.PosActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Jobs LT1-LT3: the transfer of the database and the images between two phones on one Wi-Fi
 * network. Here the network is loopback, 127.0.0.0/8: the app is one phone and the test plays the
 * other, at the other address; broadcasts go to 127.255.255.255 and stay on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private ActivityController<MainActivity> controller;
    private DatagramSocket peerUdp;
    private HttpServer peerHttp;
    private final List<String> peerRequests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void sync() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waitUntilFree(7575);
    }

    @After
    public void quit() {
        if (peerUdp != null) peerUdp.close();
        if (peerHttp != null) peerHttp.stop(0);
        quitMain(controller);
    }

    // ---------------------------------------------------------------- helpers

    /** An address as WifiInfo and DhcpInfo hold it: the first byte lowest. */
    private static int ipInt(String ip) throws IOException {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /** Puts this phone on the Wi-Fi network 127.0.0.0/8 with the given address. */
    private static void wifi(String ip) throws IOException {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipInt(ip);
        dhcp.netmask = ipInt("255.0.0.0");
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The question of the confirmation dialog on top; "" when the dialog on top is another. */
    private static String confirmMessage() {
        TextView message = (TextView) dialog().findViewById(com.norritec.mymaterial.R.id.mymaterial_confirm_message);
        return message == null ? "" : message.getText().toString();
    }

    /** The other phone listens for broadcasts on UDP 6767. */
    private void peerListens() throws IOException {
        peerUdp = new DatagramSocket(null);
        peerUdp.setReuseAddress(true);
        peerUdp.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), 6767));
        peerUdp.setSoTimeout(100);
    }

    /** Waits for the broadcast announcing a transfer; returns the sender's address. */
    private String peerHears(String message) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            try {
                peerUdp.receive(p);
            } catch (SocketTimeoutException notYet) {
                continue;
            }
            if (message.equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) {
                return p.getAddress().getHostAddress();
            }
        }
        fail("no " + message);
        return null;
    }

    /** The other phone fetches a file from the app's server, as its DownloaderDB does. */
    private static byte[] peerFetches(String url) throws IOException {
        return bytes(new URL(url).openStream());
    }

    /** The other phone serves its zips on 127.0.0.1:7575 and announces a transfer, as the app does. */
    private void peerSends(String message, final String path, final byte[] zip) throws IOException {
        if (peerHttp == null) {
            peerHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7575), 0);
            peerHttp.start();
        }
        peerHttp.createContext(path, ex -> {
            peerRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.sendResponseHeaders(200, zip.length);
            OutputStream out = ex.getResponseBody();
            out.write(zip);
            out.close();
        });
        announce("127.0.0.1", message);
    }

    /** Broadcasts a datagram on the network from the given address. */
    private static void announce(String from, String message) throws IOException {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0));
        s.setBroadcast(true);
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.255.255.255"), 6767));
        s.close();
    }

    /** The app (its PC access server on port 7575 and UDP on 6767) as the sending phone, at 127.0.0.1. */
    private PosActivity sender() throws IOException {
        wifi("127.0.0.1");
        grantAll();
        MainActivity main = startMain();
        // The app takes its own address from the network interfaces; here its broadcasts leave from
        // 127.0.0.1, which is this phone's address on the loopback network.
        main.myIPAddress = "127.0.0.1";
        peerListens();
        return pos();
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void lt1_sendTheDatabaseToAnotherPhone() throws Exception {
        PosActivity a = sender();
        write(kasirToko("database/catatan.db"), "isi catatan");
        nav(a, R.id.nav_transfer);

        a.findViewById(R.id.buttonTransferDatabase).performClick();
        idle();
        assertEquals("Transfer DATABASE ke HP lain?", confirmMessage());
        positive(dialog());

        String from = peerHears("TRANSFER_DATABASE");
        assertEquals("127.0.0.1", from);
        byte[] zip = peerFetches("http://" + from + ":7575/db.zip");
        assertEquals(files(kasirToko("database")), unzip(zip));
    }

    @Test
    public void lt2_sendTheImagesToAnotherPhone() throws Exception {
        PosActivity a = sender();
        write(kasirToko("images/P0001.jpg"), "gambar sabun");
        write(kasirToko("images/P0002.jpg"), "gambar sikat");
        nav(a, R.id.nav_transfer);

        a.findViewById(R.id.buttonTransferImages).performClick();
        idle();
        assertEquals("Transfer data GAMBAR ke HP lain?", confirmMessage());
        positive(dialog());

        String from = peerHears("TRANSFER_IMAGES");
        byte[] zip = peerFetches("http://" + from + ":7575/img.zip");
        Map<String, String> expected = new TreeMap<>();
        expected.put("P0001.jpg", "gambar sabun");
        expected.put("P0002.jpg", "gambar sikat");
        assertEquals(expected, unzip(zip));
    }

    @Test
    public void lt3_receiveTheDatabaseAndTheImages() throws Exception {
        // the receiving phone at 127.0.0.2; permissions not granted, so its own PC access server
        // stays off and the sending phone can serve on port 7575 of this machine
        wifi("127.0.0.2");
        write(kasirToko("database/catatan.db"), "catatan lama");
        write(kasirToko("images/P0001.jpg"), "gambar lama");
        startMain();

        // its own announcements come back to it and are ignored
        announce("127.0.0.2", "TRANSFER_DATABASE");
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        assertNotEquals("Terima transfer DATABASE?", confirmMessage());

        peerSends("TRANSFER_DATABASE", "/db.zip", zip("catatan.db", "catatan baru"));
        await(() -> dialog() != null && dialog().isShowing() && "Terima transfer DATABASE?".equals(confirmMessage()));
        positive(dialog());
        await(() -> "Berhasil menerima transfer DATABASE".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("catatan baru", read(kasirToko("database/catatan.db")));

        peerSends("TRANSFER_IMAGES", "/img.zip", zip("P0001.jpg", "gambar baru", "P0002.jpg", "gambar sikat"));
        await(() -> dialog() != null && dialog().isShowing() && "Terima transfer data GAMBAR?".equals(confirmMessage()));
        positive(dialog());
        await(() -> "Berhasil menerima transfer data GAMBAR".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("gambar baru", read(kasirToko("images/P0001.jpg")));
        assertEquals("gambar sikat", read(kasirToko("images/P0002.jpg")));

        assertEquals(Arrays.asList("GET /db.zip", "GET /img.zip"), peerRequests);
    }
}
