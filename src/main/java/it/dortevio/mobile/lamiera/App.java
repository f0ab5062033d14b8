/*
 * Starts the app process: it installs multidex, sets up image loading, analytics, the local
 * database, fonts and the UI locale, and then, only when the device is online, sends a series of
 * requests to one base URL. Every request built in this class is a JSON object with a root "req"
 * holding dom, app, srv, op and a "header" object of arguments, and each one is queued on the
 * shared Volley queue and answered asynchronously. The replies feed local state: configuration
 * pairs and the identity go to the defaults store, beacons and actions go to the database, the
 * agenda is cached as a file, and a newer map is fetched through a download manager. Meetings held
 * locally are sent to the server and deleted once the server confirms them. A foreground listener
 * keeps the "foreground" and "popup" flags in the defaults in step with app visibility.
 */
package it.dortevio.mobile.lamiera;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;
import com.tsengvn.typekit.Typekit;

import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.Foreground;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.beacon.Action;
import it.dortevio.mobile.lamiera.models.beacon.Beacon;
import it.dortevio.mobile.lamiera.models.beacon.BeaconResponse;
import it.dortevio.mobile.lamiera.models.cache.CacheResponse;
import it.dortevio.mobile.lamiera.models.cache.CreateDate;
import it.dortevio.mobile.lamiera.models.cache.FCacheContentTimestamp;
import it.dortevio.mobile.lamiera.models.identity.IdentityResponse;
import it.dortevio.mobile.lamiera.models.matchmaking.MatchMakingResponse;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.setup.Body;
import it.dortevio.mobile.lamiera.models.setup.Header;
import it.dortevio.mobile.lamiera.models.setup.Res;
import it.dortevio.mobile.lamiera.models.setup.SetupResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass, so a single instance lives as long as the process, and its fields (queue,
 * download manager, map download id, listeners) outlive every activity. onCreate runs once per
 * process start, so all the network work it triggers is repeated on each cold start, not on each
 * screen.
 */
public class App extends Application {

    /**
     * Built in onCreate and used by MAPDOWNLOAD, so a map download can only be queued after
     * onCreate has created it.
     */
    private ThinDownloadManager downloadManager;
    /**
     * Number of worker threads the download manager is created with; in this class only the map
     * file goes through it.
     */
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 4;
    /**
     * Id returned by the last downloadManager.add for the map, and 0 until the first add.
     * MAPDOWNLOAD queries the manager with it before queuing another map download, and the status
     * listener compares each callback id with it.
     */
    int mapDownload;
    /**
     * One listener instance is attached to every map request; it reads mapDownload, so it only
     * recognises the download whose id MAPDOWNLOAD stored last.
     */
    MyDownloadStatusListener myDownloadStatusListener = new MyDownloadStatusListener();
    /**
     * Default retry policy of the download library, one instance reused for each map request.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    /** The app's one Volley queue: every request goes through it, so no call starts threads of its own. */
    private RequestQueue requestQueue;

