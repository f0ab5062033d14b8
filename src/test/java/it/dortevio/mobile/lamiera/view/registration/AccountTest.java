/*
 * Tests login, password recovery, registration and the profile screen against the stub server. The
 * static helpers are shared with other test classes. call sends a raw HTTP request with an
 * Authorization header, token logs in with Basic credentials, and person reads a profile with a
 * Token header, so the server side is checked without going through the app. The UI helpers type
 * into and tap views of the current fragment, and shown waits for a Snackbar with an exact text on
 * the given activity.
 */
package it.dortevio.mobile.lamiera.view.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import it.dortevio.mobile.lamiera.AppTestCase;
import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

public class AccountTest extends AppTestCase {

    /**
     * The mandatory-field message, shared by every empty-field case.
     */
    static final String MANDATORY = "Please fill in this mandatory field";

    /** A REST call to the stub server with this Authorization; the body, or null when refused. */
    static String call(String method, String path, String auth) throws IOException {
        // The base URL comes from the lamiera.url system property, as elsewhere in these tests.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lamiera.url") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", auth);
        // Any status other than 200 gives null; a 200 body is read whole as UTF-8.
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
    }

    /** The token the stub server gives for this account, or null when it refuses the login. */
    public static String token(String email, String password) throws IOException {
        // email:password is encoded as UTF-8 bytes, then Base64, and sent with the Basic scheme; a
        // refused login comes back as null.
        String body = call("POST", "/private", "Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return body == null ? null : JsonParser.parseString(body).getAsJsonObject().get("authctoken").getAsString();
    }

    static JsonObject person(String token) throws IOException {
        // The profile is read with the Token scheme and the person object unwrapped from the
        // reply.
        return JsonParser.parseString(call("GET", "/private/person/", "Token " + token)).getAsJsonObject().getAsJsonObject("person");
    }

    static String pref(String key) {
        return CommonMethods.getStringFromDefaults(app(), key);
    }

    /**
     * Only sets the text; nothing runs until a tap.
     */
    static void type(HomeActivity activity, int id, String text) {
        ((EditText) current(activity).getView().findViewById(id)).setText(text);
    }

    static void tap(HomeActivity activity, int id) {
        current(activity).getView().findViewById(id).performClick();
        // Idles after the click so the fragment's reaction has run before the next check.
        idle(100);
    }

    static void shown(HomeActivity activity, String text) {
        waitFor(text, () -> {
            Snackbar s = SnackbarManager.getCurrentSnackbar();
            // The context must be this activity and the text must match exactly, so a Snackbar
            // left by another activity does not count.
            return s != null && s.getContext() == activity && text.equals(s.getText().toString());
        });
    }

    static HomeActivity login() {
        HomeActivity activity = launchHome();
        clickMenu(activity, "action_login");
        waitFor("the login", () -> current(activity) instanceof LoginFragment);
        return activity;
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordsAndStoresTheToken() {
        HomeActivity activity = login();
        tap(activity, R.id.buttonLogin);
        // An empty form gets the mandatory message. With only the email filled in, focus moves to
        // the password and no login is posted.
        shown(activity, MANDATORY);
        type(activity, R.id.editTextEmail, "mario.rossi@example.com");
        tap(activity, R.id.buttonLogin);
        assertTrue(activity.findViewById(R.id.editTextPassword).hasFocus());
        assertFalse(requested("POST /private"));

        type(activity, R.id.editTextPassword, "wrong");
        tap(activity, R.id.buttonLogin);
        shown(activity, "Access denied");
        // A wrong password shows Access denied and stores no token.
        assertNull(pref("authctoken"));

        type(activity, R.id.editTextPassword, "password1");
        tap(activity, R.id.buttonLogin);
        waitFor("the exhibitors", () -> current(activity) instanceof ExhibitorsFragment);
        assertNotNull(pref("authctoken"));
        // After a good login, a token is stored but no Authorization default is, and the menu
        // gains a Logout entry.
        assertNull(pref("Authorization"));
        waitFor("the logout entry", () -> texts(activity.getWindow().getDecorView()).contains("Logout"));
    }

    @Test
    public void turningTheDeviceBeforeTheLoginReplyKeepsTheAppRunning() {
        // The controller is kept instead of using launchHome, so the activity can be recreated
        // mid-request.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("the first screen", () -> current(controller.get()) != null && !menuItems(controller.get()).isEmpty());
        clickMenu(controller.get(), "action_login");
        waitFor("the login", () -> current(controller.get()) instanceof LoginFragment);
        type(controller.get(), R.id.editTextEmail, "mario.rossi@example.com");
        type(controller.get(), R.id.editTextPassword, "password1");
        // There is no idle after the click, so the recreate happens before the login reply
        // arrives.
        current(controller.get()).getView().findViewById(R.id.buttonLogin).performClick();
        controller.recreate();
        waitFor("the login reply", () -> requested("POST /private"));
        idle(500);
        // After the reply lands, the recreated activity still shows a fragment.
        assertNotNull(current(controller.get()));
    }

    @Test
    public void passwordRecoveryAnswersInTheUsersLanguage() {
        HomeActivity activity = login();
        tap(activity, R.id.textViewForgetPassword);
        waitFor("the recovery", () -> current(activity) instanceof PasswordRecoveryFragment);
        type(activity, R.id.editTextEmail, "nobody@example.com");
        tap(activity, R.id.buttonConfirm);
        shown(activity, "Email not registered");
        // An unknown email leaves the recovery screen open.
        assertTrue(current(activity) instanceof PasswordRecoveryFragment);

        // With the language default set to it, the next answer comes back in Italian.
        CommonMethods.writeToDefaults(app(), "language", "it");
        type(activity, R.id.editTextEmail, "mario.rossi@example.com");
        tap(activity, R.id.buttonConfirm);
        shown(activity, "Ti abbiamo inviato una email per reimpostare la password");
        waitFor("the exhibitors", () -> current(activity) instanceof ExhibitorsFragment);
    }

    @Test
    public void registrationRefusesEmptyFieldsAndCreatesAnAccountThatLogsIn() throws IOException {
        HomeActivity activity = login();
        tap(activity, R.id.buttonRegister);
        waitFor("the registration", () -> current(activity) instanceof RegistrationFragment);
        type(activity, R.id.editTextName, "Anna");
        type(activity, R.id.editTextEmail, "anna.verdi.ufficio.acquisti@coperture-metalliche.example.com");
        type(activity, R.id.editTextPassword, "segreta1");
        type(activity, R.id.editTextConfirmPassword, "segreta2");
        tap(activity, R.id.buttonConfirm);
        shown(activity, MANDATORY);
        // With the surname empty, the mandatory message shows and focus moves to the surname
        // field.
        assertTrue(activity.findViewById(R.id.editTextSurname).hasFocus());
        type(activity, R.id.editTextSurname, "Verdi");
        tap(activity, R.id.buttonConfirm);
        shown(activity, "The passwords do not match");
        // Neither the missing field nor the password mismatch posts a registration.
        assertFalse(requested("POST /register"));

        type(activity, R.id.editTextConfirmPassword, "segreta1");
        tap(activity, R.id.buttonConfirm);
        shown(activity, "Registration completed");
        waitFor("the login", () -> current(activity) instanceof LoginFragment);
        // The new account is checked directly at the server before logging in through the screen.
        assertNotNull(token("anna.verdi.ufficio.acquisti@coperture-metalliche.example.com", "segreta1"));
        type(activity, R.id.editTextEmail, "anna.verdi.ufficio.acquisti@coperture-metalliche.example.com");
        type(activity, R.id.editTextPassword, "segreta1");
        tap(activity, R.id.buttonLogin);
        waitFor("the exhibitors", () -> current(activity) instanceof ExhibitorsFragment);
    }

    @Test
    public void profileIsShownSavedWithAvatarAndChangesThePassword() throws IOException {
        String token = token("mario.rossi@example.com", "password1");
        // The token is stored quoted, the same form NoteTest uses.
        CommonMethods.writeToDefaults(app(), "authctoken", "\"" + token + "\"");
        HomeActivity activity = launchHome();
        clickMenu(activity, "action_profile");
        waitFor("the profile", () -> current(activity) instanceof EditPersonalDataFragment
                && "Rossi Lamiere Srl".equals(((EditText) activity.findViewById(R.id.editTextCompany)).getText().toString()));
        assertEquals("Mario", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonM)).isChecked());

        // A single space counts as an empty name.
        type(activity, R.id.editTextName, " ");
        tap(activity, R.id.buttonConfirm);
        shown(activity, MANDATORY);
        type(activity, R.id.editTextName, "Mario");
        type(activity, R.id.editTextCompany, "Rossi Coperture Srl");
        tap(activity, R.id.buttonConfirm);
        shown(activity, "Data updated");
        assertEquals("Rossi Coperture Srl", person(token).get("company").getAsString());

        String avatar = person(token).get("avatarImg").getAsString();
        // The current Snackbar is remembered so a later wait can spot the app's next message.
        Snackbar saved = SnackbarManager.getCurrentSnackbar();
        activity.findViewById(R.id.imageViewAvatar).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The avatar tap starts a camera capture for result. The test writes an 800 by 600 PNG to
        // avatar.png in the cache and returns RESULT_OK with no data in place of the camera's
        // output.
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(StorageUtils.getCacheDirectory(activity), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the new avatar", () -> {
            try {
                return !avatar.equals(person(token).get("avatarImg").getAsString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        waitFor("the app's answer", () -> SnackbarManager.getCurrentSnackbar() != saved);
        // The app shrinks the photo file on disk: 800 wide becomes at most 300.
        assertTrue(BitmapFactory.decodeFile(photo.getPath()).getWidth() <= 300);

        type(activity, R.id.editTextCurrentPassword, "password1");
        type(activity, R.id.editTextNewPassword, "password2");
        type(activity, R.id.editTextConfirmPassword, "password3");
        tap(activity, R.id.buttonConfirm2);
        shown(activity, "The passwords do not match");
        // A mismatch in the second form posts no password change.
        assertFalse(requested("POST /private/updatepassword"));
        type(activity, R.id.editTextConfirmPassword, "password2");
        tap(activity, R.id.buttonConfirm2);
        waitFor("the exhibitors", () -> current(activity) instanceof ExhibitorsFragment);
        // The password change takes effect at the server: password2 now logs in.
        assertNotNull(token("mario.rossi@example.com", "password2"));
    }
}
