package com.norritec.app.portable.kasirtoko.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * One answer of the built-in HTTP server: the status line text (for example "200 OK"), the MIME
 * type and the body. HttpSession writes it back to the client.
 */
public class Response {
    /**
     * Status code and reason phrase, as written after "HTTP/1.0 ".
     */
    public String status;
    public String mimeType;
    public InputStream data;
    /**
     * Number of bytes in data, sent as Content-Length.
     */
    public long length;

    /**
     * A text body, sent as UTF-8.
     */
    public Response(String status, String mimeType, String txt) {
        this.status = status;
        this.mimeType = mimeType;
        byte[] bytes;
        try {
            bytes = txt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = txt.getBytes();
        }
        this.data = new ByteArrayInputStream(bytes);
        this.length = bytes.length;
    }

    /**
     * A body read from a stream of the given length, such as a file under the KasirToko folder.
     */
    public Response(String status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.length = length;
    }
}
