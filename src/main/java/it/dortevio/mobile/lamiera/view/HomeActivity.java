/*
 * Hosts the app's main screen: a slide-out side menu built from a server menu or its cached
 * menu.json, a four-button footer, and a content frame whose fragment setContentFragment swaps. At
 * creation it asks for runtime permissions, colours the action bar and loading toast from stored
 * preferences, and starts background refreshes of map files, services, exhibitors and events. Each
 * refresh first asks the server for a cache timestamp and downloads only when the local copy is
 * older or missing. Results land either as JSON files in the cache directory, read back with Ion,
 * or as content-provider rows that the exhibitor, event and document lookups query. A broadcast
 * receiver turns beacon sightings into a dialog while the "foreground" preference is set, or else
 * into notifications plus preference entries that onResume later acts on. On each start, visit
 * items not yet synced are posted to the server, one request per item type.
 */
package it.dortevio.mobile.lamiera.view;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.m039.beacon.keeper.service.BeaconService;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.RetryPolicy;
import com.thin.downloadmanager.ThinDownloadManager;
import com.tsengvn.typekit.TypekitContextWrapper;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.cache.CacheResponse;
import it.dortevio.mobile.lamiera.models.cache.CreateDate;
import it.dortevio.mobile.lamiera.models.cache.FCacheContentTimestamp;
import it.dortevio.mobile.lamiera.models.category.Category;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.category.Marchi;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.event.EventResponse;
import it.dortevio.mobile.lamiera.models.map.MapResponse;
import it.dortevio.mobile.lamiera.models.map.Masterplan;
import it.dortevio.mobile.lamiera.models.map.Padiglioni;
import it.dortevio.mobile.lamiera.models.matchmaking.MatchMakingResponse;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.menu.Body;
import it.dortevio.mobile.lamiera.models.menu.Header;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.models.menu.MenuResponse;
import it.dortevio.mobile.lamiera.models.menu.Res;
import it.dortevio.mobile.lamiera.models.service.ServiceResponse;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;
import it.dortevio.mobile.lamiera.models.visit.Visit;
import it.dortevio.mobile.lamiera.view.document.DocumentDetailsFragment;
import it.dortevio.mobile.lamiera.view.event.EventsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorDetailsFragment;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;
import it.dortevio.mobile.lamiera.view.info.InformationFragment;
import it.dortevio.mobile.lamiera.view.map.InterestsFragment;
import it.dortevio.mobile.lamiera.view.map.MasterMapFragment2;
import it.dortevio.mobile.lamiera.view.matchmaking.AppointmentDetailsFragment;
import it.dortevio.mobile.lamiera.view.matchmaking.AppointmentFragment;
import it.dortevio.mobile.lamiera.view.matchmaking.MatchMakingFragment;
import it.dortevio.mobile.lamiera.view.program.ProgramFragment;
import it.dortevio.mobile.lamiera.view.registration.EditPersonalDataFragment;
import it.dortevio.mobile.lamiera.view.registration.LoginFragment;
import it.dortevio.mobile.lamiera.view.visit.VisitFragment2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements OnFragmentInteractionListener, View.OnClickListener {

    /**
     * Side menu attached to this activity in onCreate. getMenu clears and refills its left side
     * each time a menu list arrives, and fragments reach it through getResideMenu.
     */
    private ResideMenu resideMenu;
    /**
     * Footer buttons. getMenu stores on each one, as its view tag, the Menu whose calltoaction
     * matches it, and onClick reads that tag back to decide what to open; a button without a tag
     * opens nothing.
     */
    private ImageButton imageButtonExhibitors;
    private ImageButton imageButtonEvents;
    private ImageButton imageButtonVisit;
    private ImageButton imageButtonProgram;
    /**
     * Footer bar holding the four buttons. hideTab hides it at start, and showTab makes it visible
     * again and marks which button is current.
     */
    private View tab;
    /**
     * Rows built by the last getMenu pass, one slot per Menu in the list including the locally
     * added account rows. A slot stays null when the stored language contains neither "it" nor
     * "en", because neither labelling branch runs.
     */
    private ResideMenuItem[] menuItem;
    /**
     * Last Menu picked in onClick. openMastermap, the event download and EVENT_PARSING pass it on
     * to their fragments, so it is null until a tagged view has been tapped.
     */
    private Menu menu;

    /**
     * Progress toast shown by the loading paths; their callbacks end it with success() or error().
     */
    private LoadToast loadToast;
    /**
     * Download queue created in onCreate with DOWNLOAD_THREAD_POOL_SIZE threads. The ids it hands
     * back are what MyDownloadStatusListener uses to tell the files apart.
     */
    private ThinDownloadManager downloadManager;
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 4;

    /**
     * Download ids compared with the id given to MyDownloadStatusListener. serviceDownload and
     * categoryDownload take the value returned by downloadManager.add, and all three start at 0,
     * the int default.
     */
    int eventDownload;
    int serviceDownload;
    int categoryDownload;
    /**
     * Menu that asked for the category download, kept so the completion callback can pass it to
     * CATEGORY1.
     */
    Menu categoryMenu;

    PermissionListener permissionlistener;

    /**
     * One listener instance is shared by every download this activity queues, map files included,
     * so its callbacks can only tell files apart by id.
     */
    MyDownloadStatusListener myDownloadStatusListener = new MyDownloadStatusListener();
    /**
     * One retry policy object shared by all download requests.
     */
    RetryPolicy retryPolicy = new DefaultRetryPolicy();

    /**
     * Padiglioni list from the last parsed map.json. It is null until MAP_PARSING completes, and
     * other code reads it through getPadiglioni.
     */
    ArrayList<Padiglioni> padiglioni = null;

    /**
     * One-shot flag that lets the next setContentFragment replace a fragment of the same class;
     * setContentFragment clears it when used. It is set by a language switch and when fresh events
     * arrive while EventsFragment is on screen.
     */
    private boolean refreshView = false;

    // the uncaught exception handler installed before this activity's, put back at destroy
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Wraps the base context with TypekitContextWrapper so views inflated by this activity get the
     * typefaces configured through Typekit.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    /**
     * The framework's state is written into a throwaway Bundle rather than outState, so outState
     * stays empty and a recreated activity restores no fragments or view state; the screen is
     * rebuilt from onCreate instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(new Bundle());
    }

    /**
     * Builds the screen, then starts the data work. The order matters in places: the footer
     * buttons are looked up before getMenu runs, because its callback sets their tags, and
     * mapReceiver is registered once here and unregistered once in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The previous handler is saved before it is replaced, so the new handler can pass crashes
        // on and onDestroy can put it back.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Element 2 of the current thread's stack trace becomes part of the log tag. The
                // empty-string prefix makes a null localized message log as the text "null"
                // instead of failing.
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], "" + throwable.getLocalizedMessage());
                // handed on, so the platform ends the app as for any crash
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });

        /**
         * runtime permission listener
         */
        permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // start the beacon service
                BeaconService.onApplicationCreate(HomeActivity.this);
            }

            // A refusal does nothing here; TedPermission itself shows the denied message set
            // below, and the beacon service is not started.
            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        // Requests location, Bluetooth, camera, external storage and network-state permissions in
        // one check. The beacon service starts only from onPermissionGranted, so beacons stay off
        // until the listener reports the permissions granted.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.If_you_reject_permission_you_can_not_use_this_service))
                .setPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE
                )
                .check();

        // Flurry logs at verbose level. Sessions themselves open in onStart and close in onStop.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);

        // init thin downloader
        downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);

        // init toast loader with background
        loadToast = new LoadToast(this);
        loadToast.setText(getString(R.string.Loading));
        loadToast.setTranslationY(100);
        // The toast background comes from the stored "exhibitor_background" string, parsed with
        // Color.parseColor (for example "#3366CC"); it is gray when nothing is stored. A stored
        // value that parseColor cannot read makes it throw IllegalArgumentException.
        String exhibitorBackground = CommonMethods.getStringFromDefaults(this, "exhibitor_background");
        int loadToastBackgroundColor = Color.GRAY;
        if (exhibitorBackground != null) {
            loadToastBackgroundColor = Color.parseColor(exhibitorBackground);
        }
        loadToast.setTextColor(Color.BLACK).setBackgroundColor(loadToastBackgroundColor)
                .setProgressColor(Color.WHITE);

        /**
         * setup top action bar
         */
        ActionBar actionBar = getSupportActionBar();
        // The title and home icon are hidden, and the inflated actionbar layout fills the bar
        // instead.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = getLayoutInflater();
        View customView = inflator.inflate(R.layout.actionbar, null);
        actionBar.setCustomView(customView);
        // The custom view's parent is the support Toolbar that backs the action bar. Its
        // background takes the stored colorCode, or R.color.color1 when none is stored. Zero
        // content insets let the custom view span the full width.
        Toolbar parent =(Toolbar) customView.getParent();
        String colorCode = CommonMethods.getStringFromDefaults(this, "colorCode");
        if (colorCode != null) {
            parent.setBackgroundColor(Color.parseColor(colorCode));
        } else {
            parent.setBackgroundColor(getResources().getColor(R.color.color1));
        }
        parent.setContentInsetsAbsolute(0,0);

        ImageButton imageButtonLeft = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        // Both side buttons are INVISIBLE rather than GONE, so they still take their layout space
        // on either side of the title.
        imageButtonLeft.setVisibility(View.INVISIBLE);
        ImageButton imageButtonRight = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        imageButtonRight.setVisibility(View.INVISIBLE);

        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.app_name));

        /**
         * reside menu setup
         */
        resideMenu = new ResideMenu(this);
        String menuBackground = CommonMethods.getStringFromDefaults(this, "menuBackground");
        if (menuBackground != null) {
            resideMenu.setBackground(menuBackground);
        }
        resideMenu.attachToActivity(this);
        // A scale of 0.5 shrinks the activity content to half size while the side menu is open.
        resideMenu.setScaleValue(0.5f);

        /**
         * footer tab setup
         */
        tab = findViewById(R.id.tab);
        imageButtonExhibitors = (ImageButton)tab.findViewById(R.id.imageButtonExhibitors);
        imageButtonEvents = (ImageButton)tab.findViewById(R.id.imageButtonEvents);
        imageButtonVisit = (ImageButton)tab.findViewById(R.id.imageButtonVisit);
        imageButtonProgram = (ImageButton)tab.findViewById(R.id.imageButtonProgram);
        imageButtonExhibitors.setOnClickListener(this);
        imageButtonEvents.setOnClickListener(this);
        imageButtonVisit.setOnClickListener(this);
        imageButtonProgram.setOnClickListener(this);
        // These selection states are not seen at start, because hideTab hides the footer; showTab
        // sets all four states each time it is called.
        imageButtonExhibitors.setSelected(true);
        imageButtonEvents.setSelected(true);
        imageButtonVisit.setSelected(true);
        imageButtonProgram.setSelected(false);

        // setup left sliding menu's items
        getMenu();

        // getMenu, just called, works asynchronously. Its callback passes the first menu row to
        // CATEGORY1, so the first content screen appears only once a menu list has been loaded.
        hideTab();

        /**
         * download, parsing data for specific requested menu-item
         */
        MAP_PARSING();
        // MAP_PARSING has just read any cached map.json. This receiver runs it again each time
        // CommonMethods.MAP_ACTION is broadcast, so a newly downloaded map is parsed too.
        registerReceiver(mapReceiver, new IntentFilter(CommonMethods.MAP_ACTION));
        // The three refreshes below do nothing offline. Each one first asks the server for the
        // content's cache timestamp and then decides whether to download.
        SERVICE();
        EXHIBITOR();
        EVENT_PRELOAD();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // flurryKey comes from CommonMethods, and the session opened here is closed in onStop.
        // autoBackSync runs on every start, including returns from the background, so items left
        // unsynced are sent again each time.
        FlurryAgent.onStartSession(this, CommonMethods.flurryKey);

        // backend sync
        autoBackSync();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume. onDestroy unregisters it once, and the beacon dialogs
        // unregister it while they are showing and register it again from their buttons.
        IntentFilter filter = new IntentFilter("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
        registerReceiver(beaconReceiver, filter);

        /**
         * should get this when application is closed
         */
        String events_document_id = CommonMethods.getStringFromDefaults(this, "events_document_id");
        // events_document_id is written by beaconReceiver when an event beacon is seen in the
        // background. It is cleared before use, so the document opens once per sighting.
        if (events_document_id != null) {

            CommonMethods.writeToDefaults(this, "events_document_id", null);

            Document document = new Document();
            document.setId_event(events_document_id);

            ContentResolver contentResolver = getContentResolver();
            // Only the first document linked to the event is used: the loop closes the cursor and
            // breaks after reading one row.
            Cursor cursorDoc = contentResolver.query(
                    DBBaseColumns.Document.CONTENT_URI,
                    null,
                    "et_id = ?",
                    new String[]{events_document_id},
                    null);

            if (cursorDoc != null && cursorDoc.getCount() > 0) {
                while (cursorDoc.moveToNext()) {
                    String ID = cursorDoc.getString(cursorDoc.getColumnIndex("id"));
                    String TITOLO = cursorDoc.getString(cursorDoc.getColumnIndex("titolo"));
                    String DESCRIZIONE = cursorDoc.getString(cursorDoc.getColumnIndex("descrizione"));
                    String NOME_FILE = cursorDoc.getString(cursorDoc.getColumnIndex("nome_file"));
                    String DIMENSIONI = cursorDoc.getString(cursorDoc.getColumnIndex("dimensioni"));
                    String NUMERO_PAGINE = cursorDoc.getString(cursorDoc.getColumnIndex("numero_pagine"));
                    String DATE_TIME = cursorDoc.getString(cursorDoc.getColumnIndex("date_time"));

                    document.setId(ID);
                    document.setTitolo(TITOLO);
                    document.setDescrizione(DESCRIZIONE);
                    document.setNomeFile(NOME_FILE);
                    document.setDimensioni(DIMENSIONI);
                    document.setNumeroPagine(NUMERO_PAGINE);
                    document.setDateTime(DATE_TIME);

                    // update beacon flag on document database row
                    ContentValues conValues = new ContentValues();
                    String selectionClause = "id = ?";
                    // b_flag "1" marks the document as already opened from a beacon.
                    // beaconReceiver offers its dialog only while the stored b_flag is null, so
                    // this document is not offered again.
                    conValues.put("b_flag", "1");
                    contentResolver.update(DBBaseColumns.Document.CONTENT_URI, conValues, selectionClause, new String[]{ID});

                    if (cursorDoc != null && !cursorDoc.isClosed()) {
                        cursorDoc.close();
                    }
                    break;
                }
                // Reached only when at least one document row exists; an event without documents
                // opens nothing here.
                DocumentDetailsFragment fragment = new DocumentDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("document", document);
                bundle.putString("description", "");
                fragment.setArguments(bundle);
                setContentFragment(fragment, true);
            }
        }

        /**
         * when a beacon was received, open the exhibitor that exists in the database
         * (its id is kept in the preferences)
         */
        if (CommonMethods.getStringFromDefaults(this, "new_exibitor_found") != null &&
                CommonMethods.getStringFromDefaults(this, "new_exibitor_found_viewbag") == null) {
            // showExibitorFromBeacon returns without a dialog when no exhibitor row has this id.
            Log.e("beacon", "viewbag false");
            showExibitorFromBeacon(CommonMethods.getStringFromDefaults(this, "new_exibitor_found"), null);
        }


        // The two checks differ only in whether a viewbag is stored, so at most one of them runs;
        // the viewbag only selects the dialog's message text.
        if (CommonMethods.getStringFromDefaults(this, "new_exibitor_found") != null &&
                CommonMethods.getStringFromDefaults(this, "new_exibitor_found_viewbag") != null) {
            Log.e("beacon", "viewbag true");
            showExibitorFromBeacon(
                    CommonMethods.getStringFromDefaults(this, "new_exibitor_found"),
                    CommonMethods.getStringFromDefaults(this, "new_exibitor_found_viewbag"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("######## onDestroy ######## ");

        // Clears the stored mm_open_meeting_id preference when the activity is destroyed.
        CommonMethods.writeToDefaults(this, "mm_open_meeting_id", null);
        // Matches the single registerReceiver call in onCreate.
        unregisterReceiver(mapReceiver);
        // the beacon receiver stays registered while paused, for the background notifications
        try {
            unregisterReceiver(beaconReceiver);
        } catch (IllegalArgumentException e) {
            // a beacon dialog on screen has already unregistered it
        }
        // Puts back the handler saved in onCreate, so crashes after this point no longer go
        // through this activity's handler.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Replaces the fragment in R.id.content_frame and tags it with its class name; a null fragment
     * is ignored. Unless refreshView is set, the call does nothing when the fragment on screen is
     * an instance of the new fragment's class. With refreshView set, the swap happens and the flag
     * is cleared. Example: tapping the events row while EventsFragment is showing returns at the
     * class check, while the same tap after a language switch replaces the screen.
     */
    public void setContentFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {

            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);

            if (!refreshView) {
                if (currentFragment != null && fragment.getClass().isAssignableFrom(currentFragment.getClass())) {
                    return;
                }
            } else {
                refreshView = false;
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The four animations cover entering, leaving, and the reverse pair used when the back
            // stack is popped.
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentTransaction.replace(R.id.content_frame, fragment, fragment.getClass().getName());

            if (addToBackStack) {
                // The back-stack entry is named with the class name, the same string used as the
                // tag.
                fragmentTransaction.addToBackStack(fragment.getClass().getName());
            }
            // commit() runs the transaction later on the main thread, and it throws
            // IllegalStateException if called after the activity state has been saved.
            fragmentTransaction.commit();
        }
    }

    /**
     * Checks the platform FragmentManager from getFragmentManager(). setContentFragment adds
     * entries to the support manager, and super.onBackPressed pops that support back stack before
     * finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    public ResideMenu getResideMenu(){
        return resideMenu;
    }

    /**
     * Shows the footer and marks one button as current: 0 exhibitors, 1 events, 2 visit, 3
     * program. The current button is selected and made unclickable so it cannot be tapped again;
     * the others are deselected and clickable. Any other value, for example -1, leaves all four
     * unselected and clickable. Each of 0 to 3 also logs a Flurry event through
     * CommonMethods.flurry.
     */
    public void showTab(int button) {
        // isShown is also false when an ancestor is hidden. Setting VISIBLE on a footer that is
        // already visible changes nothing.
        if (!tab.isShown()) {
            tab.setVisibility(View.VISIBLE);
        }

        if (button == 0) {

            // flurry
            CommonMethods.flurry("Espositori/Categorie", "exhibitor_footer", "apertura da footer");

            imageButtonExhibitors.setSelected(true);
            imageButtonEvents.setSelected(false);
            imageButtonProgram.setSelected(false);
            imageButtonExhibitors.setClickable(false);
            imageButtonEvents.setClickable(true);
            imageButtonProgram.setClickable(true);
            imageButtonVisit.setSelected(false);
            imageButtonVisit.setClickable(true);

        } else if (button == 1) {

            // flurry
            CommonMethods.flurry("Eventi", "event_footer", "apertura da footer");

            imageButtonExhibitors.setSelected(false);
            imageButtonEvents.setSelected(true);
            imageButtonProgram.setSelected(false);
            imageButtonExhibitors.setClickable(true);
            imageButtonEvents.setClickable(false);
            imageButtonProgram.setClickable(true);
            imageButtonVisit.setSelected(false);
            imageButtonVisit.setClickable(true);

        } else if (button == 2) {

            // flurry
            CommonMethods.flurry("La Mia Visita", "visit_footer", "apertura da footer");

            imageButtonExhibitors.setSelected(false);
            imageButtonEvents.setSelected(false);
            imageButtonVisit.setSelected(true);
            imageButtonProgram.setSelected(false);
            imageButtonExhibitors.setClickable(true);
            imageButtonEvents.setClickable(true);
            imageButtonVisit.setClickable(false);
            imageButtonProgram.setClickable(true);

        } else if (button == 3) {

            // flurry
            CommonMethods.flurry("Programma", "program_footer", "apertura da footer");

            imageButtonExhibitors.setSelected(false);
            imageButtonEvents.setSelected(false);
            imageButtonProgram.setSelected(true);
            imageButtonExhibitors.setClickable(true);
            imageButtonEvents.setClickable(true);
            imageButtonProgram.setClickable(false);
            imageButtonVisit.setSelected(false);
            imageButtonVisit.setClickable(true);
        } else {

            imageButtonExhibitors.setSelected(false);
            imageButtonExhibitors.setClickable(true);
            imageButtonEvents.setSelected(false);
            imageButtonEvents.setClickable(true);
            imageButtonProgram.setSelected(false);
            imageButtonProgram.setClickable(true);
            imageButtonVisit.setSelected(false);
            imageButtonVisit.setClickable(true);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the footer takes no layout space while hidden.
     */
    public  void  hideTab() {
        tab.setVisibility(View.GONE);
    }

    /**
     * Handles taps on side-menu rows and footer buttons. A view carrying a Menu tag is dispatched
     * on that Menu's calltoaction; the visit and program footer buttons have their own branches
     * further down. The side menu is closed at the end, whichever view was tapped.
     */
    @Override
    public void onClick(View v) {

        // the visit and program footer buttons are opened once, by their own branches below
        if (v.getTag() != null && v != imageButtonVisit && v != imageButtonProgram) {
            // The exhibitors and events footer buttons also carry Menu tags, so a tap on them goes
            // through this same dispatch. The chosen Menu is kept in this.menu for openMastermap
            // and the event callbacks.
            Menu menu = (Menu) v.getTag();
            this.menu = menu;

            // Rows without a label are ignored. getCalltoaction is called without a null check, so
            // every labelled Menu needs a calltoaction.
            if (menu.getLabel() != null) {
                // The calltoaction is lower-cased before comparing, so "ACTION_ESPOSITORI" and
                // "action_espositori" both open the categories; getMenu's tagging, by contrast,
                // compares exactly.
                if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_espositori")) {

                    // flurry
                    CommonMethods.flurry("Espositori/Categorie", "exhibitor_menu", "apertura dal menu");

                    // Shows the exhibitor categories from the cached category.json, or downloads
                    // that file first when it is missing.
                    CATEGORY1(menu, true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_eventi")) {

                    // flurry
                    CommonMethods.flurry("Eventi", "event_menu", "apertura dal menu");

                    // EVENT asks the server whether the stored events are current before opening
                    // EventsFragment.
                    EVENT(menu);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_visita")) {

                    // flurry
                    CommonMethods.flurry("La Mia Visita", "visit_menu", "apertura dal menu");

                    VisitFragment2 fragment = new VisitFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("menu", menu);
                    fragment.setArguments(bundle);
                    setContentFragment(fragment, true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_programma")) {

                    // flurry
                    CommonMethods.flurry("Programma", "program_menu", "apertura dal menu");

                    ProgramFragment fragment = new ProgramFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("menu", menu);
                    fragment.setArguments(bundle);
                    setContentFragment(fragment, true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_interessi")) {
                    InterestsFragment fragment = new InterestsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("menu", menu);
                    fragment.setArguments(bundle);
                    setContentFragment(fragment, true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_informazioni")) {
                    InformationFragment fragment = new InformationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("menu", menu);
                    fragment.setArguments(bundle);
                    setContentFragment(fragment, true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_matchmaking")) {

                    // A stored qr_code decides the screen: with none, MatchMakingFragment opens;
                    // with one, the AppointmentFragment opens.
                    if (CommonMethods.getStringFromDefaults(this, "qr_code") == null) {
                        MatchMakingFragment fragment = new MatchMakingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("menu", menu);
                        fragment.setArguments(bundle);
                        setContentFragment(fragment, true);
                    }else {
                        AppointmentFragment fragment = new AppointmentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("menu", menu);
                        fragment.setArguments(bundle);
                        setContentFragment(fragment, true);
                    }

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_mappa")) {

                    // flurry
                    CommonMethods.flurry("Mappa", "map_menu", "apertura dal menu");

                    // Two preferences are set before the map opens. It is shown with
                    // addToBackStack false, so no back-stack entry is added for it.
                    CommonMethods.writeToDefaults(this, "show_scroll", true);
                    CommonMethods.writeToDefaults(this, "enable_back_button", false);

                    MasterMapFragment2 fragment = new MasterMapFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("menu", menu);
                    fragment.setArguments(bundle);
                    setContentFragment(fragment, false);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_lingua")) {

                    // Toggles the language. A stored value containing "it" switches to en_US, and
                    // one containing "en" switches to it_IT; the new locale goes into the
                    // preferences, into Locale.setDefault and into the application resources. The
                    // menu is then rebuilt with refreshView set, so the next setContentFragment,
                    // normally getMenu's CATEGORY1 call, replaces the screen even when the
                    // fragment class is unchanged.
                    String language = CommonMethods.getStringFromDefaults(this.getApplicationContext(), "language");

                    if (language.contains("it")) {

                        CommonMethods.writeToDefaults(this.getApplicationContext(), "language", "en");

                        Locale locale = new Locale("en", "US");
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        // updateConfiguration changes the resources used by later lookups. Text
                        // already on screen keeps its old language until its views are rebuilt.
                        this.getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    } else if (language.contains("en")) {

                        CommonMethods.writeToDefaults(this.getApplicationContext(), "language", "it");

                        Locale locale = new Locale("it", "IT");
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        this.getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    }

                    refreshView = true;
                    getMenu();

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_profile")) {
                    // A stored authctoken counts as logged in: profile editing opens then, and the
                    // login screen otherwise.
                    if (CommonMethods.getStringFromDefaults(this, "authctoken") != null) {
                        setContentFragment(new EditPersonalDataFragment(), true);
                    } else {
                        setContentFragment(new LoginFragment(), true);
                    }

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_login")) {

                    setContentFragment(new LoginFragment(), true);

                } else if (menu.getCalltoaction().toLowerCase(Locale.getDefault()).equals("action_logout")) {

                    // Logout deletes all locally stored visit data and both stored tokens, then
                    // rebuilds the menu. Online, the rebuilt menu carries a Login row instead of
                    // the profile and logout rows, because no authctoken is stored any more.
                    DatabaseManager.getInstance().deleteAllVisit();
                    CommonMethods.writeToDefaults(this, "authctoken", null);
                    CommonMethods.writeToDefaults(this, "Authorization", null);
                    resideMenu.clearLeftMenu();
                    getMenu();
                }
            }
        }
        if (v == imageButtonExhibitors) {

        }

        // A tap on the events button logs this Flurry event here; the events themselves are opened
        // by the tag dispatch above, which logs its own event too.
        if (v == imageButtonEvents) {

            // flurry
            CommonMethods.flurry("Eventi", "event_footer", "apertura da footer");

            if (imageButtonEvents.getTag() != null) {
            }
        }

        if (v == imageButtonVisit) {
            if (imageButtonVisit.getTag() != null) {

                // scroll_position -1 is written only when the visit screen is opened from the
                // footer; the side-menu path leaves it as it was.
                CommonMethods.writeToDefaults(this, "scroll_position", -1);

                Menu menu = (Menu) imageButtonVisit.getTag();
                VisitFragment2 fragment = new VisitFragment2();
                Bundle bundle = new Bundle();
                bundle.putParcelable("menu", menu);
                fragment.setArguments(bundle);
                setContentFragment(fragment, true);
            }
        }

        if (v == imageButtonProgram) {
            if (imageButtonProgram.getTag() != null) {
                Menu menu = (Menu) imageButtonProgram.getTag();
                ProgramFragment fragment = new ProgramFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("menu", menu);
                fragment.setArguments(bundle);
                setContentFragment(fragment, true);
            }
        }
        // Runs for every tap, footer taps included, even when the menu is already closed.
        resideMenu.closeMenu();
    }

    /**
     * Loads the menu from the server, or from the saved menu.json when there is no internet connection
     */
    private void getMenu() {
        if (CommonMethods.isConnectingToInternet(this)) {
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            JSONObject jsonRequest = new JSONObject();

            try {
                // Request envelope {"req":{dom, app, srv, op, header:{showExpoCode}}}. EVENT and
                // SERVICE post the same shape with other srv and op values and a
                // cache_content_key.
                jsonBody.put("dom", "FVME");
                jsonBody.put("app", "fieraVME");
                jsonBody.put("srv", "MENU");
                jsonBody.put("op", "getMenu");

                jsonHeader.put("showExpoCode", CommonMethods.showExpoCode);

                jsonBody.put("header", jsonHeader);

                jsonRequest.put("req", jsonBody);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String mRequestBody = jsonRequest.toString();

            RequestQueue requestQueue = CommonMethods.getRequestQueue(this);

            // GsonRequest, a project class, turns the POST response into a MenuResponse, and the
            // listener below walks res, header, body and menus, logging the first level that is
            // null.
            GsonRequest jsonObjectRequest = new GsonRequest(
                    Request.Method.POST,
                    CommonMethods.baseURL,
                    MenuResponse.class,
                    new Response.Listener<MenuResponse>() {
                        @Override
                        public void onResponse(MenuResponse result) {

                            if (result != null) {

                                // The whole response is saved as menu.json in the cache directory,
                                // the file the offline branch reads. The JSON string is built
                                // before the account rows are appended below, so the cached copy
                                // holds only the server's rows.
                                Gson gson = new Gson();
                                String json = gson.toJson(result);

                                try {
                                    File menuFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this), "/menu.json");
                                    FileWriter writer = new FileWriter(menuFile.getAbsoluteFile());
                                    writer.write(json);
                                    // A write failure is only printed; the menu is still built
                                    // from the response in memory.
                                    writer.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Res res = result.getRes();
                                if (res != null) {
                                    Header header = res.getHeader();
                                    if (header != null) {
                                        Body body = header.getBody();
                                        if (body != null) {
                                            final List<Menu> menus = body.getMenus();
                                            if (menus != null) {
                                                if (menus.size() > 0) {
                                                    // Rows are cleared only once a non-empty list has
                                                    // arrived, so an empty response keeps the previous
                                                    // menu and reports through the error toast and a
                                                    // snackbar.
                                                    resideMenu.clearLeftMenu();

                                                    // on the first launch the configuration arrives after onCreate
                                                    String menuBackground = CommonMethods.getStringFromDefaults(HomeActivity.this, "menuBackground");
                                                    if (menuBackground != null) {
                                                        resideMenu.setBackground(menuBackground);
                                                    }

                                                    // Account rows are appended locally: with a stored
                                                    // authctoken, profile (resCode 3) and logout
                                                    // (resCode 2); without one, login (resCode 1).
                                                    // Example: a six-row server menu becomes eight rows
                                                    // when logged in and seven when not.
                                                    if (CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken") != null) {
                                                        Menu profile = new Menu();
                                                        profile.setLabel("Modifica profilo");
                                                        profile.setLabelAlt("Update profile");
                                                        profile.setResCode(3);
                                                        profile.setIcon(null);
                                                        profile.setCalltoaction("action_profile");
                                                        menus.add(profile);

                                                        Menu logout = new Menu();
                                                        logout.setLabel("Logout");
                                                        logout.setLabelAlt("Logout");
                                                        logout.setResCode(2);
                                                        logout.setIcon(null);
                                                        logout.setCalltoaction("action_logout");
                                                        menus.add(logout);
                                                    } else {
                                                        Menu login = new Menu();
                                                        login.setLabel("Login");
                                                        login.setLabelAlt("Login");
                                                        login.setResCode(1);
                                                        login.setIcon(null);
                                                        login.setCalltoaction("action_login");
                                                        menus.add(login);
                                                    }


                                                    // The array is sized after the additions, so every
                                                    // appended account row has a slot.
                                                    menuItem = new ResideMenuItem[menus.size()];

                                                    for(int i = 0; i < menus.size(); i++) {
                                                        Menu menu = menus.get(i);

                                                        // Exact, case-sensitive matches here, unlike
                                                        // onClick's lower-cased comparison. A footer button
                                                        // whose action is missing from the list keeps
                                                        // whatever tag it already had.
                                                        if (menu.getCalltoaction().equals("action_espositori")) {
                                                            imageButtonExhibitors.setTag(menu);
                                                        } else if (menu.getCalltoaction().equals("action_eventi")) {
                                                            imageButtonEvents.setTag(menu);
                                                        } else if (menu.getCalltoaction().equals("action_visita")) {
                                                            imageButtonVisit.setTag(menu);
                                                        } else if (menu.getCalltoaction().equals("action_programma")) {
                                                            imageButtonProgram.setTag(menu);
                                                        }

                                                        // The language and text colour are read again for
                                                        // each row. menu_text is parsed with
                                                        // Color.parseColor, and the text is black when none
                                                        // is stored.
                                                        String language = CommonMethods.getStringFromDefaults(
                                                                getApplicationContext(),
                                                                "language");

                                                        int menuTextColor = Color.BLACK;
                                                        String menu_text = CommonMethods.getStringFromDefaults(getApplicationContext(), "menu_text");
                                                        if (menu_text != null) {
                                                            menuTextColor = Color.parseColor(menu_text);
                                                        }

                                                        // Labels: with Italian stored, rows show label and
                                                        // the language row shows labelAlt; with English
                                                        // stored it is the reverse. Example: with "it"
                                                        // stored, every row shows its label except
                                                        // action_lingua, which shows its labelAlt.
                                                        if (language.contains("it")) {
                                                            if (menu.getCalltoaction().equals("action_lingua")) {
                                                                menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getResCode(), menu.getLabelAlt(), menuTextColor, menu);
                                                            } else {
                                                                menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getResCode(), menu.getLabel(), menuTextColor, menu);
                                                            }
                                                            menuItem[i].setOnClickListener(HomeActivity.this);
                                                            resideMenu.addMenuItem(menuItem[i], ResideMenu.DIRECTION_LEFT);
                                                        } else if (language.contains("en")) {
                                                            if (menu.getCalltoaction().equals("action_lingua")) {
                                                                menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getResCode(), menu.getLabel(), menuTextColor, menu);
                                                            } else {
                                                                menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getResCode(), menu.getLabelAlt(), menuTextColor, menu);
                                                            }
                                                            menuItem[i].setOnClickListener(HomeActivity.this);
                                                            resideMenu.addMenuItem(menuItem[i], ResideMenu.DIRECTION_LEFT);
                                                        }
                                                        // The first row of the list, whatever its action,
                                                        // goes to CATEGORY1, which opens ExhibitorsFragment
                                                        // with that Menu; this is what puts the categories
                                                        // on screen after each menu load.
                                                        if (i == 0) {
                                                            CATEGORY1(menu, false);
                                                        }
                                                    }
                                                } else {
                                                    loadToast.error();
                                                    SnackbarManager.show(Snackbar.with(HomeActivity.this).text("Not a single menu found."));
                                                }
                                            } else {
                                                Log.e(HomeActivity.this.getLocalClassName(), "List<Menu> is null");
                                            }
                                        } else {
                                            Log.e(HomeActivity.this.getLocalClassName(), "Body is null");
                                        }
                                    } else {
                                        Log.e(HomeActivity.this.getLocalClassName(), "Header is null");
                                    }
                                } else {
                                    Log.e(HomeActivity.this.getLocalClassName(), "Res is null");
                                }
                            } else {
                                Log.e(HomeActivity.this.getLocalClassName(), "MenuResponse is null");
                            }
                        }
                    }, new Response.ErrorListener() {

                // Network and parse errors are only printed; no cached menu.json is read in that
                // case, so the menu stays as it was.
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {

                // The content type and body are overridden so the JSON string is sent as the raw
                // UTF-8 POST body.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // UTF-8 is a charset every Java platform must support, so this catch is
                        // not expected to run.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }
            };
            requestQueue.add(jsonObjectRequest);
        } else {
            /**
             * There is no internet connection. Looking for save menu.json in local storage
             */
            File menuFile = new File(StorageUtils.getCacheDirectory(this), "/menu.json");
            if (menuFile.exists()) {
                Log.e(this.getLocalClassName(), "menu.json found, loading locally");
                // Ion reads the cached file off the main thread and hands the parsed MenuResponse
                // to the callback.
                loadToast.show();
                Ion.with(this).load("file://" + menuFile.getAbsolutePath())
                    .as(new TypeToken<MenuResponse>() {})
                    .setCallback(new FutureCallback<MenuResponse>() {
                        @Override
                        public void onCompleted(Exception e, MenuResponse result) {
                            // Work continues only when CommonMethods.checkException accepts the
                            // exception Ion passed along.
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                if (result != null) {
                                    Res res = result.getRes();
                                    if (res != null) {
                                        Header header = res.getHeader();
                                        if (header != null) {
                                            Body body = header.getBody();
                                            if (body != null) {
                                                final List<Menu> menus = body.getMenus();
                                                if (menus != null) {
                                                    if (menus.size() > 0) {
                                                        resideMenu.clearLeftMenu();

                                                        // Offline, one row is appended whatever the login
                                                        // state: label "Modifica profilo", calltoaction
                                                        // action_login, R.drawable.ic_launcher as resCode
                                                        // and an empty icon string. Example: a cached
                                                        // six-row menu shows seven rows.
                                                        Menu login = new Menu();
                                                        login.setLabel("Modifica profilo");
                                                        login.setLabelAlt("Update profile");
                                                        login.setResCode(R.drawable.ic_launcher);
                                                        login.setIcon("");
                                                        login.setCalltoaction("action_login");
                                                        menus.add(login);

                                                        menuItem = new ResideMenuItem[menus.size()];

                                                        for(int i = 0; i < menus.size(); i++) {
                                                            Menu menu = menus.get(i);

                                                            if (menu.getCalltoaction().equals("action_espositori")) {
                                                                imageButtonExhibitors.setTag(menu);
                                                            } else if (menu.getCalltoaction().equals("action_eventi")) {
                                                                imageButtonEvents.setTag(menu);
                                                            } else if (menu.getCalltoaction().equals("action_visita")) {
                                                                imageButtonVisit.setTag(menu);
                                                            } else if (menu.getCalltoaction().equals("action_programma")) {
                                                                imageButtonProgram.setTag(menu);
                                                            }

                                                            String language = CommonMethods.getStringFromDefaults(getApplicationContext(), "language");

                                                            int menuTextColor = Color.BLACK;
                                                            String menu_text = CommonMethods.getStringFromDefaults(getApplicationContext(), "menu_text");
                                                            if (menu_text != null) {
                                                                menuTextColor = Color.parseColor(menu_text);
                                                            }

                                                            if (language.contains("it")) {
                                                                if (menu.getCalltoaction().equals("action_lingua")) {
                                                                    // Offline rows use the ResideMenuItem constructor
                                                                    // without a resCode; otherwise labels follow the
                                                                    // same it/en rule as the online branch.
                                                                    menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getLabelAlt(), menuTextColor, menu);
                                                                } else {
                                                                    menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getLabel(), menuTextColor, menu);
                                                                }
                                                                menuItem[i].setOnClickListener(HomeActivity.this);
                                                                resideMenu.addMenuItem(menuItem[i], ResideMenu.DIRECTION_LEFT);
                                                            } else if (language.contains("en")) {
                                                                if (menu.getCalltoaction().equals("action_lingua")) {
                                                                    menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getLabel(), menuTextColor, menu);
                                                                } else {
                                                                    menuItem[i] = new ResideMenuItem(HomeActivity.this, menu.getIcon(), menu.getLabelAlt(), menuTextColor, menu);
                                                                }
                                                                menuItem[i].setOnClickListener(HomeActivity.this);
                                                                resideMenu.addMenuItem(menuItem[i], ResideMenu.DIRECTION_LEFT);
                                                            }
                                                            if (i == 0) {
                                                                CATEGORY1(menu, false);
                                                            }
                                                        }
                                                    } else {
                                                        // An empty cached list only shows a snackbar; the
                                                        // previous rows are kept.
                                                        SnackbarManager.show(Snackbar.with(HomeActivity.this).text("There is no menu from system"));
                                                    }
                                                } else {
                                                    Log.e(HomeActivity.this.getLocalClassName(), "List<Menu> is null");
                                                }
                                            } else {
                                                Log.e(HomeActivity.this.getLocalClassName(), "Body is null");
                                            }
                                        } else {
                                            Log.e(HomeActivity.this.getLocalClassName(), "Header is null");
                                        }
                                    } else {
                                        Log.e(HomeActivity.this.getLocalClassName(), "Res is null");
                                    }
                                } else {
                                    Log.e(HomeActivity.this.getLocalClassName(), "MenuResponse is null");
                                }
                            }
                        }
                    });
            }
        }
    }

    /**
     * Reads every Exibitor row, ordered by id ascending, into Exibitor objects. It returns null
     * rather than an empty list when no row exists or the query gives no cursor, so callers test
     * for null. synchronized on the activity, the same monitor as the other synchronized methods
     * here.
     */
    public synchronized ArrayList<Exibitor> getExhibitors() {
        ContentResolver contentResolver = getContentResolver();
        String sortOrder = "id ASC";
        Cursor cursorExibitor = contentResolver.query(
                DBBaseColumns.Exibitor.CONTENT_URI,
                null,
                null,
                null,
                sortOrder);

        ArrayList<Exibitor> exibitorList = new ArrayList<>();

        if (cursorExibitor != null && cursorExibitor.getCount() > 0) {
            while (cursorExibitor.moveToNext()) {

                String idEx = cursorExibitor.getString(cursorExibitor.getColumnIndex("id"));
                String descrizione = cursorExibitor.getString(cursorExibitor.getColumnIndex("descrizione"));
                String telefono = cursorExibitor.getString(cursorExibitor.getColumnIndex("telefono"));
                String email = cursorExibitor.getString(cursorExibitor.getColumnIndex("email"));
                String indirizzo = cursorExibitor.getString(cursorExibitor.getColumnIndex("indirizzo"));
                String citta = cursorExibitor.getString(cursorExibitor.getColumnIndex("citta"));
                String stato = cursorExibitor.getString(cursorExibitor.getColumnIndex("stato"));
                String codice = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice"));
                String sitoWeb = cursorExibitor.getString(cursorExibitor.getColumnIndex("sitoweb"));
                String cap = cursorExibitor.getString(cursorExibitor.getColumnIndex("cap"));
                String fax = cursorExibitor.getString(cursorExibitor.getColumnIndex("fax"));
                String idPadre = cursorExibitor.getString(cursorExibitor.getColumnIndex("id_padre"));
                String codiceStand = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice_stand"));
                String codicePadiglione = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice_padiglione"));
                String flg_associato = cursorExibitor.getString(cursorExibitor.getColumnIndex("flg_associato"));
                String ibag_available = cursorExibitor.getString(cursorExibitor.getColumnIndex("ibag_available"));

                Exibitor exibitor = new Exibitor();
                exibitor.setId(idEx);
                exibitor.setDescrizione(descrizione);
                exibitor.setTelefono(telefono);
                exibitor.setEmail(email);
                exibitor.setIndirizzo(indirizzo);
                exibitor.setCitta(citta);
                exibitor.setStato(stato);
                exibitor.setCodice(codice);
                exibitor.setSitoweb(sitoWeb);
                exibitor.setCap(cap);
                exibitor.setFax(fax);
                exibitor.setIdPadre(idPadre);
                exibitor.setCodiceStand(codiceStand);
                exibitor.setCodicePadiglione(codicePadiglione);
                exibitor.setFlg_associato(flg_associato);
                exibitor.setIbag_available(ibag_available);

                exibitorList.add(exibitor);
            }

            if (cursorExibitor != null && !cursorExibitor.isClosed()) {
                cursorExibitor.close();
            }
        }

        // Empty becomes null, so callers cannot tell an empty table from a failed query.
        if (exibitorList.size() == 0) {
            exibitorList = null;
        }
        return exibitorList;
    }

    /**
     * Looks up one exhibitor by id and returns null for a null id or when no row matches; only the
     * first matching row is read.
     */
    public Exibitor getExhibitor(String id) {
        if (id == null) {
            return null;
        }
        ContentResolver contentResolver = getContentResolver();
        Cursor cursorExibitor = contentResolver.query(
                DBBaseColumns.Exibitor.CONTENT_URI,
                null,
                "id = ?",
                new String[]{id},
                null);

        Exibitor exibitor = null;

        if (cursorExibitor != null && cursorExibitor.getCount() > 0) {
            if (cursorExibitor.moveToNext()) {

                String idEx = cursorExibitor.getString(cursorExibitor.getColumnIndex("id"));
                String descrizione = cursorExibitor.getString(cursorExibitor.getColumnIndex("descrizione"));
                String telefono = cursorExibitor.getString(cursorExibitor.getColumnIndex("telefono"));
                String email = cursorExibitor.getString(cursorExibitor.getColumnIndex("email"));
                String indirizzo = cursorExibitor.getString(cursorExibitor.getColumnIndex("indirizzo"));
                String citta = cursorExibitor.getString(cursorExibitor.getColumnIndex("citta"));
                String stato = cursorExibitor.getString(cursorExibitor.getColumnIndex("stato"));
                String codice = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice"));
                String sitoWeb = cursorExibitor.getString(cursorExibitor.getColumnIndex("sitoweb"));
                String cap = cursorExibitor.getString(cursorExibitor.getColumnIndex("cap"));
                String fax = cursorExibitor.getString(cursorExibitor.getColumnIndex("fax"));
                String idPadre = cursorExibitor.getString(cursorExibitor.getColumnIndex("id_padre"));
                String codiceStand = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice_stand"));
                String codicePadiglione = cursorExibitor.getString(cursorExibitor.getColumnIndex("codice_padiglione"));
                String flg_associato = cursorExibitor.getString(cursorExibitor.getColumnIndex("flg_associato"));
                String ibag_available = cursorExibitor.getString(cursorExibitor.getColumnIndex("ibag_available"));

                exibitor = new Exibitor();
                exibitor.setId(idEx);
                exibitor.setDescrizione(descrizione);
                exibitor.setTelefono(telefono);
                exibitor.setEmail(email);
                exibitor.setIndirizzo(indirizzo);
                exibitor.setCitta(citta);
                exibitor.setStato(stato);
                exibitor.setCodice(codice);
                exibitor.setSitoweb(sitoWeb);
                exibitor.setCap(cap);
                exibitor.setFax(fax);
                exibitor.setIdPadre(idPadre);
                exibitor.setCodiceStand(codiceStand);
                exibitor.setCodicePadiglione(codicePadiglione);
                exibitor.setFlg_associato(flg_associato);
                exibitor.setIbag_available(ibag_available);

                if (cursorExibitor != null && !cursorExibitor.isClosed()) {
                    cursorExibitor.close();
                }
            }
        }

        return exibitor;
    }

    /**
     * Scans all stored exhibitors for the first whose codiceStand string equals the argument, and
     * returns null when none match or none are stored. The comparison uses equals, so "A12" does
     * not match "a12".
     */
    public synchronized Exibitor getExhibitorByStand(String codiceStand) {
        Log.e("", "codiceStand: " + codiceStand);
        if (getExhibitors() != null) {
            for (Exibitor exi: getExhibitors()) {
                if (exi.getCodiceStand().toString().equals(codiceStand)) {
                    return exi;
                }
            }
        }
        return null;
    }

    /**
     * Shows the exhibitor categories from the cached category.json, read asynchronously with Ion.
     * When the file is missing it hands over to CATEGORY, whose download completion calls this
     * method again. With an English language setting the list is sorted on a background task
     * before the fragment opens; otherwise the file's order is kept. ExhibitorsFragment is shown
     * without a back-stack entry.
     */
    private void CATEGORY1(final Menu menu, boolean location) {
        File categoryFile = new File(StorageUtils.getCacheDirectory(this), "/category.json");
        if (categoryFile.exists()) {
            // Shown here and ended with success or error when the read finishes.
            loadToast.show();
            Ion.with(this).load("file://" + categoryFile.getAbsolutePath())
                    .as(new TypeToken<List<Category>>() {})
                    .setCallback(new FutureCallback<List<Category>>() {
                        @Override
                        public void onCompleted(Exception e, final List<Category> result) {
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                loadToast.success();

                                if (result != null) {

                                    /**
                                     * sorting for the English language
                                     */
                                    if (CommonMethods.getStringFromDefaults(HomeActivity.this, "language").contains("en")) {

                                        // English order: top-level categories and each one's
                                        // sub-categories are sorted by descrizioneAlt, ignoring
                                        // case. Example: "bolts", "Anchors", "cutters" become
                                        // "Anchors", "bolts", "cutters". The sort runs in
                                        // doInBackground and the fragment opens in onPostExecute
                                        // on the main thread.
                                        new AsyncTask<List<Category>, Void, List<Category>>() {
                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                            }

                                            @Override
                                            protected void onPostExecute(List<Category> categories) {
                                                super.onPostExecute(categories);
                                                ExhibitorsFragment fragment = new ExhibitorsFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("menu", menu);
                                                // Copied into an ArrayList because
                                                // putParcelableArrayList takes one; Category has to
                                                // be Parcelable for this.
                                                bundle.putParcelableArrayList("categoryResponse", new ArrayList<Category>(categories));
                                                fragment.setArguments(bundle);
                                                setContentFragment(fragment, false);
                                            }

                                            @Override
                                            protected List<Category> doInBackground(List<Category>... params) {
                                                // Sorts the list Ion returned in place. Sub-lists
                                                // are sorted inside the comparator, so each is
                                                // re-sorted every time its parent is compared;
                                                // sorting an already sorted list leaves it
                                                // unchanged, so the result is the same as sorting
                                                // each sub-list once.
                                                java.util.Collections.sort(params[0], new Comparator<Category>() {
                                                    @Override
                                                    public int compare(Category lhs, Category rhs) {
                                                        Collections.sort(lhs.getCategories(), new Comparator<Category>() {
                                                            @Override
                                                            public int compare(Category lhs, Category rhs) {
                                                                return lhs.getDescrizioneAlt().compareToIgnoreCase(rhs.getDescrizioneAlt());
                                                            }
                                                        });
                                                        Collections.sort(rhs.getCategories(), new Comparator<Category>() {
                                                            @Override
                                                            public int compare(Category lhs, Category rhs) {
                                                                return lhs.getDescrizioneAlt().compareToIgnoreCase(rhs.getDescrizioneAlt());
                                                            }
                                                        });

                                                        return lhs.getDescrizioneAlt().compareToIgnoreCase(rhs.getDescrizioneAlt());
                                                    }
                                                });

                                                return  params[0];
                                            }
                                        }.execute(result);

                                    } else {
                                        ExhibitorsFragment fragment = new ExhibitorsFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("menu", menu);
                                        bundle.putParcelableArrayList("categoryResponse", new ArrayList<Category>(result));
                                        fragment.setArguments(bundle);
                                        setContentFragment(fragment, false);
                                    }
                                }
                            } else {
                                // A failed read leaves the screen as it was and shows the error
                                // toast.
                                loadToast.error();
                            }
                        }
                    });
        } else {
            Log.e(this.getLocalClassName(), "category.json not exist, have to download it ");
            // Offline, CATEGORY does nothing, so no category screen appears.
            CATEGORY(menu);
        }
    }

    // category.json download: its cache content URL, then the download manager; CATEGORY1 shows it on arrival
    private void CATEGORY(final Menu menu) {
        if (CommonMethods.isConnectingToInternet(this)) {
            CommonMethods.cacheContent(this, "categorie", new Response.Listener<CacheResponse>() {
                @Override
                public void onResponse(CacheResponse result) {
                    FCacheContentTimestamp fCacheContentTimestamp = CommonMethods.getCacheContent(result);
                    // Queued only when the manager no longer knows the previous category id
                    // (STATUS_NOT_FOUND), so repeated taps while a download runs do not start a
                    // second one.
                    if (fCacheContentTimestamp != null && downloadManager.query(categoryDownload) == ThinDownloadManager.STATUS_NOT_FOUND) {
                        categoryMenu = menu;
                        // The file is written straight to the cache directory as category.json,
                        // the path CATEGORY1 checks.
                        categoryDownload = downloadManager.add(new DownloadRequest(Uri.parse(fCacheContentTimestamp.getContentUrl()))
                                .setDestinationURI(Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/category.json"))
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setRetryPolicy(retryPolicy)
                                .setDownloadListener(myDownloadStatusListener));
                    }
                }
            });
        }
    }

    // Exhibitors, with their brands, documents and categories, streamed into the content provider when the server's copy is newer
    private void EXHIBITOR() {
        if (CommonMethods.isConnectingToInternet(this)) {
            CommonMethods.cacheContent(this, "espositori", new Response.Listener<CacheResponse>() {
                @Override
                public void onResponse(CacheResponse result) {
                    FCacheContentTimestamp fCacheContentTimestamp = CommonMethods.getCacheContent(result);
                    // A missing cache entry or createDate skips the update entirely.
                    if (fCacheContentTimestamp != null && fCacheContentTimestamp.getCreateDate() != null) {
                        String time = fCacheContentTimestamp.getCreateDate().getTime();
                        String lastUpdated = CommonMethods.getStringFromDefaults(HomeActivity.this, "exhibitor_time_update");
                        // Both times are number strings compared as longs. Example: stored "1000"
                        // and server "2000" trigger the download, while equal values do not; with
                        // nothing stored, the first download runs. A non-numeric value makes
                        // parseLong throw NumberFormatException.
                        if (lastUpdated == null || Long.parseLong(lastUpdated) < Long.parseLong(time)) {
                            EXHIBITOR_DOWNLOAD(fCacheContentTimestamp.getContentUrl(), time);
                        }
                    }
                }
            });
        }
    }

    /**
     * Streams the exhibitor JSON array from the URL on a background thread; Jackson reads one
     * exhibitor object at a time, so the whole file is never held in memory. Each exhibitor row
     * and its marchi, documenti and categorie rows are written through putRow. Only a full pass
     * without an IOException stores the new timestamp, so a failed or partial run is tried again
     * on the next start, while rows already written stay.
     */
    private void EXHIBITOR_DOWNLOAD(String url, final String time) {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    JsonParser parser = new JsonFactory().createParser(new URL(params[0]));
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The body has to start with a JSON array; anything else returns false and
                    // leaves the timestamp as it was.
                    if (parser.nextToken() != JsonToken.START_ARRAY) {
                        return false;
                    }
                    // Loops while the next token opens an object, so the closing ']' ends it.
                    // readValue consumes exactly one object and leaves the parser just after its
                    // '}'.
                    while (parser.nextToken() == JsonToken.START_OBJECT) {
                        Exibitor exibitor = objectMapper.readValue(parser, Exibitor.class);
                        ContentValues value = new ContentValues();
                        value.put("id", exibitor.getId());
                        value.put("descrizione", exibitor.getDescrizione());
                        value.put("telefono", exibitor.getTelefono());
                        value.put("email", exibitor.getEmail());
                        value.put("indirizzo", exibitor.getIndirizzo());
                        value.put("citta", exibitor.getCitta());
                        value.put("stato", exibitor.getStato());
                        value.put("codice", exibitor.getCodice());
                        value.put("sitoweb", exibitor.getSitoweb());
                        value.put("cap", exibitor.getCap());
                        value.put("fax", exibitor.getFax());
                        value.put("id_padre", exibitor.getIdPadre());
                        value.put("codice_stand", exibitor.getCodiceStand());
                        value.put("codice_padiglione", exibitor.getCodicePadiglione());
                        value.put("flg_associato", exibitor.getFlg_associato());
                        value.put("ibag_available", exibitor.getIbag_available());
                        putRow(DBBaseColumns.Exibitor.CONTENT_URI, value, "id = ?", exibitor.getId());
                        // getMarchi, getDocumenti and getCategorie are iterated without null
                        // checks, so each exhibitor needs a list, possibly empty, for all three.
                        for (Marchi marchi : exibitor.getMarchi()) {
                            value = new ContentValues();
                            value.put("id", marchi.getId());
                            value.put("descrizione", marchi.getDescrizione());
                            value.put("ex_id", exibitor.getId());
                            putRow(DBBaseColumns.Marchi.CONTENT_URI, value, "id = ?", marchi.getId());
                        }
                        for (Document document : exibitor.getDocumenti()) {
                            value = new ContentValues();
                            value.put("id", document.getId());
                            value.put("titolo", document.getTitolo());
                            value.put("descrizione", document.getDescrizione());
                            value.put("nome_file", document.getNomeFile());
                            value.put("dimensioni", document.getDimensioni());
                            value.put("numero_pagine", document.getNumeroPagine());
                            value.put("date_time", document.getDateTime());
                            // Exhibitor documents are linked through ex_id; event documents use
                            // et_id instead (see EVENT_DOWNLOAD).
                            value.put("ex_id", exibitor.getId());
                            putRow(DBBaseColumns.Document.CONTENT_URI, value, "id = ?", document.getId());
                        }
                        for (Category category : exibitor.getCategorie()) {
                            value = new ContentValues();
                            value.put("id", category.getId());
                            value.put("descrizione", category.getDescrizione());
                            value.put("descrizione_alt", category.getDescrizioneAlt());
                            value.put("cx_id", exibitor.getId());
                            // When the insert is refused, the update matches on both id and cx_id,
                            // so the same category under two exhibitors is kept as two rows.
                            putRow(DBBaseColumns.Categorie.CONTENT_URI, value, "id = ? and cx_id = ?", category.getId(), exibitor.getId());
                        }
                    }
                    return true;
                } catch (IOException ioe) {
                    // Jackson's JsonParseException and JsonMappingException extend IOException, so
                    // malformed JSON also lands here and returns false.
                    Log.e("", "IOException: " + ioe.toString());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Runs on the main thread, and stores the timestamp only after a full pass.
                if (success) {
                    CommonMethods.writeToDefaults(HomeActivity.this, "exhibitor_time_update", time);
                }
            }
        }.execute(url);
    }

    // inserts the row, or updates the stored one with the same key
    private void putRow(Uri uri, ContentValues value, String selection, String... selectionArgs) {
        // A null Uri from insert is taken to mean the row is already there; the update then
        // overwrites the rows matched by selection with the same values.
        if (getContentResolver().insert(uri, value) == null) {
            getContentResolver().update(uri, value, selection, selectionArgs);
        }
    }

    /**
     * Opens the events screen after checking the server's "eventi" cache timestamp. If events are
     * already stored and the stored event_time_update is older than the server's createDate, it
     * records event_updating_start, eventUrl and eventTime for a later update and still opens
     * EventsFragment on the stored data. If stored events are current it just opens them. With
     * nothing stored it downloads and stores them, opening the screen when done. Offline it opens
     * EventsFragment at once.
     */
    private void EVENT(final Menu menu) {
        if (CommonMethods.isConnectingToInternet(this)) {
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            JSONObject jsonRequest = new JSONObject();

            try {
                /**
                 * Header
                 */
                jsonBody.put("dom", "FVME");
                jsonBody.put("app", "fieraVME");
                jsonBody.put("srv", "CACHE");
                jsonBody.put("op", "getCacheContentTimestamp");
                /**
                 * Body
                 */
                jsonHeader.put("showExpoCode", CommonMethods.showExpoCode);
                jsonHeader.put("cache_content_key", "eventi");

                jsonBody.put("header", jsonHeader);

                jsonRequest.put("req", jsonBody);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String mRequestBody = jsonRequest.toString();

            RequestQueue requestQueue = CommonMethods.getRequestQueue(this);

            GsonRequest jsonObjectRequest = new GsonRequest(
                    Request.Method.POST,
                    CommonMethods.baseURL,
                    CacheResponse.class,
                    new Response.Listener<CacheResponse>() {
                        @Override
                        public void onResponse(final CacheResponse result) {
                            if (result != null) {
                                it.dortevio.mobile.lamiera.models.cache.Res res = result.getRes();
                                if (res != null) {
                                    it.dortevio.mobile.lamiera.models.cache.Header header = res.getHeader();
                                    if (header != null) {
                                        it.dortevio.mobile.lamiera.models.cache.Body body = header.getBody();
                                        if (body != null) {
                                            FCacheContentTimestamp fCacheContentTimestamp = body.getFCacheContentTimestamp();
                                            if (fCacheContentTimestamp != null) {
                                                final String eventUrl = fCacheContentTimestamp.getContentUrl();
                                                // Despite its name this is a boolean preference that
                                                // EVENT_DOWNLOAD writes, not a test for a file.
                                                if (CommonMethods.getBooleanFromDefaults(HomeActivity.this, "event.json")) {
                                                    String lastUpdated = CommonMethods.getStringFromDefaults(HomeActivity.this, "event_time_update");
                                                    if (lastUpdated != null) {
                                                        // Both values are epoch milliseconds. Example:
                                                        // stored 1000 and server 2000 make
                                                        // dateOld.before(dateNew) true, so an update is
                                                        // recorded; equal times count as current.
                                                        Date dateOld = new Date(Long.parseLong(lastUpdated));
                                                        CreateDate createDate = fCacheContentTimestamp.getCreateDate();
                                                        // When the server sends no createDate while a time
                                                        // is stored, no screen is opened.
                                                        if (createDate != null) {
                                                            Date dateNew = new Date(Long.parseLong(createDate.getTime()));
                                                            if (dateOld.before(dateNew)) {
                                                                Log.e(HomeActivity.this.getLocalClassName(), "event_time_update: dateNew " + dateNew.toString() + " dateOld " + dateOld.toString());

                                                                Log.e("EVENT", "***** 1");

                                                                // is event updating start
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "event_updating_start", true);
                                                                // eventUrl and eventTime are kept so testEventUpdate
                                                                // can later download with the same values.
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "eventUrl", eventUrl);
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "eventTime", fCacheContentTimestamp.getCreateDate().getTime());

                                                                EventsFragment fragment = new EventsFragment();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putParcelable("menu", menu);
                                                                fragment.setArguments(bundle);
                                                                setContentFragment(fragment, true);

                                                            } else {
                                                                Log.e("EVENT", "no updates found");
                                                                EventsFragment fragment = new EventsFragment();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putParcelable("menu", menu);
                                                                fragment.setArguments(bundle);
                                                                setContentFragment(fragment, true);
                                                            }
                                                        }
                                                    } else {
                                                        EventsFragment fragment = new EventsFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putParcelable("menu", menu);
                                                        fragment.setArguments(bundle);
                                                        setContentFragment(fragment, true);
                                                    }
                                                } else {
                                                    // First load: download, store and then show (show =
                                                    // true). EVENT_DOWNLOAD writes the timestamp before
                                                    // its download starts.
                                                    EVENT_DOWNLOAD(eventUrl, fCacheContentTimestamp.getCreateDate().getTime(), true);
                                                }
                                            }
                                        } else {
                                            Log.e("EVENT", "Body is null");
                                        }
                                    } else {
                                        Log.e("EVENT", "Header is null");
                                    }
                                } else {
                                    Log.e("EVENT", "Res is null");
                                }
                            } else {
                                Log.e("EVENT", "CacheResponse is null");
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
            requestQueue.add(jsonObjectRequest);
        } else {
            Log.e("EVENT", "***** 2");
            // Offline, the screen opens on whatever events are already stored.
            EventsFragment fragment = new EventsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("menu", menu);
            fragment.setArguments(bundle);
            setContentFragment(fragment, true);
        }
    }

    // for testing
    public void testEventUpdate() {
        // Runs on a new thread: copies the saved eventTime into event_time_update, clears
        // event_updating_start and downloads again from the saved eventUrl with show set.
        // EVENT_DOWNLOAD then writes event_time_update again with the same value.
        Thread test = new Thread() {
            @Override
            public void run() {

                Log.e(HomeActivity.this.getLocalClassName(), "updated date is old, so download it");
                // update shared preference date
                CommonMethods.writeToDefaults(
                        HomeActivity.this,
                        "event_time_update",
                        CommonMethods.getStringFromDefaults(HomeActivity.this, "eventTime")
                );

                CommonMethods.writeToDefaults(HomeActivity.this, "event_updating_start", false);

                // Download it
                EVENT_DOWNLOAD(
                        CommonMethods.getStringFromDefaults(HomeActivity.this, "eventUrl"),
                        CommonMethods.getStringFromDefaults(HomeActivity.this, "eventTime"),
                        true
                );
            }
        };
        test.start();
    }

    // the events, fetched once at the start when none are stored (for the program and the beacons); the screen stays
    private void EVENT_PRELOAD() {
        // Skipped offline and when the event.json flag is already true. It passes show = false, so
        // nothing changes on screen at startup.
        if (CommonMethods.isConnectingToInternet(this) && !CommonMethods.getBooleanFromDefaults(this, "event.json")) {
            CommonMethods.cacheContent(this, "eventi", new Response.Listener<CacheResponse>() {
                @Override
                public void onResponse(CacheResponse result) {
                    FCacheContentTimestamp fCacheContentTimestamp = CommonMethods.getCacheContent(result);
                    if (fCacheContentTimestamp != null && fCacheContentTimestamp.getCreateDate() != null) {
                        EVENT_DOWNLOAD(fCacheContentTimestamp.getContentUrl(), fCacheContentTimestamp.getCreateDate().getTime(), false);
                    }
                }
            });
        }
    }

    // EVENT file downloader; show: open the events once stored
    private void EVENT_DOWNLOAD(String url, String time, final boolean show) {
        // The URL is wrapped in an array for execute. The timestamp is saved before the download,
        // so a failed run still records it; the event.json flag set to false on failure is what
        // makes EVENT and EVENT_PRELOAD download again next time.
        final String[] params = {url};

        Log.e("Event loading time", time);
        if (time != null) {
            CommonMethods.writeToDefaults(HomeActivity.this, "event_time_update", time);
        }

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    JsonParser parser = new JsonFactory().createParser(new URL(params[0]));

                    ContentResolver contentResolver = getContentResolver();

                    // Expected input is a top-level array of event groups, [{...},{...}]. The
                    // outer loop's first token is the '[', the inner loop reads one group object
                    // per pass until ']', and the check below then needs the end of input to
                    // return true.
                    while(parser.nextToken() != JsonToken.END_OBJECT){
                        while (parser.nextToken() != JsonToken.END_ARRAY) {

                            ObjectMapper objectMapper = new ObjectMapper();
                            // One ObjectMapper per group; readValue consumes exactly one group
                            // object.
                            EventResponse eventResponse = objectMapper.readValue(parser, EventResponse.class);

                            // add Event Response
                            if (eventResponse != null) {
                                ContentValues erValue = new ContentValues();
                                erValue.put("id", eventResponse.getId());
                                erValue.put("descrizione", eventResponse.getDescrizione());
                                // The group row is inserted without an update fallback.
                                contentResolver.insert(DBBaseColumns.EventResponse.CONTENT_URI, erValue);

                                if (eventResponse.getEventi() != null) {
                                    // add Event
                                    for (Event event : eventResponse.getEventi()) {
                                        // Update first, insert second: updateEvent returns how
                                        // many rows with this id it changed, and only 0 leads to
                                        // addEvent. The group id goes into er_id.
                                        if (updateEvent(event, eventResponse.getId()) == 0) {
                                            addEvent(event, eventResponse.getId());
                                        }

                                        List<Document> documenti = event.getDocumenti();
                                        if (documenti != null && documenti.size() > 0) {
                                            // add Document
                                            for (Document document : documenti) {
                                                // Event documents are linked by et_id, the column
                                                // onResume and beaconReceiver query.
                                                document.setId_event(event.getId());

                                                // the stored document with this id is updated, a new one inserted
                                                if (updateDocument(document) == 0) {
                                                    ContentValues documentValue = new ContentValues();
                                                    documentValue.put("id", document.getId());
                                                    documentValue.put("titolo", document.getTitolo());
                                                    documentValue.put("descrizione", document.getDescrizione());
                                                    documentValue.put("nome_file", document.getNomeFile());
                                                    documentValue.put("dimensioni", document.getDimensioni());
                                                    documentValue.put("numero_pagine", document.getNumeroPagine());
                                                    documentValue.put("date_time", document.getDateTime());
                                                    // The insert also stores exhibitor and et_id;
                                                    // updateDocument does not write those columns, so an
                                                    // update leaves them as they were.
                                                    documentValue.put("exhibitor", document.getExhibitor());
                                                    documentValue.put("et_id", document.getId_event());
                                                    contentResolver.insert(DBBaseColumns.Document.CONTENT_URI, documentValue);
                                                }
                                            }
                                        }

                                        try {
                                            // A 250 ms pause after each event slows the import on
                                            // this background thread; 40 events take at least 10
                                            // seconds.
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        // success only when the input ends here
                        if (parser.nextToken() == null) {
                            Log.e("", "return back");
                            return true;
                        }
                    }
                } catch (JsonParseException jpe) {
                    Log.e("", "JsonParseException: " + jpe.toString());
                    return false;
                } catch (JsonMappingException jmp) {
                    Log.e("", "JsonMappingException: " + jmp.toString());
                    return false;
                } catch (IOException ioe) {
                    Log.e("", "IOException: " + ioe.toString());
                    return false;
                }
                // Reached when the outer loop stops on an END_OBJECT token; that counts as
                // failure.
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    if (loadToast != null) {
                        loadToast.success();
                    }
                    // Marks events as stored; EVENT and EVENT_PRELOAD read this flag to choose
                    // between an update check and a first download.
                    CommonMethods.writeToDefaults(HomeActivity.this, "event.json", true);
                    Log.e("EVENT", "***** 3");
                    if (show) {
                        // the events have arrived: show them, on the Events screen too when it is open
                        refreshView = getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EventsFragment;
                        EventsFragment fragment = new EventsFragment();
                        Bundle bundle = new Bundle();
                        // menu here is the activity field, the last Menu tapped, not a parameter.
                        bundle.putParcelable("menu", menu);
                        fragment.setArguments(bundle);
                        setContentFragment(fragment, true);
                    }
                } else {
                    CommonMethods.writeToDefaults(HomeActivity.this, "event.json", false);
                    if (loadToast != null) {
                        loadToast.error();
                    }
                }
            }
        }.execute(params);
    }


    /**
     * Reads the cached event.json with Ion as a list of event groups. When it parses, it marks the
     * events footer button and opens EventsFragment; the parsed list itself is not passed on. It
     * is called when the download whose id equals eventDownload completes, and does nothing when
     * event.json is missing.
     */
    private void EVENT_PARSING(final Menu menu) {
        File eventFile = new File(StorageUtils.getCacheDirectory(this), "/event.json");
        if (eventFile.exists()) {
            Ion.with(this).load("file://" + eventFile.getAbsolutePath())
                    .as(new TypeToken<List<EventResponse>>() {})
                    .setCallback(new FutureCallback<List<EventResponse>>() {
                        @Override
                        public void onCompleted(Exception e, List<EventResponse> result) {
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                loadToast.success();
                                showTab(1);
                                if (result != null) {
                                    Log.e("EVENT", "***** 4");
                                    EventsFragment fragment = new EventsFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("menu", menu);
                                    fragment.setArguments(bundle);
                                    setContentFragment(fragment, true);
                                }
                            } else {
                                loadToast.error();
                            }
                        }
                    });
        }
    }

    /**
     * Checks the "servizi" cache timestamp and downloads service.json when the file is missing, no
     * download time is stored, or the stored time is older than the server's createDate. The
     * download's completion then runs SERVICE_PARSING to cache the service images. The loading
     * toast is shown before the request goes out.
     */
    private void SERVICE() {
        if (CommonMethods.isConnectingToInternet(this)) {
            loadToast.show();

            JSONObject jsonBody = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            JSONObject jsonRequest = new JSONObject();

            try {
                /**
                 * Header
                 */
                jsonBody.put("dom", "FVME");
                jsonBody.put("app", "fieraVME");
                jsonBody.put("srv", "CACHE");
                jsonBody.put("op", "getCacheContentTimestamp");
                /**
                 * Body
                 */
                jsonHeader.put("showExpoCode", CommonMethods.showExpoCode);
                jsonHeader.put("cache_content_key", "servizi");

                jsonBody.put("header", jsonHeader);

                jsonRequest.put("req", jsonBody);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String mRequestBody = jsonRequest.toString();

            RequestQueue requestQueue = CommonMethods.getRequestQueue(this);

            GsonRequest jsonObjectRequest = new GsonRequest(
                    Request.Method.POST,
                    CommonMethods.baseURL,
                    CacheResponse.class,
                    new Response.Listener<CacheResponse>() {
                        @Override
                        public void onResponse(CacheResponse result) {

                            if (result != null) {
                                it.dortevio.mobile.lamiera.models.cache.Res res = result.getRes();
                                if (res != null) {
                                    it.dortevio.mobile.lamiera.models.cache.Header header = res.getHeader();
                                    if (header != null) {
                                        it.dortevio.mobile.lamiera.models.cache.Body body = header.getBody();
                                        if (body != null) {
                                            FCacheContentTimestamp fCacheContentTimestamp = body.getFCacheContentTimestamp();
                                            if (fCacheContentTimestamp != null) {
                                                final String serviceUrl = fCacheContentTimestamp.getContentUrl();


                                                File serviceFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this), "/service.json");
                                                if (serviceFile.exists()) {
                                                    String lastUpdated = CommonMethods.getStringFromDefaults(HomeActivity.this, "service_time_update");
                                                    if (lastUpdated != null) {
                                                        Date dateOld = new Date(Long.parseLong(lastUpdated));
                                                        CreateDate createDate = fCacheContentTimestamp.getCreateDate();
                                                        // A stored time but no createDate from the server:
                                                        // nothing is downloaded.
                                                        if (createDate != null) {
                                                            Date dateNew = new Date(Long.parseLong(createDate.getTime()));
                                                            // Epoch milliseconds compared as dates; equal times
                                                            // count as up to date.
                                                            if (dateOld.before(dateNew)) {
                                                                DOWNLOAD_SERVICE(serviceUrl, fCacheContentTimestamp.getCreateDate());
                                                            } else {
                                                                Log.e("service", "No need to download. Because service file up to date updated");
                                                            }
                                                        }
                                                    } else {
                                                        DOWNLOAD_SERVICE(serviceUrl, fCacheContentTimestamp.getCreateDate());
                                                    }
                                                } else {
                                                    /**
                                                     * Download
                                                     */
                                                    DOWNLOAD_SERVICE(serviceUrl, fCacheContentTimestamp.getCreateDate());
                                                }
                                            }
                                        } else {
                                            Log.e("service", "Body is null");
                                        }
                                    } else {
                                        Log.e("service", "Header is null");
                                    }
                                } else {
                                    Log.e("service", "Res is null");
                                }
                            } else {
                                Log.e("service", "CacheResponse is null");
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
            requestQueue.add(jsonObjectRequest);

        }
    }

    /**
     * Records the server's createDate as service_time_update before the download starts, then
     * queues service.json into the cache directory. Because the time is saved first, a failed
     * download is tried again only when the server's time changes or service.json is missing.
     */
    private void DOWNLOAD_SERVICE(final String url, final CreateDate createDate) {

        if (createDate != null) {
            CommonMethods.writeToDefaults(HomeActivity.this, "service_time_update", createDate.getTime());
        }

        Uri downloadUri = Uri.parse(url);
        Uri destinationUri = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/" + "service.json");
        DownloadRequest serviceDownloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setRetryPolicy(retryPolicy)
                .setDownloadListener(myDownloadStatusListener);

        // A new request is queued only when the manager no longer knows the previous service id,
        // so a download already in progress is not doubled.
        if (downloadManager.query(serviceDownload) == ThinDownloadManager.STATUS_NOT_FOUND) {
            serviceDownload = downloadManager.add(serviceDownloadRequest);
        }
    }

    /**
     * Reads service.json and, for each service with an image URL whose cached PNG is missing,
     * fetches the decoded bitmap through Fresco's image pipeline and writes it to the cache
     * directory. The subscriber runs on CallerThreadExecutor, the thread that delivers the result,
     * so the file write happens there. Nothing happens when service.json is missing or fails to
     * parse.
     */
    private void SERVICE_PARSING() {
        File serviceFile = new File(StorageUtils.getCacheDirectory(this), "/service.json");
        if (serviceFile.exists()) {
            Ion.with(this).load("file://" + serviceFile.getAbsolutePath())
                    .as(new TypeToken<List<ServiceResponse>>() {})
                    .setCallback(new FutureCallback<List<ServiceResponse>>() {
                        @Override
                        public void onCompleted(Exception e, List<ServiceResponse> result) {
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                if (result != null) {
                                    for (final ServiceResponse sr : result) {
                                        // cache the service image as service_<id>.png
                                        File file = new File(StorageUtils.getCacheDirectory(HomeActivity.this), "/service_" + sr.getId() + ".png");
                                        if (!file.exists()) {
                                            if (sr.getImage() != null) {
                                                ImageRequest imageRequest = ImageRequestBuilder
                                                        .newBuilderWithSource(Uri.parse(sr.getImage()))
                                                        .setProgressiveRenderingEnabled(true)
                                                        .build();
                                                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                                                DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, HomeActivity.this);

                                                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                                    @Override
                                                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                                        FileOutputStream out = null;

                                                        try {
                                                            String fileName = StorageUtils.getCacheDirectory(HomeActivity.this) + "/service_" + sr.getId() + ".png";
                                                            out = new FileOutputStream(fileName);
                                                            // PNG is lossless, so the quality value 100 has no
                                                            // effect. A null bitmap throws here, and the catch
                                                            // below only prints it.
                                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                                                            Log.e("", "saved " + fileName);
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        } finally {
                                                            try {
                                                                if (out != null) {
                                                                    out.close();
                                                                }
                                                            } catch (IOException ioe) {
                                                                ioe.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailureImpl(DataSource dataSource) {
                                                        // No cleanup required here.
                                                    }
                                                }, CallerThreadExecutor.getInstance());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Holds the list set by MAP_PARSING; the setter keeps the reference it is given.
     */
    public void setPadiglioni(ArrayList<Padiglioni> padiglioniList) {
        this.padiglioni = padiglioniList;
    }
    public ArrayList<Padiglioni> getPadiglioni() {
        return padiglioni;
    }

    /**
     * Reads the cached map.json with Ion. For the masterplan and for each padiglioni entry it
     * queues downloads of the gml, gml services and info JSON files not yet in the cache
     * directory, and it stores the masterplan URLs, with only the first tile, in preferences. It
     * runs at creation and on each CommonMethods.MAP_ACTION broadcast. Files already present are
     * not downloaded again here.
     */
    private void MAP_PARSING() {
        System.err.println("------------- map -------------");
        File mapFile = new File(StorageUtils.getCacheDirectory(this), "/map.json");
        if (mapFile.exists()) {
            Ion.with(this).load("file://" + mapFile.getAbsolutePath())
                    .as(new TypeToken<MapResponse>() {})
                    .setCallback(new FutureCallback<MapResponse>() {
                        @Override
                        public void onCompleted(Exception e, MapResponse result) {
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                if (result != null) {
                                    Masterplan masterplan = result.getMasterplan();
                                    if (masterplan != null) {
                                        /**
                                         * get master plan data
                                         */
                                        if (masterplan.getTiles().size() > 0) {
                                            // getTiles has to return a list; an empty one just
                                            // skips the tile preference.
                                            CommonMethods.writeToDefaults(HomeActivity.this, "master_map_tiles", masterplan.getTiles().get(0));
                                        }
                                        CommonMethods.writeToDefaults(HomeActivity.this, "master_map_gml", masterplan.getGml());
                                        CommonMethods.writeToDefaults(HomeActivity.this, "master_map_gml_service", masterplan.getGmlServizi());
                                        CommonMethods.writeToDefaults(HomeActivity.this, "master_map_info_json", masterplan.getInfoJson());


                                        // The masterplan files are gml.json, gml_srv.json and
                                        // info_json.json. Their download ids are only logged,
                                        // while MyDownloadStatusListener compares only the event,
                                        // category and service ids.
                                        File gmlFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml.json");
                                        if (!gmlFile.exists()) {
                                            Uri downloadUriGml = Uri.parse(masterplan.getGml());
                                            Uri destinationUriGml = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml.json");
                                            DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUriGml)
                                                    .setDestinationURI(destinationUriGml)
                                                    .setPriority(DownloadRequest.Priority.HIGH)
                                                    .setRetryPolicy(retryPolicy)
                                                    .setDownloadListener(myDownloadStatusListener);

                                            int downloadId = downloadManager.add(mapDownloadRequest);
                                            Log.e("", "GML Download result: " + downloadId);
                                        }

                                        File gmlSrvFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_srv.json");
                                        if (!gmlSrvFile.exists()) {
                                            Uri downloadUriGmlSrv = Uri.parse(masterplan.getGmlServizi());
                                            Uri destinationUriGmlSrv = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_srv.json");
                                            DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUriGmlSrv)
                                                    .setDestinationURI(destinationUriGmlSrv)
                                                    .setPriority(DownloadRequest.Priority.HIGH)
                                                    .setRetryPolicy(retryPolicy)
                                                    .setDownloadListener(myDownloadStatusListener);

                                            int downloadId = downloadManager.add(mapDownloadRequest);
                                            Log.e("", "GML Srv Download result: " + downloadId);
                                        }

                                        File infoJsonFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/info_json.json");
                                        if (!infoJsonFile.exists()) {
                                            Uri downloadUriInfoJson = Uri.parse(masterplan.getInfoJson());
                                            Uri destinationUriInfoJson = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/info_json.json");
                                            DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUriInfoJson)
                                                    .setDestinationURI(destinationUriInfoJson)
                                                    .setPriority(DownloadRequest.Priority.HIGH)
                                                    .setRetryPolicy(retryPolicy)
                                                    .setDownloadListener(myDownloadStatusListener);

                                            int downloadId = downloadManager.add(mapDownloadRequest);
                                            Log.e("", "Info json Download result: " + downloadId);
                                        }
                                    }

                                    // Files for each entry carry its codice in the name: codice
                                    // "A" gives gml_A.json, gml_srv_A.json and map_info_A.json.
                                    // Afterwards a copy of the list is saved, so other screens can
                                    // read it through getPadiglioni.
                                    List<Padiglioni> padiglioniList = result.getPadiglioni();
                                    if (padiglioniList != null) {
                                        for (Padiglioni padiglioni : padiglioniList) {
                                            File gmlFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_" +  padiglioni.getCodice() + ".json");
                                            if (!gmlFile.exists()) {
                                                Uri downloadUriGml = Uri.parse(padiglioni.getGml());
                                                Uri destinationUriGml = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_" +  padiglioni.getCodice() + ".json");
                                                DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUriGml)
                                                        .setDestinationURI(destinationUriGml)
                                                        .setPriority(DownloadRequest.Priority.HIGH)
                                                        .setRetryPolicy(retryPolicy)
                                                        .setDownloadListener(myDownloadStatusListener);
                                                int downloadId = downloadManager.add(mapDownloadRequest);
                                                Log.e("", "GML Download result: " + downloadId);
                                            }

                                            File gmlSrvFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_srv_" + padiglioni.getCodice() + ".json");
                                            if (!gmlSrvFile.exists()) {
                                                Uri downloadUriGmlSrv = Uri.parse(padiglioni.getGmlServizi());
                                                Uri destinationUriGmlSrv = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/gml_srv_" +  padiglioni.getCodice() + ".json");
                                                DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUriGmlSrv)
                                                        .setDestinationURI(destinationUriGmlSrv)
                                                        .setPriority(DownloadRequest.Priority.HIGH)
                                                        .setRetryPolicy(retryPolicy)
                                                        .setDownloadListener(myDownloadStatusListener);

                                                int downloadId = downloadManager.add(mapDownloadRequest);
                                                Log.e("", "GML Srv Download result: " + downloadId);
                                            }

                                            File mapInfoFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/map_info_" + padiglioni.getCodice() + ".json");
                                            if (!mapInfoFile.exists()) {
                                                Uri downloadUri = Uri.parse(padiglioni.getInfoJson());
                                                Uri destinationUri = Uri.parse(StorageUtils.getCacheDirectory(HomeActivity.this).toString() + "/map_info_" +  padiglioni.getCodice() + ".json");
                                                DownloadRequest mapDownloadRequest = new DownloadRequest(downloadUri)
                                                        .setDestinationURI(destinationUri)
                                                        .setPriority(DownloadRequest.Priority.HIGH)
                                                        .setRetryPolicy(retryPolicy)
                                                        .setDownloadListener(myDownloadStatusListener);

                                                int downloadId = downloadManager.add(mapDownloadRequest);
                                                Log.e("", "GML Srv Download result: " + downloadId);
                                            }
                                        }
                                    }

                                    // save padiglioni object
                                    setPadiglioni(new ArrayList<Padiglioni>(result.getPadiglioni()));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Opens the master map with the last tapped Menu, null before any tap, and without a
     * back-stack entry.
     */
    public void openMastermap() {
        /**
         * step to master map
         */
        MasterMapFragment2 fragment = new MasterMapFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("menu", menu);
        fragment.setArguments(bundle);
        setContentFragment(fragment, false);
    }

    /**
     * Clears the side menu and reloads it. getMenu also clears once a non-empty list arrives, so
     * this first clear empties the menu at once, and it stays empty if the load fails or finds
     * nothing.
     */
    public void refreshMenu() {
        resideMenu.clearLeftMenu();
        getMenu();
    }

    // App's map download has ended: the new map.json is parsed
    private final BroadcastReceiver mapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, like every receiver registered without a Handler.
            MAP_PARSING();
        }
    };

    /**
     * Gets events for every download queued with myDownloadStatusListener and routes completed
     * ones by id: events to EVENT_PARSING, categories to CATEGORY1 with categoryMenu, services to
     * SERVICE_PARSING. Each branch posts its work with runOnUiThread, which runs it at once when
     * already on the main thread.
     */
    class MyDownloadStatusListener implements DownloadStatusListener {

        @Override
        public void onDownloadComplete(int id) {
            if (id == eventDownload) {
                Log.e("MyDownload", "Event json downloaded.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EVENT_PARSING(menu);
                    }
                });
            } else if (id == categoryDownload) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CATEGORY1(categoryMenu, false);
                    }
                });
            } else if (id == serviceDownload) {
                Log.e("MyDownload", "Service json downloaded.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SERVICE_PARSING();
                    }
                });
            }
        }

        /**
         * Failures are only logged, and only for the event and service ids.
         */
        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            if (id == eventDownload) {
                Log.e("MyDownload", "Event json download failed.");
            } else if (id == serviceDownload) {
                Log.e("MyDownload", "Service json download failed.");
            }
        }

        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

        }
    }

    /**
     * Posts the user's unsynced visit items to CommonMethods.URL + "/private/visit/add", one task
     * and one request per type: Exibitor, Photo, Ticket, Event, Document and Note. Each task reads
     * its unsynced rows from DatabaseManager in doInBackground, builds a myVisitList of objects
     * with the eight fields appid, data_ora, tipologia, img, espositore, nota, documento and
     * evento, and posts it from onPostExecute. The response is read as a list of Visit, and each
     * appid with a server id goes to DatabaseManager's update method for that type.
     */
    public void autoBackSync() {
        Log.e(this.getLocalClassName(), "autoBackSync");
        /**
         * Jsonarray for Exibitor
         */
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Exibitor> listExhibitor = DatabaseManager.getInstance().getAllExibitorNotSync();
                if (listExhibitor != null) {
                    for (Exibitor exibitor : listExhibitor) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        // Values are prefixed with "", so a null is sent as the text "null" rather
                        // than left out.
                        jsonObj.addProperty("appid", "" + exibitor.getAppid());
                        jsonObj.addProperty("data_ora", "" + exibitor.getDateTime());
                        // tipologia is the name of a TIPOLOGIA enum constant, here espositore.
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.espositore.name());
                        jsonObj.addProperty("img", "");
                        jsonObj.addProperty("espositore", "" + exibitor.getId());
                        jsonObj.addProperty("nota", "");
                        jsonObj.addProperty("documento", "");
                        jsonObj.addProperty("evento", "");

                        try {
                            visitJson.put("appid", "" + exibitor.getAppid());
                            visitJson.put("data_ora", "" + exibitor.getDateTime());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.espositore.name());
                            visitJson.put("img", "");
                            visitJson.put("espositore", "" + exibitor.getId());
                            visitJson.put("nota", "");
                            visitJson.put("documento", "");
                            visitJson.put("evento", "");
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                // An empty list sends nothing, and without an authctoken nothing is sent either;
                // the items stay unsynced until a later start.
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        // Uses CommonMethods.URL, not the baseURL that the menu and cache requests
                        // post to.
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    // visit.getId() is called whenever the appid is
                                                    // present, so the response needs an id for each such
                                                    // item; the id is passed on as a string.
                                                    int rowsUpdated = DatabaseManager.getInstance().updateExibitorByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** photo updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                // The header is "Token " followed by the stored token trimmed and
                                // stripped of double quotes: a stored "\"abc\" " gives "Token
                                // abc". Fiera-Expocode carries showExpoCode.
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();

        /**
         * Jsonarray for Photo
         */
        new AsyncTask<Void, Void, JSONArray>() {
            // Photos follow the exhibitor flow, except that each item's image file is embedded in
            // img and espositore comes from getExhibitorId.
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Photo> listPhoto = DatabaseManager.getInstance().getAllPhotoNotSync();
                if (listPhoto != null) {
                    for (Photo photo : listPhoto) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        jsonObj.addProperty("appid", "" + photo.getAppid());
                        jsonObj.addProperty("data_ora", "" + photo.getDateTime());
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.foto.name());

                        try {
                            visitJson.put("appid", "" + photo.getAppid());
                            visitJson.put("data_ora", "" + photo.getDateTime());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.foto.name());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Bitmap bm = BitmapFactory.decodeFile(photo.getPhoto());
                        if (bm == null) {
                            // the file is gone or unreadable: the photo waits, not synced
                            continue;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The stored image is decoded and re-encoded as JPEG at quality 100, then
                        // as Base64 with the DEFAULT flag, which breaks lines every 76 characters;
                        // a full-size photo therefore makes a large request body.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        jsonObj.addProperty("img", "" + imageEncoded);

                        jsonObj.addProperty("espositore", "" + photo.getExhibitorId());
                        jsonObj.addProperty("nota", "");
                        jsonObj.addProperty("documento", "");
                        jsonObj.addProperty("evento", "");


                        try {
                            visitJson.put("img", "" + imageEncoded);
                            visitJson.put("espositore", "" + photo.getExhibitorId());
                            visitJson.put("nota", "");
                            visitJson.put("documento", "");
                            visitJson.put("evento", "");
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    // Same marking step as for exhibitors, through
                                                    // updatePhotoByAppId.
                                                    int rowsUpdated = DatabaseManager.getInstance().updatePhotoByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** photo updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();

        /**
         * Jsonarray for Ticket
         */
        new AsyncTask<Void, Void, JSONArray>() {
            // Tickets follow the photo flow, with tipologia biglietto_visita and the image read
            // from getTicket.
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Ticket> listTicket = DatabaseManager.getInstance().getAllTicketNotSync();
                if (listTicket != null) {
                    for (Ticket ticket : listTicket) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        jsonObj.addProperty("appid", "" + ticket.getAppid());
                        jsonObj.addProperty("data_ora", "" + ticket.getDateTime());
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.biglietto_visita.name());

                        try {
                            visitJson.put("appid", "" + ticket.getAppid());
                            visitJson.put("data_ora", "" + ticket.getDateTime());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.biglietto_visita.name());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Bitmap bm = BitmapFactory.decodeFile(ticket.getTicket());
                        if (bm == null) {
                            // A ticket image that cannot be decoded is skipped, as photos are, and
                            // waits for a later start.
                            continue;
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        jsonObj.addProperty("img", "" + imageEncoded);

                        // Ticket uses getExhibitor where Photo and Note use getExhibitorId.
                        jsonObj.addProperty("espositore", "" + ticket.getExhibitor());
                        jsonObj.addProperty("nota", "");
                        jsonObj.addProperty("documento", "");
                        jsonObj.addProperty("evento", "");


                        try {
                            visitJson.put("img", "" + imageEncoded);
                            visitJson.put("espositore", "" + ticket.getExhibitor());
                            visitJson.put("nota", "");
                            visitJson.put("documento", "");
                            visitJson.put("evento", "");
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    int rowsUpdated = DatabaseManager.getInstance().updateTicketByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** ticket updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();

        /**
         * Jsonarray for Event
         */
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Event> listEvent = DatabaseManager.getInstance().getAllEventNotSync();
                if (listEvent != null) {
                    for (Event event : listEvent) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        jsonObj.addProperty("appid", "" + event.getAppid());
                        // Events take their time from getDataOra; espositore and documento are
                        // empty, and evento carries the event id.
                        jsonObj.addProperty("data_ora", "" + event.getDataOra());
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.evento.name());
                        jsonObj.addProperty("img", "");
                        jsonObj.addProperty("espositore", "");
                        jsonObj.addProperty("nota", "");
                        jsonObj.addProperty("documento", "");
                        jsonObj.addProperty("evento", "" + event.getId());

                        try {
                            visitJson.put("appid", "" + event.getAppid());
                            visitJson.put("data_ora", "" + event.getDataOra());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.evento.name());
                            visitJson.put("img", "");
                            visitJson.put("espositore", "");
                            visitJson.put("nota", "");
                            visitJson.put("documento", "");
                            visitJson.put("evento", "" + event.getId());
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    int rowsUpdated = DatabaseManager.getInstance().updateEventByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** ticket updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();

        /**
         * Jsonarray for Document
         */
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Document> listDocument = DatabaseManager.getInstance().getAllDocumentNotSync();
                if (listDocument != null) {
                    for (Document document : listDocument) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        jsonObj.addProperty("appid", "" + document.getAppid());
                        jsonObj.addProperty("data_ora", "" + document.getDateTime());
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.documento.name());
                        jsonObj.addProperty("img", "");
                        jsonObj.addProperty("espositore", "");
                        jsonObj.addProperty("nota", "");
                        // documento carries the document id, and espositore stays empty.
                        jsonObj.addProperty("documento", "" + document.getId());
                        jsonObj.addProperty("evento", "");

                        try {
                            visitJson.put("appid", "" + document.getAppid());
                            visitJson.put("data_ora", "" + document.getDateTime());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.documento.name());
                            visitJson.put("img", "");
                            visitJson.put("espositore", "");
                            visitJson.put("nota", "");
                            visitJson.put("documento", "" + document.getId());
                            visitJson.put("evento", "");
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    int rowsUpdated = DatabaseManager.getInstance().updateDocumentByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** ticket updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();

        /**
         * Jsonarray for Note
         */
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                JsonArray array = new JsonArray();
                JSONArray visitList = new JSONArray();
                List<Note> listNote = DatabaseManager.getInstance().getAllNoteNotSync();
                if (listNote != null) {
                    for (Note note : listNote) {
                        JsonObject jsonObj = new JsonObject();
                        JSONObject visitJson = new JSONObject();

                        jsonObj.addProperty("appid", "" + note.getAppid());
                        jsonObj.addProperty("data_ora", "" + note.getDateTime());
                        jsonObj.addProperty("tipologia", "" + CommonMethods.TIPOLOGIA.nota.name());
                        jsonObj.addProperty("img", "");
                        jsonObj.addProperty("espositore", "" + note.getExhibitorId());
                        // The note text goes into nota, and espositore carries the exhibitor id.
                        jsonObj.addProperty("nota", "" + note.getNote());
                        jsonObj.addProperty("documento", "");
                        jsonObj.addProperty("evento", "");

                        try {
                            visitJson.put("appid", "" + note.getAppid());
                            visitJson.put("data_ora", "" + note.getDateTime());
                            visitJson.put("tipologia", "" + CommonMethods.TIPOLOGIA.nota.name());
                            visitJson.put("img", "");
                            visitJson.put("espositore", "" + note.getExhibitorId());
                            visitJson.put("nota", "" + note.getNote());
                            visitJson.put("documento", "");
                            visitJson.put("evento", "");
                            visitList.put(visitJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        array.add(jsonObj);
                    }
                }
                return visitList;
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                super.onPostExecute(array);
                if (array != null && array.length() > 0) {
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("myVisitList", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    final String authToken = CommonMethods.getStringFromDefaults(HomeActivity.this, "authctoken");
                    if (authToken != null) {
                        final String mRequestBody = jsonRequest.toString();
                        RequestQueue requestQueue = CommonMethods.getRequestQueue(HomeActivity.this);
                        GsonRequest jsonObjectRequest = new GsonRequest(
                                Request.Method.POST,
                                CommonMethods.URL + "/private/visit/add",
                                Visit.class,
                                new Response.Listener<List<it.dortevio.mobile.lamiera.models.visit.Visit>>() {
                                    @Override
                                    public void onResponse(List<Visit> result) {
                                        if (result != null && result.size() > 0) {
                                            for (Visit visit : result) {
                                                if (visit.getAppid() != null) {
                                                    int rowsUpdated = DatabaseManager.getInstance().updateNoteByAppId(visit.getAppid(), visit.getId().toString());
                                                    if (rowsUpdated > 0) {
                                                        Log.e(HomeActivity.this.getLocalClassName(), "*** ticket updated locally after backend sync");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        error.printStackTrace();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Cache-Control", "nocache");
                                params.put("Content-Type", "application/json");
                                params.put("Accept", "application/json");
                                params.put("WWW-Authenticate", "Token");
                                params.put("Authorization", "Token " + authToken.trim().replace("\"", ""));
                                params.put("Fiera-Expocode", CommonMethods.showExpoCode);
                                return params;
                            }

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
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }
        }.execute();
    }

    /**
     * Inserts one event row, with er_id linking it to its group. In this class it is called from
     * EVENT_DOWNLOAD's background task after updateEvent has changed no row. synchronized on the
     * activity, like the other synchronized lookups and updates.
     */
    public synchronized void addEvent(Event event, String erId) {
        ContentResolver contentResolver = getContentResolver();

        ContentValues eventValue = new ContentValues();
        eventValue.put("id", event.getId());
        eventValue.put("codice", event.getCodice());
        eventValue.put("nome", event.getNome());
        eventValue.put("nome_alt", event.getNomeAlt());
        eventValue.put("descrizione", event.getDescrizione());
        eventValue.put("descrizione_alt", event.getDescrizioneAlt());
        eventValue.put("descrizione_tipo_evento", event.getDescrizioneTipoEvento());
        eventValue.put("codice_padiglione", event.getCodicePadiglione());
        eventValue.put("data_inizio", event.getDataInizio());
        eventValue.put("data_fine", event.getDataFine());
        // giornata_intera is stored from the getter's value, and getEvent reads it back as a
        // string, taking only "1" as true.
        eventValue.put("giornata_intera", event.getGiornataIntera());
        eventValue.put("organizzato_da", event.getOrganizzatoDa());
        eventValue.put("ubicazione", event.getUbicazione());
        eventValue.put("ubicazione_alt", event.getUbicazioneAlt());
        eventValue.put("id_espositore", event.getIdEspositore());
        eventValue.put("er_id", erId);
        contentResolver.insert(DBBaseColumns.Event.CONTENT_URI, eventValue);
    }

    /**
     * Returns the first event row with this id as an Event, or null when the cursor is null or
     * empty; a cursor it gets is closed in both cases. giornataIntera becomes true only for the
     * string "1", so "true", "0" and null all give false.
     */
    public Event getEvent(String id) {
        ContentResolver contentResolver = getContentResolver();
        String selection = "id = ?";
        String[] selectionArguments = {id};
        Cursor cursorEvent = contentResolver.query(DBBaseColumns.Event.CONTENT_URI, null, selection, selectionArguments, null);
        Event event = null;
        if (cursorEvent != null) {
            if (cursorEvent.moveToNext()) {

                String idEvent = cursorEvent.getString(cursorEvent.getColumnIndex("id"));
                String codice = cursorEvent.getString(cursorEvent.getColumnIndex("codice"));
                String nome = cursorEvent.getString(cursorEvent.getColumnIndex("nome"));
                String nomeAlt = cursorEvent.getString(cursorEvent.getColumnIndex("nome_alt"));
                String descrizione = cursorEvent.getString(cursorEvent.getColumnIndex("descrizione"));
                String descrizioneAlt = cursorEvent.getString(cursorEvent.getColumnIndex("descrizione_alt"));
                String descrizioneTipoEvento = cursorEvent.getString(cursorEvent.getColumnIndex("descrizione_tipo_evento"));
                String codicePadiglione = cursorEvent.getString(cursorEvent.getColumnIndex("codice_padiglione"));
                String dataInizio = cursorEvent.getString(cursorEvent.getColumnIndex("data_inizio"));
                String dataFine = cursorEvent.getString(cursorEvent.getColumnIndex("data_fine"));
                String giornataIntera = cursorEvent.getString(cursorEvent.getColumnIndex("giornata_intera"));
                String organizzatoDa = cursorEvent.getString(cursorEvent.getColumnIndex("organizzato_da"));
                String ubicazione = cursorEvent.getString(cursorEvent.getColumnIndex("ubicazione"));
                String ubicazioneAlt = cursorEvent.getString(cursorEvent.getColumnIndex("ubicazione_alt"));
                String idEspositore = cursorEvent.getString(cursorEvent.getColumnIndex("id_espositore"));

                event = new Event();
                event.setId(idEvent);
                event.setCodice(codice);
                event.setNome(nome);
                event.setNomeAlt(nomeAlt);
                event.setDescrizione(descrizione);
                event.setDescrizioneAlt(descrizioneAlt);
                event.setDescrizioneTipoEvento(descrizioneTipoEvento);
                event.setCodicePadiglione(codicePadiglione);
                event.setDataInizio(dataInizio);
                event.setDataFine(dataFine);

                // The string "1" is the only value read as a whole-day event.
                if (giornataIntera != null) {
                    if (giornataIntera.equals("1")) {
                        event.setGiornataIntera(true);
                    } else {
                        event.setGiornataIntera(false);
                    }
                } else {
                    event.setGiornataIntera(false);
                }


                event.setOrganizzatoDa(organizzatoDa);
                event.setUbicazione(ubicazione);
                event.setUbicazioneAlt(ubicazioneAlt);
                event.setIdEspositore(idEspositore);
            }
            cursorEvent.close();
        }
        return event;
    }

    /**
     * Overwrites every column of the rows whose id matches with this event's values and returns
     * how many rows changed; 0 tells EVENT_DOWNLOAD that the event is new.
     */
    public synchronized int updateEvent(Event event, String erId) {
        Log.e("updateEvent", "*****");
        ContentResolver contentResolver = getContentResolver();

        ContentValues eventValue = new ContentValues();
        eventValue.put("id", event.getId());
        eventValue.put("codice", event.getCodice());
        eventValue.put("nome", event.getNome());
        eventValue.put("nome_alt", event.getNomeAlt());
        eventValue.put("descrizione", event.getDescrizione());
        eventValue.put("descrizione_alt", event.getDescrizioneAlt());
        eventValue.put("descrizione_tipo_evento", event.getDescrizioneTipoEvento());
        eventValue.put("codice_padiglione", event.getCodicePadiglione());
        eventValue.put("data_inizio", event.getDataInizio());
        eventValue.put("data_fine", event.getDataFine());
        eventValue.put("giornata_intera", event.getGiornataIntera());
        eventValue.put("organizzato_da", event.getOrganizzatoDa());
        eventValue.put("ubicazione", event.getUbicazione());
        eventValue.put("ubicazione_alt", event.getUbicazioneAlt());
        eventValue.put("id_espositore", event.getIdEspositore());
        eventValue.put("er_id", erId);

        String selection = "id = ?";
        String[] selectionArguments = {event.getId()};
        return contentResolver.update(DBBaseColumns.Event.CONTENT_URI, eventValue, selection, selectionArguments);
    }

    /**
     * Returns the first document whose ex_id (exhibitorOrEvent 1) or et_id (exhibitorOrEvent 2)
     * equals id. Any other value, a null cursor or no rows give null. Only id, titolo,
     * descrizione, nome_file, dimensioni, numero_pagine and date_time are filled in.
     */
    public Document getDocument(String id, int exhibitorOrEvent) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursorDoc = null;

        // 1: Exhibitor, 2: Event
        if (exhibitorOrEvent == 1) {
            cursorDoc = contentResolver.query(
                    DBBaseColumns.Document.CONTENT_URI,
                    null,
                    "ex_id = ?",
                    new String[]{id},
                    null);
        }
        if (exhibitorOrEvent == 2) {
            cursorDoc = contentResolver.query(
                    DBBaseColumns.Document.CONTENT_URI,
                    null,
                    "et_id = ?",
                    new String[]{id},
                    null);
        }

        Document document;

        if (cursorDoc != null) {
            if (cursorDoc != null && cursorDoc.getCount() > 0) {
                if (cursorDoc.moveToNext()) {
                    String ID = cursorDoc.getString(cursorDoc.getColumnIndex("id"));
                    String TITOLO = cursorDoc.getString(cursorDoc.getColumnIndex("titolo"));
                    String DESCRIZIONE = cursorDoc.getString(cursorDoc.getColumnIndex("descrizione"));
                    String NOME_FILE = cursorDoc.getString(cursorDoc.getColumnIndex("nome_file"));
                    String DIMENSIONI = cursorDoc.getString(cursorDoc.getColumnIndex("dimensioni"));
                    String NUMERO_PAGINE = cursorDoc.getString(cursorDoc.getColumnIndex("numero_pagine"));
                    String DATE_TIME = cursorDoc.getString(cursorDoc.getColumnIndex("date_time"));

                    document = new Document();
                    document.setId(ID);
                    document.setTitolo(TITOLO);
                    document.setDescrizione(DESCRIZIONE);
                    document.setNomeFile(NOME_FILE);
                    document.setDimensioni(DIMENSIONI);
                    document.setNumeroPagine(NUMERO_PAGINE);
                    document.setDateTime(DATE_TIME);

                    if (cursorDoc != null && !cursorDoc.isClosed()) {
                        cursorDoc.close();
                    }
                    return document;
                }
            }
        }

        return null;
    }

    /**
     * Updates the stored document with the same id from this object and returns the number of rows
     * changed, or 0 when no row has that id, which is when EVENT_DOWNLOAD inserts it. It queries
     * first and updates only when a row exists. Columns not written here, such as ex_id, et_id and
     * exhibitor, keep their stored values.
     */
    public synchronized int updateDocument(Document document) {
        Log.e("updateDocument", "*****");
        ContentResolver contentResolver = getContentResolver();
        Cursor cursorDoc = contentResolver.query(
                DBBaseColumns.Document.CONTENT_URI,
                null,
                "id = ?",
                new String[]{document.getId()},
                null);

        int update = 0;

        if (cursorDoc != null) {
            if (cursorDoc != null && cursorDoc.getCount() > 0) {
                if (cursorDoc.moveToFirst()) {
                    ContentValues docValue = new ContentValues();
                    docValue.put("id", document.getId());
                    docValue.put("titolo", document.getTitolo());
                    docValue.put("descrizione", document.getDescrizione());
                    docValue.put("nome_file", document.getNomeFile());
                    docValue.put("dimensioni", document.getDimensioni());
                    docValue.put("numero_pagine", document.getNumeroPagine());
                    docValue.put("date_time", document.getDateTime());
                    // a document from the server has no b_flag: the stored one stays
                    if (document.bflag != null) {
                        docValue.put("b_flag", document.bflag);
                    }

                    update = contentResolver.update(DBBaseColumns.Document.CONTENT_URI, docValue, "id = ?", new String[]{document.getId()});

                    if (cursorDoc != null && !cursorDoc.isClosed()) {
                        cursorDoc.close();
                    }
                }
            }
            cursorDoc.close();
        }

        return update;
    }

    /**
     * To check application is running backend or front-end
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true when any listed task's base activity belongs to this package. The platform
        // may limit getRunningTasks to the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    /**
     * Handles beacon broadcasts carrying the id_evento, id_espositore and viewbag extras. When the
     * "foreground" preference is true it shows dialogs directly: for an event, one offering its
     * first stored document not yet opened from a beacon; for an exhibitor,
     * showExibitorFromBeacon. Otherwise it posts notifications and keeps the ids in preferences
     * for onResume. While a dialog is showing, the receiver is unregistered and later broadcasts
     * are dropped; the dialog's buttons register it again.
     */
    private final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.err.println("IdEventBroadcastReceiver: onReceive");
            String action = intent.getAction();
            // The receiver is registered only for this action, so the check just adds a log line.
            if ("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT".equals(action)) {
                System.err.println("IdEventBroadcastReceiver: ACTION");
            }

            // When the preference is false, the background branch below runs.
            boolean foreground = CommonMethods.getBooleanFromDefaults(context, "foreground");

            if (foreground) {
                String id_event;
                String id_espositore;
                String viewbag;

                if (intent != null) {
                    id_event = intent.getStringExtra("id_evento");
                    id_espositore = intent.getStringExtra("id_espositore");
                    viewbag = intent.getStringExtra("viewbag");
                    Log.e("HomeActivity", "id_event inside broadcast: " + id_event);
                    Log.e("HomeActivity", "id_espositore inside broadcast: " + id_espositore);

                    if (id_event != null) {
                        if (context != null) {
                            // get event information from the database using event id
                            final Event event = getEvent(id_event);
                            if (event == null) {
                                // an event not stored yet: nothing to offer
                                return;
                            }

                            // document shown from the dialog
                            final Document document = new Document();
                            document.setId_event(id_event);

                            ContentResolver contentResolver = getContentResolver();
                            Cursor cursorDoc = contentResolver.query(
                                    DBBaseColumns.Document.CONTENT_URI,
                                    null,
                                    "et_id = ?",
                                    new String[]{id_event},
                                    null);

                            if (cursorDoc != null && cursorDoc.getCount() > 0) {
                                // Only the first document of the event is read, including its
                                // b_flag.
                                while (cursorDoc.moveToNext()) {
                                    String ID = cursorDoc.getString(cursorDoc.getColumnIndex("id"));
                                    String TITOLO = cursorDoc.getString(cursorDoc.getColumnIndex("titolo"));
                                    String DESCRIZIONE = cursorDoc.getString(cursorDoc.getColumnIndex("descrizione"));
                                    String NOME_FILE = cursorDoc.getString(cursorDoc.getColumnIndex("nome_file"));
                                    String DIMENSIONI = cursorDoc.getString(cursorDoc.getColumnIndex("dimensioni"));
                                    String NUMERO_PAGINE = cursorDoc.getString(cursorDoc.getColumnIndex("numero_pagine"));
                                    String DATE_TIME = cursorDoc.getString(cursorDoc.getColumnIndex("date_time"));

                                    // this flag tells whether the user already opened this document from a beacon
                                    String B_FLAG = cursorDoc.getString(cursorDoc.getColumnIndex("b_flag"));

                                    document.setId(ID);
                                    document.setTitolo(TITOLO);
                                    document.setDescrizione(DESCRIZIONE);
                                    document.setNomeFile(NOME_FILE);
                                    document.setDimensioni(DIMENSIONI);
                                    document.setNumeroPagine(NUMERO_PAGINE);
                                    document.setDateTime(DATE_TIME);
                                    document.bflag = B_FLAG;

                                    if (cursorDoc != null && !cursorDoc.isClosed()) {
                                        cursorDoc.close();
                                    }
                                    break;
                                }
                            } else {
                                // With no document the snackbar appears, and the dialog below is
                                // still built with document.bflag null, so it still shows when the
                                // popup preference is true.
                                SnackbarManager.show(
                                        Snackbar.with(HomeActivity.this)
                                                .type(SnackbarType.MULTI_LINE)
                                                .color(Color.RED)
                                                .textColor(getResources().getColor(R.color.color2))
                                                .text(getResources().getString(R.string.No_document_found))
                                );
                            }

                            // The string resource is filled with the event's descrizione and
                            // date-time.
                            String message = context.getResources().getString(R.string.beacon_message_for_event, event.getDescrizione(), event.getDateTime());
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);

                            alertDialogBuilder.setMessage(message).setCancelable(false)
                                    .setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            CommonMethods.writeToDefaults(HomeActivity.this, "popup", true);

                                            // Yes writes b_flag "1" through updateDocument, so
                                            // this document is not offered again from a beacon,
                                            // then opens it.
                                            document.bflag = "1";
                                            int noUpdated = updateDocument(document);
                                            Log.e("", "updated beacon flag for document: " + noUpdated);

                                            DocumentDetailsFragment fragment = new DocumentDetailsFragment();
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("document", document);
                                            bundle.putString("description", "");
                                            fragment.setArguments(bundle);
                                            setContentFragment(fragment, true);


                                            IntentFilter filter = new IntentFilter("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                                            registerReceiver(beaconReceiver, filter);

                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            CommonMethods.writeToDefaults(HomeActivity.this, "popup", true);

                                            IntentFilter filter = new IntentFilter("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                                            registerReceiver(beaconReceiver, filter);

                                            dialog.cancel();
                                        }
                                    }
                            );
                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            // The dialog shows only for a document never opened from a beacon
                            // (null b_flag) and only while the popup preference is true. That
                            // preference is set to false while the dialog is up, and set to true
                            // again by either button or by the background branch.
                            if (document.bflag == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (CommonMethods.getBooleanFromDefaults(HomeActivity.this, "popup")) {
                                            CommonMethods.writeToDefaults(HomeActivity.this, "popup", false);
                                            alertDialog.show();
                                        }
                                    }
                                });
                                // Unregistered right away, so further beacon broadcasts are
                                // dropped until a dialog button registers the receiver again.
                                unregisterReceiver(beaconReceiver);
                            }
                        }
                    }

                    // Both checks pass the same arguments to showExibitorFromBeacon, where the
                    // viewbag only picks the message; an exhibitor with no stored row is ignored
                    // there.
                    if (id_espositore != null && viewbag == null) {
                        showExibitorFromBeacon(id_espositore, viewbag);
                    }

                    if (id_espositore != null && viewbag != null) {
                        showExibitorFromBeacon(id_espositore, viewbag);
                    }
                }
            }  else {
                // this preference for popup
                CommonMethods.writeToDefaults(HomeActivity.this, "popup", true);

                /**
                 * check id_event exist in beacon id
                 */
                String id_event = intent.getStringExtra("id_evento");
                // In the background, a stored event gets notification id 0, and its id is saved as
                // events_document_id for onResume. An unknown event returns before the exhibitor
                // extra is checked.
                if (id_event != null) {
                    final Event event = getEvent(id_event);
                    if (event == null) {
                        return;
                    }

                    final String message = String.format(context.getString(R.string.beacon_message_for_event), event.getDescrizione(), event.getDateTime());

                    // keep the beacon information in the preferences
                    CommonMethods.writeToDefaults(HomeActivity.this, "events_document_id", id_event);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .build();

                    // Tapping the notification brings HomeActivity forward with CLEAR_TOP and
                    // SINGLE_TOP, so a running instance is reused and onResume picks up the saved
                    // ids. Both notifications use request code 0 and no PendingIntent flags.
                    Intent notificationIntent = new Intent(context, HomeActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    // Id 0 for events and 1 for exhibitors, so a new event notification replaces
                    // the previous event one, and the two kinds do not replace each other.
                    notificationManager.notify(0, notification);
                }

                /**
                 * check id_espositore exist in beacon id
                 */
                final String id_espositore = intent.getStringExtra("id_espositore");
                if (id_espositore != null) {
                    final Exibitor exibitor = getExhibitor(id_espositore);
                    // An unknown exhibitor returns before the viewbag is saved.
                    if (exibitor == null) {
                        return;
                    }

                    final String message = String.format(HomeActivity.this.getString(R.string.beacon_message_for_exhibitor), exibitor.getDescrizione(), exibitor.getCodicePadiglione(), exibitor.getCodiceStand());

                    // keep the beacon information in the preferences
                    CommonMethods.writeToDefaults(HomeActivity.this, "new_exibitor_found", id_espositore);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    Notification notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .build();

                    Intent notificationIntent = new Intent(context, HomeActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notificationManager.notify(1, notification);
                }

                /**
                 * for exibitorDetailsFragment
                 */
                final String viewbag = intent.getStringExtra("viewbag");
                if (viewbag != null) {
                    // Saved even when there is no exhibitor id, but onResume uses it only together
                    // with new_exibitor_found.
                    CommonMethods.writeToDefaults(HomeActivity.this, "new_exibitor_found_viewbag", viewbag);
                }
            }
        }
    };



    /**
     * Shows a dialog for a stored exhibitor, using the viewbag wording when a viewbag is given;
     * Yes reloads the exhibitor by id and opens ExhibitorDetailsFragment. The beacon receiver is
     * unregistered while the dialog is up, and both buttons register it again. An id with no
     * stored row returns before any dialog or preference change.
     */
    private void showExibitorFromBeacon(final String id_espositore, String viewbag) {

        final Exibitor exibitor = getExhibitor(id_espositore);
        if (exibitor == null) {
            // an exhibitor not stored yet: nothing to offer
            return;
        }
        // Message arguments are the exhibitor's descrizione, codicePadiglione and codiceStand, for
        // both wordings.
        String message = String.format(getString(R.string.beacon_message_for_exhibitor), exibitor.getDescrizione(), exibitor.getCodicePadiglione(), exibitor.getCodiceStand());
        if (viewbag != null) {
            message = String.format(getString(R.string.beacon_message_for_exhibitor_viewbag), exibitor.getDescrizione(), exibitor.getCodicePadiglione(), exibitor.getCodiceStand());
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        CommonMethods.writeToDefaults(HomeActivity.this, "popup", true);

                        Exibitor exibitor = getExhibitor(id_espositore);
                        if (exibitor != null) {
                            ExhibitorDetailsFragment fragmentDetails = new ExhibitorDetailsFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("exibitor", exibitor);
                            fragmentDetails.setArguments(bundle);
                            setContentFragment(fragmentDetails, true);
                        }

                        IntentFilter filter = new IntentFilter("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                        registerReceiver(beaconReceiver, filter);

                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        CommonMethods.writeToDefaults(HomeActivity.this, "popup", true);

                        IntentFilter filter = new IntentFilter("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                        registerReceiver(beaconReceiver, filter);

                        dialog.cancel();
                    }
                }
        );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Both callers reach this point with the receiver registered: onResume registers it just
        // before, and beaconReceiver is running because it is registered.
        unregisterReceiver(beaconReceiver);

        // clear the stored beacon exhibitor so it is not opened again
        CommonMethods.writeToDefaults(HomeActivity.this, "new_exibitor_found", null);
        CommonMethods.writeToDefaults(HomeActivity.this, "new_exibitor_found_viewbag", null);
    }

    /**
     * Reads the cached agenda.json and opens AppointmentDetailsFragment for the meeting whose id
     * equals mId. Nothing happens when the file is missing, fails to parse, or no id matches.
     */
    public void openMatchMakingMeeting(final String mId) {
        File agendaFile = new File(StorageUtils.getCacheDirectory(HomeActivity.this), "/agenda.json");
        if (agendaFile.exists()) {
            Ion.with(this).load("file://" + agendaFile.getAbsolutePath())
                    .as(new TypeToken<MatchMakingResponse>() {})
                    .setCallback(new FutureCallback<MatchMakingResponse>() {
                        @Override
                        public void onCompleted(Exception e, MatchMakingResponse result) {
                            if (CommonMethods.checkException(HomeActivity.this, e)) {
                                if (result != null) {
                                    it.dortevio.mobile.lamiera.models.matchmaking.Res res = result.getRes();
                                    if (res != null) {
                                        it.dortevio.mobile.lamiera.models.matchmaking.Header header = res.getHeader();
                                        if (header != null) {
                                            it.dortevio.mobile.lamiera.models.matchmaking.Response response = header.getResponse();
                                            if (response != null) {
                                                List<Meeting> meetings = response.getMeetings();
                                                if (meetings != null) {
                                                    if (meetings.size() != 0) {
                                                        for (Meeting meeting : meetings) {
                                                            Bundle bundle = new Bundle();
                                                            // Each scanned meeting's status picks an option: "0"
                                                            // gives 4, "1" gives 2, "2" gives 3, "-2" gives 7,
                                                            // and any other status sets none. It is written to
                                                            // the bundle and to the option preference, so after
                                                            // the loop the preference holds the matching
                                                            // meeting's option when its status is one of these,
                                                            // or else the last value written.
                                                            if (meeting.getStatus().equals("0")) {
                                                                bundle.putInt("option", 4);
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "option", 4);
                                                            } else if (meeting.getStatus().equals("1")) {
                                                                bundle.putInt("option", 2);
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "option", 2);
                                                            } else if (meeting.getStatus().equals("2")) {
                                                                bundle.putInt("option", 3);
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "option", 3);
                                                            } else if (meeting.getStatus().equals("-2")) {
                                                                bundle.putInt("option", 7);
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "option", 7);
                                                            }

                                                            // The comparison is on strings: "" + mId turns a
                                                            // null mId into "null", which matches no real id.
                                                            if (meeting.getId().equals("" + mId)) {

                                                                // hold back event
                                                                CommonMethods.writeToDefaults(HomeActivity.this, "mm_open_meeting_id_back", true);

                                                                bundle.putParcelable("meeting", meeting);
                                                                AppointmentDetailsFragment fragment = new AppointmentDetailsFragment();
                                                                fragment.setArguments(bundle);
                                                                setContentFragment(fragment, true);
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        Log.e("HomeActivity", "There is no appointments");
                                                    }
                                                } else {
                                                    Log.e("HomeActivity", "List<Meeting> is null");
                                                }
                                            } else {
                                                Log.e("HomeActivity", "Response is null");
                                            }
                                        } else {
                                            Log.e("HomeActivity", "Header is null");
                                        }
                                    } else {
                                        Log.e("HomeActivity", "Res is null");
                                    }
                                } else {
                                    Log.e("HomeActivity", "MatchMakingResponse is null");
                                }
                            }
                        }
                    });
        }
    }
}
