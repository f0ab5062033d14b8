/*
 * Holds a visit's appid and an id that may be null, since it is an Integer.
 */
package it.dortevio.mobile.lamiera.models.visit;

public class Visit {

    private String appid;
    private Integer id;

    public Visit() {
    }

    public String getAppid() {
        return appid;
    }

    public Integer getId() {
        return id;
    }
}
