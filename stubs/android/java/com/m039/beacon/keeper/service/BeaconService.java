// Stand-in for the project: replaces BeaconService of the m039 beacon-keeper library (not served by any registry).
// No Bluetooth scanning: a sighting is an ACTION_FOUND_BEACON broadcast with the EXTRA_* values.
package com.m039.beacon.keeper.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BeaconService extends Service {

    public static final String ACTION_FOUND_BEACON = "com.m039.beacon.keeper.service.action.FOUND_BEACON";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_MAJOR = "major";
    public static final String EXTRA_MINOR = "minor";
    public static final String EXTRA_DISTANCE = "distance";

    public static void onApplicationCreate(Context context) {
        Log.d("BeaconService", "onApplicationCreate");
    }

    public static void onBootCompleted(Context context) {
        Log.d("BeaconService", "onBootCompleted");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
