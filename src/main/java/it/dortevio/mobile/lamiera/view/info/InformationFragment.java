/*
 * Lists services read synchronously from service.json in the cache directory; each row shows name,
 * description and an icon if a matching file exists, in colours from stored defaults. The list is
 * built once in onViewCreated. onStart rebuilds the custom action bar with the menu label or a
 * default title and a button that opens the left ResideMenu, then hides the tab through the
 * listener.
 */
package it.dortevio.mobile.lamiera.view.info;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.menu.Menu;
import it.dortevio.mobile.lamiera.models.service.ServiceResponse;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays null when the file is absent, empty or unreadable, and is then replaced by an
        // empty list so the adapter always gets a list.
        List<ServiceResponse> services = null;
        File serviceFile = new File(StorageUtils.getCacheDirectory(getActivity()), "/service.json");
        if (serviceFile.exists()) {
            try {
                FileReader reader = new FileReader(serviceFile);
                // Gson needs the TypeToken's Type to build a List of ServiceResponse, since the
                // element type is erased at runtime; an empty file yields null.
                services = new Gson().fromJson(reader, new TypeToken<List<ServiceResponse>>() {}.getType());
                reader.close();
            } catch (IOException | JsonParseException e) {
                Log.e("InformationFragment", "service.json: " + e.toString());
            }
        }
        if (services == null) {
            services = new ArrayList<ServiceResponse>();
        }
        ((ListView) view.findViewById(R.id.listView)).setAdapter(new ServiceAdapter(getActivity(), services));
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

        // Read from arguments on every start; with no "menu" argument the default title is used.
        Menu menu = getArguments() != null ? (Menu) getArguments().getParcelable("menu") : null;
        if (menu != null) {
            // Here English means the stored language equals "en" exactly, unlike
            // ExhibitorsFragment.isEnglish, which accepts any value containing "en"; with "en_GB"
            // this screen shows getLabel.
            boolean english = "en".equals(CommonMethods.getStringFromDefaults(getActivity(), "language"));
            textViewTitle.setText(english ? menu.getLabelAlt() : menu.getLabel());
        } else {
            textViewTitle.setText(getString(R.string.information_title));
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
        // INVISIBLE keeps the button's layout space.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the cache directory and both colours once at construction, so later colour changes
     * take effect only in a new adapter; missing colours keep white and black.
     */
    private static class ServiceAdapter extends ArrayAdapter<ServiceResponse> {

        private File cacheDir;
        private int background = Color.WHITE;
        private int textColor = Color.BLACK;

        ServiceAdapter(Context context, List<ServiceResponse> services) {
            // Passing textViewRowTitle lets ArrayAdapter inflate and recycle listview_row_service
            // rows; getView then overwrites the text ArrayAdapter writes there.
            super(context, R.layout.listview_row_service, R.id.textViewRowTitle, services);
            cacheDir = StorageUtils.getCacheDirectory(context);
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
            ServiceResponse service = getItem(position);
            TextView title = (TextView) view.findViewById(R.id.textViewRowTitle);
            TextView subtitle = (TextView) view.findViewById(R.id.textViewRowSubtitle);
            ImageView image = (ImageView) view.findViewById(R.id.imageViewService);
            title.setText(service.getNome());
            subtitle.setText(service.getDescrizione());
            title.setTextColor(textColor);
            subtitle.setTextColor(textColor);
            view.setBackgroundColor(background);
            // icon cached by HomeActivity as service_<id>.png
            File imageFile = new File(cacheDir, "/service_" + service.getId() + ".png");
            // Checked and decoded from disk on every bind; with no file the ImageView is GONE, so
            // the row shows text only.
            if (imageFile.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
