/*
 * Carries one user's id, names, company, email and code, and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the six strings in a fixed order. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package it.dortevio.mobile.lamiera.models.matchmaking.user;

import android.os.Parcel;
import android.os.Parcelable;

public class Infouser implements Parcelable {

    private String id;
    private String firstName;
    private String lastName;
    private String company;
    private String email;
    private String code;

    public Infouser() {
    }

    /**
     * Reads must follow writeToParcel's order; swapping two lines would put, say, the email into
     * company.
     */
    protected Infouser(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        company = in.readString();
        email = in.readString();
        code = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild single objects and arrays from a parcel.
     */
    public static final Creator<Infouser> CREATOR = new Creator<Infouser>() {
        @Override
        public Infouser createFromParcel(Parcel in) {
            return new Infouser(in);
        }

        @Override
        public Infouser[] newArray(int size) {
            return new Infouser[size];
        }
    };

    /**
     * Zero: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null string is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(company);
        dest.writeString(email);
        dest.writeString(code);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCode() {
        return code;
    }

}
