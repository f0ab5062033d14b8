/*
 * Wraps an optional DateTime for a Meeting; a MeetingStart with a null DateTime is still kept, and
 * Meeting parcels it as tag 1.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

public class MeetingStart {

    private DateTime dateTime;

    public MeetingStart() {
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }
}
