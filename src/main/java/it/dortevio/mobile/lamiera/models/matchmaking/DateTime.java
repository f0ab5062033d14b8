/*
 * Holds a date and a time as separate unparsed strings; Meeting's parcel code writes and reads
 * them in date-then-time order.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

public class DateTime {

    private String date;
    private String time;

    public DateTime() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
