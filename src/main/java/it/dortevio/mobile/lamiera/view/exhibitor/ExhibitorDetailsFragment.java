/*
 * Shows one exhibitor passed in its arguments and offers six actions, each a button whose click is
 * routed by view id to this fragment's onClick. Add to visit stores the exhibitor, and Note opens
 * NoteActivity. Brands loads the exhibitor's Marchi rows and opens MarchiFragment. Extra, hidden
 * unless a qr_code value is stored, opens the QR scanner. Photo and Ticket start the camera with
 * an output file named from a fresh appid; onActivityResult rebuilds that same path from the appid
 * field and saves a Photo or Ticket row.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import it.dortevio.mobile.lamiera.database.DBBaseColumns;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.manager.DatabaseManager;
import it.dortevio.mobile.lamiera.manager.StorageUtils;
import it.dortevio.mobile.lamiera.models.category.Exibitor;
import it.dortevio.mobile.lamiera.models.category.Marchi;
import it.dortevio.mobile.lamiera.models.visit.Photo;
import it.dortevio.mobile.lamiera.models.visit.Ticket;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;
import it.dortevio.mobile.lamiera.view.matchmaking.QRCodeScannerFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExhibitorDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The request codes let onActivityResult tell which button started the camera.
     */
    private static final int REQUEST_PHOTO = 201;
    private static final int REQUEST_TICKET = 202;

    private Exibitor exibitor;
    /**
     * Shared by onClick and onActivityResult: the tap sets it and the result reads it to find the
     * image. While it is null, results are ignored.
     */
    private String appid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exhibitor_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, with its appid and exibitor fields, across configuration changes.
        setRetainInstance(true);

        // Arguments must hold a Parcelable Exibitor under exibitor; initActionBar and every action
        // read this field.
        exibitor = getArguments().getParcelable("exibitor");
        View view = getView();
        ((TextView) view.findViewById(R.id.textViewName)).setText(exibitor.getDescrizione());
        ((TextView) view.findViewById(R.id.textViewStand)).setText(
                getString(R.string.exhibitor_details_stand, exibitor.getCodicePadiglione(), exibitor.getCodiceStand()));
        ((TextView) view.findViewById(R.id.textViewAddress)).setText(exibitor.getIndirizzo() + "\n"
                + exibitor.getCap() + " " + exibitor.getCitta() + " " + exibitor.getStato());
        ((TextView) view.findViewById(R.id.textViewPhone)).setText(exibitor.getTelefono());
        ((TextView) view.findViewById(R.id.textViewEmail)).setText(exibitor.getEmail());
        ((TextView) view.findViewById(R.id.textViewWeb)).setText(exibitor.getSitoweb());

        int buttonColor = Color.GRAY;
        String colorCode = CommonMethods.getStringFromDefaults(getActivity(), "colorCode");
        if (colorCode != null) {
            buttonColor = Color.parseColor(colorCode);
        }
        // All six buttons get the stored color, or gray, and share this fragment as their click
        // listener.
        int[] buttons = {R.id.buttonAddVisit, R.id.buttonNote, R.id.buttonPhoto, R.id.buttonTicket,
                R.id.buttonBrands, R.id.buttonExtra};
        for (int id : buttons) {
            view.findViewById(id).setBackgroundColor(buttonColor);
            view.findViewById(id).setOnClickListener(this);
        }
        // Without a stored qr_code, the Extra button is removed from the layout.
        if (CommonMethods.getStringFromDefaults(getActivity(), "qr_code") == null) {
            view.findViewById(R.id.buttonExtra).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
        // Selects tab 0, unlike the document and event screens, which select tab 1.
        mListener.showTab(0);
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
        // exibitor is set in onActivityCreated, which runs before onStart, so it is available
        // here.
        textViewTitle.setText(exibitor.getDescrizione());
        CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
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
        imageButtonRightMenu.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonAddVisit) {
            // Same stamping as the other visit saves: a 15-digit millisecond appid, the current
            // date and time, sync 0, and a positive insert result counts as saved.
            exibitor.setAppid(new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()));
            exibitor.setDateTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            exibitor.setSync(0);
            showSaved(DatabaseManager.getInstance().addExibitor(exibitor) > 0);
        } else if (id == R.id.buttonNote) {
            Intent intent = new Intent(getActivity(), NoteActivity.class);
            intent.putExtra("exibitor", exibitor);
            startActivity(intent);
        } else if (id == R.id.buttonPhoto || id == R.id.buttonTicket) {
            // Each tap gets a new appid, which names the output file: photo_ plus 15 digits plus
            // .jpg in the cache directory. The camera app writes the image there.
            appid = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
            // The request code records whether the image becomes a Photo or a Ticket.
            startActivityForResult(intent, id == R.id.buttonPhoto ? REQUEST_PHOTO : REQUEST_TICKET);
        } else if (id == R.id.buttonBrands) {
            ArrayList<Marchi> marchi = new ArrayList<>();
            // Reads every column of the Marchi rows whose exhibitor id matches; only id and
            // descrizione are copied, each found by column name.
            Cursor cursor = getActivity().getContentResolver().query(DBBaseColumns.Marchi.CONTENT_URI, null,
                    DBBaseColumns.Marchi.EX_ID + " = ?", new String[]{exibitor.getId()}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Marchi marchio = new Marchi();
                    marchio.setId(cursor.getString(cursor.getColumnIndex(DBBaseColumns.Marchi.ID)));
                    marchio.setDescrizione(cursor.getString(cursor.getColumnIndex(DBBaseColumns.Marchi.DESCRIZIONE)));
                    marchi.add(marchio);
                }
                cursor.close();
            }
            MarchiFragment fragment = new MarchiFragment();
            Bundle bundle = new Bundle();
            // The list is passed even when empty, so MarchiFragment always gets the key.
            bundle.putParcelableArrayList("marchi", marchi);
            fragment.setArguments(bundle);
            mListener.setContentFragment(fragment, true);
        } else if (id == R.id.buttonExtra) {
            QRCodeScannerFragment fragment = new QRCodeScannerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("process", 3);
            bundle.putParcelable("exibitor", exibitor);
            fragment.setArguments(bundle);
            mListener.setContentFragment(fragment, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture, or a result with no appid, saves nothing.
        if (resultCode != Activity.RESULT_OK || appid == null) {
            return;
        }
        // dateTime is the time the result arrives, while appid still holds the time of the tap.
        String dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        // Recomputed from appid, this is the same file the camera was told to write, as long as no
        // other tap changed appid in between.
        String path = photoFile().getAbsolutePath();
        if (requestCode == REQUEST_PHOTO) {
            Photo photo = new Photo();
            photo.setAppid(appid);
            photo.setDateTime(dateTime);
            photo.setPhoto(path);
            photo.setExhibitorId(exibitor.getId());
            photo.setExhibitorDescription(exibitor.getDescrizione());
            photo.setSync(0);
            showSaved(DatabaseManager.getInstance().addPhoto(photo) > 0);
        } else if (requestCode == REQUEST_TICKET) {
            Ticket ticket = new Ticket();
            ticket.setAppid(appid);
            ticket.setDateTime(dateTime);
            ticket.setTicket(path);
            // Ticket keeps the exhibitor id in its exhibitor field, where Photo uses exhibitorId.
            ticket.setExhibitor(exibitor.getId());
            ticket.setExhibitorDescription(exibitor.getDescrizione());
            ticket.setSync(0);
            showSaved(DatabaseManager.getInstance().addTicket(ticket) > 0);
        }
    }

    private File photoFile() {
        // Photos and tickets share the photo_ prefix, so only the appid tells their files apart.
        return new File(StorageUtils.getCacheDirectory(getActivity()), "photo_" + appid + ".jpg");
    }

    /**
     * Green with saved_successfully for a true result, red with not_saved_successfully otherwise.
     */
    private void showSaved(boolean saved) {
        SnackbarManager.show(Snackbar.with(getActivity())
                .color(saved ? Color.GREEN : Color.RED)
                .textColor(Color.BLACK)
                .text(getString(saved ? R.string.saved_successfully : R.string.not_saved_successfully)));
    }
}
