/*
 * Top level of a user check reply, holding its res node.
 */
package it.dortevio.mobile.lamiera.models.matchmaking.user;

public class CheckUser {

    private Res res;

    public Res getRes() {
        return res;
    }
}
