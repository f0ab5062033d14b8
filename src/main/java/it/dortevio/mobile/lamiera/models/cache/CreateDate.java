/*
 * Holds a single time string for a cache entry; nothing here parses or checks it.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class CreateDate {

    private String time;

    public CreateDate() {
    }

    public String getTime() {
        return time;
    }
}
