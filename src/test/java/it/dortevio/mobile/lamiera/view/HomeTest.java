/*
 * Drives HomeActivity's side menu against the test server. It checks that the server's menu comes
 * first, followed by login or profile and logout depending on the stored token, and that menu.json
 * is written and used offline. It also checks the language toggle, that the uncaught-exception
 * handler forwards to the previous one, and that menu entries and footer tabs open their
 * fragments. actions reads each ResideMenuItem's Menu tag, and with builds the expected list by
 * appending entries to SERVER_MENU.
 */
package it.dortevio.mobile.lamiera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenuItem;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.view.event.EventsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;
import it.dortevio.mobile.lamiera.view.info.InformationFragment;
import it.dortevio.mobile.lamiera.view.map.InterestsFragment;
import it.dortevio.mobile.lamiera.view.map.MasterMapFragment2;
import it.dortevio.mobile.lamiera.view.matchmaking.AppointmentFragment;
import it.dortevio.mobile.lamiera.view.matchmaking.MatchMakingFragment;
import it.dortevio.mobile.lamiera.view.program.ProgramFragment;
import it.dortevio.mobile.lamiera.view.registration.AccountTest;
import it.dortevio.mobile.lamiera.view.registration.EditPersonalDataFragment;
import it.dortevio.mobile.lamiera.view.registration.LoginFragment;
import it.dortevio.mobile.lamiera.view.visit.VisitFragment2;

public class HomeTest extends AppTestCase {

    /**
     * The calltoaction values the server's getMenu returns, in the order they must head the side
     * menu.
     */
    static final List<String> SERVER_MENU = List.of("action_espositori", "action_eventi", "action_visita", "action_programma",
            "action_interessi", "action_informazioni", "action_matchmaking", "action_mappa", "action_lingua");

    static List<String> actions(HomeActivity activity) {
        List<String> list = new ArrayList<>();
        for (ResideMenuItem item : menuItems(activity)) {
            // Each item's tag must hold its Menu model, or this cast fails.
            list.add(((Menu) item.getTag()).getCalltoaction());
        }
        return list;
    }

    static List<String> with(String... extra) {
        // Copies first, because List.of gives an unmodifiable list.
        List<String> list = new ArrayList<>(SERVER_MENU);
        Collections.addAll(list, extra);
        return list;
    }

    static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    @Test
    public void homeShowsTheServersMenuAndTheCategories() {
        HomeActivity activity = launchHome();
        waitFor("the categories", () -> current(activity) instanceof ExhibitorsFragment
                && texts(current(activity).getView()).contains("Machines"));
        assertTrue(requested("MENU/getMenu"));
        // on the first launch too, the side menu's text stands on another colour than its own
        int text = ((TextView) menuItems(activity).get(0).getChildAt(1)).getCurrentTextColor();
        assertNotEquals(text, ((ColorDrawable) activity.getResideMenu().getBackground()).getColor());
    }

    @Test
    public void theMenuFollowsTheLoginAndLogoutClearsVisitAndTokens() {
        HomeActivity guest = launchHome();
        // As a guest, the only entry after the server's menu is login.
        assertEquals(with("action_login"), actions(guest));
        assertTrue(new File(StorageUtils.getCacheDirectory(app()), "menu.json").exists());

        // With both a token and an Authorization value stored, a newly launched home shows profile
        // and logout instead of login.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"t1\"");
        CommonMethods.writeToDefaults(app(), "Authorization", "Basic x");
        HomeActivity user = launchHome();
        assertEquals(with("action_profile", "action_logout"), actions(user));
        Note note = new Note();
        note.setAppid("n1");
        note.setNote("ok");
        DatabaseManager.getInstance().addNote(note);
        // Logout is expected to delete stored visit items such as this note and clear both
        // preferences. The rebuilt menu is polled because it may appear later.
        clickMenu(user, "action_logout");
        assertTrue(DatabaseManager.getInstance().getAllNote().isEmpty());
        assertNull(pref("authctoken"));
        assertNull(pref("Authorization"));
        waitFor("the guest menu", () -> actions(user).equals(with("action_login")));
    }

