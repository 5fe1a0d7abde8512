/*
 * Shows the checklists passed in the fragment arguments under "checkLists", with the description
 * on each row's first line and make plus model description on its second. Tapping a row hands that
 * position and the whole list to a CheckListItemFragment from a static cache that holds one
 * fragment per checklist, and shows it in detail_container. The cache is static and built lazily,
 * so the same fragment objects are reused across clicks and across instances of this fragment
 * until setSavedInstances rebuilds it.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabero.vector.R;
import com.quabero.vector.object.CheckList;
import com.quabero.vector.util.CustomExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class CheckListFragment extends ListFragment implements
		AdapterView.OnItemClickListener {

	private ArrayList<CheckList> checkLists;
	public static final String TAG = "checklist";
	private static List<CheckListItemFragment> instances = null;

	public CheckListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CustomExceptionHandler.activate();

		// Arguments must carry "checkLists" before the view is created, because the adapter built
		// later reads this field.
		checkLists = (ArrayList<CheckList>) getArguments().getSerializable(
				"checkLists");

		if (instances == null) {
			new ArrayList<CheckListItemFragment>(checkLists.size());
		}
		View rootView = inflater.inflate(R.layout.fragment_check_list,
				container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getListView needs the view returned by onCreateView, which exists by this point.
		setListAdapter(new CheckListArrayAdapter(getActivity()));
		getListView().setOnItemClickListener(this);
	}

	public class CheckListArrayAdapter extends ArrayAdapter<CheckList> {

		private final Context context;

		public CheckListArrayAdapter(Context context) {
			// The adapter is backed by the same checkLists list, so the row count comes from it.
			super(context, android.R.layout.two_line_list_item, checkLists);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = convertView;
			// A recycled row keeps its background, so the colour is set only when a row is first
			// inflated.
			if (convertView == null) {
				rowView = inflater.inflate(android.R.layout.two_line_list_item,
						parent, false);
				rowView.setBackgroundColor(Color.rgb(225, 225, 240));
			}

			TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);
			TextView text2 = (TextView) rowView.findViewById(android.R.id.text2);
			CheckList checkListItem = (CheckList) checkLists.get(position);
			text1.setText(checkListItem.getDescription());

			text2.setText(checkListItem.getMake() + " "
					+ checkListItem.getModelDescription());

			return rowView;
		}
	}

	public static List<CheckListItemFragment> getSavedInstances() {
		return instances;
	}

	/**
	 * Replaces any existing cache with size new fragments indexed like checkLists, so size 3 gives
	 * fragments at 0, 1 and 2.
	 */
	public static void setSavedInstances(int size) {
		instances = new ArrayList<CheckListItemFragment>(size);
		for (int i = 0; i < size; i++) {
			CheckListItemFragment cliFrag = new CheckListItemFragment();
			instances.add(cliFrag);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if ((instances == null) || ((instances != null) && instances.isEmpty())) {
			setSavedInstances(checkLists.size());
		}
		// With an empty checkLists the cache stays empty and the click does nothing.
		if (instances.size() > 0) {

			// position must be below the cache size, which holds when the cache was built for this
			// same list.
			Fragment fragment = instances.get(position);
			Bundle arguments = new Bundle();

			// The selected index is recorded both in a static field of OrderDetailFragment and in
			// the arguments.
			OrderDetailFragment.checkListPosition = position;
			arguments.putInt("position", position);
			arguments.putSerializable("checkLists", checkLists);
			// An active fragment takes no new arguments, so the cached one's are rewritten in place.
			if (fragment.getArguments() == null)
				fragment.setArguments(arguments);
			else
				fragment.getArguments().putAll(arguments);

			// replace removes whatever fragment currently sits in detail_container.
			getActivity().getFragmentManager().beginTransaction()
					.replace(R.id.detail_container, fragment, fragment.getTag())
					.commit();
		}

	}
}
