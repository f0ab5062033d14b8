/*
 * Setup reply body: the configuration list, which the getter may return as null.
 */
package it.dortevio.mobile.lamiera.models.setup;

import java.util.List;

public class Body {

    private List<Configuration> configurations;

    public Body() {
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }
}
