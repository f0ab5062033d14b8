/*
 * Outer wrapper of the cache reply; getRes, getHeader and getBody lead to FCacheContentTimestamp.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class CacheResponse {

    private Res res;

    public Res getRes() {
        return res;
    }
}
