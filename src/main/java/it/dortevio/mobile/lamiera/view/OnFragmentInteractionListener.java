package it.dortevio.mobile.lamiera.view;

import android.support.v4.app.Fragment;

/**
 * Implemented by HomeActivity: the screens replace the content, and show or hide the footer tab,
 * through it.
 */
public interface OnFragmentInteractionListener {

    void setContentFragment(Fragment fragment, boolean addToBackStack);

    void showTab(int button);

    void hideTab();
}
