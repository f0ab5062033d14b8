/*
 * Lists events from the local content provider, grouped under their response headers, and lets the
 * user save an event to the visit or open its document. onViewCreated keeps the ListView. On every
 * resume, onResume first asks HomeActivity to check event updates when the event_updating_start
 * flag is set, then rebuilds the list through loadEvents. The list is one mixed Object list:
 * description strings act as headers and Event objects as rows, and EventAdapter and the click
 * listener tell them apart with instanceof. A tap on an event opens a two-item dialog that leads
 * to addToVisit or openDocument.
 */
package it.dortevio.mobile.lamiera.view.event;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.document.DocumentDetailsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsFragment extends BaseFragment {

    /**
     * Set in onViewCreated, which runs before onResume, so loadEvents always finds it.
     */
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // EventAdapter.isEnabled also disables header strings; this check keeps a click on
                // one from being cast to Event.
                if (item instanceof Event) {
                    showEventDialog((Event) item);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        // Selects tab 1, the same tab the document details screen uses.
        mListener.showTab(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CommonMethods.getBooleanFromDefaults(getActivity(), "event_updating_start")) {
            ((HomeActivity) getActivity()).testEventUpdate();
        }
        // the download may still be filling the tables
        loadEvents();
    }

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

        // The title comes from the menu entry in the arguments: labelAlt when the language is en,
        // label otherwise. With no arguments or no entry, the fixed events title is used.
        Menu menu = getArguments() != null ? (Menu) getArguments().getParcelable("menu") : null;
        if (menu != null) {
            textViewTitle.setText(isEnglish() ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.events_title));
        }

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        // Here the left button opens the side menu from the left, while the detail screens use it
        // as back.
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    private boolean isEnglish() {
        // Only the exact stored value en counts; null or any other value uses the primary fields.
        // Calling equals on the literal avoids a null receiver.
        return "en".equals(CommonMethods.getStringFromDefaults(getActivity(), "language"));
    }

    private String eventName(Event event) {
        // Uses nomeAlt only in English and only when it is set; otherwise uses nome.
        return isEnglish() && event.getNomeAlt() != null ? event.getNomeAlt() : event.getNome();
    }

    /**
     * Builds the rows with one query per response plus one lookup per event. Each EventResponse
     * row adds its descrizione as a header, then every Event whose er_id matches it. Each event is
     * fetched in full through HomeActivity.getEvent and skipped when that returns null. With
     * response A holding three events and B holding none, rows become A, e1, e2, e3, B, so a
     * response without events still shows its header.
     */
    private void loadEvents() {
        HomeActivity activity = (HomeActivity) getActivity();
        ContentResolver contentResolver = activity.getContentResolver();
        List<Object> rows = new ArrayList<Object>();
        // The projection order fixes the indexes: 0 is id, 1 is descrizione.
        Cursor cursorEr = contentResolver.query(DBBaseColumns.EventResponse.CONTENT_URI,
                new String[]{"id", "descrizione"}, null, null, null);
        if (cursorEr != null) {
            while (cursorEr.moveToNext()) {
                rows.add(cursorEr.getString(1));
                Cursor cursorEvent = contentResolver.query(DBBaseColumns.Event.CONTENT_URI,
                        new String[]{"id"}, "er_id = ?", new String[]{cursorEr.getString(0)}, null);
                if (cursorEvent != null) {
                    while (cursorEvent.moveToNext()) {
                        Event event = activity.getEvent(cursorEvent.getString(0));
                        if (event != null) {
                            rows.add(event);
                        }
                    }
                    // Each inner cursor is closed before the next response row, and the outer one
                    // after the loop.
                    cursorEvent.close();
                }
            }
            cursorEr.close();
        }
        // A new adapter replaces the old one on each load, so the list reflects the tables as they
        // are now.
        mListView.setAdapter(new EventAdapter(activity, rows));
    }

    private void showEventDialog(final Event event) {
        String[] items = {getString(R.string.events_add_to_visit), getString(R.string.events_document)};
        new AlertDialog.Builder(getActivity())
                .setTitle(eventName(event))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is add to visit; any other index opens the document.
                        if (which == 0) {
                            addToVisit(event);
                        } else {
                            openDocument(event);
                        }
                    }
                }).show();
    }

    private void addToVisit(Event event) {
        // The 15-digit millisecond timestamp becomes the appid and the current time becomes
        // dataOra. sync is reset to 0, and a positive addEvent result counts as saved.
        event.setAppid(new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()));
        event.setDataOra(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        event.setSync(0);
        boolean saved = DatabaseManager.getInstance().addEvent(event) > 0;
        SnackbarManager.show(Snackbar.with(getActivity())
                .color(saved ? Color.GREEN : Color.RED)
                .textColor(getResources().getColor(R.color.color2))
                .text(getString(saved ? R.string.saved_successfully : R.string.not_saved_successfully)));
    }

    private void openDocument(Event event) {
        Document document = ((HomeActivity) getActivity()).getDocument(event.getId(), 2);
        // A null document ends here with a red multi-line snackbar.
        if (document == null) {
            SnackbarManager.show(Snackbar.with(getActivity())
                    .type(SnackbarType.MULTI_LINE)
                    .color(Color.RED)
                    .textColor(getResources().getColor(R.color.color2))
                    .text(getString(R.string.No_document_found)));
            return;
        }
        // The event id is copied into the document before it is parcelled for the details screen.
        document.setId_event(event.getId());
        DocumentDetailsFragment fragment = new DocumentDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        // An empty description makes DocumentDetailsFragment use the document's own description.
        bundle.putString("description", "");
        fragment.setArguments(bundle);
        // Added to the back stack, so back returns to this list, which onResume then reloads.
        mListener.setContentFragment(fragment, true);
    }

    /**
     * Renders the mixed rows. ArrayAdapter first binds each item's toString into the title view,
     * which is already the right text for header strings. getView then restyles the row by kind.
     */
    private class EventAdapter extends ArrayAdapter<Object> {

        /**
         * Defaults used unless exhibitor_background and exhibitor_text are stored; a stored value
         * that parseColor cannot read throws in the constructor.
         */
        private int background = Color.WHITE;
        private int textColor = Color.BLACK;

        EventAdapter(Context context, List<Object> rows) {
            super(context, R.layout.listview_row_simple, R.id.textViewRowTitle, rows);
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
            // Only Event rows are enabled, so header rows take no clicks.
            return getItem(position) instanceof Event;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled across both kinds, so each branch sets visibility, text color
            // and background. Without this, a reused header row would keep its gray look on an
            // event.
            View view = super.getView(position, convertView, parent);
            TextView title = (TextView) view.findViewById(R.id.textViewRowTitle);
            TextView subtitle = (TextView) view.findViewById(R.id.textViewRowSubtitle);
            Object item = getItem(position);
            if (item instanceof Event) {
                Event event = (Event) item;
                String location = isEnglish() && event.getUbicazioneAlt() != null ? event.getUbicazioneAlt() : event.getUbicazione();
                title.setText(eventName(event));
                // The subtitle is start – end, followed by the location on a second line only when
                // one exists.
                subtitle.setText(event.getDataInizio() + " – " + event.getDataFine() + (location != null ? "\n" + location : ""));
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setTextColor(textColor);
                title.setTextColor(textColor);
                view.setBackgroundColor(background);
            } else {
                // Header rows hide the subtitle and use white text on gray, ignoring the stored
                // colors.
                subtitle.setVisibility(View.GONE);
                title.setTextColor(Color.WHITE);
                view.setBackgroundColor(Color.GRAY);
            }
            return view;
        }
    }
}
