/*
 * Innermost beacon payload with lists of Action and Beacon; both getters return null when unset,
 * not an empty list.
 */
package it.dortevio.mobile.lamiera.models.beacon;

import java.util.List;

public class Body {

    private List<Action> actions;
    private List<Beacon> beacons;

    public Body() {
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }
}
