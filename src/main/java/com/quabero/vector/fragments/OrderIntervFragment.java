/*
 * Edits one intervention, made of a description and a cost estimate. A new entry is submitted with
 * a type button (mechanic, body or paint). An existing one arrives through the arguments and is
 * submitted with the update button. Both paths validate the fields, copy them into the
 * Intervention and pass it with its list index to the host activity through
 * OnInterventionUpdateListener, which onAttach requires the host to implement. Shared preferences
 * decide which type buttons appear and whether an estimate is required. A static instance, reached
 * through getInstance and dropped by reset, lets isInputFieldChanged report from outside whether
 * the description field holds text.
 */
package com.quabero.vector.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.NumberHelper;
import com.quabero.vector.util.SharedPref;

public class OrderIntervFragment extends Fragment implements View.OnClickListener {
	public final static String TAG = "OrderIntervFragment";
	public static final String KEY_DATA_PASSED_INTERVENTION = "intervention";
	public static final String KEY_DATA_PASSED_INDEX = "index";

	private Intervention intervention;
	/**
	 * Index of the intervention passed in; stays null for a new entry and goes to the callback
	 * unchanged.
	 */
	private Integer selectedIntervention = null;
	private EditText editTextInterventionCost, textIntervention;
	private Button buttonMechanic, buttonBody, buttonPaint, buttonUpdate;

	private SharedPref sp;
	/**
	 * Type codes that getType stores on the intervention for the pressed button.
	 */
	public static String TAG_FUNCTION_MECHANIC = "M";
	public static String TAG_FUNCTION_BODY = "B";
	public static String TAG_FUNCTION_PAINT = "P";
	
	private static volatile OrderIntervFragment instance = null;

	/**
	 * Creates the fragment lazily and returns the same one until reset clears it.
	 */
	public static OrderIntervFragment getInstance() {
		if (instance == null) {
		  synchronized(OrderIntervFragment.class){
		      instance = new OrderIntervFragment();
		  }
		}
		return instance;
	}
	
	public static void reset() {
		if(instance!=null) {
			instance = null;
		}
	}

	public static boolean isInputFieldChanged() {
	    if (instance == null || instance.textIntervention == null) return false;
		// Only the description counts; text in the cost field alone returns false.
		return instance.textIntervention.getText().toString().length() > 0;
    }

	// ______________________________________________________________________________ Callbacks

	public interface OnInterventionUpdateListener {
		public void onInterventionUpdate(Intervention intervention, Integer index);
	}

