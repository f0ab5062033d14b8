/*
 * Holds an id and a description. Jackson fills it straight from the two fields: unknown JSON
 * properties are skipped, and getters and setters are ignored. Android can also carry it in a
 * Parcel through CREATOR and writeToParcel.
 */
package it.dortevio.mobile.lamiera.models.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Marchi implements Parcelable {

    private String id;
    private String descrizione;

    /**
     * Jackson builds the object through this empty constructor and then writes the fields
     * directly.
     */
    public Marchi() {
    }

    /**
     * Reads id first and then descrizione, the same order in which writeToParcel writes them;
     * changing one order without the other swaps the two values.
     */
    protected Marchi(Parcel in) {
        id = in.readString();
        descrizione = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild Marchi objects, and arrays of them,
     * from a Parcel.
     */
    public static final Creator<Marchi> CREATOR = new Creator<Marchi>() {
        @Override
        public Marchi createFromParcel(Parcel in) {
            return new Marchi(in);
        }

        @Override
        public Marchi[] newArray(int size) {
            return new Marchi[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(descrizione);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }
}
