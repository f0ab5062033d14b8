/*
 * Links BeaconResponse to its Header; holds a single read-only field.
 */
package it.dortevio.mobile.lamiera.models.beacon;

public class Res {

    private Header header;

    public Header getHeader() {
        return header;
    }
}
