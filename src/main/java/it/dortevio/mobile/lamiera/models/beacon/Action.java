/*
 * Plain holder for one beacon action record of four strings; action and idEspositore have setters,
 * while idEvento and viewbag only have getters, so this class never assigns them itself.
 */
package it.dortevio.mobile.lamiera.models.beacon;

public class Action {

    private String action;
    private String idEvento;
    private String idEspositore;
    private String viewbag;

    public Action() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIdEvento() {
        return idEvento;
    }

    public String getIdEspositore() {
        return idEspositore;
    }

    public void setIdEspositore(String idEspositore) {
        this.idEspositore = idEspositore;
    }

    public String getViewbag() {
        return viewbag;
    }

}
