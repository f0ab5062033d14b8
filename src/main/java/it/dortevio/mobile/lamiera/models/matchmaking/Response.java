/*
 * Holds two meeting lists. Each getter fills a null field with an empty list first, so callers
 * never get null and may add to the returned list.
 */
package it.dortevio.mobile.lamiera.models.matchmaking;

import java.util.ArrayList;
import java.util.List;

public class Response {

    private List<Meeting> meetings;
    private List<Meeting> extra;

    public Response() {
    }

    public List<Meeting> getMeetings() {
        if (meetings == null) {
            meetings = new ArrayList<>();
        }
        return meetings;
    }

    public List<Meeting> getExtra() {
        if (extra == null) {
            extra = new ArrayList<>();
        }
        return extra;
    }
}
