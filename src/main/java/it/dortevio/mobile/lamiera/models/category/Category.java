/*
 * Models a category node that can nest further subcategories, and can travel both as JSON through
 * Jackson and between Android components as a Parcelable. Jackson reads and writes the fields
 * directly, while writeToParcel and the Parcel constructor mirror each other field by field, so
 * the two must always change together.
 */
package it.dortevio.mobile.lamiera.models.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson binds fields of any visibility and ignores getters and setters, so the lazy
 * getCategories and the fallback in getDescrizioneAlt never change JSON output; unknown JSON keys
 * are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Category implements Parcelable {

    private String id;
    private String descrizione;
    private String descrizioneAlt;
    private List<Category> categories;

    public Category() {
    }

    /**
     * Reads id, descrizione and descrizioneAlt, then the subcategory list, in the same order
     * writeToParcel writes them; swapping two reads would silently swap those values.
     */
    protected Category(Parcel in) {
        id = in.readString();
        descrizione = in.readString();
        descrizioneAlt = in.readString();
        // Rebuilds the subcategory list recursively through this class's own CREATOR; a null list
        // written by writeTypedList comes back as null, not as an empty list.
        categories = in.createTypedArrayList(Category.CREATOR);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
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
        dest.writeString(descrizioneAlt);
        dest.writeTypedList(categories);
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

    public void setDescrizioneAlt(String descrizioneAlt) {
        this.descrizioneAlt = descrizioneAlt;
    }

    /**
     * On first call with a null field, stores and returns a new empty list, so items added through
     * the result are kept and later calls return that same list.
     */
    public List<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    /**
     * Falls back from descrizioneAlt to descrizione and then to an empty string, so it never
     * returns null; e.g. with descrizioneAlt null and descrizione set, it returns descrizione.
     */
    public String getDescrizioneAlt() {
        if (descrizioneAlt != null) {
            return descrizioneAlt;
        }
        return descrizione != null ? descrizione : "";
    }
}
