// Stand-in for the project: replaces ThinDownloadManager (not served by any registry).
// Downloads http(s) and file:// URIs to the destination file on a thread pool.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThinDownloadManager {

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_NOT_FOUND = 64;

    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> statuses = new HashMap<>();
    private int lastId;

    public ThinDownloadManager(int poolSize) {
        executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ThinDownloadManager");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public synchronized int add(final DownloadRequest request) {
        final int id = ++lastId;
        statuses.put(id, STATUS_PENDING);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        });
        return id;
    }

    public synchronized int query(int id) {
        Integer status = statuses.get(id);
        return status == null ? STATUS_NOT_FOUND : status;
    }

    private synchronized void setStatus(int id, Integer status) {
        if (status == null) {
            statuses.remove(id);
        } else {
            statuses.put(id, status);
        }
    }

    private void download(final int id, final DownloadRequest request) {
        setStatus(id, STATUS_RUNNING);
        final DownloadStatusListener listener = request.listener;
        File destination = new File(request.destinationUri.getPath());
        File temp = new File(destination.getPath() + ".tmp");
        while (true) {
            int code = 0;
            try {
                InputStream in;
                long total;
                if ("file".equals(request.uri.getScheme())) {
                    File source = new File(request.uri.getPath());
                    in = new FileInputStream(source);
                    total = source.length();
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                    connection.setConnectTimeout(request.retryPolicy.getCurrentTimeout());
                    connection.setReadTimeout(request.retryPolicy.getCurrentTimeout());
                    code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        connection.disconnect();
                        throw new IOException("HTTP " + code);
                    }
                    in = connection.getInputStream();
                    total = connection.getContentLength();
                }
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (listener != null && progress != lastProgress) {
                            lastProgress = progress;
                            final long t = total, d = done;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(id, t, d, progress);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!temp.renameTo(destination)) {
                    throw new IOException("Cannot rename " + temp + " to " + destination);
                }
                setStatus(id, null);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete(id);
                        }
                    });
                }
                return;
            } catch (final IOException e) {
                Log.e("ThinDownloadManager", "download " + id + " failed: " + e.getMessage());
                temp.delete();
                try {
                    request.retryPolicy.retry();
                } catch (RetryError retryError) {
                    setStatus(id, null);
                    if (listener != null) {
                        // This stub passes the status of this attempt's HTTP response as the error
                        // code, or 0 when there was none, as for a file source; the library
                        // reports its own error constants instead.
                        final int errorCode = code;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(id, errorCode, e.getMessage());
                            }
                        });
                    }
                    return;
                }
            }
        }
    }
}
