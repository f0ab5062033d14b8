/*
 * Wraps the Person of a registration reply, readable only through its getter.
 */
package it.dortevio.mobile.lamiera.models.registration;

public class User {

    private Person person;

    public User() {
    }

    public Person getPerson() {
        return person;
    }
}
