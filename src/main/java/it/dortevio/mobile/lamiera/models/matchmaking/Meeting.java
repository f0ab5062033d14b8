/*
 * Models one matchmaking meeting: id, status, note, company and code strings, an int extra, a time
 * string, and an optional MeetingStart that may carry a DateTime. As a Parcelable, the fixed
 * fields go first and the optional start is encoded as an int tag followed by zero or two strings,
 * so writeToParcel and the Parcel constructor must agree on both the field order and the tag
 * rules.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

import android.os.Parcel;
import android.os.Parcelable;

public class Meeting implements Parcelable {

    private String id;
    private String status;
    private String note;
    private String company;
    private String codiceEspositoreExpoPage;
    private String codeBuyer;
    private int extra;
    private String time;
    /**
     * Can be null; the parcel layout tells apart a null value, a MeetingStart without a DateTime,
     * and one with a DateTime.
     */
    private MeetingStart meetingStart;

    public Meeting() {
    }

    /**
     * Reads the eight fixed fields in writeToParcel's order before the tag; a mismatch there would
     * make the tag itself be read from the wrong position.
     */
    protected Meeting(Parcel in) {
        id = in.readString();
        status = in.readString();
        note = in.readString();
        company = in.readString();
        codiceEspositoreExpoPage = in.readString();
        codeBuyer = in.readString();
        extra = in.readInt();
        time = in.readString();
        // Tag written by writeToParcel: 0 means no MeetingStart, 1 an empty one, and 2 one whose
        // DateTime follows as two strings; any other positive value also yields an empty
        // MeetingStart without reading further.
        int start = in.readInt();
        if (start > 0) {
            meetingStart = new MeetingStart();
            if (start == 2) {
                DateTime dt = new DateTime();
                // The date must be read before the time, matching the write order below.
                dt.setDate(in.readString());
                dt.setTime(in.readString());
                meetingStart.setDateTime(dt);
            }
        }
    }

    public static final Creator<Meeting> CREATOR = new Creator<Meeting>() {
        @Override
        public Meeting createFromParcel(Parcel in) {
            return new Meeting(in);
        }

        @Override
        public Meeting[] newArray(int size) {
            return new Meeting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(note);
        dest.writeString(company);
        dest.writeString(codiceEspositoreExpoPage);
        dest.writeString(codeBuyer);
        dest.writeInt(extra);
        dest.writeString(time);
        // Picks the tag from the start's state; e.g. a MeetingStart whose DateTime holds date d
        // and time t writes 2, then d, then t, while a MeetingStart with a null DateTime writes
        // only 1.
        DateTime dt = meetingStart == null ? null : meetingStart.getDateTime();
        dest.writeInt(meetingStart == null ? 0 : dt == null ? 1 : 2);
        // Strings follow only for tag 2, so the reader's start == 2 branch consumes exactly what
        // is written here; null date or time strings are still written and come back as null.
        if (dt != null) {
            dest.writeString(dt.getDate());
            dest.writeString(dt.getTime());
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCodiceEspositoreExpoPage() {
        return codiceEspositoreExpoPage;
    }

    public void setCodiceEspositoreExpoPage(String codiceEspositoreExpoPage) {
        this.codiceEspositoreExpoPage = codiceEspositoreExpoPage;
    }

    public String getCodeBuyer() {
        return codeBuyer;
    }

    public void setCodeBuyer(String codeBuyer) {
        this.codeBuyer = codeBuyer;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the field as is, so callers get null when the tag was 0 or no start was set.
     */
    public MeetingStart getMeetingStart() {
        return meetingStart;
    }

}
