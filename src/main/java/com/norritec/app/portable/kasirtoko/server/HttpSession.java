/*
 * Handles one HTTP/1.0 request per connection on its own thread, started by the constructor. run
 * reads the request line, splits off and decodes the query, reads headers and an optional form
 * body into one Properties, then overwrites "ipAddress". serve picks a controller by path prefix
 * or falls back to serveFile, and sendResponse writes the status line, headers and body.
 * sendResponse closes the data stream and the socket in every case, including the error responses
 * built by sendError.
 */
package com.norritec.app.portable.kasirtoko.server;

import android.content.Context;
import android.util.Log;

import com.norritec.app.portable.kasirtoko.server.controller.AccountController;
import com.norritec.app.portable.kasirtoko.server.controller.BuyController;
import com.norritec.app.portable.kasirtoko.server.controller.CashflowController;
import com.norritec.app.portable.kasirtoko.server.controller.CustomerController;
import com.norritec.app.portable.kasirtoko.server.controller.HutangController;
import com.norritec.app.portable.kasirtoko.server.controller.OperatorController;
import com.norritec.app.portable.kasirtoko.server.controller.PiutangController;
import com.norritec.app.portable.kasirtoko.server.controller.PrintController;
import com.norritec.app.portable.kasirtoko.server.controller.ProductController;
import com.norritec.app.portable.kasirtoko.server.controller.RbuyController;
import com.norritec.app.portable.kasirtoko.server.controller.ReportController;
import com.norritec.app.portable.kasirtoko.server.controller.RsellController;
import com.norritec.app.portable.kasirtoko.server.controller.SellController;
import com.norritec.app.portable.kasirtoko.server.controller.SupplierController;
import com.norritec.app.portable.kasirtoko.server.controller.TransactionController;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Serves one accepted connection of HttpServer on its own daemon thread: reads a single request,
 * answers it and closes the socket.
 *
 * Paths under /account/, /buy/, /cashflow/, /customer/, /hutang/, /operator/, /piutang/, /print/,
 * /product/, /rbuy/, /report/, /rsell/, /sell/, /supplier/ and /transaction/ go to the matching
 * controller with the query and form parameters plus "ipAddress", the client's address, on which
 * the controllers keep the login. Every other path names a file under rootDir (db.zip, img.zip,
 * excel/product.xls, ...).
 */
public class HttpSession implements Runnable {

    private static final String TAG = "HttpSession";

    /**
     * Passed to each controller built in serve.
     */
    private Context mContext;
    private Socket mySocket;
    /**
     * Base directory that serveFile resolves every non-controller path against.
     */
    private File myRootDir;

    public HttpSession(Context context, Socket socket, File rootDir) {
        mContext = context;
        mySocket = socket;
        myRootDir = rootDir;
        // The fields are assigned before start, so run sees them; a daemon thread does not keep
        // the process alive on its own.
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            // Buffered because readLine pulls one byte at a time.
            InputStream is = new BufferedInputStream(mySocket.getInputStream());

            // Request line: METHOD URI VERSION
            String requestLine = readLine(is);
            // The client closed without sending anything, so the socket is closed with no
            // response.
            if (requestLine == null) {
                mySocket.close();
                return;
            }
            StringTokenizer st = new StringTokenizer(requestLine);
            if (!st.hasMoreTokens()) {
                sendError("400 Bad Request", "BAD REQUEST: Syntax error.");
                return;
            }
            // The method is not looked at; the controllers answer any method alike.
            st.nextToken();
            if (!st.hasMoreTokens()) {
                sendError("400 Bad Request", "BAD REQUEST: Missing URI.");
                return;
            }
            String uri = st.nextToken();

            Properties parms = new Properties();
            // The query is split off before the path is decoded, so an encoded %3F stays part of
            // the path. For example, "/product/list?id=5" gives id=5 and the path "/product/list".
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                decodeParms(uri.substring(qmi + 1), parms);
                uri = uri.substring(0, qmi);
            }
            uri = decodePercent(uri);

