/*
 * Header of a menu reply, wrapping its body node.
 */
package it.dortevio.mobile.lamiera.models.menu;

public class Header {

    private Body body;

    public Body getBody() {
        return body;
    }
}
