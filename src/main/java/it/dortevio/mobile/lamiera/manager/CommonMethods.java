/*
 * Static helpers shared across the app: preference read/write wrappers, view styling (fonts,
 * backgrounds, toolbar colours), keyboard and connectivity checks, device info, Flurry event
 * logging, image downscaling, and two Volley POST builders. The network helpers get the queue from
 * App through getRequestQueue. They read the auth token and colours that other code stored under
 * fixed preference keys with writeToDefaults. cacheContent returns a CacheResponse, and
 * getCacheContent then pulls the timestamp out of it.
 */
package it.dortevio.mobile.lamiera.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.filter.PrematureDataEndException;

import it.dortevio.mobile.lamiera.App;
import it.dortevio.mobile.lamiera.models.cache.CacheResponse;
import it.dortevio.mobile.lamiera.models.cache.FCacheContentTimestamp;
import it.dortevio.mobile.lamiera.models.visit.Visit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonMethods {

    /**
     * Base server address, read once from the "lamiera.url" system property when the class loads,
     * falling back to the literal default when the property is unset.
     */
    public static String URL = System.getProperty("lamiera.url", "http://server.example:8080");
    /**
     * Computed once at class initialisation, so reassigning URL later does not change baseURL;
     * cacheContent posts here, while removeVisit builds its address from URL directly.
     */
    public static String baseURL = URL + "/json";
    public static String flurryKey = "YOUR_FLURRY_API_KEY";
    public static String showExpoCode = "343";
    public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public enum TIPOLOGIA {
        evento,foto,documento,biglietto_visita,nota,espositore
    };

    public static final boolean VERSION1_1 = false;
    public static final boolean VERSION1_2 = true;
    public static final boolean VERSION1_3 = false;

    public static final boolean BEACON = true;

    public static final String DATABASE_PATH = "/data/data/it.dortevio.mobile.lamiera/databases/";
    public static final String DATABASE_NAME = "micamvents.sqlite";
    public static final String DATABASE_NAME2 = "micamfavorite.sqlite";
    public static final String ACTION = "it.dortevio.mobile.lamiera.A_CUSTOM_INTENT";
    public static final String MAP_ACTION = "it.dortevio.mobile.lamiera.MAP_DOWNLOADED";
    public static final int DATABASE_VERSION = 2;
    public static final String CONTENT_AUTHORITY = "it.dortevio.mobile.lamiera";

    public static final boolean DB_DL = true;
    public static final String DB_TIMESTAMP = "1502055575000";

    /**
     * Returns null both when context is null and when the key has never been written, so callers
     * such as toolbarBackground treat null as "use the default".
     */
    public static String getStringFromDefaults(Context context, String key) {
        String content = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                content = prefs.getString(key, null);
            }
        }
        return content;
    }

    /**
     * A missing key and a stored false both come back as false.
     */
    public static boolean getBooleanFromDefaults(Context context, String key) {
        boolean flag = false;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            flag = prefs.getBoolean(key, false);
        }
        return flag;
    }

    /**
     * -1 is the "absent" value, so a stored -1 cannot be told apart from a missing key.
     */
    public static int getIntFromDefaults(Context context, String key) {
        int value= -1;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getInt(key, -1);
        }
        return value;
    }

    /**
     * All three overloads do nothing when context is null and use commit(), which writes to disk
     * synchronously on the calling thread before returning.
     */
    public static void writeToDefaults(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static void writeToDefaults(Context context, String key, boolean flag) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, flag);
            editor.commit();
        }
    }

    public static void writeToDefaults(Context context, String key, String content) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, content);
            editor.commit();
        }
    }

    /**
     * Walks the view tree depth-first: every ViewGroup recurses into its children, and every
     * TextView leaf (including subclasses such as Button) gets a typeface loaded from the app
     * assets; other leaves are left alone.
     */
    public static void applyCustomFont1(final Context context, final View v){
        if ( v instanceof ViewGroup ) {
            ViewGroup vg = ( ViewGroup ) v;
            for ( int i = 0; i < vg.getChildCount(); i++ )
                applyCustomFont1( context, vg.getChildAt( i ) );
        } else if ( v instanceof TextView ) {

            TextView tv = ((TextView) v);
            Typeface tf = tv.getTypeface();

            if (tf != null) {
                // Only a style exactly equal to BOLD maps to bold.ttf; BOLD_ITALIC (3) or ITALIC
                // fall through to normal.ttf, as does a TextView with no typeface.
                if( tf.getStyle() == Typeface.BOLD ) {
                    tf = Typeface.createFromAsset(context.getAssets(), "bold.ttf");
                } else {
                    tf = Typeface.createFromAsset(context.getAssets(), "normal.ttf");
                }
                tv.setTypeface(tf);
            }
            else {
                tf = Typeface.createFromAsset( context.getAssets(), "normal.ttf" );
                tv.setTypeface(tf);
            }
        }
    }

    /**
     * Non-TextView views are ignored; a new Typeface is created from assets on each call.
     */
    public static void setFont(Context context, View view){

        if(view instanceof TextView){
            TextView tv = (TextView) view;

            Typeface tf = Typeface.createFromAsset(context.getAssets(), "game.ttf");

            tv.setTypeface(tf);
        }

    }

    /**
     * A null view is a no-op. Each type branch applies the same resource the same way, and only
     * the ImageView branch first detaches the old background's callback.
     */
    public static void setBackground(Context context, View view, int resource){

        int sdk = Build.VERSION.SDK_INT;

        if(view != null) {
            if (view instanceof ImageView) {
                ImageView imgView = (ImageView) view;

                //stacca il drawable di sfondo precedente dalla view
                Drawable bitmapDrawable = imgView.getBackground();
                if (bitmapDrawable != null) {
                    bitmapDrawable.setCallback(null);
                }

                // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // setBackgroundResource instead.
                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    imgView.setBackgroundResource(resource);
                } else {
                    imgView.setBackground(ContextCompat.getDrawable(context, resource));
                }

            } else if (view instanceof Button) {
                Button btn = (Button) view;

                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    btn.setBackgroundResource(resource);
                } else {
                    btn.setBackground(ContextCompat.getDrawable(context, resource));
                }

            }else if (view instanceof RelativeLayout) {
                RelativeLayout layout = (RelativeLayout) view;

                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackgroundResource(resource);
                } else {
                    layout.setBackground(ContextCompat.getDrawable(context, resource));
                }

            }else if (view instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) view;

                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackgroundResource(resource);
                } else {
                    layout.setBackground(ContextCompat.getDrawable(context, resource));
                }

            }else if (view instanceof ImageButton) {
                ImageButton btn = (ImageButton) view;

                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    btn.setBackgroundResource(resource);
                } else {
                    btn.setBackground(ContextCompat.getDrawable(context, resource));
                }

            }
            else {
                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundResource(resource);
                } else {
                    view.setBackground(ContextCompat.getDrawable(context, resource));
                }

            }
        }
    }

    /**
     * Colours are stored as strings that Color.parseColor must accept, e.g. "#1A2B3C"; an
     * unparsable value throws IllegalArgumentException. Absent keys give a white toolbar and black
     * title.
     */
    public static void toolbarBackground(Context context, Toolbar toolbar, TextView header_title) {

        String _color = getStringFromDefaults(context, "header_background");

        if(_color != null)
            toolbar.setBackgroundColor(Color.parseColor(_color));
        else toolbar.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        _color = getStringFromDefaults(context, "header_text");

        if(_color != null)
            header_title.setTextColor(Color.parseColor(_color));
        else header_title.setTextColor(ContextCompat.getColor(context, android.R.color.black));

    }

    /**
     * Hides the keyboard only when the input method is currently accepting text and v is non-null,
     * using v's window token; otherwise nothing happens.
     */
    public static void closeKeyBoard(Context context, View v) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {

            if(v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyboard(Context context, View v) {

        try{

            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // SHOW_FORCED keeps the keyboard up until explicitly hidden; any exception, such as a
            // null context, is only printed.
            mgr.showSoftInput(v,InputMethodManager.SHOW_FORCED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The Volley queue that App keeps for all requests. */
    public static RequestQueue getRequestQueue(Context context){
        // Requires the application object to be App; any other Application class makes this cast
        // throw ClassCastException.
        return ((App) context.getApplicationContext()).getRequestQueue();
    }

    /**
     * True as soon as any network reported by getAllNetworkInfo is CONNECTED; false when the
     * service or the array is missing.
     */
    public static boolean isConnectingToInternet(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Returns true only for a null exception; every non-null exception is logged under a tag
     * picked by its type and yields false.
     */
    public static boolean checkException(Context context, Exception e){
        boolean response = true;
        if (e != null) {
            if (e instanceof UnknownHostException) {
                Log.e("UnknownHostException", "Internet connection does not seem to be available");
                response = false;
            } else if (e instanceof TimeoutException) {
                Log.e("TimeoutException", "" + e.toString());
                response = false;
            } else{
                Log.e("checkException", "Something wrong:"+ e.toString());
                response = false;
            }
        }

        return response;
    }

    /**
     * Same result as the Context overload (true only for null), but PrematureDataEndException
     * shows a long toast when activity is non-null and is logged otherwise.
     */
    public static boolean checkException(Activity activity, Exception e){
        boolean response = false;
        if(e != null) {
            if (e instanceof PrematureDataEndException) {
                if (activity != null) {
                    Toast.makeText(activity, "Data download failed", Toast.LENGTH_LONG).show();
                }else Log.e("PrematureDataEndExcp", ""+e.toString());
            } else if (e instanceof UnknownHostException) {
                Log.e("UnknownHostException", "Internet connection does not seem to be available");
            } else if (e instanceof TimeoutException) {
                Log.e("TimeoutException", "" + e.toString());
            } else{
                Log.e("checkException", "Something wrong:"+ e.toString());
            }
            response = false;
        }
        else response = true;

        return response;
    }

    /**
     * Checks the display name of the default locale's language: any language whose name does not
     * contain "English" (e.g. "Italiano" or "Deutsch") returns true; context is not used.
     */
    public static boolean isItalian(Context context){

        return !Locale.getDefault().getDisplayLanguage().contains("English");
    }

    /**
     * The missing-permission lint check is suppressed, so the caller must already hold the
     * phone-state permission; without it the platform throws SecurityException.
     */
    public static String getDeviceId(Context context){
        TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        @SuppressLint("MissingPermission") String deviceId = mTelephony.getDeviceId();

        return deviceId;
    }

    /**
     * Instance method, unlike the rest; returns "" when the package lookup fails.
     */
    public String appVersion(Context context){

        String result = "";

        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e){

        }

        return result;

    }

    public static String osVersion() {

        return Build.VERSION.RELEASE;
    }

    /**
     * Joins manufacturer and model with a hyphen, e.g. "Maker-Model".
     */
    public static String deviceModel(){

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer + "-" + model;
    }

    /**
     * Sends one event with a single-entry parameter map param1 → param2; String.valueOf turns a
     * null param2 into the text "null".
     */
    public static void flurry(String title, String param1, String param2){

        Map<String, String> articleParams = new HashMap<>();

        articleParams.put(param1, String.valueOf(param2));

        FlurryAgent.onEvent(title, articleParams);

    }

    /**
     * Scale relative to the 160 dpi baseline, e.g. a 480 dpi screen gives 3.0, so dpToPx(context,
     * 16) returns 48.0.
     */
    public static float getScale(Context context){

        return context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    public static float dpToPx(Context context, float dp){
        return dp * getScale(context);
    }

    /**
     * timestamp must be a decimal string of seconds; a null or non-numeric value makes
     * Long.parseLong throw NumberFormatException. The output uses the default locale and time
     * zone.
     */
    public static String timestampToDate(String timestamp, String formato){
        String formattedDate = "0";

        long lngDate = Long.parseLong(timestamp);

        // Seconds to milliseconds, e.g. "60" becomes 60000 ms after the epoch.
        Timestamp ts = new Timestamp(lngDate * 1000L);
        Date date = new Date(ts.getTime());
        SimpleDateFormat dateformat = new SimpleDateFormat(formato, Locale.getDefault());
        formattedDate = dateformat.format(date).toString();

        return formattedDate;
    }

    /**
     * Asks the server to delete one visit by id, but only when some network is connected and an
     * auth token is stored; otherwise it returns silently.
     */
    public static void removeVisit(final Activity activity, final int id){

        if (isConnectingToInternet(activity)){

            System.out.println("removeVisit");

            // Token stored elsewhere under "authctoken"; without it no request is built.
            final String authToken = CommonMethods.getStringFromDefaults(activity,"authctoken");
            if(authToken != null) {

                JsonObject removeRequest = null;
                JSONObject removeRequestJSON = null;

                JsonObject idItem = new JsonObject();
                JSONObject idItemJSON = new JSONObject();
                idItem.addProperty("id", id);
                try {
                    idItemJSON.put("id", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonArray idList = new JsonArray();
                JSONArray idListJSON = new JSONArray();
                idList.add(idItem);
                idListJSON.put(idItemJSON);

                removeRequest = new JsonObject();
                removeRequestJSON = new JSONObject();
                removeRequest.add("idlisttoremove", idList);

                try {
                    removeRequestJSON.put("idlisttoremove", idListJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sent body is {"idlisttoremove":[{"id":<id>}]}, built from the org.json objects.
                final String mRequestBody = removeRequestJSON.toString();

                RequestQueue requestQueue = getRequestQueue(activity);

                GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, URL + "/private/visit/remove", Visit.class, new Response.Listener<List<Visit>>() {

                    @Override
                    public void onResponse(List<Visit> visits) {
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String,String> params = new HashMap<>();
                        params.put("Cache-Control", "nocache");
                        params.put("Content-Type", "application/json");
                        params.put("Accept", "application/json");
                        params.put("WWW-Authenticate", "Token");
                        // Whitespace and all double quotes are stripped, so a stored "\"abc\" "
                        // becomes "Token abc".
                        params.put("Authorization","Token " + authToken.trim().replace("\"", ""));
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

                // Fire-and-forget: the success listener ignores the result and errors are only
                // printed, so callers get no feedback.
                requestQueue.add(jsonObjectRequest);

            }

        }
    }

    /**
     * Returns the path of a downscaled copy of the image, or the original path when no scaling is
     * needed or anything fails. Decoding already uses FIT with the desired bounds, and a second
     * scaling pass runs only if the decoded size still exceeds them.
     */
    public static String decodeFile(Context activity, String path,int DESIREDWIDTH, int DESIREDHEIGHT, String name){

        String strMyImagePath = null;
        Bitmap scaledBitmap = null;

        try
        {
            // Part 1: Decode image
            Bitmap unscaledBitmap = ScalingUtilities.decodeFile(path, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);

            // Example: with 800x600 bounds, a decoded 800x600 bitmap is recycled and the original
            // path returned; an 801-wide one is scaled down and written to the cache.
            if (!(unscaledBitmap.getWidth() <= DESIREDWIDTH && unscaledBitmap.getHeight() <= DESIREDHEIGHT))
            {
                // Part 2: Scale image
                scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, DESIREDWIDTH, DESIREDHEIGHT, ScalingUtilities.ScalingLogic.FIT);
            }
            else
            {
                unscaledBitmap.recycle();
                return path;
            }

            // Store to tmp file
            File f = new File(StorageUtils.getCacheDirectory(activity), "/"+name+".png");
            strMyImagePath = f.getAbsolutePath();
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(f);

                // Write the image to a file
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.flush();
                fos.close();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                strMyImagePath = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                strMyImagePath = null;
            }

            scaledBitmap.recycle();

        }
        catch (Throwable e)
        {

        }

        // Null here means decoding threw, or the file write failed and the inner catch cleared it,
        // so the caller still gets a usable path.
        if (strMyImagePath == null)
        {
            return path;
        }

        return strMyImagePath;

    }

    /**
     * Null-safe walk down res → header → body; returns null if the response or any level is
     * missing.
     */
    public static FCacheContentTimestamp getCacheContent(CacheResponse result) {
        if (result != null && result.getRes() != null && result.getRes().getHeader() != null
                && result.getRes().getHeader().getBody() != null) {
            return result.getRes().getHeader().getBody().getFCacheContentTimestamp();
        }
        return null;
    }

    // CACHE getCacheContentTimestamp for one cache_content_key
    public static void cacheContent(Context context, String key, Response.Listener<CacheResponse> listener) {
        // Body shape:
        // {"req":{"dom":"FVME","app":"fieraVME","srv":"CACHE","op":"getCacheContentTimestamp","header":{"showExpoCode":…,"cache_content_key":key}}}.
        JSONObject jsonBody = new JSONObject();
        JSONObject jsonHeader = new JSONObject();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonBody.put("dom", "FVME");
            jsonBody.put("app", "fieraVME");
            jsonBody.put("srv", "CACHE");
            jsonBody.put("op", "getCacheContentTimestamp");
            jsonHeader.put("showExpoCode", CommonMethods.showExpoCode);
            jsonHeader.put("cache_content_key", key);
            jsonBody.put("header", jsonHeader);
            jsonRequest.put("req", jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = jsonRequest.toString();

        // The caller's listener gets the parsed CacheResponse, usually passed to getCacheContent;
        // errors are only printed, so the listener is never called on failure.
        GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, CacheResponse.class, listener,
                new Response.ErrorListener() {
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
                    return mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        // Queued on the shared App queue; Volley delivers the listener on the main thread.
        getRequestQueue(context).add(jsonObjectRequest);
    }
}
