/*
 * Header of a user check reply, wrapping its response node.
 */
package it.dortevio.mobile.lamiera.models.matchmaking.user;

public class Header {

    private Response response;

    public Response getResponse() {
        return response;
    }
}
