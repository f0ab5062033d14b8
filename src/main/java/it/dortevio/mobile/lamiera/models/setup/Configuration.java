/*
 * One key and value string pair from the setup configuration list.
 */
package it.dortevio.mobile.lamiera.models.setup;

public class Configuration {

    private String key;
    private String value;

    public Configuration() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
