/*
 * Holds one message in two languages, read through the it and en getters.
 */
package it.dortevio.mobile.lamiera.models.registration;

public class Message {

    private String it;
    private String en;

    public Message() {
    }

    public String getIt() {
        return it;
    }

    public String getEn() {
        return en;
    }
}
