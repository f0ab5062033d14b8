/*
 * Holds the header node of a setup reply, readable only through its getter.
 */
package it.dortevio.mobile.lamiera.models.setup;

public class Res {

    private Header header;

    public Header getHeader() {
        return header;
    }
}
