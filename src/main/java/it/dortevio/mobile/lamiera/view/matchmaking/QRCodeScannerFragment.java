/*
 * Runs a camera barcode scanner inside a fragment and routes each scanned code by the "process"
 * argument. A value of 1 looks the code up as a ticket holder through a checkUser request. A value
 * of 2 confirms an existing meeting through setAgenda after a yes/no dialog, and 3 records an
 * extra appointment with a typed note through setAgenda. Codes for 2 and 3 are first screened by
 * isCodeValid against comma-separated lists in the shared defaults. CHECK_USER saves the scanned
 * code as "qr_code", which SET_AGENDA and extraNote later send as CodBuyer; offline, paths 2 and 3
 * store the meeting with DatabaseManager instead of posting it.
 */
package it.dortevio.mobile.lamiera.view.matchmaking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.matchmaking.user.CheckUser;
import it.dortevio.mobile.lamiera.models.matchmaking.user.Header;
import it.dortevio.mobile.lamiera.models.matchmaking.user.Infouser;
import it.dortevio.mobile.lamiera.models.matchmaking.user.Res;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives decoded codes from ZBarScannerView through handleResult, because onResume registers
 * this fragment as the view's result handler.
 */
public class QRCodeScannerFragment extends BaseFragment implements ZBarScannerView.ResultHandler {

    /**
     * Note dialog opened by extraNote; it is kept as a field so the setAgenda response listener
     * can cancel whichever dialog is current when the reply arrives.
     */
    Dialog dialog;
    /**
     * Progress toast for the network calls; it is created in onActivityCreated, so every request
     * method depends on that having run first.
     */
    private LoadToast loadToast;
    /**
     * Created in onActivityCreated and added to the layout's rootView; onResume and onPause call
     * it without a null check, relying on that order of lifecycle calls.
     */
    public ZBarScannerView mScannerView;
    /**
     * Copied from the "option" argument and forwarded unchanged to AppointmentDetailsFragment
     * after a confirmed meeting. It stays -1 when there are no arguments and becomes 0 when
     * arguments exist without an "option" key, since Bundle.getInt defaults to 0.
     */
    private int option = -1;

