/*
 * Shows an order's photos in a grid, where the user can tick photos for removal, pick a damage
 * class per photo or open a gallery screen. The photo list arrives as a Serializable argument and
 * is replaced whole when the gallery returns, after a removal or through updateDate, and each
 * replacement gets a new adapter. sendData pushes the current list to the fragment tagged
 * "OrderDetailFragment". Visibility of the remove menu item follows whether any photo is selected
 * and is recomputed through invalidateOptionsMenu.
 */
package com.quabero.vector.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.GalleryActivity;
import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.DamageClass;
import com.quabero.vector.object.Photo;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;

import java.util.ArrayList;

public class OrderPhotoListFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "OrderPhotoListFragment";
	/**
	 * Only the gallery code is handled by onActivityResult here.
	 */
	public static final int CODE_CAMERA_REQUEST = 1337;
	public static final int CODE_GALLERY_REQUEST = 4534;
	public static final String TAG_PASSED_DATA = "passed_data";
	
	private GridView gridView;
	/**
	 * The adapter is built on this same list object, so flag changes made through the adapter also
	 * show up here.
	 */
	private ArrayList<Photo> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CustomExceptionHandler.activate();
		
		// An empty default lets the menu check and the adapter work when no photos were passed.
		list = new ArrayList<>();
		if (getArguments() != null && getArguments().containsKey(TAG_PASSED_DATA)) {
			list = (ArrayList<Photo>) getArguments().getSerializable(TAG_PASSED_DATA);
		}
		
		// Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called on this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_photo_list,
				container, false);
		
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(new PhotoArrayAdapter(getActivity(), R.layout.item_square_photo, list));
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == CODE_GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {

			// The gallery returns the edited list under "passed_data"; it replaces the local list
			// and is then forwarded.
			list = (ArrayList<Photo>) data.getSerializableExtra("passed_data");
			
			gridView.setAdapter(new PhotoArrayAdapter(getActivity(), R.layout.item_square_photo, list));
			
			sendData();
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem removeItem = menu.findItem(R.id.action_photo_remove);
		// Hidden by default and shown once one selected photo is found; the loop stops at the
		// first.
		removeItem.setVisible(false);
		for (Photo p : list) {
			if (p.isSelected()) {
				removeItem.setVisible(true);
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_photo_remove) {
			deletePhotos();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The whole list and the tapped index go to the gallery, and its result comes back with
		// CODE_GALLERY_REQUEST.
		Intent intent = new Intent(getActivity(), GalleryActivity.class);
		intent.putExtra("passed_data", list);
		intent.putExtra("selected_data", position);
		startActivityForResult(intent, CODE_GALLERY_REQUEST);
	}
	
	private void deletePhotos() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());			
		// set the message to display
	    builder.setMessage(R.string.dialog_are_you_sure);
	     
	    // add a button(yes)
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						// We have to create a new dataList with only not Selected items
						ArrayList<Photo> tempList = new ArrayList<>();
						// Keeps only unselected photos; e.g. five photos with the second and
						// fourth ticked leave three.
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).isSelected() == false) {
								tempList.add(list.get(i));
							}
						}
						list = tempList;
						
						Toast toast = Toast.makeText(getActivity(), R.string.toast_delete, Toast.LENGTH_SHORT);
						toast.show();
						
						gridView.setAdapter(new PhotoArrayAdapter(getActivity(), R.layout.item_square_photo, list));
						
						sendData();
						
						// Recomputes the menu, which now hides the remove item since no remaining
						// photo is selected.
						getActivity().invalidateOptionsMenu();
					}
				});
		// add another button
		builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Cancelling leaves the list untouched.
							dialog.cancel();
						}
					});
		// create alert dialog
		AlertDialog alertDialog = builder.create();
		// show it
		alertDialog.show();		
	}
	
	/**
	 * Replaces the list without calling sendData; gridView must already exist, so this only works
	 * after onCreateView.
	 */
	public void updateDate(ArrayList<Photo> list) {
		this.list = list;
		
		gridView.setAdapter(new PhotoArrayAdapter(getActivity(), R.layout.item_square_photo, list));
	}
	
	/**
	 * Send new list to OrderDetailFragment
	 */
	private void sendData() {
		// Send dataList to OrderDetailFragment
		OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().findFragmentByTag("OrderDetailFragment");
		// With no detail fragment under that tag the update is silently skipped.
		if (fragment != null) {
			fragment.updatePhotos(list);
		}
	}
	
	/**************************************************************************
	 * 
	 * PHOTO ARRAY ADAPTER
	 *
	 **************************************************************************/
	private class PhotoArrayAdapter extends ArrayAdapter<Photo> {
		private ArrayList<Photo> listPhoto;
		private LayoutInflater inflater;
		private int viewResourceId;
		private ArrayList<DamageClass> listDamage;
		private SQLiteSettingsHelper sqlSettings;

		public PhotoArrayAdapter(Context context, int viewResourceId, ArrayList<Photo> listPhoto) {
			super(context, viewResourceId, listPhoto);
			this.viewResourceId = viewResourceId;
			this.listPhoto = listPhoto;
			// Damage classes are read from the settings database each time an adapter is built and
			// are shared by all rows.
			sqlSettings = SQLiteSettingsHelper.getInstance(getActivity());
			listDamage = sqlSettings.getDamageClassAll();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final Holder holder;
			
			View rowView;
			
			// First run or recycle
			if (convertView == null || convertView.getTag() == null) {

				holder = new Holder();

				rowView = inflater.inflate(viewResourceId, null);

				rowView.setTag(holder);

				holder.imageView = (ImageView) rowView
						.findViewById(R.id.imageView);
				holder.textView = (TextView) rowView.findViewById(R.id.textView);
				holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
				holder.spinner = (Spinner) rowView.findViewById(R.id.spinner);

			} else {
				// Recycle
				rowView = convertView;
				holder = (Holder) rowView.getTag();
			}
			
			Photo p = (Photo) listPhoto.get(position);
			
			holder.imageView.setImageBitmap(p.getBitmapThumbnail());
			holder.textView.setText(p.getText());
			// Detach the recycled listener so it does not fire for the previous position
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(p.isSelected());
			
			// A new listener is attached on each bind so it captures this row's position.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Sets the flag on both the adapter's list and the fragment's list, so it is
					// kept even if the two references differ.
					listPhoto.get(position).setSelected(isChecked);
					
					// Selected - send data back to dataList
					list.get(position).setSelected(isChecked);
					
					// Checking if Delete Action icon should be visible or not
					getActivity().invalidateOptionsMenu();
				}
			});			
			
			if (new SharedPref(getActivity()).getInterfaceVersion() >= MainActivity.VERSION_1_3) {
				// The spinner is hidden for checklist photos or when there is at most one damage
				// class to choose from.
				if (listPhoto.get(position).isCheckList() || listDamage.size() <= 1) {
					holder.spinner.setVisibility(View.GONE);
				} else {
					holder.spinner.setVisibility(View.VISIBLE);
					// Populate spinner
					ArrayAdapter<DamageClass> adapter = new ArrayAdapter<>(
							getActivity(), android.R.layout.simple_spinner_item, listDamage);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					holder.spinner.setAdapter(adapter);
					// The damage id is used as a position in listDamage, and onItemSelected stores
					// the position back, so id and position are the same number; e.g. choosing the
					// third class stores 2.
					holder.spinner.setSelection(listPhoto.get(position).getDamageId());
					
					holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView<?> parentView,
								View selectedItemView, int pos, long id) {
							// Assign the new value back to dataList
							listPhoto.get(position).setDamageId(pos);
							
							list.get(position).setDamageId(pos);
							
							// Each damage choice is pushed at once to the detail fragment.
							sendData();
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> parentView) {
						}
					});
				}
			}
			
			// Both minimums are 200 pixels so that grid cells stay square and readable.
			rowView.setMinimumWidth(200);
			rowView.setMinimumHeight(200);
			
			return rowView;
		}

		/**
		 * Views holder to stock views in memory.
		 * 
		 * This avoids the findViewById() to be called every time getView() is
		 * called.
		 * 
		 */
		private class Holder {
			ImageView imageView;
			TextView textView;
			CheckBox checkBox;
			Spinner spinner;
		}
	}
}
