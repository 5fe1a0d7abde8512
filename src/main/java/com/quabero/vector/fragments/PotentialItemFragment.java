/*
 * Edits one potential item, or creates a new one, inside a Potential passed in the fragment
 * arguments, and reports the changes to the OrderDetailFragment found by tag. onCreate reads the
 * list position and the Potential, onCreateView builds the form and its spinners, and loadData
 * then copies the item at that position into the widgets. The save and close buttons validate the
 * input, call getData to write the widgets back into the item, notify the detail fragment, push
 * the whole Potential through sendPotential and return to the list with popBack. The date picker
 * reports back through dateTimeDialogCallback, which keeps the maturity Calendar and the date
 * field in step.
 */
package com.quabero.vector.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.dialog.DateTimePickerDialog;
import com.quabero.vector.dialog.DialogAreYouSure;
import com.quabero.vector.object.Potential;
import com.quabero.vector.object.ServiceLead;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DateTimeHelperNew;
import com.quabero.vector.util.NumberHelper;
import com.quabero.vector.util.SharedPref;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class PotentialItemFragment extends Fragment implements
		View.OnClickListener, DateTimePickerDialog.DateTimeDialogCallback {
	public static final String TAG = "PotentialtemFragment";
	public static final String TAG_PASSED_DATA = "passed_data";
	public static final String TAG_PASSED_POSITION = "passed_position";
	
	private TextView textViewCreation;
	private EditText editTextKm;
	private ImageButton imageButtonCalendar;
	private EditText editTextDate;
	private Spinner spinnerGroup;
	private EditText editTextDescription;
	private EditText editTextRemark;
	private EditText editTextEstimate;
	private CheckBox checkBoxOrder;
	private CheckBox checkBoxInvoice;
	private Spinner spinnerRating;
	private LinearLayout linearLayoutClose;
	private Spinner spinnerClose;
	private Button buttonSave;
	private Button buttonClose;
	private Button buttonBack;
	/**
	 * Detail fragment that receives every change; it is null when nothing is registered under its
	 * tag, and then the close dialogs do nothing.
	 */
	private OrderDetailFragment fragment;
	private Potential potential;
	/**
	 * Index into potential.getPotentialList() of the item being edited; null means a new item,
	 * until getData appends it and sets this index.
	 */
	private Integer position;
	private Calendar created;
	/**
	 * Calendar behind editTextDate, set by loadData or by the picker and passed back to the picker
	 * when it is reopened.
	 */
	private Calendar maturity;
	private SharedPref sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomExceptionHandler.activate();
		
		sp = new SharedPref(getActivity());

		// Both argument keys are optional, so a missing key leaves position or potential null.
		if (getArguments() != null) {
			if (getArguments().containsKey(TAG_PASSED_POSITION)) {
				position = getArguments().getInt(TAG_PASSED_POSITION);
			}
			if (getArguments().containsKey(TAG_PASSED_DATA)) {
				potential = (Potential) getArguments().getSerializable(TAG_PASSED_DATA);
			}				
		}
				
		fragment = (OrderDetailFragment) getFragmentManager().findFragmentByTag("OrderDetailFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_potential_item, container, false);

		textViewCreation = (TextView) root.findViewById(R.id.textViewCreation);
		editTextKm = (EditText) root.findViewById(R.id.editTextKm);
		editTextDate = (EditText) root.findViewById(R.id.editTextDate);
		editTextDescription = (EditText) root.findViewById(R.id.editTextDescription);
		editTextRemark = (EditText) root.findViewById(R.id.editTextRemark);
		editTextEstimate = (EditText) root.findViewById(R.id.editTextEstimate);
		imageButtonCalendar = (ImageButton) root.findViewById(R.id.imageButtonCalendar);
		imageButtonCalendar.setOnClickListener(this);
		spinnerGroup = (Spinner) root.findViewById(R.id.spinnerGroup);
		spinnerRating = (Spinner) root.findViewById(R.id.spinnerRating);
		checkBoxOrder = (CheckBox) root.findViewById(R.id.checkBoxOrder);
		checkBoxInvoice = (CheckBox) root.findViewById(R.id.checkBoxInvoice);
		linearLayoutClose = (LinearLayout) root.findViewById(R.id.linearLayoutClose);
		spinnerClose = (Spinner) root.findViewById(R.id.spinnerClose);
		buttonSave = (Button) root.findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(this);
		buttonClose = (Button) root.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(this);
		buttonBack = (Button) root.findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);
		
		// The group spinner is filled only when groups exist; otherwise it is disabled and no
		// group is required on save.
		if (potential != null &&
				potential.getPotentialGroupList() != null &&
				potential.getPotentialGroupList().size() > 0) {
			// The first rating entry serves as the text and code of the group placeholder.
			String[] array = getResources().getStringArray(R.array.array_potential_rating);
			Potential.PotentialGroup groupItemPleaseSelect = (new Potential()).new PotentialGroup();
			groupItemPleaseSelect.setText(array[0]);
			groupItemPleaseSelect.setCode(array[0]);
			groupItemPleaseSelect.setId(-1);
			// A placeholder whose id is -1 is put in front of the group list once, so spinner
			// position 0 means no group was chosen. This changes the shared list in place.
			if (potential.getPotentialGroupList().get(0).getId() != -1)
				potential.getPotentialGroupList().add(0, groupItemPleaseSelect);
			
			ArrayAdapter<Potential.PotentialGroup> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner, potential.getPotentialGroupList());
			adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
			spinnerGroup.setAdapter(adapter);
		} else {
			spinnerGroup.setEnabled(false);
		}
		
		// Position 0 of the rating spinner is treated as no rating by getData.
		ArrayAdapter<String> adapterRating = new ArrayAdapter<>(getActivity(), R.layout.item_spinner, getResources().getStringArray(R.array.array_potential_rating));
		adapterRating.setDropDownViewResource(R.layout.item_spinner_dropdown);
		spinnerRating.setAdapter(adapterRating);
		
		// The close-action spinner gets an adapter only when there are close actions; loadData
		// selects among them for closed items.
		if (potential != null &&
				potential.getPotentialCloseActionList() != null &&
				potential.getPotentialCloseActionList().size() > 0) {
			ArrayAdapter<Potential.PotentialCloseAction> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner, potential.getPotentialCloseActionList());
			adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
			spinnerClose.setAdapter(adapter);
		}
		
		// Runs after the adapters are set, so setSelection calls in loadData have items to choose
		// from.
		loadData();
		
		return root;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == buttonClose.getId()) {
			// For an item marked new, loadData has relabelled this button as delete, and
			// confirming removes the item from the list entirely.
			if (position != null &&
					potential.getPotentialList().get(position).isNew()) {
				DialogAreYouSure dialog = new DialogAreYouSure(getActivity());
				dialog.getBuilder().setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (fragment != null) {
							// Unlinks the item from the detail fragment's service leads while
							// position still points at it; after the removal that index refers to
							// another item or is out of range.
							fragment.potentialItemRemoveFromInterventionsServiceLeads(potential.getPotentialList().get(position));
							fragment.setDataChanged(true);
							
							// intValue() makes this remove(int) by index; an Integer argument
							// would select remove(Object) and remove nothing.
							potential.getPotentialList().remove(position.intValue());
							sendPotential();
							popBack();
						}
					}
				});
				dialog.getBuilder().show();
			} else if (position != null) {
				// Labels are built in list order, so the tapped index maps straight back to
				// potential.getPotentialCloseActionList().
				CharSequence[] items = new CharSequence[potential.getPotentialCloseActionList().size()];
				for (int i = 0; i < potential.getPotentialCloseActionList().size(); i++) {
					items[i] = potential.getPotentialCloseActionList().get(i).toString();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(R.drawable.ic_close_black_24dp);
				builder.setTitle(R.string.action_close);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (fragment != null) {
							// Pending form edits are saved first and the update flag is set; the
							// chosen closing code and a current timestamp are then set, overriding
							// whatever getData wrote.
							getData();
													
							potential.getPotentialList().get(position).setClosingCode(potential.getPotentialCloseActionList().get(item).getCode());
							potential.getPotentialList().get(position).setClosingDate(DateTimeHelperNew.getTimeStamp(Calendar.getInstance()));
							fragment.potentialItemRemoveFromInterventionsServiceLeads(potential.getPotentialList().get(position));
								
							// The closed item is wrapped in a new ServiceLead and added to the
							// detail fragment.
							ServiceLead serviceLead = new ServiceLead();
							serviceLead.setPotentialItem(potential.getPotentialList().get(position));
							fragment.onServiceLeadAdd(serviceLead);
							fragment.setDataChanged(true);
							sendPotential();
							popBack();
						}
					}
				});
				builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (v.getId() == buttonSave.getId()) {
			// Checks run in this order: description, cost estimate, maturity by km or date, km
			// range, group; the first failure shows a toast and nothing is saved.
			if (editTextDescription.getText().length() == 0) {
				Toast.makeText(getActivity(),
						getString(R.string.msg_request, getString(R.string.potential_description)),
						Toast.LENGTH_LONG).show();
			} else if (checkCostEstimate()) {
				BigInteger km = null;
				// Non-numeric km text leaves km null, so with an empty date it is reported as
				// missing maturity rather than as a bad number.
				try {
					if (editTextKm.getText().length() > 0) {
						km = new BigInteger(editTextKm.getText().toString());						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String date = null;
				if (editTextDate.getText().length() > 0) {
					date = editTextDate.getText().toString();					
				}
				
				if (km == null && date == null) {
					Toast.makeText(getActivity(),
						getString(R.string.msg_request, getString(R.string.potential_maturity)),
						Toast.LENGTH_LONG).show();
				} else if (km != null &&
						km.compareTo(BigInteger.valueOf(10000000)) >= 0) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_value_over_range, "km", "max:9 999 999"),
							Toast.LENGTH_LONG).show();
				} else if (potential != null &&
						potential.getPotentialGroupList().size() > 0 &&
						spinnerGroup.getSelectedItemId() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_request, getString(R.string.potential_group)),
							Toast.LENGTH_LONG).show();
				} else {				
					
					// The save path depends on whether the item is brand new, new but already
					// saved, unchanged so far, or already updated.
					if (position == null) {
						// getData appends the new item and sets position, so the get(position)
						// call below is valid.
						getData();
						ServiceLead object = new ServiceLead();
						object.setPotentialItem(potential.getPotentialList().get(position));
							
						if (fragment != null) {
							fragment.onServiceLeadAdd(object);
							fragment.setDataChanged(true);
						}	
					} else if (potential.getPotentialList().get(position).isNew()) {
						getData();
						if (fragment != null) {
							fragment.onServiceLeadUpdate();
						}	
					} else if (!potential.getPotentialList().get(position).isUpdate()) {
						getData();
						ServiceLead object = new ServiceLead();
						object.setPotentialItem(potential.getPotentialList().get(position));
							
						if (fragment != null) {
							fragment.onServiceLeadAdd(object);
							fragment.setDataChanged(true);
						}
					} else {
						getData();
						if (fragment != null) {
							fragment.onServiceLeadUpdate();
							fragment.onInterventionsUpdate();
							fragment.setDataChanged(true);
						}
					}
					
					// Every successful save sends the whole Potential and returns to the list.
					sendPotential();
					popBack();
				}
			}
		} else if (v.getId() == imageButtonCalendar.getId()) {
			DateTimePickerDialog dialog = new DateTimePickerDialog();
			if (editTextDate.getText().toString() != null &&
					!editTextDate.getText().toString().isEmpty()) {
				Bundle args = new Bundle();
				// The maturity is passed with a time, as the picker parses it, so the picker opens on
				// that date. The result comes back through dateTimeDialogCallback because this
				// fragment is the target.
				args.putString("estimatedTime", DateTimeHelperNew.getDateTime(maturity));
				dialog.setArguments(args);
			}
			// This fragment becomes the target under request code 1, which is how the picker finds
			// dateTimeDialogCallback.
			dialog.setTargetFragment(this, 1);
			dialog.show(getFragmentManager(), "DateTimePickerDialog");
		} else if (v.getId() == buttonBack.getId()) {
			popBack();
		}
	}
	
	@Override
	public void dateTimeDialogCallback(int which, Date selectedDate) {
		// Only the positive button changes anything; the field shows the date without time, while
		// maturity keeps the full value.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			maturity = Calendar.getInstance();
			maturity.setTime(selectedDate);
			editTextDate.setText(DateTimeHelperNew.getDate(maturity));
		}
	}

	private void loadData() {
		// With no position a blank form is shown: creation date is today and the close button is
		// hidden, since there is nothing to close yet.
		if (position != null) {
			if (potential.getPotentialList().get(position).getCreationDate() != null &&
					!potential.getPotentialList().get(position).getCreationDate().isEmpty()) {
				// The creation text view shows only the date; getData stores that displayed text
				// back as the creation date.
				created = DateTimeHelperNew.getCalendarFromString(potential.getPotentialList().get(position).getCreationDate());
				if (created != null) {
					textViewCreation.setText(DateTimeHelperNew.getDate(created));					
				}
			}
			if (potential.getPotentialList().get(position).getMaturityMilage() != null) {
				editTextKm.setText(potential.getPotentialList().get(position).getMaturityMilage());
			}
			if (potential.getPotentialList().get(position).getMaturityDate() != null &&
					!potential.getPotentialList().get(position).getMaturityDate().isEmpty()) {
				maturity = DateTimeHelperNew.getCalendarFromString(potential.getPotentialList().get(position).getMaturityDate());
				if (maturity != null) {
					editTextDate.setText(DateTimeHelperNew.getDate(maturity));
				}
			}
			if (potential.getPotentialList().get(position).getGroupId() != null &&
					!potential.getPotentialList().get(position).getGroupId().isEmpty()) {
				// The group is matched by code against the item's groupId, and the matching index
				// equals the spinner position because the spinner shows this same list with the
				// placeholder included.
				for (int i = 0; i < potential.getPotentialGroupList().size(); i++) {
					if (potential.getPotentialGroupList().get(i).getCode().equals(potential.getPotentialList().get(position).getGroupId()) &&
							spinnerGroup.getCount() > i) {
						spinnerGroup.setSelection(i);
						break;
					}
				}
			}
			editTextDescription.setText(potential.getPotentialList().get(position).getDescription());
			editTextRemark.setText(potential.getPotentialList().get(position).getRemark());
			if (potential.getPotentialList().get(position).getEstimateAmount() != null &&
					!potential.getPotentialList().get(position).getEstimateAmount().isEmpty()) {
				// The stored amount is run through parsePrice and shown as the resulting number.
				editTextEstimate.setText(String.valueOf(NumberHelper.parsePrice(potential.getPotentialList().get(position).getEstimateAmount())));
			}
			checkBoxOrder.setChecked(potential.getPotentialList().get(position).getPrintOnOrder());
			checkBoxInvoice.setChecked(potential.getPotentialList().get(position).getPrintOnInvoice());
			if (potential.getPotentialList().get(position).getRatingCode() != null &&
					!potential.getPotentialList().get(position).getRatingCode().isEmpty()) {
				// getData stores only the first character of the chosen rating as its code, so a
				// prefix match finds that entry again.
				for (int i = 0; i < spinnerRating.getCount(); i++) {
					if (spinnerRating.getItemAtPosition(i).toString().startsWith(potential.getPotentialList().get(position).getRatingCode())) {
						spinnerRating.setSelection(i);
						break;
					}
				}
			}
			
			// A closed item shows its closing code in the close spinner.
			if (potential.getPotentialList().get(position).isClosed()) {
				for (int i = 0; i < potential.getPotentialCloseActionList().size(); i++) {
					if (potential.getPotentialCloseActionList().get(i).getCode().equals(potential.getPotentialList().get(position).getClosingCode())) {
						spinnerClose.setSelection(i);
						break;
					}
				}
			}
			
			if (potential.getPotentialList().get(position).isNew()) {
				buttonClose.setText(R.string.action_delete);
			}
			
			// Closed items cannot be closed again: the button is hidden and the close section with
			// its spinner is shown.
			if (potential.getPotentialList().get(position).isClosed()) {
				buttonClose.setVisibility(View.GONE);
				linearLayoutClose.setVisibility(View.VISIBLE);
			}
				
		} else {
			created = Calendar.getInstance();
			textViewCreation.setText(DateTimeHelperNew.getDate(created));			
			
			buttonClose.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Copies every widget into the item at position. With no position it first appends a new item
	 * with a generated id and number, marked new; otherwise it marks the existing item as updated.
	 * Callers rely on position being set afterwards.
	 */
	private void getData() {
		
		if (potential == null) {
			potential = new Potential();
		}
		
		if (position == null) {
			Potential.PotentialItem potentialItem = (new Potential()).new PotentialItem(potential.generateID());
			potentialItem.setNew(true);
			potentialItem.setNumber(String.valueOf(potential.generateNumber()));
			potential.getPotentialList().add(potentialItem);
			position = potential.getPotentialList().size() - 1;
		} else {
			potential.getPotentialList().get(position).setUpdate(true);
		}
		
		potential.getPotentialList().get(position).setCreationDate(textViewCreation.getText().toString());
		try {
			potential.getPotentialList().get(position).setMaturityMilage(editTextKm.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
			potential.getPotentialList().get(position).setMaturityMilage(null);
		}
		potential.getPotentialList().get(position).setMaturityDate(editTextDate.getText().toString());
		if (potential.getPotentialGroupList().size()>0) {
			// The selected item id, which equals the spinner position, indexes the group list that
			// already holds the placeholder at 0.
			potential.getPotentialList().get(position).setGroupId(potential.getPotentialGroupList().get((int) spinnerGroup.getSelectedItemId()).getCode());
		}
		potential.getPotentialList().get(position).setDescription(editTextDescription.getText().toString());
		potential.getPotentialList().get(position).setRemark(editTextRemark.getText().toString());
		try {
			// Commas become dots, so "12,50" is stored as "12.50".
			potential.getPotentialList().get(position).setEstimateAmount(editTextEstimate.getText().toString().replaceAll(",", "."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		potential.getPotentialList().get(position).setPrintOnOrder(checkBoxOrder.isChecked());
		potential.getPotentialList().get(position).setPrintOnInvoice(checkBoxInvoice.isChecked());
		// Position 0 clears rating and code; otherwise the code is the first character, e.g. an
		// entry starting with "A" gets code "A".
		if (spinnerRating.getSelectedItemPosition() > 0) {
			potential.getPotentialList().get(position).setRating(String.valueOf(spinnerRating.getSelectedItem().toString()));			
			potential.getPotentialList().get(position).setRatingCode(String.valueOf(spinnerRating.getSelectedItem().toString().charAt(0)));			
		} else {
			potential.getPotentialList().get(position).setRating(null);			
			potential.getPotentialList().get(position).setRatingCode(null);
		}
		
		// For an item that was already closed, the code is re-read from the close spinner and the
		// closing date is reset to now on every save.
		if (potential.getPotentialList().get(position).isClosed()) {
			potential.getPotentialList().get(position).setClosingCode(potential.getPotentialCloseActionList().get(spinnerClose.getSelectedItemPosition()).getCode());
			potential.getPotentialList().get(position).setClosingDate(DateTimeHelperNew.getTimeStamp(Calendar.getInstance()));
		}

	}
	
	/**
	 * Hands the whole Potential, including this item, to the detail fragment; without that
	 * fragment the changes stay only in this object.
	 */
	private void sendPotential() {
		if (fragment != null) {
			fragment.updatePotential(potential);
		}
	}
	
	/**
	 * Returns true unless the estimate is mandatory in the settings and the parsed cost is 0;
	 * empty or unparseable text counts as 0, so "abc" fails when it is mandatory.
	 */
	private boolean checkCostEstimate() {
		boolean valid = false;
		
		double cost = 0;
		
		if (editTextEstimate.getText().length() > 0){
			try {
				cost = NumberHelper.parse(editTextEstimate.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if (sp.getPotentialEstimateMandatory() && cost == 0) {
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.msg_request),
							getString(R.string.potential_cost_estimate)),
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Reuses the list fragment found by tag if there is one; otherwise it builds a new one from
	 * the current Potential, then replaces the detail container with it.
	 */
	private void popBack(){
		Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("PotentialListFragment");
		if (fragment == null){
			Bundle args=new Bundle();
			args.putSerializable("passed_data", potential);
			fragment = new PotentialListFragment();
			fragment.setArguments(args);
		}

		final FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		ft.replace(R.id.detail_container, fragment, fragment.getTag());
		ft.commit();
		// The keyboard would otherwise stay open after the form is gone.
		MainActivity.hideKeyboard(getActivity());
	}
}
