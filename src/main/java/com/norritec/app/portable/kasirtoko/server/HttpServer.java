/*
 * Runs a background loop on a TCP port that hands each accepted connection to a new HttpSession,
 * along with the context and an AppDir root directory. stop() clears the loop flag and closes the
 * socket, so a blocked accept() throws and the thread ends.
 */
package com.norritec.app.portable.kasirtoko.server;

import android.content.Context;
import android.util.Log;

import com.norritec.myutils.AppDir;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

public class HttpServer {

    private int myTcpPort;
    private Context mContext;

    File rootDir;

    private boolean runThread;
    ServerSocket ss;

    public HttpServer(Context context, int port) throws IOException {
        mContext = context;
        AppDir appDir = new AppDir("KasirToko");
        rootDir = appDir.rootDir();
        myTcpPort = port;
        runThread = true;
        // The port is bound here, so if it is already in use the constructor throws IOException
        // before the thread starts.
        ss = new ServerSocket(myTcpPort);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (runThread)
                        new HttpSession(mContext, ss.accept(), rootDir);
                } catch (IOException ioe) {
                    Log.i("LOG_pawn", "http");
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        runThread = false;
        try {
            ss.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
