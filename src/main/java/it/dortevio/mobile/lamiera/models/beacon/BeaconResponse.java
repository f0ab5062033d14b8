/*
 * Outer wrapper of the beacon reply: getRes, then getHeader, then getBody lead to the actions and
 * beacons.
 */
package it.dortevio.mobile.lamiera.models.beacon;

public class BeaconResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
