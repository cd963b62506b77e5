/*
 * Opens HTTP connections with optional headers and timeouts, checks response MIME types, and
 * streams a response body to a file. A caller opens a connection, may test its content type, then
 * passes it to downloadToFile, which always disconnects it. Progress and stopping go through a
 * DownloadListener, and the file appears under its final name only after a complete read.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

public final class HttpUtils {
    /**
     * Told the size of a download, asked for the buffer to read it with, then told the bytes
     * written so far after every read. Returning true from onProgress stops the download.
     */
    public interface DownloadListener {
        void setTotalBytes(long bytes);

        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Connects to url and returns the connection once the response headers are in, or null when
     * url is not an HTTP one. An error status throws, as reading its body would.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // A URL without an HTTP or HTTPS scheme, such as a file URL, gets null rather than an
        // exception.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection con = (HttpURLConnection) connection;
        if (accept != null) {
            con.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }
        con.setConnectTimeout(connectTimeoutMillis);
        con.setReadTimeout(readTimeoutMillis);
        // getResponseCode sends the request and waits for the status line, so both timeouts are
        // set before it.
        int code = con.getResponseCode();
        // Any status of 400 or more disconnects first, so the failing connection is not left open.
        if (code >= 400) {
            con.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return con;
    }

    /**
     * True when the response's MIME type, without its parameters, is one of types.
     */
    public static boolean hasContentType(HttpURLConnection con, Collection<String> types) {
        String contentType = con.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters and case are dropped before comparing: "Text/HTML; charset=utf-8" becomes
        // "text/html" and matches a listed "TEXT/html" too.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (mimeType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response into a file beside toFile that takes its name only when complete, so
     * a stopped or failed download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection con, File toFile, DownloadListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean stopped = false;
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(con.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            // The stop flag is tested before each read, so a true from onProgress ends the loop
            // right after the bytes just written; otherwise end of stream ends it.
            for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progress += count;
                stopped = listener.onProgress(progress);
            }
        } catch (IOException e) {
            // On a read or write failure the partial file is removed before rethrowing; the
            // finally still disconnects.
            partFile.delete();
            throw e;
        } finally {
            con.disconnect();
        }
        // A stopped download deletes the partial file and returns normally, so the caller sees no
        // exception for a stop.
        if (stopped) {
            partFile.delete();
        } else if (!partFile.renameTo(toFile)) {
            throw new IOException("Unable to write " + toFile);
        }
    }
}
