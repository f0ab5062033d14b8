/*
 * Shows every saved visit item in one list. load reads exhibitors, notes, photos, tickets,
 * documents and events from DatabaseManager in that fixed order and fills two parallel lists.
 * items keeps each entry's kind, appid, sync flag and bid, while rows keeps the label and date
 * shown by ExhibitorsFragment.RowAdapter, so a list position indexes both. After a confirmed tap,
 * remove deletes the entry by appid from the matching table and, for synced entries with a bid,
 * asks the server to remove it. load then rebuilds both lists. The first visible row is saved to
 * preferences on pause and restored when the view is created.
 */
package it.dortevio.mobile.lamiera.view.visit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.models.event.Event;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.models.visit.Note;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "My visit": every saved item in one list; a tap asks whether to remove it, locally and, once
 * synced, on the server.
 */
public class VisitFragment2 extends BaseFragment {

    /**
     * Label resources indexed by an item's kind: 0 exhibitor, 1 note, 2 photo, 3 ticket, 4
     * document, 5 event. The same numbers choose the delete call in remove.
     */
    private static final int[] KINDS = {R.string.visit_exhibitor, R.string.visit_note, R.string.visit_photo,
            R.string.visit_business_card, R.string.visit_document, R.string.visit_event};

    private Menu menu;
    private ListView listView;
    /**
     * add fills items and rows together, so index i of each matches the same list position.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private final ArrayList<String[]> rows = new ArrayList<>();

    /**
     * Holds what remove needs: the kind, the local appid used for deletion, the sync flag, and the
     * bid, which is sent to the server when sync is 1.
     */
    private static class Item {
        int kind;
        String appid;
        int sync;
        String bid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance survives configuration changes, but the view and adapter are set up again
        // each time this runs.
        setRetainInstance(true);

        if (getArguments() != null) {
            menu = getArguments().getParcelable("menu");
        }
        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.visit_remove))
                        .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured when the tap happened. items changes only
                                // in load, so it still points at the tapped entry.
                                remove(items.get(position));
                                // Setting a new adapter in load moves the list back to the top, so
                                // the first visible row is saved before the reload and restored
                                // after it.
                                int first = listView.getFirstVisiblePosition();
                                load();
                                listView.setSelection(first);
                            }
                        })
                        .setNegativeButton(getString(R.string.No), null)
                        .show();
            }
        });
        load();
        // Restores the row stored by onPause. A negative value skips the restore.
        int position = CommonMethods.getIntFromDefaults(getActivity(), "scroll_position");
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.showTab(2);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored under the shared "scroll_position" key and read back in onActivityCreated.
        CommonMethods.writeToDefaults(getActivity(), "scroll_position", listView.getFirstVisiblePosition());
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
        if (menu != null) {
            // Uses the alternate label of the Menu passed in the arguments when the language is
            // English, the main label otherwise, and the string resource when there is no Menu.
            textViewTitle.setText(ExhibitorsFragment.isEnglish(getActivity()) ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.visit_title));
        }
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        parent.setContentInsetsAbsolute(0, 0);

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
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    private void load() {
        items.clear();
        rows.clear();
        DatabaseManager db = DatabaseManager.getInstance();
        // Kinds are appended one table after another, so the list is grouped by kind rather than
        // sorted by date.
        for (Exibitor o : list(db.getAllExibitor())) {
            add(0, o.getAppid(), o.getSync(), o.getBid(), o.getDescrizione(), o.getDateTime());
        }
        for (Note o : list(db.getAllNote())) {
            // A note row shows its exhibitor description and the note text, joined by ": ".
            add(1, o.getAppid(), o.getSync(), o.getBid(), o.getExhibitorDescription() + ": " + o.getNote(), o.getDateTime());
        }
        for (Photo o : list(db.getAllPhoto())) {
            add(2, o.getAppid(), o.getSync(), o.getBid(), o.getExhibitorDescription(), o.getDateTime());
        }
        for (Ticket o : list(db.getAllTicket())) {
            add(3, o.getAppid(), o.getSync(), o.getBid(), o.getExhibitorDescription(), o.getDateTime());
        }
        for (Document o : list(db.getAllDocument())) {
            add(4, o.getAppid(), o.getSync(), o.getBid(), o.getTitolo(), o.getDateTime());
        }
        for (Event o : list(db.getAllEvent())) {
            // Events take their date from getDataOra; every other kind uses getDateTime.
            add(5, o.getAppid(), o.getSync(), o.getBid(), o.getNome(), o.getDataOra());
        }
        listView.setAdapter(new ExhibitorsFragment.RowAdapter(getActivity(), rows));
    }

    private void add(int kind, String appid, int sync, String bid, String description, String date) {
        Item item = new Item();
        item.kind = kind;
        item.appid = appid;
        item.sync = sync;
        item.bid = bid;
        items.add(item);
        // The first element is the kind label followed by the description; for kind 1 it reads
        // "<note label>: <exhibitor>: <note>". The second element is the date text.
        rows.add(new String[]{getString(KINDS[kind]) + ": " + description, date});
    }

    /**
     * A null list from DatabaseManager becomes an empty one, so load can loop without null checks.
     */
    private static <T> List<T> list(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }

    private void remove(Item item) {
        DatabaseManager db = DatabaseManager.getInstance();
        switch (item.kind) {
            case 0: db.deleteExibitor(item.appid); break;
            case 1: db.deleteNote(item.appid); break;
            case 2: db.deletePhoto(item.appid); break;
            case 3: db.deleteTicket(item.appid); break;
            case 4: db.deleteDocument(item.appid); break;
            // default covers kind 5, events. add is only called with kinds 0 to 5.
            default: db.deleteEvent(item.appid); break;
        }
        if (item.sync == 1 && item.bid != null) {
            // Server removal happens only when sync is 1 and a bid exists. The bid is parsed as a
            // decimal int, and a non-numeric bid throws NumberFormatException.
            CommonMethods.removeVisit(getActivity(), Integer.parseInt(item.bid));
        }
    }
}
