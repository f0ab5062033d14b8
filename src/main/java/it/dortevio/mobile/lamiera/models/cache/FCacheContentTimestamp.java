/*
 * Pairs a content URL string with its CreateDate; there are no setters, so both stay null unless
 * the fields are filled directly.
 */
package it.dortevio.mobile.lamiera.models.cache;

public class FCacheContentTimestamp {

    private String contentUrl;
    private CreateDate createDate;

    public FCacheContentTimestamp() {
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public CreateDate getCreateDate() {
        return createDate;
    }
}
