/*
 * Shows a buyer's matchmaking agenda as counted rows, one per meeting group, and opens a list
 * screen for the group tapped. When the view is ready, onActivityCreated fills the counts of
 * locally stored meetings from DatabaseManager. It also wires every row to push an
 * AppointmentListByDateFragment with an option number and that group's meetings. On each resume,
 * AGENDA fetches the agenda from the server, or from the cached agenda.json when offline, and
 * sorts its meetings into the shared status lists that the rows read on click. Meanwhile setAgenda
 * sends every locally stored meeting with status "1" and deletes it locally once the server
 * answers with status 1.
 */
package it.dortevio.mobile.lamiera.view.matchmaking;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.GsonRequest;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.category.MatchMakingNote;
import it.dortevio.mobile.lamiera.models.matchmaking.Header;
import it.dortevio.mobile.lamiera.models.matchmaking.MatchMakingResponse;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.models.matchmaking.Res;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the hosting activity being a HomeActivity, which is cast for the side menu, the action
 * bar and opening a meeting. It also relies on the inherited mListener to swap in the list screen
 * and hide the tab bar.
 */
public class AppointmentFragment extends BaseFragment {

    /**
     * Summary rows: linearLayout1 counts locally stored non-extra meetings (option 1),
     * linearLayout2 confirmed meetings (option 2), linearLayout3 meetings to be verified (option
     * 3) and linearLayout4 meetings to confirm (option 4). Rows 2 to 4 start hidden, and the
     * agenda load shows each one only when its list is non-empty.
     */
    private LinearLayout linearLayout1;
    private LinearLayout linearLayout2;
    private LinearLayout linearLayout3;
    private LinearLayout linearLayout4;

    /**
     * Extra-meeting rows: linearLayoutExtra1 counts locally stored extra meetings (option 5) and
     * linearLayoutExtra2 the extras returned by the agenda (option 6). The second stays hidden
     * until a load returns at least one extra.
     */
    private LinearLayout linearLayoutExtra1;
    private LinearLayout linearLayoutExtra2;

    /**
     * No-show row (option 7), hidden until an agenda load finds a status "3" meeting.
     */
    private LinearLayout llNoShow;

    /**
     * Count labels for the rows above: textViewT1 is filled once from the database, while
     * textViewT2 to textViewT4 are set by each agenda load.
     */
    private TextView textViewT1;
    private TextView textViewT2;
    private TextView textViewT3;
    private TextView textViewT4;

    private TextView textViewNoShowTotal;

    private TextView textViewExtraT1;
    private TextView textViewExtraT2;

    /**
     * Meetings from the last agenda are sorted by status. meetingsToConfirm holds status "0" meetings
     * not already stored locally, meetingsConfirmed holds "1", meetingsToBeVerified holds "2" and
     * meetingsNoShow holds "3".
     * The click listeners read these fields when clicked, not when registered, so they always pass
     * the lists from the latest load.
     */
    ArrayList<Meeting> meetingsToConfirm = new ArrayList<>();
    ArrayList<Meeting> meetingsConfirmed = new ArrayList<>();
    ArrayList<Meeting> meetingsToBeVerified = new ArrayList<>();
    ArrayList<Meeting> meetingsNoShow = new ArrayList<>();

    /**
     * Extra meetings from the last agenda response, cleared and refilled on every load that
     * reaches the response object and passed to the option 6 screen.
     */
    ArrayList<Meeting> meetingsExtra = new ArrayList<>();

    /**
     * Progress toast shared by both agenda paths: AGENDA shows it, and each branch of a load ends
     * it with success or error.
     */
    private LoadToast loadToast;

