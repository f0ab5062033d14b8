/*
 * Shows one document passed in its arguments and offers two actions on it. onActivityCreated reads
 * the Document and an optional description, fills the name, description, size and page texts, and
 * colors both buttons. Open hands the file name to any app that can view it. Add to visit stamps
 * the document and stores it through DatabaseManager. onStart builds the action bar with a back
 * button and selects footer tab 1 through the activity listener.
 */
package it.dortevio.mobile.lamiera.view.document;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.models.document.Document;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DocumentDetailsFragment extends BaseFragment {

    private Document document;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and the document field the click handlers read, across
        // configuration changes; the arguments are still read again each time the view is rebuilt.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        // Arguments must hold a Document under document; without the bundle or the key, the lines
        // below fail on null.
        document = bundle.getParcelable("document");
        String description = bundle.getString("description");
        // A missing or empty description falls back to the document's own. EventsFragment passes
        // an empty one, so it always gets the fallback.
        if (description == null || description.length() == 0) {
            description = document.getDescrizione();
        }
        View view = getView();
        ((TextView) view.findViewById(R.id.textViewName)).setText(document.getTitolo());
        ((TextView) view.findViewById(R.id.textViewDescription)).setText(description);
        ((TextView) view.findViewById(R.id.textViewSize)).setText(getString(R.string.document_details_size, document.getDimensioni()));
        ((TextView) view.findViewById(R.id.textViewPages)).setText(getString(R.string.document_details_pages, document.getNumeroPagine()));

        int buttonColor = Color.GRAY;
        // Gray unless a color string is stored; parseColor throws IllegalArgumentException on a
        // string it cannot read.
        String colorCode = CommonMethods.getStringFromDefaults(getActivity(), "colorCode");
        if (colorCode != null) {
            buttonColor = Color.parseColor(colorCode);
        }
        view.findViewById(R.id.buttonOpen).setBackgroundColor(buttonColor);
        view.findViewById(R.id.buttonAddVisit).setBackgroundColor(buttonColor);

        view.findViewById(R.id.buttonOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The file name is parsed as a URI and offered to any viewer app; with none
                    // installed, a red snackbar is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(document.getNomeFile())));
                } catch (ActivityNotFoundException e) {
                    SnackbarManager.show(Snackbar.with(getActivity())
                            .color(Color.RED)
                            .textColor(Color.BLACK)
                            .text(getString(R.string.No_document_found)));
                }
            }
        });
        view.findViewById(R.id.buttonAddVisit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing dateTime is kept, so only the first save of an undated document is
                // stamped, using day/month/year and 24-hour time.
                if (document.getDateTime() == null) {
                    document.setDateTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                // The appid is the current time to the millisecond as 15 digits: 2 each for year,
                // month, day, hour, minute and second, plus 3 for milliseconds. Saves made in
                // different milliseconds therefore get different ids.
                document.setAppid(new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()));
                document.setSync(0);
                // A positive return counts as saved and shows green; zero or less shows red.
                boolean saved = DatabaseManager.getInstance().addDocument(document) > 0;
                SnackbarManager.show(Snackbar.with(getActivity())
                        .color(saved ? Color.GREEN : Color.RED)
                        .textColor(Color.BLACK)
                        .text(getString(saved ? R.string.saved_successfully : R.string.not_saved_successfully)));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.showTab(1);
    }

    public void initActionBar() {
        ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // A new custom bar view is inflated on every start and registered with the side menu's
        // ignored views.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.actionbar, null);
        ((HomeActivity) getActivity()).getResideMenu().addIgnoredView(customView);
        actionBar.setCustomView(customView);

        // The toolbar becomes the parent only after setCustomView has attached the view, so this
        // line must come after it.
        Toolbar parent = (Toolbar) customView.getParent();
        TextView textViewTitle = (TextView) customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getString(R.string.document_details_title));
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
        // Zero insets let the custom view use the bar's full width.
        parent.setContentInsetsAbsolute(0, 0);

        ImageButton imageButtonLeftMenu = (ImageButton) customView.findViewById(R.id.imageButtonLeft);
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        // INVISIBLE, unlike GONE, keeps the help button's space in the layout.
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }
}
