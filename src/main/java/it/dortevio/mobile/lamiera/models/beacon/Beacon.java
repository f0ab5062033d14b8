/*
 * Plain holder for one beacon's id, uuid, major and minor strings, built with the empty
 * constructor and then filled through the setters.
 */
package it.dortevio.mobile.lamiera.models.beacon;

public class Beacon {

    private String id;
    private String uuid;
    private String major;
    private String minor;

    public Beacon() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "Beacon{id=" + id + ", uuid=" + uuid + ", major=" + major + ", minor=" + minor + "}";
    }
}
