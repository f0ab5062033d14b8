/*
 * Runs a screen where the signed-in user edits profile details, changes the password and replaces
 * the avatar photo, and talks to the server with token-authenticated Volley requests.
 * onActivityCreated binds the form, wires checks on the two confirm buttons, and calls getProfile,
 * which fills the form from GET /private/person/. The first button posts the form to
 * /private/updateuser through updateProfile with no image. Tapping the avatar starts the camera
 * into a cache file, and onActivityResult scales, encodes and posts that photo through
 * updateProfile too. The second button posts the three password fields to /private/updatepassword,
 * and each request opens a progress dialog that its listeners close.
 */
package it.dortevio.mobile.lamiera.view.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.registration.Message;
import it.dortevio.mobile.lamiera.models.registration.Person;
import it.dortevio.mobile.lamiera.models.registration.Registration;
import it.dortevio.mobile.lamiera.models.registration.User;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mListener, showProgressDialog and closeProgressDialog from BaseFragment for navigation and
 * the busy indicator.
 */
public class EditPersonalDataFragment extends BaseFragment {

    /**
     * Shows either the avatar URI sent by the server or the photo just taken with the camera.
     */
    private SimpleDraweeView imageViewAvatar;

    /**
     * Bound in onActivityCreated and null before it; updateProfile and updatePassword read their
     * text when they build request bodies.
     */
    EditText editTextName;
    EditText editTextSurname;
    EditText editTextDOB;
    EditText editTextEmail;
    EditText editTextCurrentPassword;
    EditText editTextConfirmPassword;
    EditText editTextNewPassword;
    EditText editTextCompany;
    EditText editTextRole;

    /**
     * If neither button is checked, updateProfile sends no gender key at all.
     */
    RadioButton radioButtonM;
    RadioButton radioButtonF;

    String imageEncoded = null;

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_data, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, while the views are looked up again on
        // each onActivityCreated.
        setRetainInstance(true);

        imageViewAvatar = (SimpleDraweeView) getView().findViewById(R.id.imageViewAvatar);

        editTextName = (EditText) getView().findViewById(R.id.editTextName);
        editTextSurname = (EditText) getView().findViewById(R.id.editTextSurname);
        editTextDOB = (EditText) getView().findViewById(R.id.editTextDOB);
        editTextEmail = (EditText) getView().findViewById(R.id.editTextEmail);
        editTextCurrentPassword = (EditText) getView().findViewById(R.id.editTextCurrentPassword);
        editTextConfirmPassword = (EditText) getView().findViewById(R.id.editTextConfirmPassword);
        editTextNewPassword = (EditText) getView().findViewById(R.id.editTextNewPassword);
        editTextCompany = (EditText) getView().findViewById(R.id.editTextCompany);
        editTextRole = (EditText) getView().findViewById(R.id.editTextRole);

        radioButtonM = (RadioButton) getView().findViewById(R.id.radioButtonM);
        radioButtonF = (RadioButton) getView().findViewById(R.id.radioButtonF);

        // A stored colour string such as "#336699" tints both confirm buttons, and a missing value
        // leaves them gray.
        String exhibitor_background = CommonMethods.getStringFromDefaults(getActivity(),"exhibitor_background");
        int backColor =  Color.GRAY;

        if (exhibitor_background != null) {
            backColor = Color.parseColor(exhibitor_background);
        }

        getView().findViewById(R.id.buttonConfirm).setBackgroundColor(backColor);
        getView().findViewById(R.id.buttonConfirm2).setBackgroundColor(backColor);

        TextView textViewFindMore = (TextView) getView().findViewById(R.id.textViewFindMore);
        // Html.fromHtml renders the markup held in the string resource, so the text can carry
        // formatting.
        textViewFindMore.setText(Html.fromHtml(getString(R.string.Find_out_more_click_here)));

