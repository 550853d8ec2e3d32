// Stand-in for com.epson.epos2.printer.Printer of the Epson ePOS2 printer SDK (not served here).
// There is no device: what would be printed stays in memory. Each add... call appends one entry to
// the command buffer ("addText(...)", "addTextAlign(1)", "addImage(160x40)", "addCommand(1b 70)",
// "addFeedLine(4)", "addCut(1)"); sendData copies the buffer, in order, as one printed job into
// printedJobs() (lastPrinted() is the latest), then calls the ReceiveListener back on the main
// looper with code 0 (success). connect accepts any non-empty target string; nothing is opened.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {

    public static final int FALSE = 0;
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int CUT_FEED = 1;

    private static final List<List<String>> sPrintedJobs = Collections.synchronizedList(new ArrayList<List<String>>());

    private final List<String> mCommandBuffer = new ArrayList<>();
    private ReceiveListener mReceiveListener;
    private boolean mConnected;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
    }

    /**
     * Every job sent so far, oldest first; each job is the command buffer at the time of sendData.
     */
    public static List<List<String>> printedJobs() {
        return sPrintedJobs;
    }

    /**
     * The latest job sent, or null when nothing was sent.
     */
    public static List<String> lastPrinted() {
        synchronized (sPrintedJobs) {
            return sPrintedJobs.isEmpty() ? null : sPrintedJobs.get(sPrintedJobs.size() - 1);
        }
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        mReceiveListener = listener;
    }

    public void addCommand(byte[] data) throws Epos2Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            if (hex.length() > 0) hex.append(' ');
            hex.append(String.format("%02x", b & 0xff));
        }
        mCommandBuffer.add("addCommand(" + hex + ")");
    }

    public void addTextAlign(int align) throws Epos2Exception {
        mCommandBuffer.add("addTextAlign(" + align + ")");
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) throws Epos2Exception {
        mCommandBuffer.add("addImage(" + width + "x" + height + ")");
    }

    public void addText(String data) throws Epos2Exception {
        mCommandBuffer.add("addText(" + data + ")");
    }

    public void addFeedLine(int line) throws Epos2Exception {
        mCommandBuffer.add("addFeedLine(" + line + ")");
    }

    public void addCut(int type) throws Epos2Exception {
        mCommandBuffer.add("addCut(" + type + ")");
    }

    public void clearCommandBuffer() {
        mCommandBuffer.clear();
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.isEmpty()) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        if (mConnected) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        mConnected = true;
    }

    public void disconnect() throws Epos2Exception {
        mConnected = false;
    }

    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(mConnected);
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (!mConnected) {
            throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        }
        sPrintedJobs.add(new ArrayList<>(mCommandBuffer));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mReceiveListener != null) {
                    mReceiveListener.onPtrReceive(Printer.this, 0, getStatus(), "");
                }
            }
        });
    }
}