    /**
     * Created on the first call with the Application itself as context, so the queue is tied to
     * the process and not to an activity; every later call returns that same instance.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in the secondary dex
        // files can be loaded by onCreate and by the libraries it initialises.
        MultiDex.install(this);
    }

    /**
     * Order matters in this method: the locale is stored before any request reads "language", the
     * database is initialised before replies write to it, and the download manager exists before
     * mapUpdate can reach MAPDOWNLOAD.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // popup starts true on every process start; after that the foreground listener sets it
        // together with the foreground flag.
        CommonMethods.writeToDefaults(getApplicationContext(), "popup", true);

        // BACKGROUND LISTENER
        Foreground.init(this).addListener(myListener);

        // Must be created before mapUpdate is called at the end of onCreate, because the reply
        // handled there can call MAPDOWNLOAD, which uses this manager.
        downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);

        // The agent's own logging is turned off before init, then the agent starts with the key
        // kept in CommonMethods.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, CommonMethods.flurryKey);

        // FRESCO
        if(getApplicationContext() != null) {
            // Fresco must be initialised before any view that uses it is inflated, which is why
            // this happens in the Application and not in an activity.
            Fresco.initialize(getApplicationContext());
        }

        // Initialised here, ahead of agendaUpdate and the beacon and action reply handlers, which
        // all call DatabaseManager.getInstance().
        DatabaseManager.init(getApplicationContext());

        // Only two font files are registered: normal.ttf backs the normal, italic and both custom
        // styles, and bold.ttf backs bold and bold italic.
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "normal.ttf"))
                .addBold(Typekit.createFromAsset(this, "bold.ttf"))
                .addItalic(Typekit.createFromAsset(this, "normal.ttf"))
                .addBoldItalic(Typekit.createFromAsset(this, "bold.ttf"))
                .addCustom1(Typekit.createFromAsset(this, "normal.ttf"))
                .addCustom2(Typekit.createFromAsset(this, "normal.ttf"));

        // SET LANGUAGE
        String lang = CommonMethods.getStringFromDefaults(getApplicationContext(), "language");

        // No saved language, as on a first launch or after data is cleared: the device setting
        // decides through isItalian, "it" or "en" is saved, and the matching locale is applied.
        // Either way "language" is stored before enablePush reads it later in this same launch.
        if (lang == null) {
            if (CommonMethods.isItalian(getApplicationContext())) {

                CommonMethods.writeToDefaults(getApplicationContext(), "language", "it");

                // Setting both the JVM default locale and the resources configuration keeps
                // formatting code and resource lookups on the same language.
                Locale locale = new Locale("it", "IT");
                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

                // The first-launch branches pass the current display metrics along with the new
                // configuration.
                getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
            } else {

                CommonMethods.writeToDefaults(getApplicationContext(), "language", "en");

                Locale locale = new Locale("en", "US");
                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

                getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
            }
        } else {
            // A saved value is matched with contains and "it" is tested first, so "it" selects
            // Italian and "en" selects English; a value holding neither leaves the system locale
            // as it is.
            if (lang.contains("it")) {

                Locale locale = new Locale("it", "IT");
                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

                // Metrics are passed as null here, so only the configuration is applied and the
                // display metrics stay as they are.
                getApplicationContext().getResources().updateConfiguration(config, null);
            } else if (lang.contains("en")) {
                Locale locale = new Locale("en", "US");
                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

                getApplicationContext().getResources().updateConfiguration(config, null);
            }
        }

        // Everything below needs the network. When offline, none of the requests run, nor the
        // agenda sync, agenda fetch or map check, and nothing in this class tries them again later
        // in the process.
        if (CommonMethods.isConnectingToInternet(getApplicationContext())) {

            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(App.this);
            // Make sure the manifest permissions was properly set
            GCMRegistrar.checkManifest(App.this);

            // identity is the server-issued value saved by getBOIdentity. When it is missing only
            // getBOIdentity is sent, so push enabling and the device configuration wait for a
            // later launch that finds the stored value.
            String id = CommonMethods.getStringFromDefaults(getApplicationContext(), "identity");
            System.err.println("*** identity found: " + id);
            if (id == null)
                getBOIdentity();
            else {

                // Already registered: the stored registration id goes to enablePush with the
                // identity, and the "" + turns a null id into the text "null". Otherwise
                // registration is started and enablePush is not called from this method during
                // that launch.
                if (GCMRegistrar.isRegistered(App.this)) {
                    Log.e("", "*** Token registered");
                    enablePush(GCMRegistrar.getRegistrationId(App.this) + "", id);
                } else {
                    GCMRegistrar.register(App.this, CommonMethods.GCM_SENDER_ID);
                }

                // Sent for every stored identity, whether or not push registration has completed.
                getDeviceConfiguration(id);
            }
            // CONFIGURATION
            {
                // BUILD SETUP REQUEST
                JsonObject setupParams = new JsonObject();
                {
                    // Envelope shared by all requests in this class: dom, app, srv and op choose
                    // the service operation, and the header object carries its arguments.
                    setupParams.addProperty("dom", "FVME");
                    setupParams.addProperty("app", "fieraVME");
                    setupParams.addProperty("srv", "SETUP");
                    setupParams.addProperty("op", "getConfiguration");

                    JsonObject setupHeader = new JsonObject();
                    setupHeader.addProperty("showExpoCode", CommonMethods.showExpoCode);

                    setupParams.add("header", setupHeader);
                }
                JsonObject setupReq = new JsonObject();
                setupReq.add("req", setupParams);

                // The org.json tree is the one whose text becomes the request body; if a put
                // threw, the partly built tree would still be serialised and sent.
                JSONObject setupParamsJSON = new JSONObject();
                JSONObject rootSetupJSON = new JSONObject();
                try {
                    setupParamsJSON.put("dom", "FVME");
                    setupParamsJSON.put("app", "fieraVME");
                    setupParamsJSON.put("srv", "SETUP");
                    setupParamsJSON.put("op", "getConfiguration");
                    {
                        JSONObject setupHeader = new JSONObject();
                        setupHeader.put("showExpoCode", CommonMethods.showExpoCode);
                        setupParamsJSON.put("header", setupHeader);
                    }
                    rootSetupJSON.put("req", setupParamsJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Final so the anonymous request subclass can read it later in getBody, which
                // Volley calls on its own thread.
                final String mRequestBody = rootSetupJSON.toString();

                RequestQueue queue = getRequestQueue();
                // Posted to the common base URL; GsonRequest parses the reply into SetupResponse
                // before onResponse is called.
                GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, SetupResponse.class, new Response.Listener<SetupResponse>() {
                    @Override
                    public void onResponse(SetupResponse response) {
                        // The reply is walked along res, header, body and configurations; each
                        // non-null entry is written to the defaults under its own key, replacing
                        // any earlier value for that key. A missing level is logged under "SETUP"
                        // and then nothing is stored.
                        if (response != null) {
                            Res res = response.getRes();
                            if (res != null) {
                                Header header = res.getHeader();
                                if (header != null) {
                                    Body body = header.getBody();
                                    if (body != null) {

                                        List<it.dortevio.mobile.lamiera.models.setup.Configuration> configurationList = body.getConfigurations();
                                        if (configurationList != null) {
                                            for (it.dortevio.mobile.lamiera.models.setup.Configuration conf : configurationList) {
                                                if (conf != null)
                                                    CommonMethods.writeToDefaults(getApplicationContext(), conf.getKey(), conf.getValue());
                                                else
                                                    Log.e("SETUP", "Configuration is null");
                                            }
                                        } else
                                            Log.e("SETUP", "list of Configuration is null");
                                    } else
                                        Log.e("SETUP", "Body is null");
                                } else
                                    Log.e("SETUP", "Header is null");
                            } else
                                Log.e("SETUP", "Res is null");
                        } else
                            Log.e("SETUP", "InfoResponse is null");
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A failed setup request is only printed; the values from the last
                        // successful setup stay in the defaults.
                        error.printStackTrace();

                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        // Declares a JSON body in UTF-8, matching the bytes getBody returns.
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The body text is sent as UTF-8 bytes. Every Java platform supports
                            // UTF-8, so the catch only answers the checked exception declared by
                            // getBytes(String).
                            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                            return null;
                        }
                    }
                };

                // Volley performs the request on its network threads and, by default, delivers
                // onResponse and onErrorResponse on the main thread.
                queue.add(jsObjRequest);

            }
            // getexhibitionbeacon
            if (CommonMethods.isConnectingToInternet(getApplicationContext()))
                getExhibitionsBeacon();

            /* CHECK AGENDA IF NEED UPDATE TO SHOW */
            agendaUpdate();

