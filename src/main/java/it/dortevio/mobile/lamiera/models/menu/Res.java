/*
 * Holds the header node of a menu reply, readable only through its getter.
 */
package it.dortevio.mobile.lamiera.models.menu;

public class Res {

    private Header header;

    public Header getHeader() {
        return header;
    }
}
