// Stand-in for the project: replaces BeaconEntity of the m039 beacon-keeper library (not served by any registry).
package com.m039.beacon.keeper.content;

public class BeaconEntity {

    private final String uuid;
    private final int major;
    private final int minor;
    private final int distance;

    public BeaconEntity(String uuid, int major, int minor, int distance) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.distance = distance;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getDistance() {
        return distance;
    }
}
