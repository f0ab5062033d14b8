/*
 * Wraps a Response object for the matchmaking reply; read-only.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

public class Header {

    private Response response;

    public Response getResponse() {
        return response;
    }
}
