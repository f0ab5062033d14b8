/*
 * Holds a company, a start, a note and a status, all set only through the four-argument
 * constructor; company, note and status have getters, start has none.
 */
package it.dortevio.mobile.lamiera.models.category;

public class MatchMakingNote {

    private String company;
    private String start;
    private String note;
    private String status;

    public MatchMakingNote() {
    }

    public MatchMakingNote(String company, String start, String note, String status) {
        this.company = company;
        this.start = start;
        this.note = note;
        this.status = status;
    }

    public String getCompany() {
        return company;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }
}
