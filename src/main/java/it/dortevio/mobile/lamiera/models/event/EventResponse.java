/*
 * Groups a list of Event under an id and descrizione, bound by Jackson through its fields with
 * unknown keys ignored.
 */
package it.dortevio.mobile.lamiera.models.event;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EventResponse {

    private String id;
    private String descrizione;
    private List<Event> eventi;

    public EventResponse() {
    }

    public String getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Returns the raw field, so it is null rather than empty when no list was supplied; callers
     * must check before iterating.
     */
    public List<Event> getEventi() {
        return eventi;
    }
}
