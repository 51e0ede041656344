// Stand-in for the UpYun form-upload SDK (not served by any registry). Instead of UpYun's cloud, the file
// goes to the app's own server: POST Consts.host + "/cdn/upload?bucket=&policy=&signature=" with the raw file
// bytes (application/octet-stream); the reply {"code":0,"msg":"","data":{"url":"..."}} gives the stored URL.
package com.upyun.api;

import com.brineto.gossip.consts.Consts;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.upyun.api.utils.UpYunException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Uploader {

    /** Uploads the file synchronously (call it off the main thread) and returns the URL it is served at. */
    public static String upload(String policy, String signature, String bucket, String filePath)
            throws UpYunException {
        HttpURLConnection conn = null;
        try {
            String url = Consts.host + "/cdn/upload?bucket=" + enc(bucket) + "&policy=" + enc(policy)
                    + "&signature=" + enc(signature);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Sends the file's raw bytes as the whole request body, with bucket, policy and
            // signature in the query string, whereas UpYun's form API takes them as fields of a
            // multipart form.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            InputStream in = new FileInputStream(filePath);
            OutputStream out = conn.getOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            if (conn.getResponseCode() != 200) {
                throw new UpYunException("upload failed: HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream rin = conn.getInputStream();
            try {
                copy(rin, body);
            } finally {
                rin.close();
            }
            JsonObject reply = new Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
            JsonElement code = reply == null ? null : reply.get("code");
            if (code == null || code.getAsInt() != 0) {
                throw new UpYunException("upload refused: " + reply);
            }
            JsonElement data = reply.get("data");
            JsonElement u = data != null && data.isJsonObject() ? data.getAsJsonObject().get("url") : null;
            if (u == null || u.isJsonNull() || u.getAsString().isEmpty()) {
                throw new UpYunException("upload reply has no url");
            }
            return u.getAsString();
        } catch (UpYunException e) {
            throw e;
        } catch (Exception e) {
            throw new UpYunException("upload failed: " + e, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String enc(String s) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
