/*
 * Shows the login screen and starts the login call. On activity creation it takes a background
 * image URL and an accent colour from the stored defaults, then wires the controls. The links go
 * to password recovery or registration, or skip straight to the exhibitor list. The login button
 * checks that both fields are filled before calling login(). That call posts an HTTP Basic
 * Authorization header, built from "email:password", to the "/private" endpoint through the shared
 * Volley queue. Any reply or error sets the stored "skip" flag; a reply carrying "authctoken" also
 * stores the token, refreshes the menu and shows the exhibitors.
 */
package it.dortevio.mobile.lamiera.view.registration;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends BaseFragment {
	
	EditText editTextEmail;
	EditText editTextPassword;
	private SimpleDraweeView imageViewThumb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment object is kept across activity recreation, but onActivityCreated still runs
		// on the new view, so every view field below is bound again each time.
		setRetainInstance(true);
		
		imageViewThumb = (SimpleDraweeView) getView().findViewById(R.id.imageViewThumb);
		// When no "exhibitorBackground" URL is stored, the drawee keeps whatever the layout gives
		// it.
		String defaultUrl = CommonMethods.getStringFromDefaults(getActivity(),"exhibitorBackground");
        if (defaultUrl != null) {
        	Uri uri = Uri.parse(defaultUrl);
			imageViewThumb.setImageURI(uri);
		}
        
		editTextEmail = (EditText) getView().findViewById(R.id.editTextEmail);
		editTextPassword = (EditText) getView().findViewById(R.id.editTextPassword);
		
		// Gray is used only when no "colorCode" is stored; Color.parseColor reads strings such as
		// "#FF0000" (red) and throws IllegalArgumentException on text it cannot parse.
		int buttonColor = Color.GRAY;
		String colorCode = CommonMethods.getStringFromDefaults(getActivity(),"colorCode");
        if (colorCode != null) {
        	buttonColor = Color.parseColor(colorCode);
        }
        
        getView().findViewById(R.id.buttonLogin).setBackgroundColor(buttonColor);
        getView().findViewById(R.id.buttonRegister).setBackgroundColor(buttonColor);
        ((TextView) getView().findViewById(R.id.textViewForgetPassword)).setText(Html.fromHtml(getString(R.string.Did_you_forget_your_password)));
        getView().findViewById(R.id.textViewForgetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.setContentFragment(new PasswordRecoveryFragment(), true);
            }
        });
        
        ((TextView) getView().findViewById(R.id.textViewSkip)).setTextColor(buttonColor);
        ((TextView) getView().findViewById(R.id.textViewSkip1)).setTextColor(buttonColor);
        // Both skip links behave the same: they persist "skip" as true and then replace the
        // content with the exhibitor list.
        getView().findViewById(R.id.textViewSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CommonMethods.writeToDefaults(getActivity(), "skip", true);
            	mListener.setContentFragment(new ExhibitorsFragment(), false);
            }
        });
        getView().findViewById(R.id.textViewSkip1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CommonMethods.writeToDefaults(getActivity(), "skip", true);
            	mListener.setContentFragment(new ExhibitorsFragment(), false);
            }
        });
        
        getView().findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListener.setContentFragment(new RegistrationFragment(), true);
            }
        });
        getView().findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Each field is checked after trim(), so "   " counts as empty; email is checked
            	// first, so only the first missing field is reported and focused, and login()
            	// later reads the untrimmed text.
            	if (editTextEmail.getText().toString().trim().length() == 0) {
		        	SnackbarManager.show(Snackbar.with(getActivity())
							.type(SnackbarType.MULTI_LINE)
							.color(Color.RED)
							.textColor(Color.BLACK)
							.text(getString(R.string.Mandatory)));
					editTextEmail.requestFocus();
				} else if (editTextPassword.getText().toString().trim().length() == 0) {
					SnackbarManager.show(Snackbar.with(getActivity())
							.type(SnackbarType.MULTI_LINE)
							.color(Color.RED)
							.textColor(Color.BLACK)
							.text(getString(R.string.Mandatory)));
					editTextPassword.requestFocus();
				} else {
					login();
				}
            }
        });
	}

	@Override
	public void onStart() {
		super.onStart();
		initActionBar();
		mListener.showTab(-1);
	}
	
	public void initActionBar() {
		ActionBar actionBar = ((HomeActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// A new action bar view is inflated on every onStart, and the reside menu is given it as
		// an ignored view.
		View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
		((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);

		actionBar.setCustomView(customView);

		// The custom view only has a Toolbar parent after setCustomView, so this lookup must come
		// after that call or getParent returns null.
		Toolbar parent = (Toolbar) customView.getParent();
		
		TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
		textViewTitle.setText(getString(R.string.Login));
		CommonMethods.toolbarBackground(getActivity(),parent,textViewTitle);
		// Zero insets let the custom view span the full toolbar width.
		parent.setContentInsetsAbsolute(0,0);
		
		ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
		CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
		imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
		  public void onClick(View view) {
				// The soft keyboard is closed before the left menu slides open.
				CommonMethods.closeKeyBoard(getActivity(), view);
		  	((HomeActivity)getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
		  }
		});
		
		ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
		CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
		// The help button is hidden and its click handler does nothing, so it only reserves space.
		imageButtonRightMenu.setVisibility(View.INVISIBLE);
		imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
		  	
		  }
		});
	}

	private void login() {
	    String authentication = editTextEmail.getText().toString()+":"+editTextPassword.getText().toString();
	    
    	// Every Java platform must support UTF-8, so getBytes replaces this empty array unless it
    	// throws.
    	byte[] data = new byte[0];
		try {
			data = authentication.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}
	    // NO_WRAP keeps the Base64 text on one line, since a line break inside an HTTP header
	    // value would split the header.
	    String base64 = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
	    
	    // The identity is read once here and captured by getHeaders; string concatenation there
	    // turns a missing value into the text "null".
	    String identity = CommonMethods.getStringFromDefaults(getActivity(), "identity");
	    RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
        GsonRequest jsonObjectRequest = new GsonRequest(
        		Request.Method.POST,
        		CommonMethods.URL+"/private",
        		JsonObject.class,
                new Response.Listener<JsonObject>() { 
                    @Override
                    public void onResponse(JsonObject result) {
						// The callback can arrive after the fragment has left its activity, so
						// nothing is done when getActivity is null.
						if (result != null && getActivity() != null) {
							Log.e("login", "*** result received");
							JsonElement authctoken = result.get("authctoken");
							if (authctoken != null) {
								// JsonElement.toString writes JSON, so a string token is stored
								// with its quotes, e.g. abc is saved as "abc" including the quote
								// marks.
								CommonMethods.writeToDefaults(getActivity(), "authctoken", authctoken.toString());
								CommonMethods.writeToDefaults(getActivity(), "skip", true);
								
								((HomeActivity) getActivity()).refreshMenu();
								mListener.setContentFragment(new ExhibitorsFragment(), false);
							} else {
								// Without a token only the skip flag is written; the user stays on
								// this screen and sees no message.
								CommonMethods.writeToDefaults(getActivity(), "skip", true);
							}
						}
                    }
                }, 
                new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
            			error.printStackTrace();
            			if (getActivity() == null) return;
            			// On a network or HTTP error the skip flag is still set before the "access
            			// denied" message is shown.
            			CommonMethods.writeToDefaults(getActivity(), "skip", true);
            			
            			SnackbarManager.show(Snackbar.with(getActivity())
            					.type(SnackbarType.MULTI_LINE)
            					.color(Color.RED)
            					.textColor(Color.BLACK)
            					.text(getString(R.string.Acces_denied)));
		            }
		        }
        	) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Cache-Control","nocache");
				params.put("Content-Type","application/json");
				params.put("Accept", "application/json");
				params.put("Authorization",base64.trim());
				params.put("Fiera-Expocode", CommonMethods.showExpoCode);
				params.put("deviceIdentity", ""+identity);

                return params;  
            }
        };
        requestQueue.add(jsonObjectRequest);
	}
}
