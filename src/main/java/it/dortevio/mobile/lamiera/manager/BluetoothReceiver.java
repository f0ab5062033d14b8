/*
 * Receives beacon broadcasts and turns each sighting into a server lookup whose answer is passed
 * on as app broadcasts. On boot completion it calls BeaconService.onBootCompleted, and it passes
 * every other intent to BeaconReceiver, whose onFoundBeacon callback is overridden here. For a
 * sighting with positive distance, it builds a Beacon and sends a detectBeacon JSON POST through
 * Volley to CommonMethods.baseURL. The reply's actions become broadcasts carrying event or
 * exhibitor ids, and the ids and a popup flag are written to defaults through CommonMethods.
 */
package it.dortevio.mobile.lamiera.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;
import com.m039.beacon.keeper.content.BeaconEntity;
import com.m039.beacon.keeper.receiver.BeaconReceiver;
import com.m039.beacon.keeper.service.BeaconService;

import it.dortevio.mobile.lamiera.models.beacon.Action;
import it.dortevio.mobile.lamiera.models.beacon.Beacon;
import it.dortevio.mobile.lamiera.models.beacon.BeaconResponse;
import it.dortevio.mobile.lamiera.models.beacon.Body;
import it.dortevio.mobile.lamiera.models.beacon.Header;
import it.dortevio.mobile.lamiera.models.beacon.Res;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothReceiver extends BeaconReceiver {

    /**
     * Set on every onReceive call; onFoundBeacon uses this field rather than its own context
     * parameter, so requests run with the context of the latest onReceive.
     */
    Context con;
    /**
     * Replaced on every sighting. The response listener uses detectBeacon's final parameter, not
     * this field, so a later sighting does not change the beacon id sent for a request already in
     * flight.
     */
    Beacon beacon;

    @Override
    public void onReceive(Context context, Intent intent) {
        con = context;
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            BeaconService.onBootCompleted(context);
            Log.d("BluetoothReceiver", "onBootCompleted");
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    protected void onFoundBeacon(Context context, BeaconEntity beaconEntity) {

        beacon = new Beacon();

        // String concatenation turns major and minor into text. The uuid is upper-cased with the
        // device's default locale, so the value sent to the server follows that locale.
        beacon.setMajor(""+beaconEntity.getMajor());
        beacon.setMinor(""+beaconEntity.getMinor());
        beacon.setUuid(""+beaconEntity.getUuid().toUpperCase(Locale.getDefault()));

        // Sightings with distance zero or below send no request.
        if (beaconEntity.getDistance() > 0)
        {
            System.err.println(beacon.toString());
            Log.e("BluetoothReceiver","[XXX] " +beacon.toString());
            Log.e("BluetoothReceiver", "[XXX] 1 popup not ON: beacon id: " +beacon.getId());
            // The uuid, major and minor passed here are the strings just stored in the Beacon, so
            // the request and the later broadcasts use the same values.
            detectBeacon(con, beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), ""+beaconEntity.getDistance(), beacon);
        }
    }

    /**
     * Builds the body {"req": {"dom", "app", "srv", "op", "header": {identity, uuid, major, minor,
     * distance}}} with every value as a string. Prefixing with "" turns a null value into the text
     * "null", and identity is read from defaults.
     */
    private void detectBeacon(final Context ctx, String uuid, String major, String minor,
                              String distance, final Beacon beacon) {

        Log.e("BluetoothReceiver", "[XXX] 3 detectBeacon calling...");

        JsonObject req = new JsonObject();
        JSONObject reqJSON = new JSONObject();
        // Any JSONException is only printed, and building continues with whatever keys were
        // already added.
        try {
            reqJSON.put("dom", "FVME");
            reqJSON.put("app", "fieraVME");
            reqJSON.put("srv", "BEACONS");
            reqJSON.put("op", "detectBeacon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject header = new JSONObject();

        try {
            header.put("identity", ""+ CommonMethods.getStringFromDefaults(ctx, "identity"));
            header.put("uuid", ""+uuid );
            header.put("major", ""+major );
            header.put("minor", ""+minor);
            header.put("distance", ""+distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reqJSON.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObject root = new JsonObject();
        JSONObject rootJSON = new JSONObject();
        root.add("req", req);
        try {
            rootJSON.put("req", reqJSON);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The logged Gson root holds the req object, which stays empty; the body actually sent is
        // built from rootJSON.
        Log.e("BluetoothReceiver","[XXX] 3.1 detect beacon: "+root.toString());
        // Declared final so that the anonymous getBody override can read it.
        final String mRequestBody = rootJSON.toString();

        RequestQueue requestQueue = CommonMethods.getRequestQueue(ctx);

        // The reply is parsed into a BeaconResponse before onResponse runs.
        GsonRequest jsonObjectRequest = new GsonRequest<BeaconResponse>(Request.Method.POST, CommonMethods.baseURL, BeaconResponse.class,
                new com.android.volley.Response.Listener<BeaconResponse>() {
                    @Override
                    public void onResponse(BeaconResponse response) {

                        // Each level from res down to body is checked for null, and a missing
                        // level ends handling without any broadcast.
                        if (response!= null){

                            Res res = response.getRes();
                            if (res!= null){

                                Header header = res.getHeader();
                                if (header!= null){

                                    Body body = header.getBody();
                                    if (body!= null){

                                        List<Action> actions = body.getActions();
                                        Log.e("BluetoothReceiver", "[XXX] 3.2 detect beacon: actions size: "+actions.size());

                                        // One non-null action can send up to two broadcasts: one
                                        // for an event id and one for an exhibitor id. The two
                                        // exhibitor branches exclude each other through the
                                        // viewbag test. An action with both ids therefore leaves
                                        // popup false, because the exhibitor branch runs last.
                                        for (Action action: actions)
                                        {
                                            if (action!= null){

                                                Log.e("BluetoothReceiver","[XXX] 3.3");
                                                Log.e("BluetoothReceiver", "[XXX] 3.3 detect beacon: actions: "+action.getAction()+"\n"
                                                        +action.getIdEvento() +"\n" +action.getViewbag());
                                                Log.e("BluetoothReceiver","[XXX] 3.3");


                                                if(action.getIdEvento()!=null)
                                                {
                                                    // popup is set true before broadcasting, so the
                                                    // foreground dialog shows once for this sighting;
                                                    // the event id is saved after sendBroadcast returns.
                                                    CommonMethods.writeToDefaults(ctx, "popup", true);
                                                    Log.e("BluetoothReceiver", " detect beacon calling broadcast: event id "+action.getIdEvento());
                                                    // The intent names only an action string and no
                                                    // component, so any receiver registered for that
                                                    // action gets it. A null beacon id is sent as the
                                                    // text "null".
                                                    Intent intent =new Intent();
                                                    intent.putExtra("id_evento",action.getIdEvento() );
                                                    intent.putExtra("id_beacon",""+beacon.getId() );
                                                    intent.setAction("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                                                    ctx.sendBroadcast(intent);
                                                    CommonMethods.writeToDefaults(ctx, "id_evento", action.getIdEvento());
                                                }

                                                // An exhibitor without a viewbag clears popup and
                                                // broadcasts with no viewbag extra.
                                                if(action.getIdEspositore()!=null && action.getViewbag()==null)
                                                {
                                                    CommonMethods.writeToDefaults(ctx, "popup", false);
                                                    Log.e("BluetoothReceiver", " detect beacon calling broadcast: exibitor id "+action.getIdEspositore());
                                                    Intent intent =new Intent();
                                                    intent.putExtra("id_espositore",action.getIdEspositore() );
                                                    intent.putExtra("id_beacon",""+beacon.getId() );
                                                    intent.setAction("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                                                    ctx.sendBroadcast(intent);

                                                    // Each later action overwrites the stored id, so the
                                                    // last exhibitor in the list is the one kept.
                                                    CommonMethods.writeToDefaults(ctx, "id_espositore", action.getIdEspositore());
                                                }
                                                // An exhibitor with a viewbag adds it to the
                                                // broadcast as a string, next to the exhibitor and
                                                // beacon ids.
                                                if(action.getIdEspositore()!=null && action.getViewbag()!=null)
                                                {
                                                    CommonMethods.writeToDefaults(ctx, "popup", false);
                                                    Log.e("BluetoothReceiver", " detect beacon calling broadcast: exibitor id "+action.getIdEspositore());
                                                    Intent intent =new Intent();
                                                    intent.putExtra("id_espositore",action.getIdEspositore() );
                                                    intent.putExtra("id_beacon",""+beacon.getId() );
                                                    intent.putExtra("viewbag",""+action.getViewbag() );
                                                    intent.setAction("it.dortevio.mobile.lamiera.A_CUSTOM_INTENT");
                                                    ctx.sendBroadcast(intent);
                                                    CommonMethods.writeToDefaults(ctx, "id_espositore", action.getIdEspositore());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only printed; nothing is broadcast or stored.
                error.printStackTrace();
            }
        })
        {
            @Override
            public String getBodyContentType() {
                // Declaring JSON in UTF-8 matches the bytes that getBody produces.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is encoded as UTF-8. Java requires every platform to support UTF-8,
                    // so the catch branch is not expected to run.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }
        };

        // The request runs asynchronously, and this method returns before any reply arrives.
        requestQueue.add(jsonObjectRequest);
    }

}
