// Stand-in for the project: replaces RetryError of ThinDownloadManager (not served by any registry).
package com.thin.downloadmanager;

public class RetryError extends Exception {
}
