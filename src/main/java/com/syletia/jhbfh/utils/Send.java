/*
 * Posts a form-encoded body to a URL with HttpURLConnection and returns the response body as a
 * UTF-8 string. A non-200 status or any exception gives null, so callers need to check only for
 * null.
 */
package com.syletia.jhbfh.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 短信发送，返回网关的应答，失败返回null（在子线程调用）
 */
public class Send {

    public static String SMS(String postData, String postUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(postUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();
            // The status is checked before reading, because getInputStream throws on error
            // responses; a 500, for example, returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 1 KB chunks until read returns -1, then decodes all the bytes at once, so
            // multi-byte characters split across chunks stay intact.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