	public OnInterventionUpdateListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnInterventionUpdateListener) activity;
		} catch (ClassCastException e) {
			// The rethrown exception names the host activity so the missing interface is visible
			// in the trace.
			throw new ClassCastException(activity.toString()
					+ " must implement OnInterventionUpdateListener");
		}
	}

	// ____________________________________________________________________ Default overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomExceptionHandler.activate();

		sp = new SharedPref(getActivity());
		
		// Starts as a blank entry flagged new; a passed intervention replaces it and is flagged
		// updated while keeping whatever new flag it already carries.
		intervention = new Intervention();
		intervention.setFlagNew(true);
		
		// Get the passed intervention and its index from the arguments
		if (getArguments() != null) {
			if(getArguments().containsKey(KEY_DATA_PASSED_INTERVENTION)) {
				intervention = (Intervention) getArguments().getSerializable(
						KEY_DATA_PASSED_INTERVENTION);
				intervention.setFlagUpdated(true);
			}
			if(getArguments().containsKey(KEY_DATA_PASSED_INDEX)) {
				selectedIntervention = getArguments().getInt(KEY_DATA_PASSED_INDEX);
			}
		}

		setHasOptionsMenu(true);
	}

	// __________________________________________________________________ Inflate
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_intervention,
				container, false);

		boolean buttonEnableMechanic = sp.getInterventionButtonMechanic();
		boolean buttonEnableBody = sp.getInterventionButtonBody();
		boolean buttonEnablePaint = sp.getInterventionButtonPaint();

		textIntervention = (EditText) rootView
				.findViewById(R.id.editTextIntervention);
		editTextInterventionCost = (EditText) rootView
				.findViewById(R.id.editTextInterventionCost);
		buttonMechanic = (Button) rootView
				.findViewById(R.id.buttonInterventionMechanic);
		buttonBody = (Button) rootView
				.findViewById(R.id.buttonInterventionBody);
		buttonPaint = (Button) rootView
				.findViewById(R.id.buttonInterventionPaint);
		buttonUpdate = (Button) rootView.findViewById(R.id.buttonUpdate);

		// Preferences hide type buttons but keep their layout space.
		if (buttonEnableMechanic == false) buttonMechanic.setVisibility(View.INVISIBLE);
		if (buttonEnableBody == false) buttonBody.setVisibility(View.INVISIBLE);
		if (buttonEnablePaint == false) buttonPaint.setVisibility(View.INVISIBLE);

		buttonMechanic.setOnClickListener(this);
		buttonBody.setOnClickListener(this);
		buttonPaint.setOnClickListener(this);
		buttonUpdate.setOnClickListener(this);

		loadData();

		// Editing an existing entry shows only the update button, regardless of the preference
		// settings above.
		if (intervention.isUpdated()) {
			buttonUpdate.setVisibility(View.VISIBLE);
			buttonMechanic.setVisibility(View.INVISIBLE);
			buttonBody.setVisibility(View.INVISIBLE);
			buttonPaint.setVisibility(View.INVISIBLE);
		}

		return rootView;
	}

	// ____________________________________________________________________________ Options menu overrides

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		MenuItem addItem = menu.findItem(R.id.action_intervention_add);
		MenuItem removeItem = menu.findItem(R.id.action_intervention_remove);

		// Remove appears only for a passed intervention that still carries the new flag; add
		// appears for any passed intervention.
		if (intervention.isNew() && intervention.isUpdated()) {
			removeItem.setVisible(true);
		}
		if (intervention.isUpdated()) {
			addItem.setVisible(true);
		}
	}

	// ___________________________________________________________________________ Overrides & Implementations
	
	@Override
	public void onClick(View view) {
		if (view.getId() == buttonUpdate.getId()) {
			if (checkDescription() && checkEstimate()) {
				// The update path keeps the same object and index, so repeated updates resend that
				// intervention.
				getData();
				
				mCallback.onInterventionUpdate(intervention, selectedIntervention);
				Toast.makeText(getActivity(), R.string.toast_update, Toast.LENGTH_SHORT).show();
				MainActivity.hideKeyboard(getActivity());
			}
		} else if (view.getId() == buttonMechanic.getId()
				|| view.getId() == buttonBody.getId()
				|| view.getId() == buttonPaint.getId()) {
			if (checkDescription() && checkEstimate()) {
				Button button = (Button) view;
				if (button != null) {
					// The type label comes from the button's text and the code from its id via
					// getType.
					intervention.setType(button.getText().toString());
					intervention.setTypeCode(getType(button));
				}
				getData();
				
				mCallback.onInterventionUpdate(intervention, selectedIntervention);
				// After handing the object to the callback, the form is cleared and a fresh entry
				// is started, so further edits do not change the one just sent.
				resetMask();

				intervention = new Intervention();
				intervention.setFlagNew(true);

				MainActivity.hideKeyboard(getActivity());
			}
		}
	}

	// ________________________________________________________________________ Private methods
	
	private void loadData() {
		// Populate data in view
		if (intervention.getDescription() != null
				&& !intervention.getDescription().isEmpty()) {
			textIntervention.setText(intervention.getDescription());
		}
		// The new cost wins over the old one; with cost "100" and costNew "120" the field shows
		// "120".
		if (intervention.getCostNew() != null
				&& !intervention.getCostNew().isEmpty()) {
			editTextInterventionCost.setText(intervention.getCostNew());
		} else if (intervention.getCost() != null
				&& !intervention.getCost().isEmpty()) {
			editTextInterventionCost.setText(intervention.getCost());
		}

	}

	/**
	 * Any id other than the three type buttons yields an empty string.
	 */
	private String getType(View v) {
		String s = "";
		switch (v.getId()) {
		case R.id.buttonInterventionMechanic:
			s = TAG_FUNCTION_MECHANIC;
			break;
		case R.id.buttonInterventionBody:
			s = TAG_FUNCTION_BODY;
			break;
		case R.id.buttonInterventionPaint:
			s = TAG_FUNCTION_PAINT;
			break;
		}
		return s;
	}

	/**
	 * Accepts 1 to 200 characters; exactly 200 passes, 201 shows the maximum-length toast.
	 */
	private boolean checkDescription() {
		if (textIntervention.getText().length() == 0) {
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.msg_request),
							getString(R.string.description)),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (textIntervention.getText().length() > 200) {
			Toast.makeText(
					getActivity(),
					String.format(
							getString(R.string.error_character_max),
							200),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * An empty or unparsable field leaves number at 0.0, so with a mandatory estimate both "abc"
	 * and "0" are rejected. Without that setting any text passes.
	 */
	private boolean checkEstimate() {
		double number = 0.0;
		boolean result = true;
		if (editTextInterventionCost.getText().length() > 0) {
			try {
				number = NumberHelper.parse(editTextInterventionCost.getText()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (sp.getPotentialEstimateMandatory() && number == 0) {
			Toast.makeText(
					getActivity(),
					String.format(getString(R.string.msg_request),
							getString(R.string.potential_cost_estimate)),
					Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}

	private void resetMask() {
		textIntervention.setText("");
		editTextInterventionCost.setText("");
	}

	/**
	 * Cost is stored as typed into costNew, not as the parsed number.
	 */
	private void getData() {
		intervention.setDescription(textIntervention.getText().toString());
		intervention.setCostNew(editTextInterventionCost.getText().toString());
	}
}