            /* MANAGE AGENDA CACHE */
            GET_AGENDA();

            /* MAP, DOWNLOADED WHEN THE SERVER'S COPY IS NEWER */
            mapUpdate();
        }
    }

    /**
     * Asks CACHE getCacheContentTimestamp for the map and downloads map.json through MAPDOWNLOAD
     * when there is no stored map time or the server's creation time is later.
     */
    private void mapUpdate() {
        // The reply to the "mappa" lookup is handled inside this listener, so the time check and
        // any map download happen only after that reply arrives.
        CommonMethods.cacheContent(this, "mappa", new Response.Listener<CacheResponse>() {
            @Override
            public void onResponse(CacheResponse response) {
                // With no content or no creation date in the reply, the stored map is kept and
                // nothing is downloaded.
                FCacheContentTimestamp content = CommonMethods.getCacheContent(response);
                if (content != null && content.getCreateDate() != null) {
                    String lastUpdated = CommonMethods.getStringFromDefaults(getApplicationContext(), "map_time_update");
                    // Both times must be decimal long strings, or parseLong throws inside the
                    // listener. Example: stored "1000" and server "2000" give 1000 < 2000, so the
                    // map is fetched; stored "2000" against server "2000" skips the download.
                    if (lastUpdated == null || Long.parseLong(lastUpdated) < Long.parseLong(content.getCreateDate().getTime())) {
                        MAPDOWNLOAD(content.getContentUrl(), content.getCreateDate());
                    }
                }
            }
        });
    }

    /**
     * Sends each meeting held in the local database to the server; a meeting stays in the database
     * until the reply to its own setAgenda request confirms it.
     */
    public void agendaUpdate() {
        List<Meeting> listMeeting = DatabaseManager.getInstance().getAllMeeting();
        // A null or empty list sends nothing.
        if (listMeeting != null && listMeeting.size() > 0) {
            for (final Meeting meeting : listMeeting) {

                System.out.println("------ agendaUpdate --------");

                // SET STATUS = 1 AND CALL SET AGENDA AND DELETE ON RESPONSE
                meeting.setStatus("1");
                // One request per meeting, all queued in one pass; each reply is handled on its
                // own and can only delete the meeting it was sent for.
                setAgenda(meeting);
            }
        }
    }

    /**
     * Builds a MATCHMAKING setAgenda request from one meeting, carrying its status, exhibitor
     * code, note, id, extra flag and the current time, and deletes that meeting locally when the
     * server replies with status 1.
     */
    private void setAgenda(final Meeting meeting) {

        JsonObject setAgendaParams = new JsonObject();
        JSONObject setAgendaParamsJSON = new JSONObject();
        {
            setAgendaParams.addProperty("dom", "FVME");
            setAgendaParams.addProperty("app", "fieraVME");
            setAgendaParams.addProperty("srv", "MATCHMAKING");
            setAgendaParams.addProperty("op", "setAgenda");
            try {
                setAgendaParamsJSON.put("dom", "FVME");
                setAgendaParamsJSON.put("app", "fieraVME");
                setAgendaParamsJSON.put("srv", "MATCHMAKING");
                setAgendaParamsJSON.put("op", "setAgenda");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObject headerAgenda = new JsonObject();
            JSONObject headerAgendaJSON = new JSONObject();
            headerAgenda.addProperty("CodExpopage", CommonMethods.showExpoCode);
            headerAgenda.addProperty("Status", "" + meeting.getStatus());
            // A null exhibitor code or note is sent as an empty string so the key is always there;
            // fields built with "" + instead turn a null value into the text "null".
            if (meeting.getCodiceEspositoreExpoPage() == null)
                headerAgenda.addProperty("CodiceEspositoreExpoPage", "");
            else
                headerAgenda.addProperty("CodiceEspositoreExpoPage", "" + meeting.getCodiceEspositoreExpoPage());

            if (meeting.getNote() != null)
                headerAgenda.addProperty("Note", meeting.getNote());
            else
                headerAgenda.addProperty("Note", "");

            headerAgenda.addProperty("idMeeting", "" + meeting.getId());
            headerAgenda.addProperty("CheckCode", "");
            // CodBuyer is the stored qr_code; with org.json, putting a null value removes the key,
            // so the sent header then has no CodBuyer at all.
            headerAgenda.addProperty("CodBuyer", CommonMethods.getStringFromDefaults(getApplicationContext(), "qr_code"));
            try {
                headerAgendaJSON.put("CodExpopage", CommonMethods.showExpoCode);
                headerAgendaJSON.put("Status", "" + meeting.getStatus());
                if (meeting.getCodiceEspositoreExpoPage() == null)
                    headerAgendaJSON.put("CodiceEspositoreExpoPage", "");
                else
                    headerAgendaJSON.put("CodiceEspositoreExpoPage", "" + meeting.getCodiceEspositoreExpoPage());

                if (meeting.getNote() != null)
                    headerAgendaJSON.put("Note", meeting.getNote());
                else
                    headerAgendaJSON.put("Note", "");

                headerAgendaJSON.put("idMeeting", "" + meeting.getId());
                headerAgendaJSON.put("CheckCode", "");
                headerAgendaJSON.put("CodBuyer", CommonMethods.getStringFromDefaults(getApplicationContext(), "qr_code"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Timestamp prints the current time as yyyy-MM-dd HH:mm:ss followed by fractional
            // seconds; the first pattern parses it and ignores the trailing fraction, and the
            // second prints it as dd/MM/yyyy HH:mm:ss, both in the device's default time zone.
            Date now = Calendar.getInstance().getTime();


            Timestamp currentTimestamp = new Timestamp(now.getTime());

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            try {
                Date parsedDate = formatter.parse(currentTimestamp.toString());
                headerAgenda.addProperty("Timestamp", "" + outputFormat.format(parsedDate).toString());
                headerAgendaJSON.put("Timestamp", "" + outputFormat.format(parsedDate).toString());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            headerAgenda.addProperty("FlagAppuntamentoExtra", "" + meeting.getExtra());
            headerAgenda.addProperty("CodEspositore", meeting.getCodeBuyer());
            try {
                headerAgendaJSON.put("FlagAppuntamentoExtra", "" + meeting.getExtra());
                headerAgendaJSON.put("CodEspositore", meeting.getCodeBuyer());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setAgendaParams.add("header", headerAgenda);
            try {
                setAgendaParamsJSON.put("header", headerAgendaJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JsonObject rootAgenda = new JsonObject();
        JSONObject rootAgendaJSON = new JSONObject();
        rootAgenda.add("req", setAgendaParams);
        try {
            rootAgendaJSON.put("req", setAgendaParamsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The org.json tree's text is what getBody sends.
        final String mRequestBody = rootAgendaJSON.toString();

        RequestQueue queue = getRequestQueue();
        GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, JsonObject.class, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // The whole reply is logged before it is read.
                Log.e("App", "" + response.toString());

                // The raw reply is read along res, header, response and status. status is compared
                // through its JSON text, so only a numeric 1 matches; any other value keeps the
                // meeting stored for the next agendaUpdate.
                JsonObject res = response.getAsJsonObject("res");
                JsonObject header = res.getAsJsonObject("header");
                if (header != null) {
                    JsonObject resp = header.getAsJsonObject("response");
                    if (resp != null) {
                        JsonElement status = resp.get("status");
                        if (status.toString().equals("1")) {
                            // DELETE MEETING ON RESPONSE STATUS 1
                            if (DatabaseManager.getInstance().deleteMeeting(meeting) > 0) {
                            }

                            Log.e("App", "Set agenda done, deleted from local");
                        }
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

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

        queue.add(jsObjRequest);
    }

    // GET MATCHMAKING
    private void GET_AGENDA() {

        Log.e("App", "GET_AGENDA");

        // An agenda is requested only when a qr_code is stored; otherwise this method sends
        // nothing.
        if (CommonMethods.getStringFromDefaults(getApplicationContext(), "qr_code") != null) {

            JsonObject getAgenda = new JsonObject();
            JSONObject getAgendaJSON = new JSONObject();
            {
                getAgenda.addProperty("dom", "FVME");
                getAgenda.addProperty("app", "fieraVME");
                getAgenda.addProperty("srv", "MATCHMAKING");
                getAgenda.addProperty("op", "getAgenda");
                try {
                    getAgendaJSON.put("dom", "FVME");
                    getAgendaJSON.put("app", "fieraVME");
                    getAgendaJSON.put("srv", "MATCHMAKING");
                    getAgendaJSON.put("op", "getAgenda");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObject headerAgenda = new JsonObject();
                JSONObject headerAgendaJSON = new JSONObject();
                headerAgenda.addProperty("CodExpopage", CommonMethods.showExpoCode);

                // The code is read from the defaults once for each tree; the check above means it
                // is not null here, so the "" + never produces "null" in this case.
                headerAgenda.addProperty("CodBuyer", "" + CommonMethods.getStringFromDefaults(getApplicationContext(), "qr_code"));

                headerAgenda.addProperty("Timestamp", "");


                getAgenda.add("header", headerAgenda);
                try {
                    headerAgendaJSON.put("CodExpopage", CommonMethods.showExpoCode);
                    headerAgendaJSON.put("CodBuyer", "" + CommonMethods.getStringFromDefaults(getApplicationContext(), "qr_code"));
                    headerAgendaJSON.put("Timestamp", "");

                    getAgendaJSON.put("header", headerAgendaJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JsonObject rootAgenda = new JsonObject();
            JSONObject rootAgendaJSON = new JSONObject();
            rootAgenda.add("req", getAgenda);
            try {
                rootAgendaJSON.put("req", getAgendaJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The org.json tree's text is what getBody sends.
            final String mRequestBody = rootAgendaJSON.toString();

            RequestQueue queue = getRequestQueue();
            // The reply is parsed into MatchMakingResponse before onResponse is called.
            GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, MatchMakingResponse.class, new Response.Listener<MatchMakingResponse>() {
                @Override
                public void onResponse(MatchMakingResponse response) {

                    // The parsed reply is turned back into JSON with Gson and written to
                    // agenda.json in the cache directory, so only fields that MatchMakingResponse
                    // maps survive this round trip.
                    if (response != null) {
                        Gson gson = new Gson();
                        String agendaJson = gson.toJson(response);
                        FileWriter file;
                        try {
                            // File joins the cache directory and the child name, so the leading
                            // slash still gives a file directly inside that directory.
                            File agendaFile = new File(StorageUtils.getCacheDirectory(getApplicationContext()), "/agenda.json");
                            // FileWriter opens without append, so each successful reply replaces
                            // the previous agenda file completely.
                            file = new FileWriter(agendaFile.getAbsoluteFile());

                            file.write(agendaJson);
                            file.close();
                        } catch (IOException e) {
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();

                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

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

            queue.add(jsObjRequest);
        }
    }

    // MAP DOWNLOAD
    private void MAPDOWNLOAD(String uri, CreateDate meta) {

        // The server's creation time is saved before the request is queued, so the next mapUpdate
        // compares against this time whether or not the download below is queued or completes.
        if (meta != null) {
            // SET THE MAP UPDATE TIME
            CommonMethods.writeToDefaults(getApplicationContext(), "map_time_update", meta.getTime());
        }

        Uri downloadUri = Uri.parse(uri);
        // The target is map.json in the same cache directory that holds agenda.json.
        Uri destinationUri = Uri.parse(StorageUtils.getCacheDirectory(getApplicationContext()).toString() + "/map.json");
        // High priority, with the shared retry policy and the shared status listener attached.
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                .setRetryPolicy(retryPolicy)
                .setDownloadListener(myDownloadStatusListener);

        // no download with this id is known to the manager
        if (downloadManager.query(mapDownload) == ThinDownloadManager.STATUS_NOT_FOUND) {
            // The new id overwrites the old one, so from here on the listener reports only this
            // request.
            mapDownload = downloadManager.add(downloadRequest);
        }
    }

    // GET BO IDENTITY
    private void getBOIdentity() {

        // Asks the SETUP service for a new identity for this installation.
        JsonObject setupParams = new JsonObject();
        JSONObject setupParamsJSON = new JSONObject();
        {
            setupParams.addProperty("dom", "FVME");
            setupParams.addProperty("app", "fieraVME");
            setupParams.addProperty("srv", "SETUP");
            setupParams.addProperty("op", "getBOIdentity");

            try {
                setupParamsJSON.put("dom", "FVME");
                setupParamsJSON.put("app", "fieraVME");
                setupParamsJSON.put("srv", "SETUP");
                setupParamsJSON.put("op", "getBOIdentity");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObject setupHeader = new JsonObject();
            JSONObject setupHeaderJSON = new JSONObject();
            setupHeader.addProperty("", "");

            try {
                setupHeaderJSON.put("", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setupParams.add("header", setupHeader);

            try {
                setupParamsJSON.put("header", setupHeaderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonObject setupReq = new JsonObject();
        JSONObject setupReqJSON = new JSONObject();
        setupReq.add("req", setupParams);

        try {
            setupReqJSON.put("req", setupParamsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = setupReqJSON.toString();

        RequestQueue queue = getRequestQueue();
        // The reply is parsed into the identity model classes, which share names with the setup
        // and beacon models, hence the fully qualified types.
        GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, IdentityResponse.class, new Response.Listener<IdentityResponse>() {
            @Override
            public void onResponse(IdentityResponse response) {
                // The identity is stored under "identity" only when every level down to the body
                // is present; onCreate reads it on the next launch to enable push and fetch the
                // device configuration.
                if (response != null) {
                    it.dortevio.mobile.lamiera.models.identity.Res res = response.getRes();
                    if (res != null) {
                        it.dortevio.mobile.lamiera.models.identity.Header header = res.getHeader();
                        if (header != null) {
                            it.dortevio.mobile.lamiera.models.identity.Body body = header.getBody();
                            if (body != null) {
                                Log.e("App", "identity " + body.getIdentity());
                                CommonMethods.writeToDefaults(getApplicationContext(), "identity", body.getIdentity());
                            }
                        }
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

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

        queue.add(jsObjRequest);

    }

    // ENABLE PUSH METHOD
    private void enablePush(String token, String identity) {
        // Sends the push token for this identity to the BEACONS service, together with the device
        // type, OS version, language and show code; the reply is only logged.
        JsonObject setupParams = new JsonObject();
        JSONObject setupParamsJSON = new JSONObject();
        {
            setupParams.addProperty("dom", "FVME");
            setupParams.addProperty("app", "fieraVME");
            setupParams.addProperty("srv", "BEACONS");
            setupParams.addProperty("op", "enablePush");
            try {
                setupParamsJSON.put("dom", "FVME");
                setupParamsJSON.put("app", "fieraVME");
                setupParamsJSON.put("srv", "BEACONS");
                setupParamsJSON.put("op", "enablePush");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObject infoHeader = new JsonObject();
            JSONObject infoHeaderJSON = new JSONObject();
            // The "" + prefix turns a null identity or token into the text "null", so every header
            // key is always sent.
            infoHeader.addProperty("identity", "" + identity);
            infoHeader.addProperty("push_token", "" + token);
            infoHeader.addProperty("device", "Android");
            infoHeader.addProperty("os", "Android");
            infoHeader.addProperty("os_version", "" + CommonMethods.osVersion());
            // language is the value onCreate stored earlier in this launch, so it is "it", "en" or
            // a value saved before.
            infoHeader.addProperty("language", "" + CommonMethods.getStringFromDefaults(getApplicationContext(), "language"));
            infoHeader.addProperty("showExpoCode", "" + CommonMethods.showExpoCode);
            setupParams.add("header", infoHeader);

            try {
                infoHeaderJSON.put("identity", "" + identity);
                infoHeaderJSON.put("push_token", "" + token);
                infoHeaderJSON.put("device", "Android");
                infoHeaderJSON.put("os", "Android");
                infoHeaderJSON.put("os_version", "" + CommonMethods.osVersion());
                infoHeaderJSON.put("language", "" + CommonMethods.getStringFromDefaults(getApplicationContext(), "language"));
                infoHeaderJSON.put("showExpoCode", "" + CommonMethods.showExpoCode);
                setupParamsJSON.put("header", infoHeaderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonObject setupReq = new JsonObject();
        JSONObject setupReqJSON = new JSONObject();
        setupReq.add("req", setupParams);

        try {
            setupReqJSON.put("req", setupParamsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = setupReqJSON.toString();

        RequestQueue queue = getRequestQueue();
        GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, JsonObject.class, new Response.Listener<JsonObject>() {


            @Override
            public void onResponse(JsonObject response) {

                // The raw reply is read along res, header and body; resCode is only logged, and no
                // local state changes whatever the result.
                JsonObject res = response.getAsJsonObject("res");
                JsonObject header = res.getAsJsonObject("header");
                if (header != null) {
                    JsonObject body = header.getAsJsonObject("body");
                    if (body != null) {
                        JsonElement resCode = body.get("resCode");
                        Log.e("enablePush", "*** enable push resCode: " + resCode);
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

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

        queue.add(jsObjRequest);

    }

    // GET DEVICE CONFIGURATION
    private void getDeviceConfiguration(String identity) {
        // Fetches the actions configured for this identity from the SETUP service and stores those
        // the database does not already hold.
        JsonObject setupParams = new JsonObject();
        JSONObject setupParamsJSON = new JSONObject();
        {
            setupParams.addProperty("dom", "FVME");
            setupParams.addProperty("app", "fieraVME");
            setupParams.addProperty("srv", "SETUP");
            setupParams.addProperty("op", "getDeviceConfiguration");
            try {
                setupParamsJSON.put("dom", "FVME");
                setupParamsJSON.put("app", "fieraVME");
                setupParamsJSON.put("srv", "SETUP");
                setupParamsJSON.put("op", "getDeviceConfiguration");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObject infoHeader = new JsonObject();
            JSONObject infoHeaderJSON = new JSONObject();
            infoHeader.addProperty("identity", identity);
            setupParams.add("header", infoHeader);
            try {
                infoHeaderJSON.put("identity", identity);
                setupParamsJSON.put("header", infoHeaderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonObject setupReq = new JsonObject();
        JSONObject setupReqJSON = new JSONObject();
        setupReq.add("req", setupParams);

        try {
            setupReqJSON.put("req", setupParamsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = setupReqJSON.toString();

        RequestQueue queue = getRequestQueue();
        // The reply uses the beacon response model, the same one getExhibitionsBeacon uses, but
        // only its actions list is read here.
        GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, BeaconResponse.class, new Response.Listener<BeaconResponse>() {
            @Override
            public void onResponse(BeaconResponse response) {
                if (response != null) {
                    it.dortevio.mobile.lamiera.models.beacon.Res res = response.getRes();
                    if (res != null) {
                        it.dortevio.mobile.lamiera.models.beacon.Header header = res.getHeader();
                        if (header != null) {
                            it.dortevio.mobile.lamiera.models.beacon.Body body = header.getBody();
                            if (body != null) {
                                List<Action> actionList = body.getActions();
                                if (actionList != null) {
                                    // Each action is looked up by idEvento; one already in the
                                    // database is kept as it is stored and not replaced by the
                                    // server's copy.
                                    for (Action act : actionList) {
                                        Action action =
                                                DatabaseManager.getInstance().getAction(act.getIdEvento());
                                        if (action == null) {
                                            Log.e("", "getDeviceConfiguration " + act.getIdEvento());
                                            DatabaseManager.getInstance().addAction(act);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }


            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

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

        queue.add(jsObjRequest);
    }

    // GET EXHIBITOR BEACON
    private void getExhibitionsBeacon() {
        Log.e("App", "[XXX] getExhibitionsBeacon [XXX]");

        // Fetches the beacons for the current show code from the BEACONS service and adds each
        // beacon the database does not already hold.
        JsonObject setupParams = new JsonObject();
        JSONObject setupParamsJSON = new JSONObject();
        {
            setupParams.addProperty("dom", "FVME");
            setupParams.addProperty("app", "fieraVME");
            setupParams.addProperty("srv", "BEACONS");
            setupParams.addProperty("op", "getExhibitionsBeacon");
            try {
                setupParamsJSON.put("dom", "FVME");
                setupParamsJSON.put("app", "fieraVME");
                setupParamsJSON.put("srv", "BEACONS");
                setupParamsJSON.put("op", "getExhibitionsBeacon");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObject infoHeader = new JsonObject();
            JSONObject infoHeaderJSON = new JSONObject();
            infoHeader.addProperty("showExpoCode", "" + CommonMethods.showExpoCode);
            setupParams.add("header", infoHeader);

            try {
                infoHeaderJSON.put("showExpoCode", "" + CommonMethods.showExpoCode);
                setupParamsJSON.put("header", infoHeaderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JsonObject setupReq = new JsonObject();
        JSONObject setupReqJSON = new JSONObject();
        setupReq.add("req", setupParams);

        try {
            setupReqJSON.put("req", setupParamsJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = setupReqJSON.toString();

        RequestQueue queue = getRequestQueue();
        GsonRequest jsObjRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, BeaconResponse.class, new Response.Listener<BeaconResponse>() {
            @Override
            public void onResponse(BeaconResponse response) {
                if (response != null) {
                    it.dortevio.mobile.lamiera.models.beacon.Res res = response.getRes();
                    if (res != null) {
                        it.dortevio.mobile.lamiera.models.beacon.Header header = res.getHeader();
                        if (header != null) {
                            it.dortevio.mobile.lamiera.models.beacon.Body body = header.getBody();
                            if (body != null) {
                                List<Beacon> beaconList = body.getBeacons();
                                if (beaconList != null) {
                                    for (Beacon beacon : beaconList) {
                                        Beacon storedBeacon =
                                                DatabaseManager.getInstance().getBeacon(beacon);
                                        if (storedBeacon == null) {
                                            Log.e("App", "[XXX] getExhibitionsBeacon: adding: major: " + beacon.getMajor() + " minor: " + beacon.getMinor() + " uuid: " + beacon.getUuid());

                                            DatabaseManager.getInstance().addBeacon(beacon);
                                        } else {
                                            Log.e("App", "[XXX] getExhibitionsBeacon: not adding because its already exist: major: " + beacon.getMajor() + " minor: " + beacon.getMinor() + " uuid: " + beacon.getUuid());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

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

        queue.add(jsObjRequest);
    }

    /**** Background Detection */
    Foreground.Listener myListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            // The visibility state is written to the defaults and not kept in a field, so any
            // component can read it; both flags change together on every transition.
            Log.e("App", "onBecameForeground");

            CommonMethods.writeToDefaults(getApplicationContext(), "foreground", true);
            CommonMethods.writeToDefaults(getApplicationContext(), "popup", true);
        }

        @Override
        public void onBecameBackground() {
            // Going to the background sets both flags false; they return to true on the next
            // foreground event, or on the next process start for popup.
            Log.e("App", "onBecameBackground");
            CommonMethods.writeToDefaults(getApplicationContext(), "foreground", false);
            CommonMethods.writeToDefaults(getApplicationContext(), "popup", false);
        }
    };

    /** Download Map ***/


    class MyDownloadStatusListener implements DownloadStatusListener {
        @Override
        public void onDownloadComplete(int id) {
            // Only the map download id is tracked, and other ids are ignored. Completion is told to
            // HomeActivity, which parses the new map; failure is only logged.
            if (id == mapDownload) {
                Log.e("MyDownload", "Map json downloaded.");
                // The broadcast carries only the MAP_ACTION action and no extras; the downloaded
                // file is already at map.json in the cache directory when it is sent.
                sendBroadcast(new Intent(CommonMethods.MAP_ACTION));
            }
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            // A failed map download is logged and not queued again; the next mapUpdate compares
            // against the time MAPDOWNLOAD already saved.
            if (id == mapDownload) {
                Log.e("MyDownload", "Map json download failed.");
            }
        }

        /**
         * Progress callbacks are received and ignored.
         */
        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

        }
    }

}
