/*
 * Links CacheResponse to its Header; holds one read-only field.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class Res {

    private Header header;

    public Header getHeader() {
        return header;
    }
}
