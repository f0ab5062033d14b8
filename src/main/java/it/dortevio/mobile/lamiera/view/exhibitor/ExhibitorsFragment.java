/*
 * Shows a drill-down list of Category objects and, at a leaf, the Exibitor records linked to it in
 * the content provider. Every list shown is kept on the levels stack: a tap on a category pushes a
 * level, and the action-bar back button pops one. The root level comes from the "categoryResponse"
 * argument or, failing that, from category.json in the cache directory, which Ion parses
 * asynchronously. showLevel always renders the top of the stack through RowAdapter. initActionBar
 * must run again after each push or pop because it picks the back or menu button from the stack
 * depth.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseCommon;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.category.Category;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Categories, then sub-categories, then the exhibitors of a leaf category, listed in place: each
 * level is kept on a stack and the back button of the action bar goes up one level.
 */
public class ExhibitorsFragment extends BaseFragment {

    /**
     * Read from the "menu" argument only while the stack starts empty; when non-null its label
     * replaces the default title.
     */
    private Menu menu;
    private ListView listView;
    /**
     * Stack of shown lists, root first and current last; entries are List<Category> or
     * ArrayList<Exibitor>, so items are told apart with instanceof.
     */
    private final ArrayList<List<?>> levels = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exhibitors, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and so levels and menu, across activity recreation, while the view
        // and click listener are rebuilt below each time.
        setRetainInstance(true);

        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the top level directly because showLevel builds the rows
                // from that list in the same order.
                Object item = levels.get(levels.size() - 1).get(position);
                if (item instanceof Category) {
                    Category category = (Category) item;
                    // A category with children pushes them; a category without children pushes its
                    // exhibitors from the database, which may be an empty list. Example: tapping a
                    // root category with three children pushes those three, and depth becomes 2.
                    levels.add(category.getCategories().isEmpty() ? getExhibitors(category.getId()) : category.getCategories());
                    showLevel();
                    // Rebuilt so the left button turns into back for the new depth.
                    initActionBar();
                } else {
                    // A non-Category item is an Exibitor and opens its details instead of pushing
                    // a level; the stack is left unchanged.
                    ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("exibitor", (Exibitor) item);
                    fragment.setArguments(bundle);
                    mListener.setContentFragment(fragment, true);
                }
            }
        });

        // Only a fresh instance fills the stack; a retained one keeps its current depth and just
        // redraws it.
        if (levels.isEmpty()) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                menu = bundle.getParcelable("menu");
                // A null list here leaves the stack empty, which sends control to the file loader
                // below.
                List<Category> categories = bundle.getParcelableArrayList("categoryResponse");
                if (categories != null) {
                    levels.add(categories);
                }
            }
            // showLevel is skipped on this path because levels is still empty; the loader's
            // callback calls it once data arrives.
            if (levels.isEmpty()) {
                loadCategories();
                return;
            }
        }
        showLevel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start, after onActivityCreated, so the title and left button match the
        // current depth.
        initActionBar();
        mListener.showTab(0);
    }

    /**
     * Inflates a new custom action-bar view on each call and sets the title, colours and buttons;
     * the right button is set up but hidden.
     */
    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        // The parent is only a Toolbar after setCustomView has attached the view, so that call
        // must come first.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        if (menu != null) {
            textViewTitle.setText(isEnglish(getActivity()) ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.exhibitors_title));
        }
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        parent.setContentInsetsAbsolute(0, 0);

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        // Example: root plus one sub-level gives size 2 and the back button; at size 1 the left
        // button opens the menu.
        if (levels.size() > 1) {
            CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
            imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pop, redraw the new top, then rebuild the bar so the button reverts to the
                    // menu at depth 1.
                    levels.remove(levels.size() - 1);
                    showLevel();
                    initActionBar();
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
        // INVISIBLE keeps the button's layout space.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * A missing cache file is only logged, leaving the stack empty and the list without an
     * adapter.
     */
    private void loadCategories() {
        File categoryFile = new File(StorageUtils.getCacheDirectory(getActivity()), "/category.json");
        if (!categoryFile.exists()) {
            Log.e("ExhibitorsFragment", "category.json not exist");
            return;
        }
        showProgressDialog();
        // Ion reads the local file and converts it through Gson into List<Category>, using the
        // TypeToken for the generic type.
        Ion.with(getActivity()).load("file://" + categoryFile.getAbsolutePath())
                .as(new TypeToken<List<Category>>() {})
                .setCallback(new FutureCallback<List<Category>>() {
                    @Override
                    public void onCompleted(Exception e, List<Category> result) {
                        closeProgressDialog(e != null);
                        // The result is used only when checkException returns true, the list is
                        // non-null and the fragment is still attached, since the callback can
                        // arrive after the fragment has left.
                        if (CommonMethods.checkException(getActivity(), e) && result != null && isAdded()) {
                            // Only lists loaded here are sorted, and only for English; root lists
                            // from arguments keep their given order.
                            if (isEnglish(getActivity())) {
                                sort(result);
                            }
                            levels.add(result);
                            showLevel();
                        }
                    }
                });
    }

    /**
     * Sorts in place by getDescrizioneAlt ignoring case, then recurses into each category's
     * children so every level below is ordered too. Example: "beta", "Alpha" becomes "Alpha",
     * "beta".
     */
    private void sort(List<Category> categories) {
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return lhs.getDescrizioneAlt().compareToIgnoreCase(rhs.getDescrizioneAlt());
            }
        });
        for (Category category : categories) {
            sort(category.getCategories());
        }
    }

    /**
     * Queries rows whose id equals categoryId, takes EX_ID from each and looks up the exhibitor
     * through DatabaseCommon. Ids with no exhibitor are dropped, and a null cursor or no rows
     * gives an empty list.
     */
    private ArrayList<Exibitor> getExhibitors(String categoryId) {
        ArrayList<Exibitor> exibitors = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(DBBaseColumns.Categorie.CONTENT_URI,
                new String[]{DBBaseColumns.Categorie.EX_ID}, "id = ?", new String[]{categoryId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Exibitor exibitor = DatabaseCommon.getExibitor(getActivity(), cursor.getString(0));
                if (exibitor != null) {
                    exibitors.add(exibitor);
                }
            }
            cursor.close();
        }
        return exibitors;
    }

    /**
     * Needs at least one level; every caller runs it only after the stack holds one. Categories
     * get their description for the current language and a null subtitle; exhibitors get a stand
     * line from getCodicePadiglione and getCodiceStand.
     */
    private void showLevel() {
        boolean english = isEnglish(getActivity());
        ArrayList<String[]> rows = new ArrayList<>();
        for (Object item : levels.get(levels.size() - 1)) {
            if (item instanceof Category) {
                Category category = (Category) item;
                rows.add(new String[]{english ? category.getDescrizioneAlt() : category.getDescrizione(), null});
            } else {
                Exibitor exibitor = (Exibitor) item;
                rows.add(new String[]{exibitor.getDescrizione(),
                        getString(R.string.exhibitor_details_stand, exibitor.getCodicePadiglione(), exibitor.getCodiceStand())});
            }
        }
        listView.setAdapter(new RowAdapter(getActivity(), rows));
    }

    /**
     * True when the stored "language" contains "en" anywhere, so "en" and "en_GB" both count; a
     * null value gives false.
     */
    public static boolean isEnglish(Context context) {
        String language = CommonMethods.getStringFromDefaults(context, "language");
        return language != null && language.contains("en");
    }

    /**
     * Rows of listview_row_simple: {title, subtitle or null}, in the exhibitor colours.
     */
    public static class RowAdapter extends ArrayAdapter<String[]> {

        public RowAdapter(Context context, List<String[]> rows) {
            super(context, R.layout.listview_row_simple, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given, otherwise inflates a new one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_row_simple, parent, false);
            }
            String[] row = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.textViewRowTitle);
            TextView subtitle = (TextView) convertView.findViewById(R.id.textViewRowSubtitle);
            title.setText(row[0]);
            subtitle.setText(row[1]);
            // Category rows carry a null subtitle, so the view is hidden instead of left blank.
            subtitle.setVisibility(row[1] == null ? View.GONE : View.VISIBLE);

            // Colours are read from stored defaults on every bind. Missing values fall back to
            // white and black, and Color.parseColor throws IllegalArgumentException on an
            // unparsable string.
            String background = CommonMethods.getStringFromDefaults(getContext(), "exhibitor_background");
            convertView.setBackgroundColor(background != null ? Color.parseColor(background) : Color.WHITE);
            String text = CommonMethods.getStringFromDefaults(getContext(), "exhibitor_text");
            int textColor = text != null ? Color.parseColor(text) : Color.BLACK;
            title.setTextColor(textColor);
            subtitle.setTextColor(textColor);
            return convertView;
        }
    }
}
