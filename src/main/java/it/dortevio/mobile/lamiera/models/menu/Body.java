/*
 * Holds menu entries; the getter never returns null, creating an empty list when needed.
 */
package it.dortevio.mobile.lamiera.models.menu;

import java.util.ArrayList;
import java.util.List;

public class Body {

    private List<Menu> menus;

    public List<Menu> getMenus() {
        if (menus == null) {
            menus = new ArrayList<>();
        }
        return menus;
    }
}
