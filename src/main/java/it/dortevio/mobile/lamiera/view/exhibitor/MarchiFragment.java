/*
 * Shows a list of Marchi entries passed in the fragment arguments, under a custom action bar whose
 * left button goes back. Each onStart inflates a fresh bar, adds it to the HomeActivity reside
 * menu's ignored views and asks mListener to show tab 0. onStop removes that same bar from the
 * menu. onViewCreated fills the list from the "marchi" argument through MarchiAdapter. Rows take
 * their background and text colours from stored defaults, with white and black as fallbacks.
 */
package it.dortevio.mobile.lamiera.view.exhibitor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.dortevio.mobile.lamiera.R;
import it.dortevio.mobile.lamiera.manager.CommonMethods;
import it.dortevio.mobile.lamiera.models.category.Marchi;
import it.dortevio.mobile.lamiera.view.BaseFragment;
import it.dortevio.mobile.lamiera.view.HomeActivity;

import java.util.List;

public class MarchiFragment extends BaseFragment {

	private ListView mListView;
	/**
	 * Replaced on every onStart, so onStop always removes the bar that the latest initActionBar
	 * call registered.
	 */
	private View actionBarView;

	@Override
	public void onStart() {
		super.onStart();
		initActionBar();
		mListener.showTab(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The bar added to the menu's ignored views on start leaves it again.
		((HomeActivity) getActivity()).getResideMenu().removeIgnoredView(actionBarView);
	}

	/**
	 * The host activity must be a HomeActivity, because of the casts. Home and title display are
	 * turned off so that only the inflated custom view shows.
	 */
	public void initActionBar() {
		final ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBarView = getActivity().getLayoutInflater().inflate(
				R.layout.actionbar, null);
		((HomeActivity) getActivity()).getResideMenu().addIgnoredView(
				actionBarView);
		actionBar.setCustomView(actionBarView);
		// The parent is read after setCustomView, because only then is the view attached to the
		// Toolbar.
		final Toolbar parent = (Toolbar) actionBarView.getParent();
		final TextView textViewTitle = (TextView) actionBarView
				.findViewById(R.id.textViewTitle);
		CommonMethods.toolbarBackground(getActivity(), parent, textViewTitle);
		// Zero insets let the custom view span the whole toolbar width.
		parent.setContentInsetsAbsolute(0, 0);
		textViewTitle.setText(getString(R.string.marchi_exhibitors));
		ImageButton imageButtonLeftMenu = (ImageButton) actionBarView
				.findViewById(R.id.imageButtonLeft);
		CommonMethods.setBackground(getActivity(), imageButtonLeftMenu,
				R.drawable.button_back);
		imageButtonLeftMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		ImageButton imageButtonRightMenu = (ImageButton) actionBarView
				.findViewById(R.id.imageButtonRight);
		CommonMethods.setBackground(getActivity(), imageButtonRightMenu,
				R.drawable.button_help);
		// The right button is styled but hidden, so it takes space without showing.
		imageButtonRightMenu.setVisibility(View.INVISIBLE);
		imageButtonRightMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_marchi_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView) getView().findViewById(R.id.listView);
		// With no arguments no adapter is set and the list stays empty. The entries must be stored
		// as a parcelable array list under "marchi".
		Bundle bundle = getArguments();
		if (bundle != null) {
			List<Marchi> marchi = bundle.getParcelableArrayList("marchi");
			mListView.setAdapter(new MarchiAdapter(getActivity(), 0, marchi));
		}
	}

	/**
	 * Resource 0 is passed because getView inflates its own row layout. getCount and getItem read
	 * the held list directly.
	 */
	private static class MarchiAdapter extends ArrayAdapter<Marchi> {

		private Activity activity;
		private List<Marchi> list;

		public MarchiAdapter(Activity context, int resource, List<Marchi> list) {
			super(context, resource, list);
			this.activity = context;
			this.list = list;
		}

		public int getCount() {
			return this.list.size();
		}

		public Marchi getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// The id is just the row position.
			return position;
		}

		public static class ViewHolder {
			TextView tvMarchi;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row caches its TextView in a ViewHolder tag, and a recycled convertView
			// reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(this.activity);
				convertView = inflater.inflate(R.layout.listview_row_marchi,
						parent, false);
				holder.tvMarchi = (TextView) convertView
						.findViewById(R.id.tvMarchi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Marchi currentObject = getItem(position);
			if (currentObject != null) {
				if (holder instanceof ViewHolder) {
					(holder).tvMarchi.setText(currentObject.getDescrizione());
				}
			}

			// The colours are read on every getView and always applied, so a recycled row never
			// keeps an older colour. Color.parseColor accepts forms such as "#RRGGBB" and throws
			// IllegalArgumentException on text it cannot parse.
			String exhibitorBackground = CommonMethods.getStringFromDefaults(
					this.activity, "exhibitor_background");
			int backgroundColor = Color.WHITE;
			if (exhibitorBackground != null)
				backgroundColor = Color
						.parseColor(exhibitorBackground);
			convertView.setBackgroundColor(backgroundColor);

			String exhibitorText = CommonMethods.getStringFromDefaults(
					this.activity, "exhibitor_text");
			// Black is set explicitly when no text colour is stored, which resets any colour left
			// on a recycled row.
			int textColor = Color.BLACK;
			if (exhibitorText != null) {
				textColor = Color.parseColor(exhibitorText);
				holder.tvMarchi.setTextColor(textColor);
			} else
				holder.tvMarchi.setTextColor(textColor);
			return convertView;
		}
	}
}
