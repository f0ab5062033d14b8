/*
 * Lists the exhibition's pavilions over a map image and, when a pavilion is tapped, lists the
 * stands read from that pavilion's cached JSON file; tapping a stand opens its exhibitor's
 * details. onViewCreated builds the pavilion list from HomeActivity and wires both click
 * listeners. loadStands refills the shared mStands field and replaces the stand list's adapter,
 * and openExhibitor reads mStands at the tapped position. A pavilion therefore has to be tapped
 * before the stand list holds anything, and both lists must keep their rows in the same order as
 * the lists they index.
 */
package it.dortevio.mobile.lamiera.view.map;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.gml.geometry.Polygon;
import it.dortevio.mobile.lamiera.gml.util.DimensionsCheckUtils;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.map.Padiglioni;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.exhibitor.ExhibitorDetailsFragment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MasterMapFragment2 extends BaseFragment {

    /**
     * It has no adapter until the first pavilion tap, and each later tap replaces that adapter.
     */
    private ListView mListViewStands;
    /**
     * Stand codes of the pavilion last tapped, in the same order as the stand rows, so a row
     * position indexes this list directly; loadStands empties it at the start of every call.
     */
    private final List<String> mStands = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SimpleDraweeView imageViewMap = (SimpleDraweeView) view.findViewById(R.id.imageViewMap);
        imageViewMap.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // The map image is a URI stored in defaults under "master_map_tiles"; when that key is
        // absent no image is set.
        String tiles = CommonMethods.getStringFromDefaults(getActivity(), "master_map_tiles");
        if (tiles != null) {
            imageViewMap.setImageURI(Uri.parse(tiles));
        }

        // A local copy, captured by the click listener below, so row positions index the same list
        // the labels were built from; a null list from the activity just yields an empty pavilion
        // list.
        final List<Padiglioni> padiglioni = new ArrayList<Padiglioni>();
        if (((HomeActivity) getActivity()).getPadiglioni() != null) {
            padiglioni.addAll(((HomeActivity) getActivity()).getPadiglioni());
        }
        List<String> labels = new ArrayList<String>();
        for (Padiglioni padiglione : padiglioni) {
            labels.add(getString(R.string.map_pavilion, padiglione.getCodice()));
        }
        ListView listViewPadiglioni = (ListView) view.findViewById(R.id.listViewPadiglioni);
        listViewPadiglioni.setAdapter(new RowAdapter(getActivity(), labels));
        listViewPadiglioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadStands(padiglioni.get(position).getCodice());
            }
        });

        mListViewStands = (ListView) view.findViewById(R.id.listViewStands);
        mListViewStands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This lookup is correct only while mStands matches the rows of the adapter set by
                // the latest loadStands call.
                openExhibitor(mStands.get(position));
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
     * Runs on every onStart and inflates a fresh custom view each time, which replaces the
     * previous one on the action bar.
     */
    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflated with no parent and attached by setCustomView; it is also registered with
        // ResideMenu as an ignored view, so touches on the bar are not taken as menu swipes.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        // The parent is only available after setCustomView, which places the view under the
        // support action bar's Toolbar; zero insets let the view span the Toolbar's full width.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        parent.setContentInsetsAbsolute(0, 0);

        // openMastermap passes the last menu item tapped, which may not be the map's
        Menu menu = getArguments() != null ? (Menu) getArguments().getParcelable("menu") : null;
        // Example: a menu item whose calltoaction is "action_mappa", with language "en", shows its
        // alternative label; any other item, or no arguments, falls back to the map_title string.
        if (menu != null && "action_mappa".equals(menu.getCalltoaction())) {
            boolean english = "en".equals(CommonMethods.getStringFromDefaults(getActivity(), "language"));
            textViewTitle.setText(english ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.map_title));
        }

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        // With "enable_back_button" set, the left button goes back; otherwise it opens the
        // ResideMenu from the left.
        if (CommonMethods.getBooleanFromDefaults(getActivity(), "enable_back_button")) {
            CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
            imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        } else {
            CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
            imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
                }
            });
        }

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // INVISIBLE rather than GONE, so the button still takes its place in the bar.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads <cache dir>/gml_<codice>.json, keeps the codes of stands whose polygon is present and
     * passes DimensionsCheckUtils.checkPolygon, and shows one row per kept stand.
     */
    private void loadStands(String codice) {
        // Cleared first, so a missing, unreadable or malformed file leaves an empty stand list
        // rather than the previous pavilion's stands.
        mStands.clear();
        File gmlFile = new File(StorageUtils.getCacheDirectory(getActivity()), "/gml_" + codice + ".json");
        if (gmlFile.exists()) {
            try {
                FileReader reader = new FileReader(gmlFile);
                // Gson fills Gml and Stand by field name, so the JSON needs a "stands" array whose
                // items carry "codiceStand" and "polygon"; a parse error is thrown here, before
                // any code is added.
                Gml gml = new Gson().fromJson(reader, Gml.class);
                reader.close();
                if (gml != null && gml.stands != null) {
                    for (Stand stand : gml.stands) {
                        if (stand.polygon != null && DimensionsCheckUtils.checkPolygon(stand.polygon)) {
                            mStands.add(stand.codiceStand);
                        }
                    }
                }
            } catch (IOException | JsonParseException e) {
                // A failure is only logged; mStands stays empty and the empty adapter below is
                // still set.
                Log.e("MasterMapFragment2", "gml_" + codice + ".json: " + e.toString());
            }
        }
        List<String> labels = new ArrayList<String>();
        for (String codiceStand : mStands) {
            labels.add(getString(R.string.map_stand, codiceStand));
        }
        // The adapter is replaced even when no stands were kept, which clears the list on screen.
        mListViewStands.setAdapter(new RowAdapter(getActivity(), labels));
    }

    /**
     * Looks up the exhibitor for the stand code through HomeActivity. With none, it shows a red
     * multi-line snackbar and stays on the map; otherwise it opens ExhibitorDetailsFragment with
     * the exhibitor under the key "exibitor".
     */
    private void openExhibitor(String codiceStand) {
        Exibitor exibitor = ((HomeActivity) getActivity()).getExhibitorByStand(codiceStand);
        if (exibitor == null) {
            SnackbarManager.show(Snackbar.with(getActivity())
                    .type(SnackbarType.MULTI_LINE)
                    .color(Color.RED)
                    .textColor(Color.BLACK)
                    .text(getString(R.string.map_no_exhibitor)));
            return;
        }
        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("exibitor", exibitor);
        fragment.setArguments(bundle);
        mListener.setContentFragment(fragment, true);
    }

    /**
     * Gson target for a pavilion file; stands is null when the key is absent, which loadStands
     * checks before looping.
     */
    private static class Gml {
        List<Stand> stands;
    }

    private static class Stand {
        String codiceStand;
        Polygon polygon;
    }

    /**
     * Row adapter for both lists: it binds each string into textViewRowTitle of
     * listview_row_simple and colours the row from the defaults.
     */
    private static class RowAdapter extends ArrayAdapter<String> {

        /**
         * White background and black text are kept when "exhibitor_background" or "exhibitor_text"
         * is absent; a value that is present goes through Color.parseColor, so "#FF0000" gives
         * red.
         */
        private int background = Color.WHITE;
        private int textColor = Color.BLACK;

        RowAdapter(Context context, List<String> rows) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(R.id.textViewRowTitle)).setTextColor(textColor);
            // Hidden on every call because rows come back recycled through convertView and the
            // subtitle is never filled.
            view.findViewById(R.id.textViewRowSubtitle).setVisibility(View.GONE);
            view.setBackgroundColor(background);
            return view;
        }
    }
}
