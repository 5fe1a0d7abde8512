/*
 * The fragment reads a Generic from its arguments in onCreateView and lists that Generic's
 * position types in onActivityCreated. On a tap, it replaces the detail container with a
 * GenericItemFragment that is given the tapped index and the whole Generic. The argument keys are
 * GenericItemFragment's constants, so both fragments read the same keys.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quabero.vector.R;
import com.quabero.vector.object.Generic;
import com.quabero.vector.util.CustomExceptionHandler;

/**
 * Lists the position types of the Generic passed as "passed_data", each with its label and
 * position count. A tap opens the type in GenericItemFragment.
 */
public class GenericListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private Generic generic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomExceptionHandler.activate();
		// Without this argument, generic stays null and no adapter is set, so the list stays empty
		// and no item can be tapped.
		if (getArguments() != null && getArguments().containsKey(GenericItemFragment.TAG_PASSED_DATA)) {
			generic = (Generic) getArguments().getSerializable(GenericItemFragment.TAG_PASSED_DATA);
		}
		return inflater.inflate(R.layout.fragment_generic_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (generic != null) {
			// simple_list_item_1 shows each head through its toString.
			setListAdapter(new ArrayAdapter<Generic.GenericItemHead>(getActivity(),
					android.R.layout.simple_list_item_1, generic.getPositionType()));
		}
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// The position is an index into getPositionType(), the same list the adapter shows.
		args.putInt(GenericItemFragment.TAG_PASSED_POSITION, position);
		args.putSerializable(GenericItemFragment.TAG_PASSED_DATA, generic);
		Fragment fragment = new GenericItemFragment();
		fragment.setArguments(args);
		// The tag lets other code find the item fragment with findFragmentByTag; commit runs the
		// replacement asynchronously.
		getActivity().getFragmentManager().beginTransaction()
				.replace(R.id.detail_container, fragment, GenericItemFragment.TAG)
				.commit();
	}
}
