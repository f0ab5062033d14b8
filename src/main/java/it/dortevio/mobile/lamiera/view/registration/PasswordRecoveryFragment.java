/*
 * Sends a password-reset request for an email address and reports the server's answer. The confirm
 * button checks the field is not blank and then calls recoverPassword(), which posts {"email":
 * ...} as UTF-8 JSON to "/register/reset". The reply is parsed into a Registration. Status "100"
 * shows its message on a white snackbar and moves to the exhibitor list; any other status shows
 * the message in red and stays here. onStart rebuilds the action bar with a back button and hides
 * the tab bar.
 */
package it.dortevio.mobile.lamiera.view.registration;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.facebook.drawee.view.SimpleDraweeView;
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
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecoveryFragment extends BaseFragment {
	
	private SimpleDraweeView imageViewThumb;
	EditText editTextEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_password_recovery, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance survives activity recreation, but onActivityCreated runs again and rebinds
		// the view fields.
		setRetainInstance(true);

		imageViewThumb = (SimpleDraweeView) getView().findViewById(R.id.imageViewThumb);
		String defaultUrl = CommonMethods.getStringFromDefaults(getActivity(),"exhibitorBackground");
        if (defaultUrl != null) {
        	Uri uri = Uri.parse(defaultUrl);
			imageViewThumb.setImageURI(uri);
		}
        
		editTextEmail = (EditText) getView().findViewById(R.id.editTextEmail);
		
		int buttonColor = Color.GRAY;
		// The accent colour comes from the "exhibitor_background" key, with gray when nothing is
		// stored; an unparseable value makes Color.parseColor throw.
		String colorCode = CommonMethods.getStringFromDefaults(getActivity(),"exhibitor_background");
        if (colorCode != null) {
        	buttonColor = Color.parseColor(colorCode);
        }
        getView().findViewById(R.id.buttonConfirm).setBackgroundColor(buttonColor);
        getView().findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only whitespace counts as empty here; the untrimmed text is what recoverPassword
            	// sends.
            	if (editTextEmail.getText().toString().trim().length() == 0) {
		        	SnackbarManager.show(Snackbar.with(getActivity())
							.type(SnackbarType.MULTI_LINE)
							.color(Color.RED)
							.textColor(Color.BLACK)
							.text(getString(R.string.Mandatory)));
					editTextEmail.requestFocus();
				} else {
					recoverPassword();
				}
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		initActionBar();
		// Unlike the login screen, this screen hides the tab bar entirely.
		mListener.hideTab();
	}
	
	public void initActionBar() {
		ActionBar actionBar = ((HomeActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
		((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);

		actionBar.setCustomView(customView);

		Toolbar parent = (Toolbar) customView.getParent();
		
		TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(getString(R.string.Recover_password));
		CommonMethods.toolbarBackground(getActivity(),parent,textViewTitle);
		parent.setContentInsetsAbsolute(0,0);
		
		ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
		CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
		imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
		  public void onClick(View view) {
				// Back pops the top entry of the fragment back stack; if the stack is empty the
				// pop does nothing.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
		  }
		});
		
		ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
		CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
		imageButtonRightMenu.setVisibility(View.INVISIBLE);
		imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
		  	
		  }
		});
	}

	private void recoverPassword() {
	    JSONObject jsonRequest = new JSONObject();
        try {
		    jsonRequest.put("email", editTextEmail.getText().toString());
        } catch (JSONException e) {e.printStackTrace();}
        // The body is serialised once, before the request is built, into a final local so the
        // anonymous request class can return it from getBody.
        final String mRequestBody = jsonRequest.toString();
        
	    RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
        GsonRequest jsonObjectRequest = new GsonRequest(
        		Request.Method.POST,
        		CommonMethods.URL+"/register/reset",
        		Registration.class,
                new Response.Listener<Registration>() { 
                    @Override
                    public void onResponse(Registration result) {
						// The reply may arrive after the fragment has left its activity, so the
						// handler stops when getActivity is null.
						if (getActivity() == null) return;
						// Success means the status string equals "100" exactly; any other value,
						// e.g. "101", takes the red failure branch.
						if (result.getStatus().equals("100")) {
							Message message = result.getMessage();
							if (message != null) {
								// The message language follows the stored "language" value: text
								// containing "it" picks the Italian message, otherwise text
								// containing "en" picks English; any other value shows no snackbar
								// at all.
								final String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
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
							
							// On success the screen changes to the exhibitor list even when the
							// reply has no message.
							mListener.setContentFragment(new ExhibitorsFragment(), false);
						} else {
							// On failure the user stays on this screen so the address can be
							// corrected and sent again.
							Message message = result.getMessage();
							if (message != null) {
								final String language = CommonMethods.getStringFromDefaults(getActivity(), "language");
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
                }, 
                new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
            			error.printStackTrace();
            			if (getActivity() == null) return;
            			// Transport or parse errors show a fixed string resource rather than a
            			// server message.
            			SnackbarManager.show(Snackbar.with(getActivity())
            					.type(SnackbarType.MULTI_LINE)
            					.color(Color.RED)
            					.textColor(Color.BLACK)
            					.text(getString(R.string.Recovery_failed)));
		            }
		        }
        	) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These headers are sent alongside the body; Volley takes the body's content type
                // from getBodyContentType.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Cache-Control","nocache");
				params.put("Content-Type","application/json");
				params.put("Accept","application/json");
                return params;  
            }

            @Override
            public String getBodyContentType() {
                // Volley uses this value as the Content-Type of the POST body, declaring it UTF-8
                // JSON to match the bytes from getBody.
                return "application/json; charset=utf-8";
            }
            
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON text is encoded as UTF-8, so a character such as "è" in the address
                    // becomes two bytes.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };
        // Volley runs the request off the main thread and by default delivers both callbacks on
        // the main thread, where the snackbars and fragment changes happen.
        requestQueue.add(jsonObjectRequest);
	}
}