    /**
     * Only inflates the layout; views are looked up in onActivityCreated, where getView() already
     * returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_match_making_appointment, container, false);
    }


    /**
     * Builds the screen once the activity exists. It colours the toast and labels, looks up every
     * row, fills the local counts for options 1 and 5 and sets click listeners on all seven rows.
     * Network loading happens in onResume, so rows 2 to 4, the no-show row and the server-extras
     * row start hidden and empty here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is retained across configuration changes, so the status lists
        // survive a rotation while onActivityCreated runs again for the new view.
        setRetainInstance(true);

        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(getView());

        //Toast
        loadToast = new LoadToast(getActivity());
        loadToast.setText(getString(R.string.Loading));
        loadToast.setTranslationY(100);
        // The same colour is used for the toast background, the section headers and the row
        // labels; gray is used when no hex string is stored. Color.parseColor accepts forms such
        // as "#336699" or "#FF336699" and throws IllegalArgumentException for any other format.
        String hex = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int nColor = Color.GRAY;
        if (hex != null) {
            nColor = Color.parseColor(hex);
        }
        loadToast.setTextColor(Color.BLACK).setBackgroundColor(nColor)
                .setProgressColor(Color.WHITE);


        linearLayout1 = (LinearLayout) getView().findViewById(R.id.linearLayout1);

        linearLayout2 = (LinearLayout) getView().findViewById(R.id.linearLayout2);
        // Rows 2 to 4 and the no-show row stay hidden until AGENDA has sorted a response that has
        // meetings in that status.
        linearLayout2.setVisibility(View.GONE);

        linearLayout3 = (LinearLayout) getView().findViewById(R.id.linearLayout3);
        linearLayout3.setVisibility(View.GONE);

        linearLayout4 = (LinearLayout) getView().findViewById(R.id.linearLayout4);
        linearLayout4.setVisibility(View.GONE);


        llNoShow = (LinearLayout) getView().findViewById(R.id.llNoShow);
        llNoShow.setVisibility(View.GONE);


        textViewT1 = (TextView) getView().findViewById(R.id.textViewT1);
        textViewT2 = (TextView) getView().findViewById(R.id.textViewT2);
        textViewT3 = (TextView) getView().findViewById(R.id.textViewT3);
        textViewT4 = (TextView) getView().findViewById(R.id.textViewT4);

        textViewNoShowTotal = (TextView) getView().findViewById(R.id.textViewNoShowTotal);


        linearLayoutExtra1 = (LinearLayout) getView().findViewById(R.id.linearLayoutExtra1);
        linearLayoutExtra2 = (LinearLayout) getView().findViewById(R.id.linearLayoutExtra2);
        // The server-extras row stays hidden until a load returns a non-empty extras list;
        // linearLayoutExtra1 remains visible with the local count.
        linearLayoutExtra2.setVisibility(View.GONE);

        textViewExtraT1 = (TextView) getView().findViewById(R.id.textViewExtraT1);
        textViewExtraT2 = (TextView) getView().findViewById(R.id.textViewExtraT2);


        getArguments();

        // Header backgrounds and row label colours all take nColor, so the screen follows the
        // stored exhibitor colour.
        getView().findViewById(R.id.textViewAppointments).setBackgroundColor(nColor);

        //meeting
        TextView textView11 = (TextView) getView().findViewById(R.id.textViewT11);
        textView11.setTextColor(nColor);
        TextView textView21 = (TextView) getView().findViewById(R.id.textViewT21);
        textView21.setTextColor(nColor);
        TextView textView31 = (TextView) getView().findViewById(R.id.textViewT31);
        textView31.setTextColor(nColor);
        TextView textView41 = (TextView) getView().findViewById(R.id.textViewT41);
        textView41.setTextColor(nColor);


        TextView textView11Extra = (TextView) getView().findViewById(R.id.textViewExtraT11);
        textView11Extra.setTextColor(nColor);

        TextView textView21Extra = (TextView) getView().findViewById(R.id.textViewExtraT21);
        textView21Extra.setTextColor(nColor);

        TextView textViewNoShow = (TextView) getView().findViewById(R.id.textViewNoShow);
        textViewNoShow.setTextColor(nColor);

        getView().findViewById(R.id.textViewAppointmentsExtra).setBackgroundColor(nColor);

        // Read once, when the view is built: the meetings that setAgenda later deletes in onResume
        // are not subtracted from textViewT1 until onActivityCreated runs again.
        final List<Meeting> list = DatabaseManager.getInstance().getAllMeetingNotExtra();
        if (list != null) {
            textViewT1.setText(list.size() + "");
            // The listener is set only for a non-empty list, so tapping row 1 with no stored
            // meetings does nothing.
            if (list.size() > 0) {

                linearLayout1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each row stores its option number in the defaults and also passes it in
                        // the arguments, together with that row's meetings, before pushing the
                        // list screen through mListener.
                        CommonMethods.writeToDefaults(getActivity(), "option", 1);


                        Bundle bundle = new Bundle();
                        bundle.putInt("option", 1);
                        // Copied into an ArrayList of Parcelable because putParcelableArrayList
                        // takes an ArrayList; this compiles only because Meeting is Parcelable.
                        bundle.putParcelableArrayList("meetings", new ArrayList<Parcelable>(list));

                        AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                        fragment.setArguments(bundle);
                        mListener.setContentFragment(fragment, true);
                    }
                });
            }
        } else {
            textViewT1.setText("0");
        }


        // Same pattern for locally stored extra meetings under option 5; a null list leaves
        // textViewExtraT1 with its layout text.
        final List<Meeting> listExtra = DatabaseManager.getInstance().getAllMeetingExtra();
        if (listExtra != null) {
            textViewExtraT1.setText(listExtra.size() + "");

            if (listExtra.size() > 0) {
                linearLayoutExtra1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CommonMethods.writeToDefaults(getActivity(), "option", 5);

                        Bundle bundle = new Bundle();
                        bundle.putInt("option", 5);
                        bundle.putParcelableArrayList("meetings", new ArrayList<Parcelable>(listExtra));

                        AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                        fragment.setArguments(bundle);
                        mListener.setContentFragment(fragment, true);
                    }
                });
            }
        }


        // Registered even while the row is hidden; the row becomes tappable only once an agenda
        // load makes it visible.
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonMethods.writeToDefaults(getActivity(), "option", 2);

                Bundle bundle = new Bundle();
                bundle.putInt("option", 2);
                bundle.putParcelableArrayList("meetings", meetingsConfirmed);

                AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                fragment.setArguments(bundle);
                mListener.setContentFragment(fragment, true);
            }
        });

        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonMethods.writeToDefaults(getActivity(), "option", 3);

                Bundle bundle = new Bundle();
                bundle.putInt("option", 3);
                bundle.putParcelableArrayList("meetings", meetingsToBeVerified);

                AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                fragment.setArguments(bundle);
                mListener.setContentFragment(fragment, true);
            }
        });


        // This row (option 4) opens meetingsToConfirm, the status "0" list. Its count is written
        // to textViewT4.
        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonMethods.writeToDefaults(getActivity(), "option", 4);

                Bundle bundle = new Bundle();
                bundle.putInt("option", 4);
                bundle.putParcelableArrayList("meetings", meetingsToConfirm);

                AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                fragment.setArguments(bundle);
                mListener.setContentFragment(fragment, true);
            }
        });



        // The no-show row (option 7) opens meetingsNoShow, the status "3" list.
        llNoShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonMethods.writeToDefaults(getActivity(), "option", 7);

                Bundle bundle = new Bundle();
                bundle.putInt("option", 7);
                bundle.putParcelableArrayList("meetings", meetingsNoShow);

                AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                fragment.setArguments(bundle);
                mListener.setContentFragment(fragment, true);
            }
        });



        // Opens the extras from the last agenda load under option 6.
        linearLayoutExtra2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CommonMethods.writeToDefaults(getActivity(), "option", 6);

                Bundle bundle = new Bundle();
                bundle.putInt("option", 6);
                bundle.putParcelableArrayList("meetings", meetingsExtra);

                AppointmentListByDateFragment fragment = new AppointmentListByDateFragment();
                fragment.setArguments(bundle);
                mListener.setContentFragment(fragment, true);
            }
        });

    }


    /**
     * Rebuilds the custom action bar on every start and then asks the host, through mListener, to
     * hide the tab bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.hideTab();
    }

    /**
     * Runs on every return to the screen: reloads the agenda, resends every stored meeting and may
     * hand off to a pending meeting.
     */
    @Override
    public void onResume() {
        super.onResume();
        // AGENDA and each setAgenda call are separate requests on the app's shared queue. Their
        // responses can therefore arrive in any order.
        AGENDA();

        // Every locally stored meeting is sent with status "1". Only a confirmed reply deletes it,
        // so a meeting whose send fails stays stored and is sent again on the next resume.
        final List<Meeting> listMeeting = DatabaseManager.getInstance().getAllMeeting();
        if (listMeeting != null && listMeeting.size() > 0) {
            for (Meeting meeting : listMeeting) {
                meeting.setStatus("1");
                setAgenda(meeting);
            }
        }

        // Opens a pending meeting only when both a meeting id and the qr_code value, which the
        // requests send as CodBuyer, are stored.
        if (CommonMethods.getStringFromDefaults(getActivity(), "mm_open_meeting_id") != null) {

            Log.e("mm_open_meeting", "mm_open_meeting_id");

            if (CommonMethods.getStringFromDefaults(getActivity(), "qr_code") != null) {

                ((HomeActivity) getActivity()).openMatchMakingMeeting(CommonMethods.getStringFromDefaults(getActivity(), "mm_open_meeting_id"));
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Replaces the action bar's title with the inflated actionbar layout. CommonMethods styles the
     * toolbar and title, the left button opens the side menu, and the right button is kept hidden.
     */
    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        LayoutInflater mInflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because setCustomView attaches it to the action bar.
        View customView = mInflater.inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);


        // Only after setCustomView does the view have a parent; the cast to Toolbar assumes the
        // support action bar is backed by one.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);

        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);

        // Zero insets let the custom view span the full toolbar width instead of starting after
        // the default start inset.
        parent.setContentInsetsAbsolute(0, 0);


        textViewTitle.setText(getString(R.string.MyMatching));


        //LEFT BUTTON
        final ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);

        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before the side menu slides in from the left.
                CommonMethods.closeKeyBoard(getActivity(), v);
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });


        //RIGHT BUTTON

        final ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);

        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout; its listener does
        // nothing.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);

        imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }


    /**
     * Service Call
     * * Get Agenda
     */

    private void AGENDA() {

        // AGENDA loads the agenda and refreshes rows 2 to 4, the no-show row and the server-extras
        // row. Online it posts getAgenda and caches the reply in agenda.json; offline it parses
        // that cached file instead. Both paths walk res, header and response, ending the toast in
        // error at the first missing level and in success once the response object is reached.
        if (CommonMethods.isConnectingToInternet(getActivity())) {
            //Toast
            loadToast.show();

            // The request is an envelope {"req": {dom, app, srv, op, header}}; setAgenda builds
            // the same shape with a different op and header.
            final JSONObject reqJson = new JSONObject();
            JSONObject headerJson = new JSONObject();

            JSONObject bodyJson = new JSONObject();
            try {

                reqJson.put("dom", "FVME");
                reqJson.put("app", "fieraVME");
                reqJson.put("srv", "MATCHMAKING");
                reqJson.put("op", "getAgenda");

                headerJson.put("CodExpopage", CommonMethods.showExpoCode);

                // The "" + prefix turns a missing buyer code into the text "null" instead of
                // dropping the field.
                headerJson.put("CodBuyer", "" + CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));


                // An empty Timestamp is sent here, while setAgenda sends the current time.
                headerJson.put("Timestamp", "");


                reqJson.put("header", headerJson);


                bodyJson.put("req", reqJson);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // "req" is the last put in the try block, so a JSONException in any earlier put leaves
            // the body sent as "{}".
            final String mRequestBody = bodyJson.toString();


            // CommonMethods supplies the app-wide queue, the same one that setAgenda posts to.
            RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
            // GsonRequest is given MatchMakingResponse.class as the reply type; the anonymous
            // subclass below supplies the body and content type for the POST.
            GsonRequest jsonObjectRequest = new GsonRequest<MatchMakingResponse>(Request.Method.POST,
                    CommonMethods.baseURL, MatchMakingResponse.class, new Response.Listener<MatchMakingResponse>() {
                @Override
                public void onResponse(MatchMakingResponse result) {

                    // Volley delivers responses on the main thread, so the views can be changed
                    // directly in this listener.
                    if (result != null) {
                        // Cache the response for offline use
                        Gson gson = new Gson();
                        String json = gson.toJson(result);

                        Log.e(getTag(), "" + json);

                        try {
                            // The whole reply is serialized again with Gson and written to
                            // agenda.json in the cache directory, replacing the previous copy that
                            // the offline path reads. A write failure is only logged, and the
                            // reply is still shown.
                            File file = new File(StorageUtils.getCacheDirectory(getActivity()), "/agenda.json");
                            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                            fileWriter.write(json);
                            fileWriter.close();
                        } catch (IOException io) {
                            Log.e(getTag(), "" + io.toString());
                        }

                        // Each of res, header and response must be present; the first missing one
                        // ends the toast in error and leaves the lists and rows as they were.
                        Res res = result.getRes();
                        if (res != null) {
                            Header header = res.getHeader();
                            if (header != null) {
                                // Fully qualified because com.android.volley.Response is imported
                                // under the same simple name.
                                it.dortevio.mobile.lamiera.models.matchmaking.Response response = header.getResponse();
                                if (response != null) {


                                    // An empty meeting list is only logged: the status lists,
                                    // counts and rows keep what the previous load set.
                                    List<Meeting> list = response.getMeetings();
                                    if (list != null) {
                                        if (list.size() == 0) {
                                            Log.e(getTag(), "There is no appointments");

                                        } else {

                                            int totalMeeting = list.size();
                                            // Clearing first makes each load replace the previous
                                            // results instead of adding to them; with a retained
                                            // instance the lists outlive the view.
                                            meetingsToConfirm.clear();
                                            meetingsConfirmed.clear();
                                            meetingsToBeVerified.clear();
                                            meetingsNoShow.clear();
                                            linearLayout2.setVisibility(View.GONE);
                                            linearLayout3.setVisibility(View.GONE);
                                            linearLayout4.setVisibility(View.GONE);
                                            llNoShow.setVisibility(View.GONE);

                                            // getStatus is dereferenced for every meeting, so each
                                            // one needs a status. A status other than "0" to "3"
                                            // is still counted down but joins no list.
                                            for (Meeting meeting : list) {

                                                // Status 0 meetings are listed only if not already stored locally
                                                if (meeting.getStatus().equals("0")) {
                                                    if (DatabaseManager.getInstance().getMeeting(meeting) == null) {
                                                        meetingsToConfirm.add(meeting);
                                                    }
                                                }

                                                else if (meeting.getStatus().equals("1")) {
                                                    meetingsConfirmed.add(meeting);
                                                }

                                                else if (meeting.getStatus().equals("2")) {
                                                    meetingsToBeVerified.add(meeting);
                                                }

                                                else if (meeting.getStatus().equals("3")) {
                                                    meetingsNoShow.add(meeting);
                                                }


                                                // The countdown fires the row update once, on the
                                                // last item. With 3 meetings it goes 3, 2, 1, 0 and
                                                // updates on the third pass. The rows were hidden
                                                // above, so a status list that is now empty leaves
                                                // its row hidden.
                                                --totalMeeting;

                                                if (totalMeeting == 0) {

                                                    if (meetingsConfirmed.size() > 0) {
                                                        linearLayout2.setVisibility(View.VISIBLE);
                                                        textViewT2.setText("" + meetingsConfirmed.size());

                                                    }

                                                    if (meetingsToBeVerified.size() > 0) {
                                                        linearLayout3.setVisibility(View.VISIBLE);
                                                        textViewT3.setText("" + meetingsToBeVerified.size());

                                                    }

                                                    // Row 4 can show fewer than the status "0" total:
                                                    // with 5 status "0" meetings, of which 2 are stored
                                                    // locally, textViewT4 shows 3.
                                                    if (meetingsToConfirm.size() > 0) {
                                                        linearLayout4.setVisibility(View.VISIBLE);
                                                        textViewT4.setText("" + meetingsToConfirm.size());
                                                    }

                                                    if (meetingsNoShow.size() > 0) {
                                                        llNoShow.setVisibility(View.VISIBLE);
                                                        textViewNoShowTotal.setText("" + meetingsNoShow.size());
                                                    }
                                                }

                                            }

                                        }
                                    } else {
                                        Log.e(getTag(), "List<Meeting> is null");
                                    }

                                    // Extras are refreshed whether or not the meeting list was
                                    // empty; response.getExtra() replaces meetingsExtra and, when
                                    // non-empty, is also stored as notes.
                                    meetingsExtra.clear();
                                    meetingsExtra.addAll(response.getExtra());
                                    if (meetingsExtra != null) {
                                        if (meetingsExtra.size() != 0) {

                                            // A note is added only for a company that has none
                                            // yet; see addMatchMakingNote.
                                            addMatchMakingNote(response.getExtra());

                                            linearLayoutExtra2.setVisibility(View.VISIBLE);
                                            textViewExtraT2.setText("" + meetingsExtra.size());
                                        }
                                    } else {
                                        Log.e(getTag(), "List<Object> is null");
                                    }

                                    // Success is reported once the response object exists, even
                                    // when both the meeting list and the extras were empty.
                                    loadToast.success();


                                } else {
                                    loadToast.error();
                                    Log.e(getTag(), "Response is null");
                                }
                            } else {
                                loadToast.error();
                                Log.e(getTag(), "Header is null");
                            }
                        } else {
                            loadToast.error();
                            Log.e(getTag(), "Res is null");
                        }

                    } else {
                        loadToast.error();
                        Log.e(getTag(), "MatchMakingResponse is null");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // On a network or server error only the toast changes; the lists and rows keep
                    // the last results.
                    error.printStackTrace();

                    loadToast.error();

                }
            }) {
                // Volley reads the content type and body from these overrides when it sends the
                // POST.
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


                // The body is the UTF-8 bytes of the prebuilt JSON string. If the encoding were
                // unsupported, the failure is logged and a null body is returned.
                @Override
                public byte[] getBody() throws AuthFailureError {
                    byte[] body = null;
                    try {
                        body = mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    }
                    return body;
                }
            };

            // Only queued here; AGENDA returns before the reply arrives.
            requestQueue.add(jsonObjectRequest);
        } else {

            // The toast is shown on the offline path too, so it ends in success or error like the
            // online one.
            loadToast.show();

            // Same file that the online path writes; with no cached file the toast ends in error
            // and the rows stay as they are.
            File file = new File(StorageUtils.getCacheDirectory(getActivity()), "/agenda.json");

            if (file.exists()) {
                Builders.Any.B load = Ion.with(AppointmentFragment.this)
                        .load("file://" + file.getAbsolutePath());

                load.as(new TypeToken<MatchMakingResponse>() {
                })
                        .setCallback(new FutureCallback<MatchMakingResponse>() {
                            @Override
                            public void onCompleted(Exception e, MatchMakingResponse result) {
                                // handle the resulting object
                                if (CommonMethods.checkException(getActivity(), e)) {
                                    // Applies the same null checks and sorting as the online path,
                                    // so a cached reply fills the same lists and rows.
                                    if (result != null) {
                                        Res res = result.getRes();
                                        if (res != null) {
                                            Header header = res.getHeader();
                                            if (header != null) {
                                                it.dortevio.mobile.lamiera.models.matchmaking.Response response = header.getResponse();
                                                if (response != null) {


                                                    List<Meeting> list = response.getMeetings();
                                                    if (list != null) {
                                                        // An empty cached list is only logged, as online,
                                                        // and the previous lists and rows remain.
                                                        if (list.size() == 0) {
                                                            Log.e(getTag(), "There is no appointments");

                                                        } else {

                                                            // Sorted as on the online path, the rows of empty
                                                            // lists hidden.
                                                            int totalMeeting = list.size();
                                                            Log.e(getTag(), " totalMeeting " + totalMeeting);

                                                            meetingsToConfirm.clear();
                                                            meetingsConfirmed.clear();
                                                            meetingsToBeVerified.clear();
                                                            meetingsNoShow.clear();
                                                            linearLayout2.setVisibility(View.GONE);
                                                            linearLayout3.setVisibility(View.GONE);
                                                            linearLayout4.setVisibility(View.GONE);
                                                            llNoShow.setVisibility(View.GONE);

                                                            for (Meeting meeting : list) {

                                                                // Status 0 meetings are listed only if not already stored locally
                                                                if (meeting.getStatus().equals("0")) {
                                                                    if (DatabaseManager.getInstance().getMeeting(meeting) == null) {
                                                                        meetingsToConfirm.add(meeting);
                                                                    }
                                                                }

                                                                else if (meeting.getStatus().equals("1")) {
                                                                    meetingsConfirmed.add(meeting);
                                                                }

                                                                else if (meeting.getStatus().equals("2")) {
                                                                    meetingsToBeVerified.add(meeting);
                                                                }

                                                                else if (meeting.getStatus().equals("3")) {
                                                                    meetingsNoShow.add(meeting);
                                                                }


                                                                --totalMeeting;

                                                                if (totalMeeting == 0) {

                                                                    if (meetingsConfirmed.size() > 0) {
                                                                        linearLayout2.setVisibility(View.VISIBLE);
                                                                        textViewT2.setText("" + meetingsConfirmed.size());
                                                                    }

                                                                    if (meetingsToBeVerified.size() > 0) {
                                                                        linearLayout3.setVisibility(View.VISIBLE);
                                                                        textViewT3.setText("" + meetingsToBeVerified.size());

                                                                    }

                                                                    if (meetingsToConfirm.size() > 0) {
                                                                        linearLayout4.setVisibility(View.VISIBLE);
                                                                        textViewT4.setText("" + meetingsToConfirm.size());
                                                                    }

                                                                    if (meetingsNoShow.size() > 0) {
                                                                        llNoShow.setVisibility(View.VISIBLE);
                                                                        textViewNoShowTotal.setText("" + meetingsNoShow.size());
                                                                    }
                                                                }

                                                            }

                                                        }
                                                    } else {
                                                        Log.e(getTag(), "List<Meeting> is null");
                                                    }



                                                    // As online, extras replace meetingsExtra and
                                                    // non-empty ones are stored as notes; here the row
                                                    // is shown before the notes are written.
                                                    meetingsExtra.clear();
                                                    meetingsExtra.addAll(response.getExtra());

                                                    if (meetingsExtra != null) {
                                                        if (meetingsExtra.size() != 0) {

                                                            linearLayoutExtra2.setVisibility(View.VISIBLE);
                                                            textViewExtraT2.setText("" + meetingsExtra.size());

                                                            addMatchMakingNote(response.getExtra());

                                                        }
                                                    } else {
                                                        Log.e(getTag(), "List<Meeting> is null");
                                                    }

                                                    // Success once the cached response object is
                                                    // reached, matching the online path.
                                                    loadToast.success();


                                                } else {
                                                    loadToast.error();
                                                    Log.e(getTag(), "Response is null");
                                                }
                                            } else {
                                                loadToast.error();
                                                Log.e(getTag(), "Header is null");
                                            }
                                        } else {
                                            loadToast.error();
                                            Log.e(getTag(), "Res is null");
                                        }

                                    } else {
                                        loadToast.error();
                                        Log.e(getTag(), "MatchMakingResponse is null");
                                    }
                                } else {
                                    // checkException did not pass, so the read or parse failure
                                    // ends the toast in error.
                                    loadToast.error();
                                }
                            }
                        });

            } else {
                // No cached agenda exists yet, so offline there is nothing to show and the toast
                // ends in error.
                loadToast.error();
            }
        }
    }

    /**
     * Posts one meeting with op "setAgenda", sending its current status, note, id and codes plus
     * the current time. The reply is read as a raw JsonObject; only a response.status of 1 deletes
     * the meeting from the local database. Any other reply, or an error, leaves it stored for the
     * next resume to send again.
     */
    private void setAgenda(final Meeting meeting) {
        final JSONObject reqJson = new JSONObject();
        JSONObject headerJson = new JSONObject();

        JSONObject bodyJson = new JSONObject();
        try {

            // Same envelope fields as the AGENDA request; only op and the header content differ.
            reqJson.put("dom", "FVME");
            reqJson.put("app", "fieraVME");
            reqJson.put("srv", "MATCHMAKING");
            reqJson.put("op", "setAgenda");


            headerJson.put("CodExpopage", CommonMethods.showExpoCode);


            // onResume sets this to "1" before calling, so stored meetings are sent as confirmed.
            headerJson.put("Status", "" + meeting.getStatus());

           // * EXPOPaGE CODE
            if (meeting.getCodiceEspositoreExpoPage() != null) {
                // A null exhibitor code or note becomes an empty string, so these keys are always
                // present in the header.
                headerJson.put("CodiceEspositoreExpoPage", "" + meeting.getCodiceEspositoreExpoPage());
            } else {
                headerJson.put("CodiceEspositoreExpoPage", "");
            }

            if (meeting.getNote() != null) {
                headerJson.put("Note", meeting.getNote());
            } else {
                headerJson.put("Note", "");
            }

            // The meeting id is sent as a string.
            headerJson.put("idMeeting", meeting.getId() + "");

            // CheckCode is sent empty on every call.
            headerJson.put("CheckCode", "");
            // Unlike AGENDA, the buyer code is put as is; with no stored qr_code, org.json's put
            // with a null value leaves CodBuyer out.
            headerJson.put("CodBuyer", CommonMethods.getStringFromDefaults(getActivity(), "qr_code"));


            // A java.sql.Timestamp of the current time, whose toString has the form "yyyy-mm-dd
            // hh:mm:ss.fffffffff".
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            java.util.Date now = calendar.getTime();
            Timestamp currentTimestamp = new java.sql.Timestamp(now.getTime());

            // formatter matches the Timestamp text and df gives the day-first form sent to the
            // server.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = null;

            try {
                // parse reads the leading "yyyy-MM-dd HH:mm:ss" part and ignores the trailing
                // fraction; df then reorders it to "dd/MM/yyyy HH:mm:ss". On a ParseException the
                // Timestamp key is left out.
                date = formatter.parse(currentTimestamp.toString());
                headerJson.put("Timestamp", "" + df.format(date).toString());

            } catch (ParseException ex) {
                ex.printStackTrace();
            }

            // The meeting's extra value is sent as text under FlagAppuntamentoExtra.
            headerJson.put("FlagAppuntamentoExtra", meeting.getExtra() + "");

            // CodEspositore takes the value of getCodeBuyer().
            headerJson.put("CodEspositore", meeting.getCodeBuyer());

            reqJson.put("header", headerJson);


            // Put last, so a JSONException in any earlier put leaves bodyJson as "{}".
            bodyJson.put("req", reqJson);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured as final so the anonymous request below can return it from getBody.
        final String mRequestBody = bodyJson.toString();


        RequestQueue requestQueue = CommonMethods.getRequestQueue(getActivity());
        // The reply type is Gson's JsonObject, so the listener can probe fields that may be absent
        // instead of mapping them to a model.
        GsonRequest jsonObjectRequest = new GsonRequest<JsonObject>(Request.Method.POST,
                CommonMethods.baseURL, JsonObject.class, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject result) {

                // getAsJsonObject returns null for a missing member; a reply without "res",
                // header or response keeps the local copy.
                JsonObject res = result.getAsJsonObject("res");
                // The chain stops at the first missing level without throwing, and in that case
                // nothing is deleted.
                JsonObject header = res == null ? null : res.getAsJsonObject("header");

                if (header != null) {
                    JsonObject response = header.getAsJsonObject("response");
                    if (response != null) {


                        // toString gives the JSON text of the element. The check matches a numeric
                        // 1; a string "1" would print with quotes. A missing status keeps the local
                        // copy too.
                        JsonElement status = response.get("status");
                        if (status != null && status.toString().equals("1")) {

                            // The log line below runs whatever count deleteMeeting returns,
                            // including zero.
                            if (DatabaseManager.getInstance().deleteMeeting(meeting) > 0) {

                            }
                            Log.e("", "Set agenda done, deleted from local");
                        }
                    }


                }


            }
        }, new Response.ErrorListener() {
            // Errors are only printed; the meeting stays stored and onResume sends it again next
            // time.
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
                byte[] body = null;
                try {
                    body = mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                }
                return body;
            }
        };

        // One request per meeting: with three stored meetings, onResume queues three independent
        // setAgenda posts.
        requestQueue.add(jsonObjectRequest);
    }






    /**
     * Stores one MatchMakingNote per company from the given meetings, skipping any company that
     * already has a note in the database. synchronized locks on the fragment instance, so two
     * calls through this method cannot interleave their check-and-add steps.
     */
    public synchronized void addMatchMakingNote(List<Meeting> meetings) {

        for (Meeting m : meetings) {
            // Notes are keyed by company: a company with a stored note is skipped even when the
            // meeting's time, note or status differ.
            if (DatabaseManager.getInstance().getMatchMakingNote(m.getCompany()) == null) {

                // The start text joins getDate() and getTime() of the meeting start with one
                // space; getMeetingStart() and its getDateTime() must be non-null.
                String mStart = m.getMeetingStart().getDateTime().getDate() + " " + m.getMeetingStart().getDateTime().getTime();

                // Built from company, start text, meeting note and status, then added through
                // DatabaseManager.
                MatchMakingNote mmn = new MatchMakingNote(m.getCompany(), mStart, m.getNote(), m.getStatus());
                DatabaseManager.getInstance().addMatchMakingNote(mmn);
            }
        }
    }
}