        // Checks name, surname and email in that order and stops at the first blank one, where
        // text of only spaces counts as blank after trim(). Birth date, company and role may be
        // left empty.
        getView().findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextName.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    // Focus moves to the field that failed, so the user lands on what is missing.
                    editTextName.requestFocus();

                } else if (editTextSurname.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    editTextSurname.requestFocus();

                } else if (editTextEmail.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    editTextEmail.requestFocus();

                } else {

                    // A null image makes updateProfile send the form with deviceIdentity and
                    // without avatarImg.
                    updateProfile(null);
                }
            }
        });

        // Each of the three password fields must be non-blank after trimming, then the new and
        // confirm values must match exactly without trimming. For example "abc" and "abc " pass
        // the blank checks but fail the match.
        getView().findViewById(R.id.buttonConfirm2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextCurrentPassword.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    editTextCurrentPassword.requestFocus();

                } else if (editTextNewPassword.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    editTextNewPassword.requestFocus();

                } else if (editTextConfirmPassword.getText().toString().trim().length() == 0) {

                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Mandatory)));

                    editTextConfirmPassword.requestFocus();

                } else if (!editTextConfirmPassword.getText().toString().contentEquals(editTextNewPassword.getText().toString())) {

                    // On a mismatch only the message is shown, and focus stays where it was.
                    SnackbarManager.show(Snackbar.with(getActivity())
                            .type(SnackbarType.MULTI_LINE)
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.Password_mismatch)));

                } else {

                    updatePassword();
                }
            }
        });

        // Runs on every onActivityCreated, so when the response arrives it overwrites whatever the
        // fields hold at that moment.
        getProfile();

        // The camera is asked to write its full-size photo to avatar.png in the app cache
        // directory, and request code 101 is what onActivityResult matches to handle it.
        imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                        new File(StorageUtils.getCacheDirectory(getActivity()), "/avatar.png")
                ));
                startActivityForResult(intent, 101);
            }
        });
    }

    /**
     * Acts only on RESULT_OK, and handles the photo only for request code 101, reading it back
     * from the same cache path given to the camera.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            File f = new File(StorageUtils.getCacheDirectory(getActivity()), "/avatar.png");
                            // The captured file is passed to decodeFile with 300 and 300 and the
                            // name "avatar", and the path it returns is used as the source for
                            // both the preview and the upload.
                            String path = CommonMethods.decodeFile(getActivity(), f.getAbsolutePath(), 300, 300, "avatar");

                            Uri uri = Uri.parse("file://"+path);
                            imageViewAvatar.setImageURI(uri);

                            // The file is decoded again because the upload needs its bytes and not
                            // just a URI for the preview.
                            Bitmap bm = BitmapFactory.decodeFile(path);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Re-encodes as JPEG at quality 100. Base64.DEFAULT breaks the output
                            // into lines, and that string goes into the JSON field as is.
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                            // Sends the current form fields together with the photo, so any
                            // unsaved text edits are posted as well.
                            updateProfile(encodedImage);

                        } catch (Exception e) {
                            // Any failure in decoding, compressing or building the request ends
                            // here and shows the not-saved message instead of crashing.
                            e.printStackTrace();
                            SnackbarManager.show(Snackbar.with(getActivity())
                                    .type(SnackbarType.MULTI_LINE)
                                    .color(Color.RED)
                                    .textColor(Color.BLACK)
                                    .text(getString(R.string.not_saved_successfully)));
                        }
                    }
                });
            }
            // With EXTRA_OUTPUT set, the photo comes from the file, so data is only logged here.
            if (data != null) {
                Log.e(getTag(), "not null");
            }
        }
    }

    /**
     * Rebuilds the action bar each time the fragment starts, so the title and buttons are set even
     * after returning from the camera.
     */
    public void onStart()
    {
        super.onStart();

        initActionBar();

        // Passes -1 to the host's showTab.
        mListener.showTab(-1);
    }

    /**
     * The host must be a HomeActivity, because both the action bar and the ResideMenu are reached
     * through that cast.
     */
    public void initActionBar() {

        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflated with no parent, because setCustomView gives it one later.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);

        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);

        // The custom view is registered as ignored by ResideMenu first, so touches on the bar are
        // not taken as menu swipes.
        actionBar.setCustomView(customView);
        Toolbar parent = (Toolbar) customView.getParent();

        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.edi_personal_data));

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        // The left button gets the menu icon and opens the side menu from the left.
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);

        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The keyboard is closed first so it does not stay open over the menu.
                CommonMethods.closeKeyBoard(getActivity(), view);

                // open the menu from the left side
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // INVISIBLE hides the help button and keeps its layout space, and its click listener does
        // nothing.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);

        imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
            }
        });
    }

    /**
     * Fills the form from the server's person record. A null response or null person leaves the
     * fields as they are, but the dialog is still closed.
     */
    private void getProfile() {

        showProgressDialog();

        Log.e("login", "*** authctoken requested");

        // Instantiate the RequestQueue.
        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());

        // User.class is given as the type the response body is parsed into.
        GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.GET, CommonMethods.URL + "/private/person/", User.class,
                new Response.Listener<User>()
                {
                    @Override
                    public void onResponse(User response) {

                        if (response != null) {

                            Person person = response.getPerson();
                            if (person != null) {

                                editTextName.setText(person.getFirstName());
                                editTextSurname.setText(person.getLastName());
                                editTextDOB.setText(person.getBirthday());
                                editTextEmail.setText(person.getEmail());
                                editTextCompany.setText(person.getCompany());
                                editTextRole.setText(person.getCompanyRole());

                                // A single-letter gender is compared case-insensitively, so "F"
                                // becomes "f" and checks F. The full words are compared only
                                // exactly as received, so "female" matches and "Female" checks
                                // neither button.
                                if (person.getGender() != null) {
                                    String gender = person.getGender().toString().toLowerCase(Locale.getDefault());
                                    if ((gender.equals("m")) ||
                                            (person.getGender().equals("male")) ||
                                            (person.getGender().equals("uomo")))
                                        radioButtonM.setChecked(true);

                                    if ((gender.equals("f")) ||
                                            (person.getGender().equals("female")) ||
                                            (person.getGender().equals("donna")))
                                        radioButtonF.setChecked(true);
                                }

                                String avatarImg = person.getAvatarImg();
                                // A non-null avatar string is parsed as a URI and loaded straight
                                // into the view.
                                if (avatarImg != null) {
                                    Uri uri = Uri.parse(avatarImg);
                                    imageViewAvatar.setImageURI(uri);
                                }
                            }
                        }

                        // Success passes false to closeProgressDialog, while the error listener
                        // passes true.
                        closeProgressDialog(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                closeProgressDialog(true);

                // Every error, including a plain network failure, sends the user to the login
                // screen, unless the user has left this screen already.
                if (getActivity() != null) mListener.setContentFragment(new LoginFragment(), true);

            }
        }) {

            // The token stored under "authctoken" is trimmed and stripped of double quotes, so a
            // stored value of "abc" in quotes with a trailing space is sent as "Token abc".
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();

                params.put("Cache-Control", "nocache");
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("WWW-Authenticate", "Token");
                params.put("Authorization", "Token " + CommonMethods.getStringFromDefaults(getActivity(), "authctoken").trim().replace("\"",""));

                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The two branches differ only in their last key: with an image they add avatarImg, and
     * without one they add deviceIdentity "Android". Gender is put after M and then after F, so if
     * both were checked the later put, "F", would win. A JSONException is only printed, and the
     * body keeps the keys put before it.
     */
    private void updateProfile(String imageEncoded) {

        showProgressDialog();

        Log.e("login", "*** authctoken requested");

        JSONObject jsonBody = new JSONObject();

        if (imageEncoded != null) {
            try {
                jsonBody.put("firstName", editTextName.getText().toString());
                jsonBody.put("lastName", editTextSurname.getText().toString());
                jsonBody.put("email", editTextEmail.getText().toString());
                jsonBody.put("birthday", editTextDOB.getText().toString());
                jsonBody.put("company", editTextCompany.getText().toString());
                jsonBody.put("companyRole", editTextRole.getText().toString());

                if (radioButtonM.isChecked()) {
                    jsonBody.put("gender", "M");
                }

                if (radioButtonF.isChecked()) {
                    jsonBody.put("gender", "F");
                }

                jsonBody.put("avatarImg", imageEncoded);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            try {
                jsonBody.put("firstName", editTextName.getText().toString());
                jsonBody.put("lastName", editTextSurname.getText().toString());
                jsonBody.put("email", editTextEmail.getText().toString());
                jsonBody.put("birthday", editTextDOB.getText().toString());
                jsonBody.put("company", editTextCompany.getText().toString());
                jsonBody.put("companyRole", editTextRole.getText().toString());
                jsonBody.put("deviceIdentity", "Android");

                if (radioButtonM.isChecked()) {
                    jsonBody.put("gender", "M");
                }

                if (radioButtonF.isChecked()) {
                    jsonBody.put("gender", "F");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Freezes the body into a final string that getBody below captures, so edits made after
        // the tap are not sent.
        final String mRequestBody = jsonBody.toString();

        // Instantiate the RequestQueue.
        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());

        // POSTs to /private/updateuser, and the reply is parsed into a Registration carrying a
        // status and a two-language message.
        GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.URL + "/private/updateuser", Registration.class,
                new Response.Listener<Registration>()
                {
                    @Override
                    public void onResponse(Registration response) {
                        // If the fragment has been detached meanwhile, only the dialog is closed,
                        // and nothing else touches the missing activity.
                        if (getActivity() == null) { closeProgressDialog(false); return; }

                        // Status is compared as the string "200". Success shows the message on
                        // white, and any other status shows it on red.
                        if (response.getStatus().equals("200")) {

                            Message message = response.getMessage();
                            if (message != null) {

                                // "it" is checked before "en" with contains, so "it_IT" picks the
                                // Italian text and "en_US" the English. A language with neither,
                                // or a null message, shows nothing.
                                String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
                                if (language.contains("it")) {
                                    SnackbarManager.show(Snackbar.with(getActivity())
                                            .type(SnackbarType.MULTI_LINE)
                                            .color(Color.WHITE)
                                            .textColor(Color.BLACK)
                                            .text(message.getIt()));

                                } else if (language.contains("en")) {
                                    SnackbarManager.show(Snackbar.with(getActivity())
                                            .type(SnackbarType.MULTI_LINE)
                                            .color(Color.WHITE)
                                            .textColor(Color.BLACK)
                                            .text(message.getEn()));
                                }
                            }

                        } else {

                            Message message = response.getMessage();
                            if (message != null) {

                                String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
                                if (language.contains("it")) {
                                    SnackbarManager.show(Snackbar.with(getActivity())
                                            .type(SnackbarType.MULTI_LINE)
                                            .color(Color.RED)
                                            .textColor(Color.BLACK)
                                            .text(message.getIt()));

                                } else if (language.contains("en")) {
                                    SnackbarManager.show(Snackbar.with(getActivity())
                                            .type(SnackbarType.MULTI_LINE)
                                            .color(Color.RED)
                                            .textColor(Color.BLACK)
                                            .text(message.getEn()));
                                }
                            }
                        }

                        // Closed only after any message is shown, on both the success and the
                        // failure branch.
                        closeProgressDialog(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // A network or HTTP error only closes the dialog with true, and the form keeps its
                // text for another try.
                closeProgressDialog(true);
            }
        }) {

            // Builds the same headers and token as getProfile, read again from defaults on each
            // call.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();

                params.put("Cache-Control", "nocache");
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("WWW-Authenticate", "Token");
                params.put("Authorization", "Token " + CommonMethods.getStringFromDefaults(getActivity(), "authctoken").trim().replace("\"",""));
                return params;
            }

            // Declares the body as UTF-8 JSON, which matches the bytes getBody returns.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Encodes the frozen JSON string as UTF-8. If that encoding were missing, Volley would
            // be logged to and given a null body.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts the current, new and confirm passwords as JSON. Unlike updateProfile, success here is
     * status "100", and on success it leaves this screen.
     */
    private void updatePassword() {

        showProgressDialog();

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("currentPassword", editTextCurrentPassword.getText().toString());
            jsonBody.put("password", editTextNewPassword.getText().toString());
            jsonBody.put("confirmPassword", editTextConfirmPassword.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = jsonBody.toString();

        // Instantiate the RequestQueue.
        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());

        GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.URL + "/private/updatepassword", Registration.class,
                new Response.Listener<Registration>()
                {
                    @Override
                    public void onResponse(Registration response) {

                        // Logs the raw response before the detach check, so it is written even if
                        // the fragment is gone.
                        Log.e(getTag(), "*** get updatePassword: " + String.valueOf(response));
                        // Stops early if the fragment is detached, because getActivity and
                        // mListener are used below.
                        if (getActivity() == null) { closeProgressDialog(false); return; }

                        // A null response skips all messages and navigation, but the dialog is
                        // still closed further down.
                        if (response != null) {

                            if (response.getStatus().equals("100")) {

                                Message message = response.getMessage();
                                if (message != null) {

                                    String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
                                    if (language.contains("it")) {
                                        SnackbarManager.show(Snackbar.with(getActivity())
                                                .type(SnackbarType.MULTI_LINE)
                                                .color(Color.WHITE)
                                                .textColor(Color.BLACK)
                                                .text(message.getIt()));

                                    } else if (language.contains("en")) {
                                        SnackbarManager.show(Snackbar.with(getActivity())
                                                .type(SnackbarType.MULTI_LINE)
                                                .color(Color.WHITE)
                                                .textColor(Color.BLACK)
                                                .text(message.getEn()));
                                    }
                                }

                                // After a successful change the content is replaced by
                                // ExhibitorsFragment, passing false where the login redirect in
                                // getProfile passes true.
                                mListener.setContentFragment(new ExhibitorsFragment(), false);

                            } else {

                                Message message = response.getMessage();
                                if (message != null) {

                                    String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
                                    if (language.contains("it")) {
                                        SnackbarManager.show(Snackbar.with(getActivity())
                                                .type(SnackbarType.MULTI_LINE)
                                                .color(Color.RED)
                                                .textColor(Color.BLACK)
                                                .text(message.getIt()));

                                    } else if (language.contains("en")) {
                                        SnackbarManager.show(Snackbar.with(getActivity())
                                                .type(SnackbarType.MULTI_LINE)
                                                .color(Color.RED)
                                                .textColor(Color.BLACK)
                                                .text(message.getEn()));
                                    }
                                }
                            }
                        }

                        // Runs for every non-null or null response that gets past the detach
                        // check, so the dialog does not stay open.
                        closeProgressDialog(false);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // Errors only close the dialog, and the password fields keep their text.
                closeProgressDialog(true);
            }
        }) {

            // Uses the same authorization scheme as the other two requests, with the token read at
            // send time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();

                params.put("Cache-Control", "nocache");
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                params.put("WWW-Authenticate", "Token");
                params.put("Authorization", "Token " + CommonMethods.getStringFromDefaults(getActivity(), "authctoken").trim().replace("\"",""));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            // Returns the body frozen when the request was built, encoded as UTF-8.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(jsonObjectRequest);
    }

}
