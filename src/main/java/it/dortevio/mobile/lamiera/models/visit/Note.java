/*
 * A note written for an exhibitor. It holds a user id and an exhibitor id, the exhibitor's
 * description and pavilion, the note text and a date and time string, plus appid, an int sync
 * value and bid. Every field starts as null or zero and is filled one by one through its setter.
 */
package it.dortevio.mobile.lamiera.models.visit;

public class Note {

    private String userId;
    private String exhibitorId;
    private String exhibitorDescription;
    private String exhibitorPavilion;
    private String note;
    /**
     * Kept as a String, not a date type, so its format is set by whoever fills it; the other visit
     * screens here use day/month/year with 24-hour time.
     */
    private String dateTime;
    private String appid;
    private int sync;
    private String bid;

    public Note() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public void setExhibitorId(String exhibitorId) {
        this.exhibitorId = exhibitorId;
    }

    public String getExhibitorDescription() {
        return exhibitorDescription;
    }

    public void setExhibitorDescription(String exhibitorDescription) {
        this.exhibitorDescription = exhibitorDescription;
    }

    public String getExhibitorPavilion() {
        return exhibitorPavilion;
    }

    public void setExhibitorPavilion(String exhibitorPavilion) {
        this.exhibitorPavilion = exhibitorPavilion;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }
}
