/*
 * Outer wrapper: getRes, getHeader and getBody lead to the identity string.
 */
package it.dortevio.mobile.lamiera.models.identity;

public class IdentityResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
