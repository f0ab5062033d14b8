/*
 * Innermost identity payload, holding a single identity string; read-only.
 */
package it.dortevio.mobile.lamiera.models.identity;

public class Body {

    private String identity;

    public Body() {
    }

    public String getIdentity() {
        return identity;
    }
}