    /**
     * Empty public constructor; inputs arrive through setArguments instead: "process", "option",
     * "meeting" and "exibitor".
     */
    public QRCodeScannerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout must contain a LinearLayout with id rootView, which
        // onActivityCreated fills with the scanner view.
        return inflater.inflate(R.layout.fragment_qrcode_scanner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance and its fields across activity re-creation; onActivityCreated still
        // runs again and rebuilds loadToast and the scanner view. The addIgnoredView call that
        // follows keeps ResideMenu's swipe handling off the whole fragment view, so dragging over
        // the scanner does not open the menu.
        setRetainInstance(true);

        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(getView());
        // Arguments are optional here; without them option keeps -1, and handleResult later
        // ignores every scan because it needs the same bundle.
        Bundle bundle = getArguments();
        if (bundle != null) {
            option = bundle.getInt("option");
        }

        loadToast = new LoadToast(getActivity());
        loadToast.setText(getString(R.string.Loading));
        loadToast.setTranslationY(100);
        // The toast colour comes from the stored "exhibitor_background" string. Color.parseColor
        // throws IllegalArgumentException for text it cannot parse, so a stored value must be a
        // valid colour string; gray is used only when nothing is stored.
        String exhibitorBackground = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int baseColor = Color.GRAY;
        if (exhibitorBackground != null) {
            baseColor = Color.parseColor(exhibitorBackground);
        }

        loadToast.setTextColor(Color.BLACK).setBackgroundColor(baseColor)
                .setProgressColor(Color.WHITE);


        Log.e(getTag(), "QRCode");

        // Built in code rather than declared in the layout, then appended as the last child of
        // rootView; since this runs on every onActivityCreated, each new fragment view gets its
        // own fresh scanner view.
        mScannerView = new ZBarScannerView(getActivity());
        LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.rootView);
        linearLayout.addView(mScannerView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the custom action bar is rebuilt and mListener is asked to hide
        // its tab each time the fragment becomes visible again.
        initActionBar();
        mListener.hideTab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera is not touched here because onPause has already stopped it; only the view's
        // animation and drawing cache are released.
        if (mScannerView != null) {
            mScannerView.clearAnimation();
            mScannerView.destroyDrawingCache();
            Log.e(getTag(), "onDestroy mScannerView");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // extraNote sets "extra_note_show" to true after an extra appointment is stored; here the
        // flag is only read and logged.
        boolean extranotestatus=CommonMethods.getBooleanFromDefaults(getActivity(), "extra_note_show");
        if(extranotestatus){
            Log.e(getTag(), "go back");
        }
        // Visibility is only logged; the camera starts whether or not the view is shown.
        if(!mScannerView.isShown()){
            Log.e(getTag(), "isShown mScannerView");

        }
            // Setting the handler and starting the camera on every resume is what restarts
            // scanning: handleResult stops the camera after each code, and nothing else in this
            // class starts it again.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            Log.e(getTag(), "onResume mScannerView");

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the fragment leaves the foreground; onResume restarts it.
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Replaces the support action bar's content with the shared actionbar layout, titled
     * MyMatching (blank for process 3), with both side buttons hidden.
     */
    public void initActionBar() {
        android.support.v7.app.ActionBar mActionBar = ((HomeActivity) getActivity()).getSupportActionBar();

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(mCustomView);
        mActionBar.setCustomView(mCustomView);
        // The cast to Toolbar relies on the support action bar placing the custom view directly
        // inside its Toolbar; setContentInsetsAbsolute(0, 0) below then removes the toolbar's
        // start and end insets so the custom view spans its full width.
        Toolbar parent = (Toolbar) mCustomView.getParent();

        TextView textViewTitle = (TextView) mCustomView.findViewById(R.id.textViewTitle);

        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);

        parent.setContentInsetsAbsolute(0, 0);

        textViewTitle.setText(getString(R.string.MyMatching));
        Bundle bundle = getArguments();
        if (bundle != null) {

            // Process 3, the extra appointment from exhibitor details, shows no title; when
            // "process" is missing, getInt returns 0 and the MyMatching title stays.
            if (bundle.getInt("process") == 3) {
                textViewTitle.setText("");
            }
        }

        ImageButton imageButtonLeftMenu = (ImageButton) mCustomView.findViewById(R.id.imageButtonLeft);
        // The menu button is wired to open the left menu, but it is made invisible, and an
        // invisible view receives no clicks, so the listener does not run while it stays hidden.
        imageButtonLeftMenu.setVisibility(View.INVISIBLE);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMethods.closeKeyBoard(getActivity(), v);
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

         ImageButton imageButtonRightMenu = (ImageButton) mCustomView.findViewById(R.id.imageButtonRight);
         CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // The help button is hidden as well and its listener does nothing.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
        imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
    }

    /**
     * Called by ZBarScannerView once per decoded code; the branch taken depends only on the
     * "process" argument.
     */
    @Override
    public void handleResult(Result rawResult) {

        // Stops the camera first so no further results arrive while a dialog or request for this
        // code is pending; scanning resumes only through onResume.
        mScannerView.stopCamera();
        // The same text goes to CHECK_USER, isCodeValid, SET_AGENDA and extraNote; the listener
        // below captures it, which compiles because it is never reassigned.
        String scannedCode=rawResult.getContents().toString();
        // Without arguments, or with a process other than 1, 2 or 3, the code is dropped and the
        // camera stays stopped.
        final Bundle bundle = getArguments();

        if (bundle != null) {

            int process = bundle.getInt("process");

          // Process 1 identifies the ticket holder. It needs a connection; offline it only shows a
          // red multi-line snackbar, and the camera stays off.
          if (process == 1) {
                        if (CommonMethods.isConnectingToInternet(getActivity())) {
                            CHECK_USER(rawResult.getContents());
                        } else {
                            SnackbarManager.show(Snackbar.with(getActivity())
                                    .type(SnackbarType.MULTI_LINE)
                                    .color(Color.RED)
                                    .textColor(getResources().getColor(R.color.color2))
                                    .text(getResources().getString(R.string.Internet_connection_does_not_seem_to_be_available)));
                        }
            }
            else if (process == 2) {
              // Process 2 confirms a scheduled meeting. A code that passes isCodeValid asks for
              // confirmation in a dialog that cannot be cancelled, so the user must choose: Yes
              // posts setAgenda, No goes back a screen.
              if (isCodeValid(rawResult.getContents().toString())) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.Attention)).setMessage(getString(R.string.Confirm_the_appointment_as_performed)).setCancelable(false)
                            .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                  SET_AGENDA(bundle,scannedCode);
                                }
                            }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();

                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    // Rejected codes show the same not-associated message in processes 2 and 3,
                    // and OK then goes back a screen.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.Attention)).setMessage(getString(R.string.This_ticket_isnt_associated_to_a_Buyer_or_Exhibitor_Ask_your_service_personnel_in_Buyer_Lounge))
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getActivity().onBackPressed();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }

            }

            else if(process == 3){
              // Process 3 records an extra appointment: a valid code opens the note dialog, with
              // the "exibitor" parcelable from the arguments supplying the exhibitor's data.
              Log.e(getTag(), "process 3: for extra agenda from exhibitor details: " + scannedCode);

              if (isCodeValid(scannedCode)) {
                  // The analytics event is recorded before the note dialog opens, so it is logged
                  // even if the note is never saved.
                  CommonMethods.flurry("MatchMaking", "mm_set_extra_agenda", "conferma appuntamento extra");

                  // Must be present in the arguments, because extraNote reads the exhibitor's code
                  // and description on its online and offline paths.
                  Exibitor exibitor = bundle.getParcelable("exibitor");
                  extraNote(scannedCode, exibitor);
              } else {
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                  alertDialogBuilder.setTitle(getString(R.string.Attention)).setMessage(getString(R.string.This_ticket_isnt_associated_to_a_Buyer_or_Exhibitor_Ask_your_service_personnel_in_Buyer_Lounge))
                          .setCancelable(false)
                          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                  dialog.cancel();
                                  getActivity().onBackPressed();
                              }
                          });
                  AlertDialog alertDialog = alertDialogBuilder.create();
                  alertDialog.show();

              }
            }
        }
    }

    /**
     * Checks the scanned text against three comma-separated code lists in the shared defaults, in
     * this order: to-be-confirmed, valid, not-valid. The first entry found as a substring of the
     * scan decides: a match in either of the first two lists returns true, and a match in the
     * third returns false. For example, with matchMakingValidCode "AB,CD", the scan "XXCDYY"
     * contains "CD" and returns true. A scan matching both a valid and a not-valid entry therefore
     * returns true; no match, or no stored lists, returns false.
     */
    private boolean isCodeValid(String scannedCode){

        // Never changed, so falling through every list returns false; each true comes from an
        // early return.
        Boolean result = false;

        String matchMakingToBeConfirmedCode = CommonMethods.getStringFromDefaults(getActivity(), "matchMakingToBeConfirmedCode");
        if(matchMakingToBeConfirmedCode != null){
            Log.e("isCodeValid", "matchMakingToBeConfirmedCode found");
            // split(",") keeps surrounding spaces, so an entry stored as " CD" matches only where
            // the scan has that leading space.
            String codes[] = matchMakingToBeConfirmedCode.split(",");
            for (String code : codes) {
                if (scannedCode.toString().contains(code)) {
                    Log.e("isCodeValid", "matchMakingToBeConfirmedCode: true");
                    return true;
                }
            }
        }

        String matchMakingValidCode = CommonMethods.getStringFromDefaults(getActivity(), "matchMakingValidCode");
        if(matchMakingValidCode != null){
            Log.e("isCodeValid", "matchMakingValidCode found");
            String codes[] = matchMakingValidCode.split(",");
            for (String code : codes) {
                if (scannedCode.toString().contains(code)) {
                    Log.e("isCodeValid", "matchMakingValidCode: true");
                    return true;
                }
            }
        }

        String matchMakingNotValidCode = CommonMethods.getStringFromDefaults(getActivity(), "matchMakingNotValidCode");
        if(matchMakingNotValidCode != null){
            Log.e("isCodeValid", "matchMakingNotValidCode found");
            String codes[] = matchMakingNotValidCode.split(",");
            for (String code : codes) {
                if (scannedCode.toString().contains(code)) {
                    Log.e("isCodeValid", "matchMakingNotValidCode: false");
                    return false;
                }
            }
        }

        return result;
    }



    /**
     * Confirms the meeting passed as "meeting" as performed. Online it posts setAgenda with
     * FlagAppuntamentoExtra "0" and the scanned code as CodEspositore, then routes on the reply's
     * status. Offline it stores the meeting with the scanned code as buyer code and extra 0, then
     * shows AppointmentFragment. The meeting must be in the bundle, since both paths dereference
     * it.
     */
    private void SET_AGENDA(Bundle bundle, final String scannedCode) {

        final  Meeting meeting = bundle.getParcelable("meeting");
        if (CommonMethods.isConnectingToInternet(getActivity())) {
            // Shown before the request is built; the response and error listeners resolve it with
            // success or error.
            loadToast.show();
            Log.e(getTag(), "internet connection ok. sending to backend");
        // Every field is put into both a Gson tree (req/header) and an org.json tree
        // (reqJson/headerJson), kept in step line by line.
        JsonObject req = new JsonObject();
        JSONObject reqJson = new JSONObject();
        req.addProperty("dom", "FVME");
        try {
            reqJson.put("dom", "FVME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("app", "fieraVME");
        try {
            reqJson.put("app", "fieraVME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("srv", "MATCHMAKING");
        try {
            reqJson.put("srv", "MATCHMAKING");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("op", "setAgenda");
        try {
            reqJson.put("op", "setAgenda");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObject header = new JsonObject();
        JSONObject headerJson = new JSONObject();
        // On this path Status is fixed at "1", and CodiceEspositoreExpoPage and CheckCode are
        // empty; the exhibitor side travels in CodEspositore further down.
        header.addProperty("CodExpopage", CommonMethods.showExpoCode);
        header.addProperty("Status", "1");
        header.addProperty("CodiceEspositoreExpoPage", "");
        if (meeting.getNote() != null) {
            header.addProperty("Note", meeting.getNote());
        } else {
            header.addProperty("Note", "");
        }
        // Concatenating with "" turns the id into text, so idMeeting is always sent as a JSON
        // string.
        header.addProperty("idMeeting", "" + meeting.getId());
        header.addProperty("CheckCode","");
        // "qr_code" is written by CHECK_USER after a successful lookup, so process 1 is expected
        // to have run before this sends CodBuyer.
        header.addProperty("CodBuyer", CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));
        try {
            headerJson.put("CodExpopage", CommonMethods.showExpoCode);
            headerJson.put("Status", "1");
            headerJson.put("CodiceEspositoreExpoPage", "");
            if (meeting.getNote() != null) {
                headerJson.put("Note", meeting.getNote());
            } else {
                headerJson.put("Note", "");
            }
            headerJson.put("idMeeting", "" + meeting.getId());
            headerJson.put("CheckCode","");
            headerJson.put("CodBuyer", CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff. DateFormat.parse(String) stops
        // where the shorter pattern ends, so the fractional seconds are dropped, and formatting
        // then yields dd/MM/yyyy HH:mm:ss; for example, a time part of 14:05:09.123 is sent as
        // 14:05:09 after the day, month and year. On ParseException the Timestamp field is left
        // out of both headers.
        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        java.sql.Timestamp timestamp = new java.sql.Timestamp(now.getTime());
        SimpleDateFormat sdf_us1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat sdf_us = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        try {
            Date date = sdf_us1.parse(timestamp.toString());
            header.addProperty("Timestamp", "" + sdf_us.format(date).toString());
            try {
                headerJson.put("Timestamp", "" + sdf_us.format(date).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // extraNote sends the same op with "1" here; this flag is what tells the two kinds of
        // setAgenda request apart.
        header.addProperty("FlagAppuntamentoExtra", "0");
        header.addProperty("CodEspositore", scannedCode);

        req.add("header", header);
            try {
                headerJson.put("FlagAppuntamentoExtra", "0");
                headerJson.put("CodEspositore", scannedCode);
                reqJson.put("header", headerJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObject jsonObject = new JsonObject();
            JSONObject bodyJson = new JSONObject();
            jsonObject.add("req", req);
            try {
                bodyJson.put("req", reqJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only this org.json tree is serialized into the request body. A field has to be put
            // into reqJson/headerJson to reach the server.
            final String mRequestBody = bodyJson.toString();


            RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
            // The listener's type matches the class passed in, a raw Gson JsonObject here, which
            // onResponse reads field by field.
            GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, JsonObject.class,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject jsonObject) {
                            if (jsonObject != null) {
                                loadToast.success();
                                // Walks res, then header, then response. A missing level, or a
                                // response without status, ends handling after the success toast
                                // without changing screens.
                                JsonObject res = jsonObject.getAsJsonObject("res");
                                JsonObject header = res == null ? null : res.getAsJsonObject("header");
                                if (header != null) {
                                    JsonObject response = header.getAsJsonObject("response");
                                    if (response != null && response.has("status")) {
                                        JsonElement status = response.get("status");
                                        // status.toString() is the element's JSON text, so a
                                        // numeric -1 matches "-1", while a string "-1" prints with
                                        // quotes and falls to the last branch.
                                        if(status.toString().equals("-1")){
                                            // On status -1 the meeting is stored locally with
                                            // status "-1" and the appointment list is shown again;
                                            // the log text marks it as a meeting the server does
                                            // not know.
                                            meeting.setStatus("-1");
                                            if (DatabaseManager.getInstance().addMeeting(meeting) > 0) {
                                                Log.e(getTag(), "saved locally. because l'appuntamento e' inesistente" + status);
                                            }
                                            mListener.setContentFragment(new AppointmentFragment(), true);
                                        } else if(status.toString().equals("2")){
                                            // On status 2 the meeting is stored with status "2";
                                            // the log text marks it as confirmed with the
                                            // exhibitor not verified.
                                            meeting.setStatus("2");
                                            if (DatabaseManager.getInstance().addMeeting(meeting) > 0) {
                                                Log.e(getTag(), "confermato e espositore non verificato" + status);
                                            }
                                            mListener.setContentFragment(new AppointmentFragment(), true);
                                        }else {
                                            // Any other status opens the meeting's details with
                                            // appointment_confirmed true and option passed
                                            // through; this path does not write the meeting to the
                                            // database.
                                            Log.e(getTag(), "sync to backend: " + status);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("option", option);
                                            bundle.putBoolean("appointment_confirmed", true);
                                            bundle.putParcelable("meeting", meeting);
                                            AppointmentDetailsFragment appointmentDetailsFragment = new AppointmentDetailsFragment();
                                            appointmentDetailsFragment.setArguments(bundle);
                                            mListener.setContentFragment(appointmentDetailsFragment, true);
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
                            loadToast.error();
                            // A network or HTTP error stores the meeting locally for later sync,
                            // as the offline branch does, and returns to the appointment list.
                            meeting.setCodeBuyer(scannedCode);
                            meeting.setExtra(0);
                            DatabaseManager.getInstance().addMeeting(meeting);
                            mListener.setContentFragment(new AppointmentFragment(), true);
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    // Matches getBody, which encodes the JSON text as UTF-8.
                    return "application/json; charset=utf-8";
                }
                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // mRequestBody comes from bodyJson.toString and is not null here. UTF-8 is
                        // a charset every Java platform must provide, so the catch branch is not
                        // expected to run.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");

                        return null;
                    }
                }
            };
            // Volley runs the request in the background and delivers the listeners on the main
            // thread after this method has returned.
            requestQueue.add(jsonObjectRequest);
        }else{
            Log.e(getTag(), "internet connection not ok. saving locally to sync later");
            // Offline, the meeting is saved with the scanned code and extra 0 instead of being
            // posted; the list screen opens whether or not addMeeting reports a stored row (> 0).
            meeting.setCodeBuyer(scannedCode);
            meeting.setExtra(0);
            if (DatabaseManager.getInstance().addMeeting(meeting) > 0) {
                Log.e(getTag(), "saved");
            }else{
                Log.e(getTag(), "not saved");
            }
            mListener.setContentFragment(new AppointmentFragment(), true);
        }


    }

    /**
     * Looks up a scanned ticket with a checkUser request whose header carries only CodExpopage,
     * the code as CodBuyer, and a timestamp. A positive status with user info saves that info if
     * the database holds none yet, stores the code as "qr_code" and opens
     * UserIdentificationFragment. A status of zero or below shows the not-associated dialog and
     * goes back; any missing level of the reply only shows the error toast.
     */
    private void CHECK_USER(String scannedCode) {

        final String qr_code = scannedCode;

        JsonObject req = new JsonObject();
        JSONObject reqJson = new JSONObject();
        req.addProperty("dom", "FVME");
        try {
            reqJson.put("dom", "FVME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("app", "fieraVME");
        try {
            reqJson.put("app", "fieraVME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("srv", "MATCHMAKING");
        try {
            reqJson.put("srv", "MATCHMAKING");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        req.addProperty("op", "checkUser");
        try {
            reqJson.put("op", "checkUser");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObject header = new JsonObject();
        JSONObject headerJson = new JSONObject();
        header.addProperty("CodExpopage", CommonMethods.showExpoCode);
        // Prefixing "" makes a null code serialise as the text "null" rather than being left out.
        header.addProperty("CodBuyer", "" + qr_code);
        try {
            headerJson.put("CodExpopage", CommonMethods.showExpoCode);
            headerJson.put("CodBuyer", "" + qr_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike SET_AGENDA and extraNote, this sends the raw Timestamp.toString text in
        // yyyy-mm-dd hh:mm:ss.fffffffff form, fractional seconds included.
        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        java.sql.Timestamp timestamp = new java.sql.Timestamp(now.getTime());
        header.addProperty("Timestamp", "" + timestamp.toString());
        try {
            headerJson.put("Timestamp", "" + timestamp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(getTag(), "Timestamp: " + timestamp.toString());
        req.add("header", header);

        try {
            reqJson.put("header", headerJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObject jsonObject = new JsonObject();
        JSONObject bodyJson = new JSONObject();
        jsonObject.add("req", req);

        try {
            bodyJson.put("req", reqJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = bodyJson.toString();
        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
        // The reply is parsed into the CheckUser model and then read through its res, header and
        // response getters.
        GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, CheckUser.class,
                new Response.Listener<CheckUser>() {
                    @Override
                    public void onResponse(CheckUser checkUser) {

                        if (checkUser != null) {

                            Res res = checkUser.getRes();
                            if (res != null) {
                                Header header = res.getHeader();
                                if (header != null) {
                                    it.dortevio.mobile.lamiera.models.matchmaking.user.Response response = header.getResponse();
                                    if (response != null) {
                                        int status = response.getStatus();

                                        // Any status above zero counts as found; per the dialog
                                        // text, zero or below means the ticket is tied to no buyer
                                        // or exhibitor.
                                        if (status > 0) {

                                            Infouser infouser = response.getInfouser();
                                            if (infouser != null) {
                                                // Only the first identified user is stored. A later
                                                // scan of a different ticket leaves the saved
                                                // Infouser unchanged, but still overwrites "qr_code"
                                                // and passes its own infouser to the next screen.
                                                if (DatabaseManager.getInstance().getInfouser() == null) {
                                                    DatabaseManager.getInstance().addInfoUser(infouser);
                                                }
                                                loadToast.success();
                                                // This value becomes CodBuyer in every later
                                                // setAgenda request from this fragment.
                                                CommonMethods.writeToDefaults(getActivity(), "qr_code", qr_code);
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("infouser", infouser);
                                                UserIdentificationFragment userIdentificationFragment = new UserIdentificationFragment();
                                                userIdentificationFragment.setArguments(bundle);
                                                // The infouser parcelable is the only argument the
                                                // next screen receives from here.
                                                mListener.setContentFragment(userIdentificationFragment, false);
                                            } else {
                                                Log.e(getTag(), "Infouser is null");
                                                loadToast.error();
                                            }
                                        } else {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                            alertDialogBuilder.setTitle(getString(R.string.Attention)).setMessage(getString(R.string.This_ticket_isnt_associated_to_a_Buyer_or_Exhibitor_Ask_your_service_personnel_in_Buyer_Lounge))
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            getActivity().onBackPressed();
                                                        }
                                                    });
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.show();
                                        }

                                    } else {
                                        Log.e(getTag(), "Response is null");
                                        loadToast.error();
                                    }

                                } else {
                                    Log.e(getTag(), "Header is null");
                                    loadToast.error();
                                }

                            } else {
                                Log.e(getTag(), "Res is null");
                                loadToast.error();
                            }

                        } else {
                            Log.e(getTag(), "CheckUser is null");
                            loadToast.error();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Network and HTTP errors only show the error toast; the camera stays
                        // stopped until the fragment resumes.
                        loadToast.error();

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

    /**
     * Opens a note dialog for an extra appointment with the exhibitor in exibitor. Saving posts
     * setAgenda with FlagAppuntamentoExtra "1", the exhibitor's code as CodiceEspositoreExpoPage,
     * an empty idMeeting and scanned_code as CodEspositore. Offline it stores a new Meeting
     * instead, with scanned_code as the buyer code. On success, either path sets
     * "extra_note_show", goes back and closes the dialog.
     */
    private void extraNote(final String scanned_code, final Exibitor exibitor) {

        // Overwrites any earlier dialog in the field; the listeners read the field when they run,
        // so they act on the most recent dialog.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The activity_note layout must contain editTextNote and buttonSave, which are looked up
        // right after the dialog is shown.
        dialog.setContentView(R.layout.activity_note);
        dialog.show();
        final EditText editTextNote = (EditText) dialog.findViewById(R.id.editTextNote);

        Button buttonSave = (Button) dialog.findViewById(R.id.buttonSave);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonMethods.closeKeyBoard(getActivity(), editTextNote);
                // Read on each tap, so each save sends the note as it stands at that moment; an
                // empty field is sent as empty text.
                final String noteStr = editTextNote.getText().toString();
                // Connectivity is checked on each tap, so the same dialog can post online or save
                // locally depending on when Save is pressed.
                if (CommonMethods.isConnectingToInternet(getActivity())) {
                    loadToast.show();
                    JsonObject req = new JsonObject();
                    JSONObject reqJson = new JSONObject();
                    req.addProperty("dom", "FVME");
                    try {
                        reqJson.put("dom", "FVME");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    req.addProperty("app", "fieraVME");
                    try {
                        reqJson.put("app", "fieraVME");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    req.addProperty("srv", "MATCHMAKING");
                    try {
                        reqJson.put("srv", "MATCHMAKING");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    req.addProperty("op", "setAgenda");
                    try {
                        reqJson.put("op", "setAgenda");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObject header = new JsonObject();
                    JSONObject headerJson = new JSONObject();
                    header.addProperty("CodExpopage", CommonMethods.showExpoCode);
                    header.addProperty("Status", "1");
                    // Unlike SET_AGENDA, the exhibitor's own code fills CodiceEspositoreExpoPage,
                    // and idMeeting is empty because there is no scheduled meeting to refer to.
                    header.addProperty("CodiceEspositoreExpoPage", exibitor.getCodice());

                    if (noteStr != null) {
                        header.addProperty("Note", noteStr);
                        // The note is written to "extra_note" before the request is sent, so it is
                        // kept even if the request then fails.
                        CommonMethods.writeToDefaults(getActivity(), "extra_note", noteStr);
                    } else {
                        header.addProperty("Note", "");
                    }
                    header.addProperty("idMeeting", "");
                    header.addProperty("CheckCode","");
                    header.addProperty("CodBuyer", CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));

                    try {
                        headerJson.put("CodExpopage", CommonMethods.showExpoCode);
                        headerJson.put("Status", "1");
                        headerJson.put("CodiceEspositoreExpoPage", exibitor.getCodice());
                        if (noteStr != null) {
                            headerJson.put("Note", noteStr);
                            CommonMethods.writeToDefaults(getActivity(), "extra_note", noteStr);
                        } else {
                            headerJson.put("Note", "");
                        }
                        headerJson.put("idMeeting", "");
                        headerJson.put("CheckCode","");
                        headerJson.put("CodBuyer", CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Same Timestamp reformatting as in SET_AGENDA, giving dd/MM/yyyy HH:mm:ss
                    // without fractional seconds.
                    Calendar c = Calendar.getInstance();
                    Date now = c.getTime();
                    java.sql.Timestamp timestamp = new java.sql.Timestamp(now.getTime());
                    SimpleDateFormat sdf_us1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DateFormat sdf_us = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    try {
                        Date date = sdf_us1.parse(timestamp.toString());
                        header.addProperty("Timestamp", "" + sdf_us.format(date).toString());
                        try {
                            headerJson.put("Timestamp", "" + sdf_us.format(date).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    header.addProperty("FlagAppuntamentoExtra", "1");
                    header.addProperty("CodEspositore", scanned_code);

                    req.add("header", header);
                    try {
                        headerJson.put("FlagAppuntamentoExtra", "1");
                        headerJson.put("CodEspositore", scanned_code);
                        reqJson.put("header", headerJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObject jsonObject = new JsonObject();
                    JSONObject bodyJson = new JSONObject();
                    jsonObject.add("req", req);
                    try {
                        bodyJson.put("req", reqJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String mRequestBody = bodyJson.toString();
                    RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
                    GsonRequest jsonObjectRequest = new GsonRequest(Request.Method.POST, CommonMethods.baseURL, JsonObject.class,
                            new Response.Listener<JsonObject>() {
                                @Override
                                public void onResponse(JsonObject jsonObject) {
                                    // The user may have left the screen before the reply.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    JsonObject res = jsonObject.getAsJsonObject("res");
                                    JsonObject header = res == null ? null : res.getAsJsonObject("header");
                                    if (header != null) {
                                        JsonObject response = header.getAsJsonObject("response");
                                        if (response != null) {
                                            JsonElement status = response.get("status");
                                            // Same JSON-text comparison as in SET_AGENDA: only a
                                            // numeric status 1 counts as success. Any other value,
                                            // or none, shows the error toast and leaves the note
                                            // dialog open for another try.
                                            if (status != null && status.toString().equals("1")) {
                                                loadToast.success();
                                                Log.e("","BACKEND");
                                                // Set before going back so the flag is stored when
                                                // other screens run; this fragment's onResume reads
                                                // the same key.
                                                CommonMethods.writeToDefaults(getActivity(), "extra_note_show", true);
                                                try {
                                                    // Pauses the main thread for one millisecond before
                                                    // navigating back.
                                                    Thread.sleep(1);
                                                } catch (InterruptedException ee) {
                                                    ee.printStackTrace();
                                                }
                                                ((HomeActivity) getActivity()).onBackPressed();
                                                // Cancels the dialog through the field after
                                                // onBackPressed has been called, so it closes even
                                                // though the fragment is being left.
                                                dialog.cancel();
                                            } else {
                                                loadToast.error();
                                            }
                                        }
                                    } else {
                                        loadToast.error();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    // On failure the dialog stays open, so the user can tap Save
                                    // again.
                                    loadToast.error();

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
                else
                {
                    // Offline, the extra appointment becomes a new local Meeting: company from the
                    // exhibitor's description, the typed note, extra 1, the scanned code as buyer
                    // code, and the exhibitor's code.
                    Meeting meeting = new Meeting();
                    meeting.setCompany(exibitor.getDescrizione());
                    meeting.setNote(noteStr);
                    meeting.setExtra(1);
                    meeting.setCodeBuyer(scanned_code);
                    meeting.setCodiceEspositoreExpoPage(exibitor.getCodice());
                    Calendar c = Calendar.getInstance();
                    Date now = c.getTime();
                    java.sql.Timestamp timestamp = new java.sql.Timestamp(now.getTime());
                    SimpleDateFormat sdf_us1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The stored time shows start and end at the same minute: dd/MM/yyyy HH:mm,
                    // then " - ", then HH:mm again. For example, a time of 09:30 gives the date
                    // followed by 09:30 - 09:30; seconds are not kept.
                    DateFormat sdf_us = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    DateFormat sdf_t = new SimpleDateFormat("HH:mm");
                    try {
                        Date date = sdf_us1.parse(timestamp.toString());
                        String time = sdf_us.format(date).toString() + " - " + sdf_t.format(date).toString();
                        meeting.setTime("" + time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Written to the defaults even if the database insert that follows fails.
                    CommonMethods.writeToDefaults(getActivity(), "extra_note", noteStr);
                    // A return above zero counts as saved. Otherwise "extra_note_show" is set to
                    // false, the error toast shows, and the dialog stays open.
                    if (DatabaseManager.getInstance().addMeeting(meeting) > 0) {
                        Log.e("","LOCAL");
                        CommonMethods.writeToDefaults(getActivity(), "extra_note_show", true);
                        Log.e(getTag(), "extra agenda saved");
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ee) {
                            ee.printStackTrace();
                        }

                        ((HomeActivity)getActivity()).onBackPressed();
                        // Unlike the online path, the success toast comes after going back, and
                        // the dialog closes last.
                        loadToast.success();
                        dialog.cancel();
                    }
                    else{
                        CommonMethods.writeToDefaults(getActivity(), "extra_note_show", false);
                        Log.e(getTag(), "extra agenda not saved");
                        loadToast.error();
                    }
                }
            }
        });

    }
}
