// Stand-in for the project: replaces RetryPolicy of ThinDownloadManager (not served by any registry).
package com.thin.downloadmanager;

public interface RetryPolicy {

    int getCurrentTimeout();

    /** Called after a failed attempt; throws when no retry is left. */
    void retry() throws RetryError;
}
