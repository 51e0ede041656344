// Stand-in for afinal's FinalHttp (afinal is not served by any registry): only the file download, done with
// HttpURLConnection on a background thread; the AjaxCallBack callbacks are posted to the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    /**
     * Progress goes out at this fixed interval whatever the callback asks for, whereas afinal
     * reports progress only when the callback enables it, at the rate it sets.
     */
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler main = new Handler(Looper.getMainLooper());

    /** Downloads url to the file target (overwriting it). */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        main.post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        new Thread("FinalHttp-download") {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    int status = conn.getResponseCode();
                    if (status != 200) {
                        fail(callBack, new java.io.IOException("HTTP " + status), status, "HTTP " + status);
                        return;
                    }
                    long length = conn.getContentLength();
                    final File file = new File(target);
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    long read = 0;
                    long last = 0;
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            read += n;
                            long now = SystemClock.uptimeMillis();
                            if (now - last >= PROGRESS_INTERVAL_MS) {
                                last = now;
                                progress(callBack, length > 0 ? length : read, read);
                            }
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    progress(callBack, Math.max(read, 1), read);
                    main.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (Exception e) {
                    fail(callBack, e, 0, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    private void progress(final AjaxCallBack<File> cb, final long count, final long current) {
        main.post(new Runnable() {
            public void run() {
                cb.onLoading(count, current);
            }
        });
    }

    private void fail(final AjaxCallBack<File> cb, final Throwable t, final int code, final String msg) {
        main.post(new Runnable() {
            public void run() {
                cb.onFailure(t, code, msg);
            }
        });
    }
}
