/*
 * Lets the user write a note about an extra agenda entry for an exhibitor passed in the launching
 * intent, then saves it when the save button is pressed. If the device is connecting to the
 * internet, a setAgenda request is built as nested JSON and posted through Volley, and the reply
 * decides the outcome. Otherwise a Meeting is stored locally through DatabaseManager. Both paths
 * can write the note under "extra_note" in defaults and set "extra_note_show" to the result,
 * resolve the LoadToast, and close the activity. The listener is attached only when the intent
 * carries a non-null "exibitor" parcelable.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tsengvn.typekit.TypekitContextWrapper;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteExtraAgendaActivity extends Activity{

    EditText editTextNote;
    /**
     * Built in onCreate before the save listener is attached, so the listener and both Volley
     * callbacks can show it and resolve it to success or error.
     */
    private LoadToast loadToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        editTextNote = findViewById(R.id.editTextNote);

        if (loadToast == null) {
            loadToast = new LoadToast(this);
            loadToast.setText(getString(R.string.Loading));
            // Moves the toast 100 units down from its default position.
            loadToast.setTranslationY(100);

            // The exhibitor background colour is read from defaults. When it is absent, the toast
            // keeps its default background, while the black text and white progress colours below
            // apply in either case.
            String exhibitor_background_color = CommonMethods.getStringFromDefaults(this, "exhibitor_background");
            if (exhibitor_background_color!=null) {
                int color = Color.parseColor(exhibitor_background_color);
                loadToast.setBackgroundColor(color);
            }
            loadToast.setTextColor(Color.BLACK).setProgressColor(Color.WHITE);
        }

        // Without extras, or without an "exibitor" parcelable, no click listener is attached. The
        // save button then does nothing and only the back key closes the screen.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            final Exibitor exibitor = bundle.getParcelable("exibitor");
            // scanned_code may be null. It is passed on unchecked: online as CodEspositore,
            // offline as the meeting's buyer code.
            final String scanned_code = bundle.getString("scanned_code");
            if(exibitor!=null){

                // The keyboard is raised on the note field straight away, and only when an
                // exhibitor is present.
                CommonMethods.showKeyboard(this, editTextNote);

                findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is closed first. The text is read once, and that same
                        // string is used by both branches.
                        CommonMethods.closeKeyBoard(NoteExtraAgendaActivity.this, editTextNote);

                        final String noteStr = editTextNote.getText().toString();


                        // The branch is chosen by connectivity at click time: online posts to the
                        // server, offline stores a local Meeting.
                        if(CommonMethods.isConnectingToInternet(NoteExtraAgendaActivity.this)) {
                            loadToast.show();

                            // The request is built twice: the Gson copy is only logged, the org.json copy is sent
                            JsonObject req = new JsonObject();
                            JSONObject reqJson = new JSONObject();

                            // These four routing fields are constants and are the same on every
                            // save.
                            req.addProperty("dom", "FVME");
                            req.addProperty("app", "fieraVME");
                            req.addProperty("srv", "MATCHMAKING");
                            req.addProperty("op", "setAgenda");

                            // Each org.json put has its own try. A JSONException is only printed,
                            // so that key would be missing from the sent body while the Gson copy
                            // still holds it.
                            try {
                                reqJson.put("dom", "FVME");
                                reqJson.put("app", "fieraVME");
                                reqJson.put("srv", "MATCHMAKING");
                                reqJson.put("op", "setAgenda");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JsonObject header = new JsonObject();
                            JSONObject headerJson = new JSONObject();

                            // The header pairs the show code from CommonMethods with the
                            // exhibitor's code. Status is always the string "1".
                            header.addProperty("CodExpopage", CommonMethods.showExpoCode);
                            header.addProperty("Status", "1");
                            header.addProperty("CodiceEspositoreExpoPage", exibitor.getCodice());

                            try {
                                headerJson.put("CodExpopage", CommonMethods.showExpoCode);
                                headerJson.put("Status", "1");
                                headerJson.put("CodiceEspositoreExpoPage", exibitor.getCodice());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A null note is sent as an empty string and is not written to
                            // defaults. A non-null note, even an empty one, overwrites
                            // "extra_note" before the reply arrives.
                            if(noteStr!=null) {
                                header.addProperty("Note", noteStr);
                                try {
                                    headerJson.put("Note", noteStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note", noteStr);
                            } else {
                                header.addProperty("Note", "");
                                try {
                                    headerJson.put("Note", "");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // idMeeting and CheckCode are sent as empty strings, never omitted.
                            header.addProperty("idMeeting", "");
                            header.addProperty("CheckCode", "");

                            try {
                                headerJson.put("idMeeting", "");
                                headerJson.put("CheckCode", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The buyer code is the "qr_code" value from defaults, read once for
                            // each copy. If it is absent, Gson's addProperty stores a JSON null,
                            // but org.json's put with a null value removes the key, so the sent
                            // body then has no CodBuyer.
                            header.addProperty("CodBuyer", CommonMethods.getStringFromDefaults(NoteExtraAgendaActivity.this, "qr_code"));

                            try {
                                headerJson.put("CodBuyer", CommonMethods.getStringFromDefaults(NoteExtraAgendaActivity.this, "qr_code"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The current time goes through Timestamp.toString(), which prints
                            // yyyy-mm-dd hh:mm:ss.fffffffff. The input pattern parses the leading
                            // part and ignores the fractional seconds, and the output pattern puts
                            // the day first. For example, a time part of 14:05:09.123 becomes
                            // dd/MM/yyyy 14:05:09. Both formats use the device's default locale
                            // and time zone.
                            Calendar calendar = Calendar.getInstance();
                            Date now = calendar.getTime();
                            Timestamp timestamp = new Timestamp(now.getTime());

                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            // If parsing fails, Timestamp is left out of both copies and the
                            // request is still sent without it.
                            try {
                                Date date_input = inputFormat.parse(timestamp.toString());

                                header.addProperty("Timestamp", "" + outputFormat.format(date_input).toString());

                                headerJson.put("Timestamp", "" + outputFormat.format(date_input).toString());

                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // FlagAppuntamentoExtra is the fixed string "1". CodEspositore carries
                            // the scanned code, which org.json drops from the body if it is null.
                            header.addProperty("FlagAppuntamentoExtra", "1");
                            header.addProperty("CodEspositore", scanned_code);

                            try {
                                headerJson.put("FlagAppuntamentoExtra", "1");
                                headerJson.put("CodEspositore", scanned_code);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The sent body takes the shape {"req": {dom, app, srv, op, header}},
                            // and the Gson mainObj is built to the same shape.
                            try {
                                reqJson.put("header", headerJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            req.add("header", header);
                            JsonObject mainObj = new JsonObject();
                            JSONObject bodyJson = new JSONObject();
                            mainObj.add("req", req);
                            try {
                                bodyJson.put("req", reqJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only the Gson req object is logged, at error level and under an
                            // empty tag.
                            Log.e("", req.toString());

                            // The body string is fixed here and captured by getBody below, so
                            // changes to the JSON objects after this point do not reach the
                            // server.
                            final String mRequestBody = bodyJson.toString();

                            // The request goes on the app's shared queue.
                            RequestQueue requestQueue = CommonMethods.getRequestQueue(NoteExtraAgendaActivity.this);
                            // The response listener expects a "res" object with "header" and
                            // "response" inside it. A missing res or header is reported as an error.
                            GsonRequest<JsonObject> jsonObjectRequest = new GsonRequest<>(Request.Method.POST, CommonMethods.baseURL,
                                    JsonObject.class,
                                    new Response.Listener<JsonObject>() {

                                        @Override
                                        public void onResponse(JsonObject json) {

                                            JsonObject res = json.getAsJsonObject("res");
                                            JsonObject header = res == null ? null : res.getAsJsonObject("header");
                                            JsonObject response;
                                            if (header != null) {
                                                // If a header exists but has no "response" object,
                                                // neither toast result is shown and
                                                // "extra_note_show" keeps its previous value, yet
                                                // the screen still closes below.
                                                response = header.getAsJsonObject("response");
                                                if (response != null) {
                                                    JsonElement status = response.get("status");
                                                    // JsonElement.toString() yields JSON text, so only a
                                                    // numeric 1 counts as success. A string "1" prints
                                                    // with its quotes and takes the error branch, as
                                                    // does a missing status. As offline, the flag is set
                                                    // only on success.
                                                    if (status != null && status.toString().equals("1")) {
                                                        loadToast.success();
                                                        CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note_show", true);
                                                    } else {
                                                        loadToast.error();
                                                        CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note_show", false);
                                                    }
                                                }
                                            } else {
                                                loadToast.error();
                                            }

                                            // Every reply handled here closes the activity,
                                            // whatever its status.
                                            finish();

                                        }
                                    },
                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A network or HTTP failure shows the error toast
                                            // and closes the screen, as a reply does.
                                            error.printStackTrace();
                                            loadToast.error();
                                            finish();
                                        }
                                    }
                            ) {

                                @Override
                                public String getBodyContentType() {
                                    // Declares the body as UTF-8 JSON, matching the bytes that
                                    // getBody produces.
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    try {
                                        // The body is the captured string encoded as UTF-8 bytes.
                                        // A null string yields no body.
                                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                                    } catch (UnsupportedEncodingException uee) {
                                        // UTF-8 is a charset every Java platform must support, so
                                        // this branch is not expected to run. If it did, it logs
                                        // and sends no body.
                                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                        return null;
                                    }
                                }
                            };
                            // Adding the request to the queue sends it asynchronously. The click
                            // handler returns at once, and the loading toast stays up until one of
                            // the two callbacks resolves it and finishes the activity.
                            requestQueue.add(jsonObjectRequest);
                        } else{

                            // Offline, the entry becomes a local Meeting. Its company comes from
                            // the exhibitor description, extra is set to 1, the scanned code is
                            // stored as the buyer code, and the exhibitor code is stored as
                            // before.
                            Meeting meeting = new Meeting();
                            meeting.setCompany(exibitor.getDescrizione());
                            meeting.setNote(noteStr);
                            meeting.setExtra(1);
                            meeting.setCodeBuyer(scanned_code);
                            meeting.setCodiceEspositoreExpoPage(exibitor.getCodice());

                            // This time string differs from the online one: it has no seconds and
                            // repeats the time after a dash. For example, a time of 14:05 gives
                            // dd/MM/yyyy 14:05 - 14:05. On a ParseException the time stays unset
                            // and the meeting is still saved.
                            Calendar calendar = Calendar.getInstance();
                            Date now = calendar.getTime();
                            Timestamp timestamp = new Timestamp(now.getTime());

                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            DateFormat timeFormat = new SimpleDateFormat("HH:mm");

                            try {
                                Date date_input = inputFormat.parse(timestamp.toString());
                                String date_output = outputFormat.format(date_input);
                                date_output = date_output + " - " + timeFormat.format(date_input).toString();
                                meeting.setTime("" + date_output);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Offline, the note is written to defaults whether or not the insert
                            // succeeds, and even when it is empty.
                            CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note", noteStr);
                            // A positive result from addMeeting counts as stored and sets the flag
                            // to true. Zero or below sets it to false and shows the error toast.
                            if(DatabaseManager.getInstance().addMeeting(meeting)>0){
                                CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note_show", true);
                                Log.e(NoteExtraAgendaActivity.this.getLocalClassName(), "extra agenda saved");
                                loadToast.success();
                            }else{
                                CommonMethods.writeToDefaults(NoteExtraAgendaActivity.this, "extra_note_show", false);
                                Log.e(NoteExtraAgendaActivity.this.getLocalClassName(), "extra agenda not saved");
                                loadToast.error();
                            }
                            // Offline the screen closes once the meeting is stored; online it
                            // closes when the reply is handled.
                            finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Typekit lets its font settings apply to this activity's
        // views.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and returns true, so the default handling is skipped. Every
        // other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
