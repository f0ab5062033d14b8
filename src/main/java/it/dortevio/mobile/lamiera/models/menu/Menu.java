/*
 * One menu entry with a label, an alternate label, an int code, an icon and a call to action,
 * passable between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * use the same field order, with the int written third, and CREATOR rebuilds instances from that
 * layout. EventsFragment shows getLabelAlt when the stored language is en and getLabel otherwise.
 */
package it.dortevio.mobile.lamiera.models.menu;

import android.os.Parcel;
import android.os.Parcelable;

public class Menu implements Parcelable {

    private String label;
    private String labelAlt;
    private int resCode;
    private String icon;
    private String calltoaction;

    public Menu() {
    }

    /**
     * Order must match writeToParcel exactly: the third value is read with readInt because it was
     * written with writeInt, and a mismatch would shift every later field.
     */
    protected Menu(Parcel in) {
        label = in.readString();
        labelAlt = in.readString();
        resCode = in.readInt();
        icon = in.readString();
        calltoaction = in.readString();
    }

    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel in) {
            return new Menu(in);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(labelAlt);
        dest.writeInt(resCode);
        dest.writeString(icon);
        dest.writeString(calltoaction);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelAlt() {
        return labelAlt;
    }

    public void setLabelAlt(String labelAlt) {
        this.labelAlt = labelAlt;
    }

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCalltoaction() {
        return calltoaction;
    }

    public void setCalltoaction(String calltoaction) {
        this.calltoaction = calltoaction;
    }
}
