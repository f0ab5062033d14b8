/*
 * Collects name, surname, email and the password twice, checks them when Confirm is tapped, and
 * posts them as JSON to the register endpoint. The checks stop at the first blank field, then
 * compare the two passwords. Only when both pass does register show a progress dialog and queue a
 * Volley GsonRequest that turns the reply into a Registration. A reply status of "100" means
 * success, and the server's message is shown in the app's language either way. A network error
 * only closes the dialog.
 */
package it.dortevio.mobile.lamiera.view.registration;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.models.registration.Message;
import it.dortevio.mobile.lamiera.models.registration.Registration;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New account form, sent to /register. On success the login screen follows.
 */
public class RegistrationFragment extends BaseFragment {

    /**
     * Bound in onActivityCreated and read again in register when the request body is built.
     */
    EditText editTextName;
    EditText editTextSurname;
    EditText editTextEmail;
    EditText editTextPassword;
    EditText editTextConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes, but the fields below are
        // looked up again each time this method runs.
        setRetainInstance(true);

        editTextName = (EditText) getView().findViewById(R.id.editTextName);
        editTextSurname = (EditText) getView().findViewById(R.id.editTextSurname);
        editTextEmail = (EditText) getView().findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) getView().findViewById(R.id.editTextPassword);
        editTextConfirmPassword = (EditText) getView().findViewById(R.id.editTextConfirmPassword);

        // The Confirm button takes the exhibitor background colour when that preference is set,
        // and grey otherwise.
        int buttonColor = Color.GRAY;
        String colorCode = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        if (colorCode != null) {
            buttonColor = Color.parseColor(colorCode);
        }
        getView().findViewById(R.id.buttonConfirm).setBackgroundColor(buttonColor);
        getView().findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first empty field gets the message and the focus.
                if (!isEmpty(editTextName) && !isEmpty(editTextSurname) && !isEmpty(editTextEmail)
                        && !isEmpty(editTextPassword) && !isEmpty(editTextConfirmPassword)) {
                    // An exact, case-sensitive comparison of the untrimmed texts. Fields holding
                    // only spaces were already rejected by isEmpty, which trims.
                    if (!editTextConfirmPassword.getText().toString().contentEquals(editTextPassword.getText().toString())) {
                        showMessage(getString(R.string.Password_mismatch), Color.RED);
                    } else {
                        register();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        // Registration is shown with the tab bar hidden.
        mListener.hideTab();
    }

    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        // getParent returns the Toolbar only once setCustomView has attached the view, so this
        // must follow it.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.registration_title));
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        parent.setContentInsetsAbsolute(0, 0);

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed before going back so it does not stay open over the
                // previous screen.
                CommonMethods.closeKeyBoard(getActivity(), view);
                getActivity().onBackPressed();
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * A field of only whitespace counts as empty, because the text is trimmed first. The message
     * and focus change happen only in the empty case, so non-empty fields have no side effects.
     */
    private boolean isEmpty(EditText editText) {
        if (editText.getText().toString().trim().length() == 0) {
            showMessage(getString(R.string.Mandatory), Color.RED);
            editText.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Shows a multi-line snackbar with black text on the given colour. Callers use red for errors
     * and white for a successful reply.
     */
    private void showMessage(String text, int color) {
        SnackbarManager.show(Snackbar.with(getActivity())
                .type(SnackbarType.MULTI_LINE)
                .color(color)
                .textColor(Color.BLACK)
                .text(text));
    }

    private void register() {
        // The dialog opened here is closed in both the success listener and the error listener.
        showProgressDialog();

        // Values are sent exactly as typed, untrimmed. The catch exists because put declares
        // JSONException; if put failed, the object would hold only the fields put before it.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("firstName", editTextName.getText().toString());
            jsonRequest.put("lastName", editTextSurname.getText().toString());
            jsonRequest.put("email", editTextEmail.getText().toString());
            jsonRequest.put("password", editTextPassword.getText().toString());
            jsonRequest.put("confirmPassword", editTextConfirmPassword.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Serialised once, and final so the anonymous request subclass can return it from getBody.
        final String mRequestBody = jsonRequest.toString();

        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
        GsonRequest<Registration> jsonObjectRequest = new GsonRequest<Registration>(
                Request.Method.POST,
                CommonMethods.URL + "/register",
                Registration.class,
                new Response.Listener<Registration>() {
                    @Override
                    public void onResponse(Registration result) {
                        closeProgressDialog(false);
                        // Status is compared as the string "100". Any other value, including null,
                        // counts as failure, and the message then appears on red.
                        boolean success = "100".equals(result.getStatus());
                        Message message = result.getMessage();
                        if (message != null) {
                            // The message is shown in Italian when the language preference
                            // contains "it", otherwise in English when it contains "en". Any other
                            // language shows no message.
                            String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
                            if (language.contains("it")) {
                                showMessage(message.getIt(), success ? Color.WHITE : Color.RED);
                            } else if (language.contains("en")) {
                                showMessage(message.getEn(), success ? Color.WHITE : Color.RED);
                            }
                        }
                        if (success) {
                            // Only on success is the form replaced by the login screen. On failure
                            // the form stays filled in so the user can correct it.
                            mListener.setContentFragment(new LoginFragment(), false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // The error is only printed; the user sees the dialog close, and no
                        // snackbar is shown.
                        closeProgressDialog(true);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Cache-Control", "nocache");
                // These header values go with every attempt of this request.
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Declares UTF-8, matching the bytes that getBody produces.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON text is encoded as UTF-8. When null is returned, no body is sent.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };
        // Queued to run asynchronously. Volley calls the listeners above later on the main thread.
        requestQueue.add(jsonObjectRequest);
    }
}
