/*
 * Profile data of a registered person: names, email, birthday, company and role, gender and avatar
 * image. Every field is a String, birthday included. There are no setters, so code here can only
 * read the values.
 */
package it.dortevio.mobile.lamiera.models.registration;

public class Person {

    private String firstName;
    private String lastName;
    private String email;
    private String birthday;
    private String company;
    private String companyRole;
    private String gender;
    private String avatarImg;

    public Person() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyRole() {
        return companyRole;
    }

    public String getGender() {
        return gender;
    }

    public String getAvatarImg() {
        return avatarImg;
    }
}
