/*
 * Shows one matchmaking meeting (company, time, note and a status text) and, for a meeting not yet
 * confirmed, a button that starts the badge scan for it. onActivityCreated reads everything from
 * the arguments "meeting", "option" and "appointment_confirmed" and clears the stored open-meeting
 * id. The scan button hands the same meeting and option to QRCodeScannerFragment with process 2.
 * Each onStart rebuilds the action bar with a back button.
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

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.models.matchmaking.Meeting;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

/**
 * One meeting. A meeting still to confirm offers the exhibitor's badge scan (process 2); after a
 * successful scan ("appointment_confirmed") it is shown as confirmed.
 */
public class AppointmentDetailsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes instead of being recreated.
        setRetainInstance(true);

        // Opened: AppointmentFragment.onResume must not open this meeting again.
        CommonMethods.writeToDefaults(getActivity(), "mm_open_meeting_id", (String) null);

        Bundle bundle = getArguments();
        // Precondition: the arguments are present and hold a "meeting"; nothing here checks either
        // for null.
        final Meeting meeting = bundle.getParcelable("meeting");
        final int option = bundle.getInt("option");
        boolean confirmed = bundle.getBoolean("appointment_confirmed");

        // Used only when the meeting has no time string; the shown time is then the date and time
        // from dateTime joined by one space.
        String[] dateTime = AppointmentListByDateFragment.dateTime(meeting);
        ((TextView) getView().findViewById(R.id.textViewCompany)).setText(meeting.getCompany());
        ((TextView) getView().findViewById(R.id.textViewTime)).setText(
                meeting.getTime() != null ? meeting.getTime() : dateTime[0] + " " + dateTime[1]);
        ((TextView) getView().findViewById(R.id.textViewNote)).setText(meeting.getNote());

        // A confirmed scan forces status "1", and a null status becomes "", which falls to the
        // default branch and shows empty text. For example, "-2" shows the same text as "3", and
        // an unknown code such as "5" is shown as it is.
        String status = confirmed ? "1" : meeting.getStatus() != null ? meeting.getStatus() : "";
        TextView textViewStatus = (TextView) getView().findViewById(R.id.textViewStatus);
        switch (status) {
            case "0":
                textViewStatus.setText(R.string.mm_status_0);
                break;
            case "1":
                textViewStatus.setText(R.string.mm_status_1);
                break;
            case "2":
                textViewStatus.setText(R.string.mm_status_2);
                break;
            case "3":
            case "-2":
                textViewStatus.setText(R.string.mm_status_3);
                break;
            case "-1":
                textViewStatus.setText(R.string.mm_status_not_found);
                break;
            default:
                textViewStatus.setText(status);
        }

        // Colour for the button and the confirmed label, taken from "exhibitor_background" and
        // gray when that key is not set.
        String hex = CommonMethods.getStringFromDefaults(getActivity(), "exhibitor_background");
        int nColor = Color.GRAY;
        if (hex != null) {
            nColor = Color.parseColor(hex);
        }

        // The branches exclude each other: once confirmed, the scan button stays hidden even for
        // status "0". Otherwise it appears for status "0", or when the screen was opened for
        // option 4 whatever the status.
        if (confirmed) {
            TextView textViewConfirmed = (TextView) getView().findViewById(R.id.textViewConfirmed);
            textViewConfirmed.setTextColor(nColor);
            textViewConfirmed.setVisibility(View.VISIBLE);
        } else if (status.equals("0") || option == 4) {
            View buttonConfirm = getView().findViewById(R.id.buttonConfirm);
            buttonConfirm.setBackgroundColor(nColor);
            buttonConfirm.setVisibility(View.VISIBLE);
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Process 2 marks this as the meeting confirmation scan; the meeting and
                    // option are passed on unchanged.
                    Bundle args = new Bundle();
                    args.putInt("process", 2);
                    args.putParcelable("meeting", meeting);
                    args.putInt("option", option);
                    QRCodeScannerFragment fragment = new QRCodeScannerFragment();
                    fragment.setArguments(args);
                    mListener.setContentFragment(fragment, true);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        mListener.hideTab();
    }

    /**
     * Same bar as the other matchmaking screens: MyMatching title, a back button on the left and a
     * hidden help button on the right.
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
        CommonMethods.setBackground(getActivity(), imageButtonLeftMenu, R.drawable.button_back);
        imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ImageButton imageButtonRightMenu = (ImageButton) customView.findViewById(R.id.imageButtonRight);
        CommonMethods.setBackground(getActivity(), imageButtonRightMenu, R.drawable.button_help);
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }
}
