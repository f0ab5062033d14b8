/*
 * Shows every stored event as a chronological program grouped by day. Each time the fragment
 * resumes, loadProgram asks the content provider for all event ids and resolves each one through
 * HomeActivity.getEvent. It then sorts the events by their parsed start date, puts a day-header
 * string before each new day, and hands the mixed list to ProgramAdapter. The adapter draws
 * headers as grey rows with white text and events in the stored exhibitor colours, and no row is
 * clickable. onStart rebuilds the custom action bar and passes tab index 3 to the host listener.
 */
package it.dortevio.mobile.lamiera.view.program;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProgramFragment extends BaseFragment {

    /**
     * Pattern for the start strings stored on events: two-digit day, month and four-digit year,
     * then 24-hour hours and minutes. Locale.ITALY fixes the parsing locale whatever the device
     * setting is. The formatter is static, so every instance and the static startDate share it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_program, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up once here. loadProgram, which runs later on every resume, only
        // replaces the list's adapter.
        mListView = (ListView) view.findViewById(R.id.listView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the bar and tab selection are restored when the user comes back
        // from another screen.
        initActionBar();
        mListener.showTab(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up any change to the stored events since the fragment was
        // last visible.
        loadProgram();
    }

    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // A fresh bar view is inflated on each start and registered with the side menu as ignored,
        // so touches on it are not taken as menu gestures.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        // getParent returns the Toolbar only after setCustomView has attached the view, so this
        // step must come after the previous line.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        // Removes the toolbar's default start and end insets so the custom view can use the full
        // width.
        parent.setContentInsetsAbsolute(0, 0);

        // The title comes from the Menu entry passed in the arguments under "menu", using its
        // alternate label when the language is English. Without that entry, the string resource is
        // used.
        Menu menu = getArguments() != null ? (Menu) getArguments().getParcelable("menu") : null;
        if (menu != null) {
            textViewTitle.setText(isEnglish() ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.program_title));
        }

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // The right button is styled but hidden. INVISIBLE, unlike GONE, keeps its space in the
        // layout.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * True only when the stored "language" preference equals "en" exactly. Any other value, or a
     * missing one, gives false.
     */
    private boolean isEnglish() {
        return "en".equals(CommonMethods.getStringFromDefaults(getActivity(), "language"));
    }

    /**
     * Returns null when the start string is absent or does not match DATE_FORMAT. A parse failure
     * is only logged. The sort calls this twice on every comparison, so each date is parsed again
     * each time.
     */
    private static Date startDate(Event event) {
        if (event.getDataInizio() != null) {
            try {
                return DATE_FORMAT.parse(event.getDataInizio());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void loadProgram() {
        HomeActivity activity = (HomeActivity) getActivity();
        List<Event> events = new ArrayList<Event>();
        // Only the id column is read, and each full Event is rebuilt by HomeActivity.getEvent. Ids
        // it returns null for are skipped.
        Cursor cursorEvent = activity.getContentResolver().query(DBBaseColumns.Event.CONTENT_URI,
                new String[]{"id"}, null, null, null);
        if (cursorEvent != null) {
            while (cursorEvent.moveToNext()) {
                Event event = activity.getEvent(cursorEvent.getString(0));
                if (event != null) {
                    events.add(event);
                }
            }
            cursorEvent.close();
        }
        // events without a valid start date go last
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                Date left = startDate(lhs);
                Date right = startDate(rhs);
                // Collections.sort is stable, so two undated events, which both map to
                // Long.MAX_VALUE and compare equal, keep the order the query returned them in.
                return Long.compare(left != null ? left.getTime() : Long.MAX_VALUE,
                        right != null ? right.getTime() : Long.MAX_VALUE);
            }
        });

        // Rows mix String day headers with Event items, and the adapter tells them apart with
        // instanceof.
        List<Object> rows = new ArrayList<Object>();
        // FULL style in the device's default locale, giving weekday, day, month name and year.
        // Header text therefore follows the device language, not the app's language preference.
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
        String lastDay = null;
        for (Event event : events) {
            Date date = startDate(event);
            String day = date != null ? dayFormat.format(date) : "";
            // A header is added whenever the formatted day changes, and since the list is sorted
            // each day appears once. lastDay starts as null, so the first event always gets a
            // header. Undated events share the empty-string day, so they get one blank header at
            // the end.
            if (!day.equals(lastDay)) {
                rows.add(day);
                lastDay = day;
            }
            rows.add(event);
        }
        mListView.setAdapter(new ProgramAdapter(activity, rows));
    }

    private class ProgramAdapter extends ArrayAdapter<Object> {

        /**
         * Defaults used when the exhibitor colour preferences are not set.
         */
        private int background = Color.WHITE;
        private int textColor = Color.BLACK;

        ProgramAdapter(Context context, List<Object> rows) {
            super(context, R.layout.listview_row_simple, R.id.textViewRowTitle, rows);
            // Color.parseColor accepts forms such as "#RRGGBB". A value it cannot parse throws
            // IllegalArgumentException out of this constructor.
            String color = CommonMethods.getStringFromDefaults(context, "exhibitor_background");
            if (color != null) {
                background = Color.parseColor(color);
            }
            color = CommonMethods.getStringFromDefaults(context, "exhibitor_text");
            if (color != null) {
                textColor = Color.parseColor(color);
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, header or event, is disabled, so none of them reacts to taps or shows a
            // selection.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter fills textViewRowTitle with the item's toString(). For headers that is
            // the day text; for events the title is overwritten below.
            View view = super.getView(position, convertView, parent);
            TextView title = (TextView) view.findViewById(R.id.textViewRowTitle);
            TextView subtitle = (TextView) view.findViewById(R.id.textViewRowSubtitle);
            Object item = getItem(position);
            if (item instanceof Event) {
                Event event = (Event) item;
                boolean english = isEnglish();
                // In English the alternate name and location are used when they are present,
                // otherwise the main ones.
                String location = english && event.getUbicazioneAlt() != null ? event.getUbicazioneAlt() : event.getUbicazione();
                title.setText(english && event.getNomeAlt() != null ? event.getNomeAlt() : event.getNome());
                // The subtitle reads start – end, with the location on a second line only when
                // there is one.
                subtitle.setText(event.getDataInizio() + " – " + event.getDataFine() + (location != null ? "\n" + location : ""));
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setTextColor(textColor);
                title.setTextColor(textColor);
                view.setBackgroundColor(background);
            } else {
                // Recycled views may come from an event row, so this branch resets visibility and
                // colours as well.
                subtitle.setVisibility(View.GONE);
                title.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.GRAY);
            }
            return view;
        }
    }
}
