package it.dortevio.mobile.lamiera.view;

import android.content.Context;
import android.support.v4.app.Fragment;

import net.steamcrafted.loadtoast.LoadToast;

import it.dortevio.mobile.lamiera.R;

/**
 * Base of every screen: keeps the activity as the interaction listener and shows the progress
 * toast of a running request.
 */
public class BaseFragment extends Fragment {

    protected OnFragmentInteractionListener mListener;
    private LoadToast loadToast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void showProgressDialog() {
        loadToast = new LoadToast(getActivity());
        loadToast.setText(getString(R.string.Loading));
        loadToast.show();
    }

    /**
     * Ends the progress toast shown by showProgressDialog, as a failure when error is true.
     */
    public void closeProgressDialog(boolean error) {
        if (loadToast != null) {
            if (error) {
                loadToast.error();
            } else {
                loadToast.success();
            }
            loadToast = null;
        }
    }
}
