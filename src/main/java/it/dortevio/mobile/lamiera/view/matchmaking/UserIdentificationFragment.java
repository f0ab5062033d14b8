/*
 * Shows the buyer returned by the badge scan (full name, company and code) and offers a Continue
 * button that replaces this screen with AppointmentFragment. The buyer arrives as the "infouser"
 * argument; with no arguments or no buyer, those labels are not filled. The action bar is rebuilt
 * on each onStart with the MyMatching title and a left button that closes the keyboard and opens
 * the side menu.
 */
package it.dortevio.mobile.lamiera.view.matchmaking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.models.matchmaking.user.Infouser;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

/**
 * Shows the buyer identified by the badge scan and goes on to the appointments.
 */
public class UserIdentificationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_identification, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The shown name is the first name and last name joined by one space.
            Infouser infouser = bundle.getParcelable("infouser");
            if (infouser != null) {
                ((TextView) getView().findViewById(R.id.textViewName)).setText(infouser.getFirstName() + " " + infouser.getLastName());
                ((TextView) getView().findViewById(R.id.textViewCompany)).setText(infouser.getCompany());
                ((TextView) getView().findViewById(R.id.textViewCode)).setText(infouser.getCode());
            }
        }

        // The Continue button colour comes from "exhibitor_background" and is gray when that key
        // is not set.
        String hex = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int nColor = Color.GRAY;
        if (hex != null) {
            nColor = Color.parseColor(hex);
        }
        View buttonContinue = getView().findViewById(R.id.buttonContinue);
        buttonContinue.setBackgroundColor(nColor);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false where the scan and detail transitions in these screens pass true to
                // setContentFragment.
                mListener.setContentFragment(new AppointmentFragment(), false);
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
     * Called on every onStart; inflates a new custom view, attaches it with setCustomView, then
     * uses its Toolbar parent for the background and zero insets.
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
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_menu);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is closed before the side menu slides in from the left.
                CommonMethods.closeKeyBoard(getActivity(), v);
                ((HomeActivity) getActivity()).getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        // The help button gets its background but stays INVISIBLE, keeping its space in the bar.
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }
}
