/*
 * Gathers entries from info_json.json plus one map_info_<codice>.json for each Padiglioni known to
 * HomeActivity, all in the cache directory, and shows them in one list. Files are read
 * synchronously in onViewCreated in that order, so rows appear file by file; missing or unreadable
 * files are skipped. Each row shows the name and a subtitle built from the description and a
 * map_pavilion line. onStart rebuilds the custom action bar, with the menu label or a default
 * title and a left-menu button, then hides the tab.
 */
package it.dortevio.mobile.lamiera.view.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.map.Padiglioni;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterestsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interests, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // files downloaded by HomeActivity.MAP_PARSING
        List<String> fileNames = new ArrayList<String>();
        // The general file goes first, so its entries head the list.
        fileNames.add("info_json.json");
        List<Padiglioni> padiglioni = ((HomeActivity) getActivity()).getPadiglioni();
        // With no Padiglioni list only the general file is read.
        if (padiglioni != null) {
            for (Padiglioni padiglione : padiglioni) {
                // Example: codes "A" and "B" add map_info_A.json and map_info_B.json after the
                // general file.
                fileNames.add("map_info_" + padiglione.getCodice() + ".json");
            }
        }
        List<Info> infos = new ArrayList<Info>();
        File cacheDir = StorageUtils.getCacheDirectory(getActivity());
        for (String fileName : fileNames) {
            File infoFile = new File(cacheDir, fileName);
            if (infoFile.exists()) {
                try {
                    FileReader reader = new FileReader(infoFile);
                    // Each file must hold a JSON array of objects; Gson fills Info fields whose
                    // names match the keys and leaves the others null.
                    Info[] result = new Gson().fromJson(reader, Info[].class);
                    reader.close();
                    // An empty file parses to null and adds nothing.
                    if (result != null) {
                        infos.addAll(Arrays.asList(result));
                    }
                } catch (IOException | JsonParseException e) {
                    // A file that fails to read or parse adds none of its entries, while entries
                    // from the other files are still shown.
                    Log.e("InterestsFragment", fileName + ": " + e.toString());
                }
            }
        }
        ((ListView) view.findViewById(R.id.listView)).setAdapter(new InfoAdapter(getActivity(), infos));
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.hideTab();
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

        Menu menu = getArguments() != null ? (Menu) getArguments().getParcelable("menu") : null;
        if (menu != null) {
            boolean english = "en".equals(CommonMethods.getStringFromDefaults(getActivity(), "language"));
            textViewTitle.setText(english ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.interests_title));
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
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Gson target with no constructor logic; the field names must match the JSON keys because Gson
     * maps by name.
     */
    private static class Info {
        String nome;
        String descrizione;
        String padiglione;
    }

    /**
     * Reads both colours once at construction; missing values keep white background and black
     * text.
     */
    private static class InfoAdapter extends ArrayAdapter<Info> {

        private int background = Color.WHITE;
        private int textColor = Color.BLACK;

        InfoAdapter(Context context, List<Info> infos) {
            // Passing textViewRowTitle lets ArrayAdapter inflate and recycle rows; getView then
            // overwrites the title and subtitle.
            super(context, R.layout.listview_row_simple, R.id.textViewRowTitle, infos);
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
            Info info = getItem(position);
            TextView title = (TextView) view.findViewById(R.id.textViewRowTitle);
            TextView subtitle = (TextView) view.findViewById(R.id.textViewRowSubtitle);
            title.setText(info.nome);
            // Description comes first, then the map_pavilion line on a new line when padiglione is
            // non-empty; trim drops the leading newline when there is no description. Example:
            // descrizione null and padiglione "3" give only the map_pavilion text, and both null
            // give an empty subtitle that stays visible.
            String text = info.descrizione != null ? info.descrizione : "";
            if (!TextUtils.isEmpty(info.padiglione)) {
                text += "\n" + getContext().getString(R.string.map_pavilion, info.padiglione);
            }
            subtitle.setText(text.trim());
            title.setTextColor(textColor);
            subtitle.setTextColor(textColor);
            view.setBackgroundColor(background);
            return view;
        }
    }
}
