/*
 * Middle wrapper linking Res to Body in the cache reply; read-only.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class Header {

    private Body body;

    public Body getBody() {
        return body;
    }
}
