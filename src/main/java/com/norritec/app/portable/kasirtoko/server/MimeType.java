/*
 * MIME content-type strings for plain text, HTML, JSON and generic binary data.
 */
package com.norritec.app.portable.kasirtoko.server;

public interface MimeType {
    String MIME_PLAINTEXT = "text/plain";
    String MIME_HTML = "text/html";
    String MIME_JSON = "application/json";
    String MIME_DEFAULT_BINARY = "application/octet-stream";
}
