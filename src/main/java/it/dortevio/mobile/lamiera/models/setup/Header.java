/*
 * Header of a setup reply, wrapping its body node.
 */
package it.dortevio.mobile.lamiera.models.setup;

public class Header {

    private Body body;

    public Body getBody() {
        return body;
    }
}
