/*
 * A photographed ticket for an exhibitor, built by ExhibitorDetailsFragment the same way as Photo.
 * appid is the 15-digit tap timestamp, dateTime is the time the camera returned, and sync is 0.
 */
package it.dortevio.mobile.lamiera.models.visit;

public class Ticket {

    private String appid;
    private String dateTime;
    /**
     * File path of the captured image, which uses the photo_ name prefix shared with Photo.
     */
    private String ticket;
    /**
     * Holds the exhibitor's id, not its name: ExhibitorDetailsFragment stores getId() here and
     * keeps the description separately.
     */
    private String exhibitor;
    private String exhibitorDescription;
    private int sync;
    private String bid;

    public Ticket() {
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getExhibitor() {
        return exhibitor;
    }

    public void setExhibitor(String exhibitor) {
        this.exhibitor = exhibitor;
    }

    public String getExhibitorDescription() {
        return exhibitorDescription;
    }

    public void setExhibitorDescription(String exhibitorDescription) {
        this.exhibitorDescription = exhibitorDescription;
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
