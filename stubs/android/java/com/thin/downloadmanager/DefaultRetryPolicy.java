// Stand-in for the project: replaces DefaultRetryPolicy of ThinDownloadManager (not served by any registry).
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {

    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_RETRIES = 1;

    private int retryCount;

    @Override
    public int getCurrentTimeout() {
        return TIMEOUT_MS;
    }

    @Override
    public synchronized void retry() throws RetryError {
        if (++retryCount > MAX_RETRIES) {
            retryCount = 0;
            throw new RetryError();
        }
    }
}
