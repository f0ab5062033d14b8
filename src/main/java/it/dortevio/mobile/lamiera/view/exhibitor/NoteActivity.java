/*
 * Lets the user write and save a note about the exhibitor passed in the intent extra "exibitor".
 * Pressing save builds a Note with a display timestamp, an appid made from the current time, and
 * sync 0. When the device is online and an auth token is stored, the note is posted as a one-entry
 * myVisitList to the visit/add endpoint, and the listeners save it locally with sync 1 or sync 0.
 * Offline, or without a token, it is saved locally at once. In those two paths a successful insert
 * shows a green snackbar and closes the activity, while a failed insert shows a red snackbar and
 * leaves the activity open.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.tsengvn.typekit.TypekitContextWrapper;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Visit;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends Activity {

	/**
	 * Holds the note text, which is read when save is pressed.
	 */
	EditText editTextNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		editTextNote = (EditText) findViewById(R.id.editTextNote);
		Bundle bundle = getIntent().getExtras();
		// Without extras or an exibitor, the keyboard is not shown and no save listener is
		// attached.
		if (bundle != null) {
			final Exibitor exibitor = bundle
					.getParcelable("exibitor");
			if (exibitor != null) {
				CommonMethods.showKeyboard(NoteActivity.this, editTextNote);
				findViewById(R.id.buttonSave).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								CommonMethods.closeKeyBoard(NoteActivity.this,
										editTextNote);

								// The text is taken as it is, so an empty note is also saved or
								// sent.
								final String noteStr = editTextNote.getText()
										.toString();
								final Note note = new Note();
								note.setUserId("1");
								note.setExhibitorId(exibitor.getId());
								note.setExhibitorDescription(exibitor
										.getDescrizione());
								// Joins the pavilion code and the stand code with a hyphen. For
								// example, "B" and "7" give "B-7".
								note.setExhibitorPavilion(exibitor
										.getCodicePadiglione()
										+ "-"
										+ exibitor.getCodiceStand());
								note.setNote(noteStr);
								// Day/month/year with 24-hour time. The same string goes into the
								// note and into data_ora.
								DateFormat df = new SimpleDateFormat(
										"dd/MM/yyyy HH:mm:ss");
								final String dataOra = df.format(new Date());
								note.setDateTime(dataOra);
								// The pattern yields 15 digits (2+2+2+2+2+2+3), from the two-digit
								// year down to milliseconds. It reads a new Date, so it can differ
								// by a few milliseconds from dataOra.
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyMMddHHmmssSSS");
								note.setAppid("" + dateFormat.format(new Date()).toString());
								// Sync 0 marks the note as not yet confirmed by the server. The
								// response handling below relies on this starting value.
								note.setSync(0);

								if (CommonMethods
										.isConnectingToInternet(NoteActivity.this)) {
									// The token is stored under "authctoken". When it is absent,
									// the else branch saves the note locally without any request.
									final String authToken = CommonMethods
											.getStringFromDefaults(
													NoteActivity.this,
													"authctoken");
									if (authToken != null) {
										// The same fields are built both as a Gson JsonObject and
										// as an org.json JSONObject. The request body is taken
										// from the org.json copy, through bodyJson.
										JsonObject req = new JsonObject();
										final JSONObject reqJson = new JSONObject();
										req.addProperty("appid", ""
												+ note.getAppid());
										req.addProperty("data_ora", ""
												+ dataOra);
										// Enum.name() gives the declared constant name, so
										// tipologia is "nota".
										req.addProperty("tipologia", ""
												+ CommonMethods.TIPOLOGIA.nota.name());
										// A note sends empty img, documento and evento fields.
										req.addProperty("img", "");
										req.addProperty("espositore", ""
												+ note.getExhibitorId());
										req.addProperty("nota", "" + noteStr);
										req.addProperty("documento", "");
										req.addProperty("evento", "");

										try {
											reqJson.put("appid", ""
													+ note.getAppid());
											reqJson.put("data_ora", "" + dataOra);
											reqJson.put("tipologia",
													"" + CommonMethods.TIPOLOGIA.nota.name());
											reqJson.put("img", "");
											reqJson.put("espositore", ""
													+ note.getExhibitorId());
											reqJson.put("nota", "" + noteStr);
											reqJson.put("documento", "");
											reqJson.put("evento", "");
										} catch (JSONException e) {
											e.printStackTrace();
										}

										JsonArray visitList = new JsonArray();
										final JSONArray visitListJson = new JSONArray();
										visitList.add(req);
										visitListJson.put(reqJson);
										JsonObject body = new JsonObject();
										final JSONObject bodyJson = new JSONObject();
										body.add("myVisitList", visitList);
										try {
											bodyJson.put("myVisitList", visitListJson);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										// The body sent is {"myVisitList":[{...}]} with the single
										// note entry built in reqJson.
										final String mRequestBody = bodyJson
												.toString();

										RequestQueue requestQueue = CommonMethods.getRequestQueue(NoteActivity.this);
										// This is a POST to CommonMethods.URL plus
										// "/private/visit/add". The listener receives the reply as
										// a List<Visit>.
										GsonRequest jsonObjectRequest = new GsonRequest(
												Request.Method.POST,
												CommonMethods.URL
														+ "/private/visit/add",
												Visit.class,
												new Response.Listener<List<Visit>>() {

													@Override
													public void onResponse(
															List<Visit> result) {
														// When the response holds a visit with a non-null
														// appid, the note is stored with the server id as bid
														// and sync 1. Otherwise, as when the error listener
														// runs, it is kept with sync 0 for autoBackSync.
														if (result != null
																&& result.size() > 0) {
															// A visit with a non-null appid sets bid to that
															// visit's server id and sync to 1, then stores the
															// note.
															for (Visit visit : result) {
																if (visit.getAppid() != null) {
																	note.setBid(""
																			+ visit.getId());
																	note.setSync(1);
																	if (DatabaseManager
																			.getInstance()
																			.addNote(
																					note) > 0) {
																		Log.e(getLocalClassName(),
																				"*** synced and locally updated: ");
																		SnackbarManager
																				.show(Snackbar
																						.with(NoteActivity.this)
																						.color(Color.GREEN)
																						.textColor(
																								getResources()
																										.getColor(
																												R.color.color2))
																						.text(getString(R.string.saved_successfully)));
																		finish();
																	} else {
																		// Sync is already 1 here, so the check below stores
																		// nothing more and the activity stays open with the
																		// red message.
																		SnackbarManager
																				.show(Snackbar
																						.with(NoteActivity.this)
																						.color(Color.RED)
																						.textColor(
																								getResources()
																										.getColor(
																												R.color.color2))
																						.text(getString(R.string.not_saved_successfully)));
																	}
																}
															}
														}
														// Sync is still 0 when the result is null, empty or
														// has no visit with an appid. The note is then
														// stored for later syncing and the activity closes;
														// the insert result is not checked.
														if (note.getSync() == 0) {
															DatabaseManager.getInstance().addNote(note);
															finish();
														}
													}
												},
												new Response.ErrorListener() {

													@Override
													public void onErrorResponse(
															VolleyError error) {
														error.printStackTrace();
														// On any network or server error the note is stored
														// with sync 0 and the activity closes, whatever
														// addNote returns.
														DatabaseManager.getInstance().addNote(note);
														finish();
													}
												}) {
											@Override
											public Map<String, String> getHeaders()
													throws AuthFailureError {
												HashMap<String, String> params = new HashMap<>();
												params.put("Cache-Control",
														"nocache");
												params.put("Content-Type",
														"application/json");
												params.put("Accept",
														"application/json");
												params.put("WWW-Authenticate",
														"Token");
												// The stored token is trimmed and stripped of double
												// quotes. For example, a stored "\"abc\"" becomes
												// "Token abc".
												params.put(
														"Authorization",
														"Token "
																+ authToken
																		.trim()
																		.replace(
																				"\"",
																				""));
												// Every request carries the expo code held in
												// CommonMethods.showExpoCode.
												params.put(
														"Fiera-Expocode",
														CommonMethods.showExpoCode);
												return params;
											}

											@Override
											public String getBodyContentType() {
												return "application/json; charset=utf-8";
											}

											@Override
											public byte[] getBody()
													throws AuthFailureError {
												try {
													// The body is sent as UTF-8 bytes. If the encoding
													// is unsupported, the failure is logged and a null
													// body is returned.
													return mRequestBody == null ? null
															: mRequestBody
																	.getBytes("utf-8");
												} catch (UnsupportedEncodingException uee) {
													VolleyLog
															.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
																	mRequestBody,
																	"utf-8");
													return null;
												}
											}
										};
										// The request runs asynchronously, and the activity stays
										// open until one of the listeners calls finish.
										requestQueue.add(jsonObjectRequest);
									} else {
										// There is no token, so the note is kept only locally with
										// sync 0.
										if (DatabaseManager.getInstance()
												.addNote(note) > 0) {
											SnackbarManager.show(Snackbar
													.with(NoteActivity.this)
													.color(Color.GREEN)
													.textColor(
															getResources()
																	.getColor(
																			R.color.color2))
													.text(getString(R.string.saved_successfully)));
											finish();
										} else {
											SnackbarManager
													.show(Snackbar
															.with(NoteActivity.this)
															.color(Color.RED)
															.textColor(
																	getResources()
																			.getColor(
																					R.color.color2))
															.text(getString(R.string.not_saved_successfully)));
										}
									}
								} else {
									// There is no connection, so the note is kept only locally
									// with sync 0.
									if (DatabaseManager.getInstance().addNote(
											note) > 0) {
										SnackbarManager
												.show(Snackbar
														.with(NoteActivity.this)
														.color(Color.GREEN)
														.textColor(
																getResources()
																		.getColor(
																				R.color.color2))
														.text(getString(R.string.saved_successfully)));
										finish();
									} else {
										SnackbarManager
												.show(Snackbar
														.with(NoteActivity.this)
														.color(Color.RED)
														.textColor(
																getResources()
																		.getColor(
																				R.color.color2))
														.text(getString(R.string.not_saved_successfully)));
									}
								}
							}
						});
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Typekit apply its fonts to this activity's views.
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly. Every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
