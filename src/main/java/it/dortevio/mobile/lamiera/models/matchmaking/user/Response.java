/*
 * Body of a user check reply: an int status and the user record.
 */
package it.dortevio.mobile.lamiera.models.matchmaking.user;

public class Response {

    private int status;
    private Infouser infouser;

    public Response() {
    }

    public int getStatus() {
        return status;
    }

    public Infouser getInfouser() {
        return infouser;
    }
}
