/*
 * The fragment reads a Potential from its arguments and lists that Potential's items through a
 * custom row adapter. Taps and the add menu item both go through showItem, which swaps in a
 * PotentialItemFragment. That fragment is given the whole Potential, plus the item's position
 * except when the item is new. The add item is visible only when a Potential was given, since a
 * new item needs one to belong to.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabero.vector.R;
import com.quabero.vector.object.Potential;
import com.quabero.vector.util.CustomExceptionHandler;

import java.util.ArrayList;

/**
 * Lists the potential items of the Potential passed as "passed_data". A tap opens the item in
 * PotentialItemFragment; the add menu item opens it for a new item.
 */
public class PotentialListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private Potential potential;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomExceptionHandler.activate();
		// A missing argument leaves potential null, which gives an empty list and a hidden add
		// item.
		if (getArguments() != null && getArguments().containsKey(PotentialItemFragment.TAG_PASSED_DATA)) {
			potential = (Potential) getArguments().getSerializable(PotentialItemFragment.TAG_PASSED_DATA);
		}
		return inflater.inflate(R.layout.fragment_potential_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null Potential or a null list falls back to an empty list, so the adapter is never
		// built on null.
		ArrayList<Potential.PotentialItem> items = potential != null && potential.getPotentialList() != null
				? potential.getPotentialList() : new ArrayList<Potential.PotentialItem>();
		setListAdapter(new PotentialArrayAdapter(getActivity(), items));
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem addItem = menu.findItem(R.id.action_potential_add);
		// findItem returns null when the current menu has no add item.
		if (addItem != null) {
			addItem.setVisible(potential != null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_potential_add) {
			// A null position means a new item to showItem.
			showItem(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showItem(position);
	}

	/**
	 * Opens the item at the position, or a new item when the position is null.
	 */
	private void showItem(Integer position) {
		Bundle args = new Bundle();
		// For a new item the position key is left out entirely, and the arguments hold only the
		// Potential.
		if (position != null) {
			args.putInt(PotentialItemFragment.TAG_PASSED_POSITION, position);
		}
		// The whole Potential is passed, so the item fragment has the list that the position
		// indexes.
		args.putSerializable(PotentialItemFragment.TAG_PASSED_DATA, potential);
		Fragment fragment = new PotentialItemFragment();
		fragment.setArguments(args);
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.detail_container, fragment, PotentialItemFragment.TAG)
				.commit();
	}

	private class PotentialArrayAdapter extends ArrayAdapter<Potential.PotentialItem> {

		PotentialArrayAdapter(Context context, ArrayList<Potential.PotentialItem> items) {
			super(context, R.layout.item_potential, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is rebound in full below, including its enabled state, so a row
			// reused from a closed item does not stay disabled.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.item_potential, parent, false);
			}
			Potential.PotentialItem item = getItem(position);
			TextView text1 = (TextView) row.findViewById(R.id.textView1);
			TextView text2 = (TextView) row.findViewById(R.id.textView2);
			// blank turns null into an empty string, so a number "12" with no description shows
			// "12: " instead of text containing "null".
			text1.setText(blank(item.getNumber()) + ": " + blank(item.getDescription()));
			String due = blank(item.getMaturityDate());
			if (item.getMaturityMilage() != null && !item.getMaturityMilage().isEmpty()) {
				// With a date D and mileage "5000", the line reads "D / 5000 " followed by TAG_KM;
				// with no date, the separator is skipped and the line starts at the mileage.
				due += (due.isEmpty() ? "" : " / ") + item.getMaturityMilage() + " " + Potential.PotentialItem.TAG_KM;
			}
			text2.setText(due);
			// Closed items are still listed and tappable through the list view but are drawn
			// disabled.
			row.setEnabled(!item.isClosed());
			text1.setEnabled(!item.isClosed());
			return row;
		}

		private String blank(String value) {
			return value == null ? "" : value;
		}
	}
}
