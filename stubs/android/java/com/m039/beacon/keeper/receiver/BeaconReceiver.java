// Stand-in for the project: replaces BeaconReceiver of the m039 beacon-keeper library (not served by any registry).
package com.m039.beacon.keeper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.m039.beacon.keeper.content.BeaconEntity;
import com.m039.beacon.keeper.service.BeaconService;

public class BeaconReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BeaconService.ACTION_FOUND_BEACON.equals(intent.getAction())) {
            onFoundBeacon(context, new BeaconEntity(intent.getStringExtra(BeaconService.EXTRA_UUID),
                    intent.getIntExtra(BeaconService.EXTRA_MAJOR, 0),
                    intent.getIntExtra(BeaconService.EXTRA_MINOR, 0),
                    intent.getIntExtra(BeaconService.EXTRA_DISTANCE, 0)));
        }
    }

    protected void onFoundBeacon(Context context, BeaconEntity beaconEntity) {
    }
}
