/*
 * Middle wrapper linking Res to Body in the identity reply; read-only.
 */
package it.dortevio.mobile.lamiera.models.identity;

public class Header {

    private Body body;

    public Body getBody() {
        return body;
    }
}
