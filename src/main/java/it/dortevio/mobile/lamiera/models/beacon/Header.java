/*
 * Middle wrapper linking Res to Body in the beacon reply; read-only.
 */
package it.dortevio.mobile.lamiera.models.beacon;

public class Header {

    private Body body;

    public Body getBody() {
        return body;
    }
}
