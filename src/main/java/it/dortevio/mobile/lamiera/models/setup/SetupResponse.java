/*
 * Top level of a setup reply, holding its res node.
 */
package it.dortevio.mobile.lamiera.models.setup;

public class SetupResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
