/*
 * Top level of a menu reply, holding its res node.
 */
package it.dortevio.mobile.lamiera.models.menu;

public class MenuResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
