package it.dortevio.mobile.lamiera.view;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

public class HomeTest extends AppTestCase {

    @Test
    public void homeShowsTheServersMenuAndTheCategories() {
        HomeActivity activity = launchHome();
        waitFor("the categories", () -> current(activity) instanceof ExhibitorsFragment
                && texts(current(activity).getView()).contains("Machines"));
        assertTrue(requested("MENU/getMenu"));
    }
}
