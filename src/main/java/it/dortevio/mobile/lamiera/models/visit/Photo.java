/*
 * One photo taken for an exhibitor. ExhibitorDetailsFragment fills it after the camera returns:
 * appid is the 15-digit timestamp made at the tap, dateTime is the formatted time of the result,
 * and photo is the absolute path of the cached JPEG. The exhibitor id and description come from
 * the shown exhibitor, and sync is 0. bid is not set there.
 */
package it.dortevio.mobile.lamiera.models.visit;

public class Photo {

    private String appid;
    private String dateTime;
    /**
     * A file path, not image bytes.
     */
    private String photo;
    private String exhibitorId;
    private String exhibitorDescription;
    private int sync;
    private String bid;

    public Photo() {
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

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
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
