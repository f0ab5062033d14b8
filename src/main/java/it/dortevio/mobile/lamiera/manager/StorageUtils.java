package it.dortevio.mobile.lamiera.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The external cache directory when it is mounted and writable (the camera app writes there),
     * else the internal one.
     */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir != null) {
            dir.mkdirs();
        }
        if (dir == null || !dir.canWrite()) {
            dir = context.getCacheDir();
            dir.mkdirs();
        }
        return dir;
    }
}
