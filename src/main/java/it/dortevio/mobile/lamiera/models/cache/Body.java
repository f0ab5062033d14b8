/*
 * Cache reply payload holding one FCacheContentTimestamp, reached from CacheResponse through Res
 * and Header; read-only.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class Body {

    private FCacheContentTimestamp fCacheContentTimestamp;

    public Body() {
    }

    public FCacheContentTimestamp getFCacheContentTimestamp() {
        return fCacheContentTimestamp;
    }
}
