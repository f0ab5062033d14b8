/*
 * Shows the matchmaking entry screen with one scan button, coloured from "exhibitor_background" or
 * gray when that is unset; tapping the button opens QRCodeScannerFragment with process 1. Each
 * onStart rebuilds the action bar with the MyMatching title and a left button that opens the side
 * menu.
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
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

/**
 * Matchmaking entry shown while no badge code is stored: the badge scan (process 1) identifies
 * the buyer.
 */
public class MatchMakingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_match_making, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);

        // An unset colour falls back to gray; a set value must be a string that Color.parseColor
        // accepts, such as "#RRGGBB".
        String hex = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int nColor = Color.GRAY;
        if (hex != null) {
            nColor = Color.parseColor(hex);
        }
        View buttonScan = getView().findViewById(R.id.buttonScan);
        buttonScan.setBackgroundColor(nColor);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Process 1 is the buyer identification scan; unlike process 2, no meeting or
                // option is passed.
                bundle.putInt("process", 1);
                QRCodeScannerFragment fragment = new QRCodeScannerFragment();
                fragment.setArguments(bundle);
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
     * Called on every onStart. It inflates a new custom view and attaches it through setCustomView
     * before reading its Toolbar parent, which only that call provides.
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

        // The help button gets its background but is left INVISIBLE, so it keeps its space in the
        // bar.
        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }
}