            // Headers, names in lower case
            Properties header = new Properties();
            String line = readLine(is);
            // A blank line ends the headers, and end of stream ends them too.
            while (line != null && line.length() > 0) {
                int p = line.indexOf(':');
                // Lines with no colon or an empty name are skipped, and names are lowercased so
                // the "content-length" lookup matches any case.
                if (p > 0) {
                    header.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
                }
                line = readLine(is);
            }

            // Form body (application/x-www-form-urlencoded)
            long size = 0;
            String contentLength = header.getProperty("content-length");
            if (contentLength != null) {
                try {
                    // A malformed length counts as 0, so no body is read.
                    size = Long.parseLong(contentLength);
                } catch (NumberFormatException e) {
                    size = 0;
                }
            }
            if (size > 0) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                while (size > 0) {
                    // Reads at most the bytes still owed. For example, a Content-Length of 1200
                    // gives reads of 512, 512 and 176.
                    int rlen = is.read(buf, 0, (int) Math.min(buf.length, size));
                    // Early end of stream stops the loop; the partial body is still decoded.
                    if (rlen < 0) break;
                    body.write(buf, 0, rlen);
                    size -= rlen;
                }
                // Body pairs are added after the query pairs, so a name in both keeps the body's
                // value.
                decodeParms(body.toString("UTF-8"), parms);
            }

            // The client's address keys the login; a value sent by the client is overridden.
            parms.put("ipAddress", mySocket.getInetAddress().getHostAddress());

            Response r = serve(uri, parms);
            sendResponse(r);
        } catch (IOException ioe) {
            // The socket may already be broken, so any failure while sending the 500 is ignored.
            try {
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (Throwable t) {
            }
        } catch (Exception e) {
            Log.e(TAG, "serve", e);
            try {
                sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: " + e.getMessage());
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Hands controller paths to their controller; a controller that answers null (not logged in,
     * no rights, unknown path) gets 403. Anything else is a file under rootDir.
     */
    private Response serve(String uri, Properties parms) {
        Response r;
        // Separates a controller that answered null from the file fallback, which never returns
        // null.
        boolean routed = true;
        // Prefixes end in a slash, so "/account" alone is treated as a file path.
        if (uri.startsWith("/account/")) {
            // A fresh controller is built for every request.
            r = new AccountController(mContext).open(uri, parms);
        } else if (uri.startsWith("/buy/")) {
            r = new BuyController(mContext).open(uri, parms);
        } else if (uri.startsWith("/cashflow/")) {
            r = new CashflowController(mContext).open(uri, parms);
        } else if (uri.startsWith("/customer/")) {
            r = new CustomerController(mContext).open(uri, parms);
        } else if (uri.startsWith("/hutang/")) {
            r = new HutangController(mContext).open(uri, parms);
        } else if (uri.startsWith("/operator/")) {
            r = new OperatorController(mContext).open(uri, parms);
        } else if (uri.startsWith("/piutang/")) {
            r = new PiutangController(mContext).open(uri, parms);
        } else if (uri.startsWith("/print/")) {
            r = new PrintController(mContext).open(uri, parms);
        } else if (uri.startsWith("/product/")) {
            r = new ProductController(mContext).open(uri, parms);
        } else if (uri.startsWith("/rbuy/")) {
            r = new RbuyController(mContext).open(uri, parms);
        } else if (uri.startsWith("/report/")) {
            r = new ReportController(mContext).open(uri, parms);
        } else if (uri.startsWith("/rsell/")) {
            r = new RsellController(mContext).open(uri, parms);
        } else if (uri.startsWith("/sell/")) {
            r = new SellController(mContext).open(uri, parms);
        } else if (uri.startsWith("/supplier/")) {
            r = new SupplierController(mContext).open(uri, parms);
        } else if (uri.startsWith("/transaction/")) {
            r = new TransactionController(mContext).open(uri, parms);
        } else {
            routed = false;
            r = serveFile(uri);
        }
        if (r == null && routed) {
            r = new Response("403 Forbidden", MimeType.MIME_PLAINTEXT, "FORBIDDEN");
        }
        return r;
    }

    private Response serveFile(String uri) {
        // Checked on the decoded path, so "%2E%2E" is rejected too, as is any name with two dots
        // in a row.
        if (uri.contains("..")) {
            return new Response("403 Forbidden", MimeType.MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
        }
        // A leading slash in uri still resolves under myRootDir when the two-argument File
        // constructor is used.
        File f = new File(myRootDir, uri);
        // Missing paths and directories both give 404.
        if (!f.isFile()) {
            return new Response("404 Not Found", MimeType.MIME_PLAINTEXT, "Error 404, file not found.");
        }
        try {
            // The stream is closed later by sendResponse's finally block.
            return new Response("200 OK", mimeType(f.getName()), new FileInputStream(f), f.length());
        } catch (IOException e) {
            return new Response("403 Forbidden", MimeType.MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }

    private String mimeType(String name) {
        String ext = "";
        // The extension follows the last dot and is lowercased, so "Report.PDF" gives "pdf"; a
        // name with no dot falls through to the binary default.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            ext = name.substring(dot + 1).toLowerCase(Locale.US);
        }
        if (ext.equals("html")) return MimeType.MIME_HTML;
        if (ext.equals("txt")) return MimeType.MIME_PLAINTEXT;
        if (ext.equals("json")) return MimeType.MIME_JSON;
        if (ext.equals("png")) return "image/png";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("zip")) return "application/zip";
        if (ext.equals("xls")) return "application/vnd.ms-excel";
        if (ext.equals("pdf")) return "application/pdf";
        return MimeType.MIME_DEFAULT_BINARY;
    }

    private void sendError(String status, String msg) throws IOException {
        sendResponse(new Response(status, MimeType.MIME_PLAINTEXT, msg));
    }

    private void sendResponse(Response r) throws IOException {
        try {
            OutputStream out = mySocket.getOutputStream();
            StringBuilder sb = new StringBuilder();
            // Every response is HTTP/1.0 with Connection: close, matching the one request per
            // socket.
            sb.append("HTTP/1.0 ").append(r.status).append("\r\n");
            if (r.mimeType != null) {
                sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
            }
            sb.append("Content-Length: ").append(r.length).append("\r\n");
            sb.append("Connection: close\r\n");
            sb.append("\r\n");
            // Header text is written one byte per character.
            out.write(sb.toString().getBytes("ISO-8859-1"));

            if (r.data != null) {
                byte[] buff = new byte[2048];
                int read;
                while ((read = r.data.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            }
            out.flush();
        } finally {
            if (r.data != null) {
                r.data.close();
            }
            mySocket.close();
        }
    }

    /**
     * Reads one header line ending in LF (a CR before it is dropped); null at end of stream.
     */
    private String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // The first read separates end of stream (null) from an empty line (""), and the empty
        // line ends the header loop.
        int c = is.read();
        if (c < 0) return null;
        while (c >= 0 && c != '\n') {
            if (c != '\r') line.write(c);
            c = is.read();
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Adds every name=value pair of a query string or form body to p.
     */
    private void decodeParms(String parms, Properties p) {
        // Pairs are split on '&'; StringTokenizer skips empty pieces such as those from "&&".
        StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            if (sep >= 0) {
                // Names are trimmed but values are not. For example, "a=1&b" gives a="1" and b="".
                p.put(decodePercent(e.substring(0, sep)).trim(), decodePercent(e.substring(sep + 1)));
            } else {
                p.put(decodePercent(e).trim(), "");
            }
        }
    }

    private String decodePercent(String str) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        } catch (IllegalArgumentException e) {
            return str;
        }
    }
}