    @Test
    public void offlineTheMenuComesFromMenuJson() throws IOException {
        launchHome();
        setOnline(false);
        // Counts getMenu calls made before going offline, so the offline launch must add none and
        // take its menu from the menu.json written by the first launch.
        int asked = Collections.frequency(requests(), "MENU/getMenu");
        HomeActivity offline = launchHome();
        assertEquals(with("action_login"), actions(offline));
        assertEquals(asked, Collections.frequency(requests(), "MENU/getMenu"));
    }

    @Test
    public void theLanguageEntrySwitchesItalianAndEnglish() {
        HomeActivity activity = launchHome();
        // English is the default, and the language entry offers Italian.
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(List.of("Exhibitors", "Italiano")));
        clickMenu(activity, "action_lingua");
        assertEquals("it", pref("language"));
        waitFor("the Italian menu", () -> texts(activity.getWindow().getDecorView()).containsAll(List.of("Espositori", "English")));
        clickMenu(activity, "action_lingua");
        assertEquals("en", pref("language"));
        waitFor("the English menu", () -> texts(activity.getWindow().getDecorView()).containsAll(List.of("Exhibitors", "Italiano")));
    }

    @Test
    public void anUncaughtExceptionIsHandedOnToTheHandlerInstalledBefore() throws InterruptedException {
        // The original default handler is restored in finally, so later tests run with it
        // unchanged.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = Collections.synchronizedList(new ArrayList<>());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            // Launching home is expected to install its own handler, which must pass the crash on
            // to the recorder installed just before.
            launchHome();
            RuntimeException crash = new RuntimeException();
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // join waits until the thread has died and its exception has been dispatched, so the
            // check does not race the handler.
            thread.join();
            assertTrue(handed.contains(crash));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    static void opens(HomeActivity activity, String action, Class<? extends Fragment> screen) {
        clickMenu(activity, action);
        // Waits until the shown fragment has the expected class, since the switch need not be
        // immediate.
        waitFor(action, () -> screen.isInstance(current(activity)));
    }

    @Test
    public void menuEntriesAndFooterTabsOpenTheirScreens() throws IOException {
        HomeActivity activity = launchHome();
        opens(activity, "action_eventi", EventsFragment.class);
        opens(activity, "action_espositori", ExhibitorsFragment.class);
        opens(activity, "action_visita", VisitFragment2.class);
        opens(activity, "action_programma", ProgramFragment.class);
        opens(activity, "action_interessi", InterestsFragment.class);
        opens(activity, "action_informazioni", InformationFragment.class);
        opens(activity, "action_matchmaking", MatchMakingFragment.class);
        // With a QR code stored, matchmaking opens the appointment screen instead of the
        // matchmaking screen.
        CommonMethods.writeToDefaults(app(), "qr_code", "BUY1001");
        opens(activity, "action_matchmaking", AppointmentFragment.class);
        opens(activity, "action_mappa", MasterMapFragment2.class);
        opens(activity, "action_login", LoginFragment.class);
        activity.findViewById(R.id.imageButtonVisit).performClick();
        waitFor("the visit tab", () -> current(activity) instanceof VisitFragment2);
        activity.findViewById(R.id.imageButtonProgram).performClick();
        waitFor("the program tab", () -> current(activity) instanceof ProgramFragment);
        // Back undoes one footer step, from the program tab to the visit tab.
        activity.onBackPressed();
        waitFor("one step back", () -> current(activity) instanceof VisitFragment2);

        // A real token makes refreshMenu add the profile entry and return to the exhibitors
        // screen.
        CommonMethods.writeToDefaults(app(), "authctoken", AccountTest.token("mario.rossi@example.com", "password1"));
        activity.refreshMenu();
        waitFor("the profile entry", () -> actions(activity).contains("action_profile") && current(activity) instanceof ExhibitorsFragment);
        opens(activity, "action_profile", EditPersonalDataFragment.class);
        // Waits half a second to check that nothing replaces the profile screen once it is open.
        idle(500);
        assertTrue(current(activity) instanceof EditPersonalDataFragment);
    }
}
