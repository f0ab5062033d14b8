/*
 * Lists the meetings of one option sorted by date and time, with a header row before each run of
 * meetings that share a date; tapping a meeting opens AppointmentDetailsFragment with that meeting
 * and the option. onActivityCreated sorts a copy of the "meetings" argument by sortKey and
 * flattens it into one list of date strings and Meeting objects. MeetingAdapter draws both kinds
 * of row and disables the headers. The static dateTime helper, shared with
 * AppointmentDetailsFragment, supplies both the date used for grouping and the time shown in each
 * row.
 */
package it.dortevio.mobile.lamiera.view.matchmaking;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.models.matchmaking.DateTime;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The meetings of one AppointmentFragment row ("option"), sorted and grouped under a header row
 * per date. A meeting opens AppointmentDetailsFragment.
 */
public class AppointmentListByDateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        // Without arguments the list is left with no adapter.
        if (bundle == null) {
            return;
        }
        final int option = bundle.getInt("option");
        // Sorted on a copy: the caller keeps its own list.
        ArrayList<Meeting> meetings = new ArrayList<>(bundle.<Meeting>getParcelableArrayList("meetings"));
        // Compares sortKey strings, which put the year first, so meetings are ordered by date and
        // then by their time text.
        Collections.sort(meetings, new Comparator<Meeting>() {
            @Override
            public int compare(Meeting a, Meeting b) {
                return sortKey(a).compareTo(sortKey(b));
            }
        });

        // Rows are a date String (header) or a Meeting.
        final List<Object> rows = new ArrayList<>();
        // Starts as null so the first meeting gets a header. A header is added whenever a date
        // differs from the previous one: dates A, A, B yield the rows A, m1, m2, B, m3.
        String lastDate = null;
        for (Meeting meeting : meetings) {
            String date = dateTime(meeting)[0];
            if (!date.equals(lastDate)) {
                rows.add(date);
                lastDate = date;
            }
            rows.add(meeting);
        }

        // Row colours come from "exhibitor_background" and "exhibitor_text", falling back to gray
        // and black when unset.
        String hex = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int backColor = Color.GRAY;
        if (hex != null) {
            backColor = Color.parseColor(hex);
        }
        String text = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_text");
        int textColor = Color.BLACK;
        if (text != null) {
            textColor = Color.parseColor(text);
        }

        ListView listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(new MeetingAdapter(getActivity(), rows, backColor, textColor));
        // Only meeting rows reach this listener, because MeetingAdapter disables header rows, and
        // that is what keeps the Meeting cast valid.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                args.putParcelable("meeting", (Meeting) rows.get(position));
                args.putInt("option", option);
                AppointmentDetailsFragment fragment = new AppointmentDetailsFragment();
                fragment.setArguments(args);
                mListener.setContentFragment(fragment, true);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.hideTab();
    }

    /**
     * Called on every onStart: MyMatching title, back button on the left, hidden help button on
     * the right.
     */
    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        parent.setContentInsetsAbsolute(0, 0);
        textViewTitle.setText(getString(R.string.MyMatching));

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Date ("dd/MM/yyyy") and time of a meeting: from meetingStart when present, otherwise split
     * from time ("dd/MM/yyyy HH:mm - HH:mm").
     */
    static String[] dateTime(Meeting meeting) {
        // Fallback example: a time of the form "dd/MM/yyyy HH:mm - HH:mm" splits at its first
        // space into {"dd/MM/yyyy", "HH:mm - HH:mm"}; a time with no space gives {time, ""}, and a
        // null time gives {"", ""}.
        if (meeting.getMeetingStart() != null && meeting.getMeetingStart().getDateTime() != null) {
            DateTime dateTime = meeting.getMeetingStart().getDateTime();
            return new String[]{dateTime.getDate(), dateTime.getTime()};
        }
        String time = meeting.getTime() == null ? "" : meeting.getTime().trim();
        int i = time.indexOf(' ');
        return i < 0 ? new String[]{time, ""} : new String[]{time.substring(0, i), time.substring(i + 1).trim()};
    }

    /**
     * Rewrites the dd/MM/yyyy date as yyyyMMdd and appends the time, so string order matches date
     * order. In the same year, 31 January then sorts before 1 February, an order that comparing
     * the dd/MM/yyyy text would reverse. A date that does not parse is used as it is written.
     */
    private static String sortKey(Meeting meeting) {
        String[] dateTime = dateTime(meeting);
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(
                    new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(dateTime[0])) + " " + dateTime[1];
        } catch (ParseException e) {
            return dateTime[0] + " " + dateTime[1];
        }
    }

    /**
     * Rows are either a date String (header) or a Meeting; resource id 0 is passed because getView
     * inflates listview_row_meeting itself.
     */
    private static class MeetingAdapter extends ArrayAdapter<Object> {

        private final int backColor;
        private final int textColor;

        MeetingAdapter(Context context, List<Object> rows, int backColor, int textColor) {
            super(context, 0, rows);
            this.backColor = backColor;
            this.textColor = textColor;
        }

        /**
         * Tells the ListView that some rows are disabled, so that isEnabled is checked for each
         * row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof Meeting;
        }

        /**
         * One layout serves both kinds of row: a header shows only textViewDate and a meeting only
         * llMeeting. Both visibilities are set on every call because convertView may have been
         * used for the other kind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_row_meeting, parent, false);
            }
            TextView textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
            View llMeeting = convertView.findViewById(R.id.llMeeting);
            Object item = getItem(position);
            if (item instanceof Meeting) {
                Meeting meeting = (Meeting) item;
                textViewDate.setVisibility(View.GONE);
                llMeeting.setVisibility(View.VISIBLE);
                TextView textViewCompany = (TextView) convertView.findViewById(R.id.textViewCompany);
                TextView textViewTime = (TextView) convertView.findViewById(R.id.textViewTime);
                TextView textViewNote = (TextView) convertView.findViewById(R.id.textViewNote);
                textViewCompany.setText(meeting.getCompany());
                // Only the time part is shown, since the date is in the header above.
                textViewTime.setText(dateTime(meeting)[1]);
                textViewNote.setText(meeting.getNote());
                textViewCompany.setTextColor(textColor);
                textViewTime.setTextColor(textColor);
                textViewNote.setTextColor(textColor);
                llMeeting.setBackgroundColor(backColor);
            } else {
                textViewDate.setVisibility(View.VISIBLE);
                llMeeting.setVisibility(View.GONE);
                textViewDate.setText((String) item);
                textViewDate.setBackgroundColor(backColor);
                // Header text is white in every case; only its background follows the configured
                // colour.
                textViewDate.setTextColor(Color.WHITE);
            }
            return convertView;
        }
    }
}
