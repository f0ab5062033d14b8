/*
 * Registration reply: a status string and a Message holding text in two languages.
 */
package it.dortevio.mobile.lamiera.models.registration;

public class Registration {

    private String status;
    private Message message;

    public Registration() {
    }

    public String getStatus() {
        return status;
    }

    public Message getMessage() {
        return message;
    }
}
