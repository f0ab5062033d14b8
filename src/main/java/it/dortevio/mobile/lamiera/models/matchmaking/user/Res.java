/*
 * Holds the header node of a user check reply, readable only through its getter.
 */
package it.dortevio.mobile.lamiera.models.matchmaking.user;

public class Res {

    private Header header;

    public Header getHeader() {
        return header;
    }
}
