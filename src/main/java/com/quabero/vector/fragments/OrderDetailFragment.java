/*
 * Shows one service order and lets the user edit and upload it. An order passed in the arguments
 * starts three background downloads: details, checklists and generic positions. Their success
 * handlers fill the header views and add action bar tabs. They also keep the shared lists
 * (interventions, service leads, photos, potential) that the tab screens work on. Child screens
 * report edits through the public onUpdate, intervention and service-lead methods, which compare
 * each value with the stored copy, colour changed labels blue and set isDataChanged.
 * showUpdatedButtonsIfNeeded then switches between the print button and the cancel/send buttons,
 * and sending runs SendDataAuthTask after optional dialogs.
 */
package com.quabero.vector.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.dialog.WarningDialog;
import com.quabero.vector.object.CheckList;
import com.quabero.vector.object.CheckListItem;
import com.quabero.vector.object.Generic;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Order;
import com.quabero.vector.object.Photo;
import com.quabero.vector.object.Potential;
import com.quabero.vector.object.PrintAction;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.object.ServiceLead;
import com.quabero.vector.object.Signature;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DateTimeHelper;
import com.quabero.vector.util.DateTimeHelperNew;
import com.quabero.vector.util.NumberHelper;
import com.quabero.vector.util.PhotoHelper;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;
import com.quabero.vector.util.StringHelper;
import com.quabero.vector.util.VectorServerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Listens to its own buttons and to the action bar tabs, and is the target fragment for the three
 * WarningDialog callbacks, which all come back here with the print and email choices the send
 * started with.
 */
public class OrderDetailFragment extends Fragment 
        implements View.OnClickListener, ActionBar.TabListener, WarningDialog.OnWarningDialogClick, 
        WarningDialog.OnTabChangeDialogClick, WarningDialog.OnFieldsChangedDialogClick{

	public static final String TAG = "OrderDetailFragment";
	public static final String TAG_PASSED_DATA = "passed_data";
	/**
	 * Static and shared with the checklist screens: -1 means no single checklist is chosen, so
	 * showCheckList shows the list of checklists. Any other value is the index of the checklist to
	 * open. onCreate puts it back to -1 for each order.
	 */
	public static int checkListPosition;
	/**
	 * Fuel levels are shown in eighths. populateViews and onUpdateFuelLevel divide the stored
	 * value by this step and print it over 8.
	 */
	public static final int FUEL_LEVEL_STEP = 8;
	private SQLiteHelper sql;
	private SharedPref sp;
	private Order order;
	private Potential potential;
	private Photo photo;
	private ArrayList<Photo> photoes;
	private ArrayList<CheckList> checkLists;
	private Generic generic;
	private ArrayList<Intervention> interventions;
	/**
	 * Index into interventions of the row being edited, or -1 when none is selected. With -1,
	 * showIntervention opens the shared editor instead of one filled with an existing row.
	 */
	private int selectedIntervention = -1;
	private ArrayList<ServiceLead> serviceLeads;
	private ActionBar actionBar;
	/**
	 * Read once from shared preferences and compared with the MainActivity.VERSION_ constants to
	 * turn on checklists, generics, potentials, print actions, signatures and the contact block.
	 */
	private double interfaceVersion;
	private boolean isGenericActive;
	private boolean isPotentialActive;
	/**
	 * isDetailsDownloading, isChecklistDownloading and isGenericDownloading are set in each task's
	 * onPreExecute and cleared in its onPostExecute. The progress indicator is hidden only when
	 * all three are false.
	 */
	private boolean isDetailsDownloading;
	private boolean isChecklistDownloading;
	private boolean isGenericDownloading;
	private Button buttonCancel;
	private Button buttonSend;
	private Button buttonSendPrint;
	private Button buttonSendEmail;
	private Button buttonPrint;
	private SQLiteSettingsHelper sqlSettings;
	/**
	 * Both are held between openCamera and onActivityResult: the URI the camera writes to, and an
	 * optional text copied once into the next photo.
	 */
	private String mCapturedImageDescription;
	private Uri mCapturedImageURI;
	public static final int REQUEST_CODE = 1337;

	private TextView textViewOrderNumber;
	private TextView textViewOrderCustomerName;
	private TextView textViewOrderStreet;
	private TextView textViewOrderCity;
	private TextView textViewOrderZipCode;
	private TextView textViewOrderCountryCode;
	private TextView textViewOrderPhone1;
	private TextView textViewOrderPhone2;
	private TextView textViewOrderMobile1;
	private TextView textViewOrderMobile2;
	private TextView textViewOrderEmail1;
	private TextView textViewOrderEmail2;
	private TextView textViewOrderVehicleModel;
	private TextView textViewOrderNumberPlate;
	private TextView textViewOrderVIN;
	private TextView textViewVehicleType;
	private TextView textViewOrderMileage;
	private TextView textViewOrderNextService;
	private TextView textViewOrderCostEstimation;
	private TextView textViewOrderTimeEstimation;
	private TextView textViewVechicleFirstRegistration;
	private TextView textViewFuelLevel;
	private TextView textViewBatteryLevel;
	private LinearLayout layoutContact;
	private LinearLayout layoutContactHeader;
	private LinearLayout layoutCustomerVehicle;
	private LinearLayout layoutInterventions;
	private LinearLayout layoutOrder;
	private LinearLayout layoutServiceLeadsHeader;
	private LinearLayout layoutServiceLeads;
	private ImageView imageViewHideCustomer;
	private ImageView imageViewHideContact;
	private ImageView imageViewHideOrder;
	/**
	 * Set by the onUpdate methods when a value differs from the stored order.
	 * showUpdatedButtonsIfNeeded sets it back to false once it has shown the send buttons, so it
	 * marks edits made since the last button refresh.
	 */
	private boolean isDataChanged;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);       
		// Both database helpers are shared instances. sql holds the stored copy of the order that
		// every onUpdate method compares against.
		sql = SQLiteHelper.getInstance(getActivity());
		sqlSettings = SQLiteSettingsHelper.getInstance(getActivity());
		actionBar = getActivity().getActionBar();
		CustomExceptionHandler.activate();
		interfaceVersion = new SharedPref(getActivity()).getInterfaceVersion();
		sp = new SharedPref(getActivity());
		isGenericActive = sp.getGenerics();
		isPotentialActive = sp.getPotentials();
		potential = new Potential();
		photoes = new ArrayList<Photo>();
		interventions = new ArrayList<Intervention>();
		serviceLeads = new ArrayList<ServiceLead>();
		// The child screens keep static instances, and these calls clear them. Screens and saved
		// checklist fragments built for an earlier order are therefore not reused for this one.
		if(CheckListFragment.getSavedInstances() != null)
			CheckListFragment.getSavedInstances().clear();
		CheckListItemFragment.reset();
		OrderCusVehDataFragment.reset();
		OrderIntervFragment.reset();
		SignatureFragment.reset();
		// Without TAG_PASSED_DATA the order stays null and onCreateView starts no download.
		if(getArguments() != null && getArguments().containsKey(TAG_PASSED_DATA)){
			order = (Order) getArguments().getSerializable(TAG_PASSED_DATA);
		}
		checkListPosition = -1;
		// Tabs are built here, before the view exists. Checklist, generic and potential tabs are
		// added or updated later when their downloads finish.
		addTabs();
		setHasOptionsMenu(true);
	}

	@Override 
	public void onDestroyView(){
		// Deletes every captured image when the view goes away. A failure is only printed, so the
		// view teardown still runs.
		try {
			deleteImages();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_order_detail,
				container, false);

		// A new view starts with no pending edits, even when the fragment comes back from the back
		// stack.
		isDataChanged = false;

		imageViewHideCustomer = (ImageView) rootView.findViewById(R.id.imageViewHideCustomer);
		imageViewHideContact = (ImageView) rootView.findViewById(R.id.imageViewHideContact);
		imageViewHideOrder = (ImageView) rootView.findViewById(R.id.imageViewHideOrder);

		layoutCustomerVehicle = (LinearLayout) rootView.findViewById(R.id.layoutCustomerVehicle);
		layoutContactHeader = (LinearLayout) rootView.findViewById(R.id.layoutContactHeader);
		layoutContact = (LinearLayout) rootView.findViewById(R.id.layoutContact);
		layoutOrder = (LinearLayout) rootView.findViewById(R.id.layoutOrder);
		layoutInterventions = (LinearLayout) rootView.findViewById(R.id.layoutInterventions);
		layoutServiceLeadsHeader = (LinearLayout) rootView.findViewById(R.id.layoutServiceLeadsHeader);
		layoutServiceLeads = (LinearLayout) rootView.findViewById(R.id.layoutServiceLeads);

		textViewOrderCustomerName = (TextView) rootView
				.findViewById(R.id.textViewOrderCustomerName);
		textViewOrderStreet = (TextView) rootView
				.findViewById(R.id.textViewOrderStreet);
		textViewOrderCity = (TextView) rootView
				.findViewById(R.id.textViewOrderCity);
		textViewOrderZipCode = (TextView) rootView
				.findViewById(R.id.textViewOrderZipCode);
		textViewOrderCountryCode = (TextView) rootView
				.findViewById(R.id.textViewOrderCountryCode);

		textViewOrderVehicleModel = (TextView) rootView
				.findViewById(R.id.textViewOrderVehicleModel);
		textViewOrderNumberPlate = (TextView) rootView
				.findViewById(R.id.textViewOrderNumberPlate);
		textViewOrderVIN = (TextView) rootView
				.findViewById(R.id.textViewOrderVIN);
		textViewOrderNumber = (TextView) rootView
				.findViewById(R.id.textViewOrderNumber);
		textViewOrderPhone1 = (TextView) rootView
				.findViewById(R.id.textViewOrderPhone1);
		textViewOrderPhone2 = (TextView) rootView
				.findViewById(R.id.textViewOrderPhone2);
		textViewOrderMobile1 = (TextView) rootView
				.findViewById(R.id.textViewOrderMobile1);
		textViewOrderMobile2 = (TextView) rootView
				.findViewById(R.id.textViewOrderMobile2);
		textViewOrderEmail1 = (TextView) rootView
				.findViewById(R.id.textViewOrderEmail1);
		textViewOrderEmail2 = (TextView) rootView
				.findViewById(R.id.textViewOrderEmail2);

		textViewOrderMileage = (TextView) rootView
				.findViewById(R.id.textViewOrderMileage);
		textViewOrderNextService = (TextView) rootView
				.findViewById(R.id.textViewOrderNextService);
		textViewVechicleFirstRegistration = (TextView) rootView
				.findViewById(R.id.textViewOrderFirstRegistration);
		textViewOrderCostEstimation = (TextView) rootView
				.findViewById(R.id.textViewOrderCostEstimation);
		textViewOrderTimeEstimation = (TextView) rootView
				.findViewById(R.id.textViewOrderTimeEstimation);

		textViewVehicleType = (TextView) rootView
				.findViewById(R.id.textViewVehicleType);
		textViewFuelLevel = (TextView) rootView
				.findViewById(R.id.textViewFuelLevel);
		textViewBatteryLevel = (TextView) rootView
				.findViewById(R.id.textViewBatteryLevel);

		buttonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
		buttonSend = (Button) rootView.findViewById(R.id.buttonSend);
		buttonSendPrint = (Button) rootView.findViewById(R.id.buttonSendPrint);
		buttonSendEmail = (Button) rootView.findViewById(R.id.buttonSendEmail);
		buttonPrint = (Button) rootView
				.findViewById(R.id.buttonPrint);
		buttonSend.setOnClickListener(this);
		buttonSendPrint.setOnClickListener(this);
		buttonSendEmail.setOnClickListener(this);
		buttonPrint.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);	

		imageViewHideCustomer.setOnClickListener(this);
		imageViewHideContact.setOnClickListener(this);
		imageViewHideOrder.setOnClickListener(this);

		if(order != null){
			DetailsTask getDetailsTask = new DetailsTask();
			getDetailsTask.setOrderData(order.getOrderId(), order.getOrderType());
			getDetailsTask.execute();

			// Checklists stored locally for this order are loaded before any download. Planned
			// orders (type "P") get neither a checklist nor a generic download, so their checklist
			// tab appears only if onSuccessCheckList is reached some other way.
			boolean isPlannedOrder = "P".equals(order.getOrderType());
			checkLists = sql.getCheckLists(order.getOrderId());
			// The checklist download needs interface version 1.0 or later. The generic download
			// below also needs version 1.2 and the generics preference.
			if (!isPlannedOrder && interfaceVersion >= MainActivity.VERSION_1_0){
				CheckListTask getCheckListTask = new CheckListTask();
				getCheckListTask.setOrderData(order.getOrderId());
				getCheckListTask.execute();
			}

			if (!isPlannedOrder && interfaceVersion >= MainActivity.VERSION_1_2 && isGenericActive){
				GenericListTask getGenericTask = new GenericListTask();
				getGenericTask.setOrderData(order.getOrderId());
				getGenericTask.execute();
			}
		}
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_take_photo).setVisible(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo object must have been created by the caller of openCamera before the camera
		// started. The result only fills in the file path from the URI chosen there.
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String capturedImageFilePath = mCapturedImageURI.getPath();
			photo.setFilePath(capturedImageFilePath);
			// The description from an intervention or service lead row is used once and then
			// cleared, so a later photo from the menu does not carry it.
			if (mCapturedImageDescription != null && !mCapturedImageDescription.isEmpty()) {
				photo.setText(mCapturedImageDescription);
				mCapturedImageDescription = null;
			}
			addPhoto(photo);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_intervention_add:
			// Clearing the selection makes showIntervention open the shared editor for a new
			// intervention rather than an existing row.
			selectedIntervention = -1;
			showIntervention();
			break;
		case R.id.action_intervention_remove:
			// Removal runs only with a selected row, after a yes/no confirmation. The list entry
			// and the row view are removed at the same index, which works because rows are added
			// in list order.
			if(selectedIntervention >= 0){
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// A linked potential item gets its closing code cleared before the
							// intervention is dropped, so it no longer reads as closed by this
							// intervention.
							if (interventions.get(selectedIntervention).getPotentialItem() != null){
								interventions.get(selectedIntervention).getPotentialItem().setClosingCode("");
							}
							interventions.remove(selectedIntervention);
							removeIntervention(selectedIntervention);
							selectedIntervention = -1;
							showIntervention();
							Toast.makeText(getActivity(),R.string.toast_delete, Toast.LENGTH_SHORT).show();
							showUpdatedButtonsIfNeeded();
							break;
						}
					}
				};
				new AlertDialog.Builder(getActivity()).
				setMessage(R.string.dialog_are_you_sure).
				setPositiveButton(R.string.yes, dialogClickListener).
				setNegativeButton(R.string.no, dialogClickListener).
				show();		
			}
			break;
		case R.id.action_take_photo:			 
			// A fresh Photo not tied to an intervention or service lead. onActivityResult fills it
			// after the camera returns.
			photo = new Photo();
			openCamera();
			break;
		default:
			handled =  super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Asks for confirmation only when isDataChanged is false and checkUpdateCanceled finds a
	 * difference from the stored order. Otherwise it leaves at once. Orders flagged new and empty
	 * go back to the search screen's back stack entry; others pop a single entry.
	 */
	public void backButtonWasPressed (){
		if(!isDataChanged && checkUpdateCanceled())
			showCancelDialog();
		else {
			if(order.isFlagNewEmpty())
				getActivity().getFragmentManager().popBackStack(OrderSearchFragment.TAG, 0);
			else
				getActivity().getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewHideCustomer:
			showHideLayout(layoutCustomerVehicle);
			break;
		case R.id.imageViewHideContact:
			showHideLayout(layoutContact);
			break;
		case R.id.imageViewHideOrder:
			showHideLayout(layoutOrder);
			break;
		case R.id.buttonCancel:
			// The cancel button asks only when checkUpdateCanceled reports differences, and
			// otherwise just pops the back stack.
			if(checkUpdateCanceled())
				showCancelDialog();
			else 
				getActivity().getFragmentManager().popBackStack();
			break;
		case R.id.buttonSend:
			if(isEmptyOrZeroFields())
				showSendWarningDialog(false, false);
			else
				checkDataChangedAndSend(false, false);
			break;
		case R.id.buttonSendPrint:
			if(isEmptyOrZeroFields()) 
				showSendWarningDialog(true, false);
			else
				checkDataChangedAndSend(true, false);
			break;
		case R.id.buttonSendEmail:
			// Sending by email needs at least one non-empty email address and a signature. Without
			// them the toast names the missing part: the email when a signature exists, else the
			// signature tab.
			if((order.getEmail1() != null && !order.getEmail1().isEmpty()
				|| order.getEmail2() != null && !order.getEmail2().isEmpty())
				&& order.getSignature() != null) {
				if(isEmptyOrZeroFields()) 
					showSendWarningDialog(false, true);
				else
					checkDataChangedAndSend(false, true);
			}
			else {
				if(order.getSignature() != null)
					Toast.makeText(
							getActivity(), 
							String.format(getString(R.string.msg_request), getString(R.string.msg_email)), 
							Toast.LENGTH_LONG)
					.show();
				else
					Toast.makeText(getActivity(), 
							String.format(getString(R.string.msg_request), getString(R.string.order_detail_tab_7)), 
							Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.buttonPrint:
			// Print alone goes through the same path as send-and-print, with print true and email
			// false.
			if(isEmptyOrZeroFields()) 
				showSendWarningDialog(true, false);
			else
				checkDataChangedAndSend(true, false);
			break;
		}
	}

	/**
	 * Looks for edits still open in child screens before uploading. The customer/vehicle screen is
	 * checked first, then the intervention editor. The first one with changes shows a confirm
	 * dialog naming its tab. If neither screen exists or neither has changes, sendData runs
	 * directly.
	 */
	private void checkDataChangedAndSend(boolean print, boolean email){
		OrderCusVehDataFragment cusVehFragment = OrderCusVehDataFragment.getInstance();
		if(cusVehFragment != null) {
			if(cusVehFragment.isCustomerChanged() || cusVehFragment.isVehicleChanged()) {
				showConfirmDialog(print, email, getString(R.string.order_detail_tab_1));
			} else {
				OrderIntervFragment intFragment = OrderIntervFragment.getInstance();
				if(intFragment != null) {
					if(OrderIntervFragment.isInputFieldChanged()) {
						showConfirmDialog(print, email, getString(R.string.order_detail_tab_2));
					} else {
						sendData(print, email);
					}
				} else {
					sendData(print, email);
				}
			}			
		} else {
			OrderIntervFragment intFragment = OrderIntervFragment.getInstance();
			if(intFragment != null) {
				if(OrderIntervFragment.isInputFieldChanged()) {
					showConfirmDialog(print, email, getString(R.string.order_detail_tab_2));
				} else {
					sendData(print, email);
				}
			} else {
				sendData(print, email);
			}
		}
	}

	/**
	 * The bundle keys are read by WarningDialog. The target fragment and request code 1 make it
	 * call back here with the same print and email flags.
	 */
	private void showConfirmDialog(boolean print, boolean email, String tab) {
		// show confirm dialog
		Bundle arg = new Bundle();
		arg.putString("confirmMessage", 
				getString(
						R.string.dialog_confirm_data_changed, 
						tab) 
				+ "\n" + getString(R.string.dialog_warning_message_question));
		arg.putBoolean("print", print);
		arg.putBoolean("email", email);
		WarningDialog dialog = new WarningDialog();
		dialog.setArguments(arg);
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), "warningDialog");
	}

	private boolean isEmptyOrZeroFields(){
		boolean skip = true;
		if (!skip) {
			Double doubleEstimatedCost = NumberHelper
					.parsePrice(order.getCostEstimation());
			if (doubleEstimatedCost != null && doubleEstimatedCost.compareTo(0d) == 0
					|| "".equals(order.getCostEstimation()) || "".equals(order.getTimeEstimation()))
				return true;
		} 
		return false;
	}

	/**
	 * Flips a section between GONE and VISIBLE. Any other state, such as INVISIBLE, becomes GONE.
	 */
	private void showHideLayout(LinearLayout layout){
		layout.setVisibility(layout.getVisibility()==View.GONE ? 
				View.VISIBLE : View.GONE);
	}

	/**
	 * With interface version 1.3 or later and printing requested, a print action is chosen. With
	 * several stored actions the user picks one from a list. With exactly one, it is used
	 * directly. With none, or for any other send, the print action is null.
	 */
	private void sendData(boolean print, boolean email){
		SendDataAuthTask sendDetailsTask = new SendDataAuthTask();
		final ArrayList<PrintAction> listPrintAction = sqlSettings.getPrintActionAll();
		if (interfaceVersion >= MainActivity.VERSION_1_3 && print){
			if (listPrintAction.size() > 0){
				if (sqlSettings.getPrintActionAll().size()> 1){	
					final String[] array = new String[listPrintAction.size()];
					for(int i = 0; i < listPrintAction.size(); i++){
						array[i] = listPrintAction.get(i).getText();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setIcon(R.drawable.ic_mode_edit_black_24dp);
					builder.setTitle(R.string.button_print);
					// Picking an entry starts the upload at once and closes the list. The cancel
					// button closes it without sending, and the task created above is then never
					// run.
					builder.setSingleChoiceItems(array, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int which) {
							int select = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							sendDetailsTask.setFlag(print, listPrintAction.get(select), email);
							sendDetailsTask.execute(order);
							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.action_cancel, null);
					builder.show();
				} else {
					sendDetailsTask.setFlag(print, sqlSettings.getPrintActionAll().get(0), email);
					sendDetailsTask.execute(order);
				}

			}
			else{
				sendDetailsTask.setFlag(print, null, email);
				sendDetailsTask.execute(order);
			}
		}
		else {
			sendDetailsTask.setFlag(print, null, email);
			sendDetailsTask.execute(order);
		}
	}

	/**
	 * Despite its name, returns true when the edited order differs from the copy stored in the
	 * local database. A difference can be fewer stored interventions than held here, the customer
	 * flag, mileage, next service date, fuel, battery, cost or time, or any captured photo.
	 */
	public boolean checkUpdateCanceled(){
		boolean updateCancel = false;
		ArrayList<Intervention> interventionsTemp = sql.getAllInterventions(order.getOrderId());
		if(interventions == null ||
				interventionsTemp.size() < interventions.size())
			updateCancel = true;
		Order orderTemp = sql.getOrder(order.getOrderId());
		if(order.isFlagCustomer()) 
			updateCancel = true;
		// Mileage and next service date are compared only when the stored value is non-null, so a
		// stored null never counts as a difference.
		if(orderTemp.getNextServiceDate() != null &&
				!orderTemp.getNextServiceDate().equals(order.getNextServiceDate())) 
			updateCancel = true;
		if(orderTemp.getMileage() != null && 
				!orderTemp.getMileage().equals(order.getMileage())) 
			updateCancel = true;
		// When both fuel values are non-empty they are compared as numbers, so "32" and "32.0"
		// count as equal. If either is empty they are compared as strings, where null and ""
		// differ. Battery below follows the same rule.
		if(!"".equals(orderTemp.getFuelLevel()) && !"".equals(order.getFuelLevel())){
			Double oldDoubleFuel = NumberHelper.parse(orderTemp.getFuelLevel());
			Double newDoubleFuel = NumberHelper.parse(order.getFuelLevel());
			if(oldDoubleFuel.compareTo(newDoubleFuel) != 0)
				updateCancel = true;
		} else if(!nullSafeEquals(orderTemp.getFuelLevel(),order.getFuelLevel()))
			updateCancel = true;
		if(!"".equals(orderTemp.getBatteryEngineLevel()) && !"".equals(order.getBatteryEngineLevel())){
			Double oldDoubleBattery = NumberHelper.parse(orderTemp.getBatteryEngineLevel());
			Double newDoubleBattery = NumberHelper.parse(order.getBatteryEngineLevel());
			if(oldDoubleBattery.compareTo(newDoubleBattery) != 0)
				updateCancel = true;
		} else if(!nullSafeEquals(orderTemp.getBatteryEngineLevel(),order.getBatteryEngineLevel()))
			updateCancel = true;
		if(!nullSafeEquals(orderTemp.getCostEstimation(),order.getCostEstimation())){
			updateCancel = true;
		}
		if(!nullSafeEquals(orderTemp.getTimeEstimation(),order.getTimeEstimation()))
			updateCancel = true;
		if(photoes.size()>0) 
			updateCancel = true;		
		return updateCancel;
	}

	/**
	 * Two nulls count as equal; a null and any string do not.
	 */
	private boolean nullSafeEquals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	private void showCancelDialog(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Confirming drops the captured images before leaving, so nothing taken for
					// this order is uploaded later.
					deleteImages();
					if(order.isFlagNewEmpty())
						getActivity().getFragmentManager().popBackStack(OrderSearchFragment.TAG, 0);
					else 
						getActivity().getFragmentManager().popBackStack();

					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_are_you_sure)
				+ " "
				+ getString(R.string.dialog_back_message))
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.no, dialogClickListener).show();
	}

	/**
	 * Uses the "message" key, unlike the confirm dialog's "confirmMessage". Both reach this
	 * fragment with the print and email flags.
	 */
	private void showSendWarningDialog(boolean print, boolean email){
		// show warning dialog
		Bundle arg = new Bundle();
		arg.putString("message", getString(R.string.dialog_warning_message_estimated));
		arg.putBoolean("print", print);
		arg.putBoolean("email", email);
		WarningDialog dialog = new WarningDialog();
		dialog.setArguments(arg);
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), "warningDialog");
	}

	/**
	 * Builds the fixed tabs in order: customer/vehicle (selected), interventions, potential,
	 * photos, and the signature tab on version 1.3 or later with signatures enabled. When
	 * addPotentialTab runs only two tabs exist, so the potential tab lands at index 2.
	 * addPotentialTab and the service lead rows both rely on that index.
	 */
	public void addTabs(){
		actionBar.removeAllTabs();
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.order_detail_tab_1)
				.setTabListener(this), true);
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.order_detail_tab_2)
				.setTabListener(this));
		addPotentialTab();
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.order_detail_tab_3)
				.setTabListener(this));		
		if (interfaceVersion >= MainActivity.VERSION_1_3 && sp.getSignature())
			actionBar.addTab(actionBar.newTab()
					.setText(R.string.order_detail_tab_7)
					.setTabListener(this));
		// Switches to tab navigation only once and hides the title at the same time.
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting the checklist tab while a checklist item screen is visible steps that screen
		// back instead of doing nothing.
		if(tab.getCustomView() == null && checkLists != null &&
				tab.getText().toString().equals(getString(R.string.order_detail_tab_4, checkLists.size())))
			if(getFragmentManager().findFragmentById(R.id.detail_container) != null 
			&& getFragmentManager().findFragmentById(R.id.detail_container) instanceof CheckListItemFragment 
			&& getFragmentManager().findFragmentById(R.id.detail_container).isVisible()) {
				CheckListItemFragment cliFragment = (CheckListItemFragment) 
						getFragmentManager().findFragmentById(R.id.detail_container);
				cliFragment.popBack();			
			}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		navigateTo(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabChangeDialogClick(int which, int newPosition, int oldPosition) {
		// Only the negative button moves to the new tab; positive and neutral keep the current
		// one.
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			navigateTo(newPosition);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			break;
		}
	}

	/**
	 * Plain tabs are told apart by their text. The checklist and generic titles include a count,
	 * so each is matched against a title rebuilt from the current size: with 3 checklists the text
	 * must equal order_detail_tab_4 formatted with 3. The tab with a custom view is the potential
	 * tab. Selecting the position at the end keeps the bar in step with the screen shown.
	 */
	private void navigateTo(int position) {
		MainActivity.hideKeyboard(getActivity());
		ActionBar.Tab tab = actionBar.getTabAt(position);
		if(tab.getCustomView() == null){
			if(tab.getText().equals(getString(R.string.order_detail_tab_1))){
				showCustomerVehicaleData();
			} else if(tab.getText().equals(getString(R.string.order_detail_tab_2))){
				showIntervention();
			} else if(tab.getText().equals(getString(R.string.order_detail_tab_3))){
				showPhoto();
			} else if(checkLists != null && tab.getText().toString().equals(getString(R.string.order_detail_tab_4, checkLists.size()))){
				showCheckList();
			} else if(generic != null && tab.getText().equals(getString(R.string.order_detail_tab_5, generic.getPositionType().size()))){
				showGeneric();
			} else if (tab.getText().equals(getString(R.string.order_detail_tab_7))){
				showSignature();
			}
		} else if (potential != null && ((TextView)tab.getCustomView()).getText().equals(getString(R.string.order_detail_tab_6, potential.getPotentialList().size()))){
			showPotential();
		} 
		actionBar.setSelectedNavigationItem(position);
	}

	private void showCustomerVehicaleData() {
		// Each showing builds a fresh customer/vehicle screen and makes it the shared instance,
		// so sending asks the screen that holds the current values. Being new, it takes its
		// arguments without fail.
		OrderCusVehDataFragment.reset();
		Fragment customerVehicleFragment = OrderCusVehDataFragment.getInstance();
		Bundle bundle = new Bundle();
		bundle.putSerializable("passed_data",
				this.order);

		customerVehicleFragment.setArguments(bundle);

		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, customerVehicleFragment,"OrderCusVehDataFragment")
		.commit();
	}

	/**
	 * With a selected row, a new editor gets that intervention and its index instead of the shared
	 * instance.
	 */
	private void showIntervention(){
		OrderIntervFragment fragment = OrderIntervFragment.getInstance();
		if (selectedIntervention>-1){
			Bundle bundle = new Bundle();
			bundle.putSerializable("intervention", interventions.get(selectedIntervention));
			bundle.putInt("index", selectedIntervention);
			fragment = new OrderIntervFragment();
			fragment.setArguments(bundle);
		}
		getActivity().getFragmentManager()
		.beginTransaction()
		.replace(R.id.detail_container,fragment, "OrderIntervFragment")
		.commit();
	}

	/**
	 * Reuses a photo list screen already in the fragment manager. Only a new one receives the
	 * current photoes list.
	 */
	private void showPhoto() {
		Fragment fragment = getActivity().getFragmentManager()
				.findFragmentByTag("OrderPhotoListFragment");

		if (fragment == null) {
			Bundle args = new Bundle();
			args.putSerializable("passed_data", photoes);
			fragment = new OrderPhotoListFragment();
			fragment.setArguments(args);
		}

		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, fragment, "OrderPhotoListFragment")
		.commit();
	}

	/**
	 * Replaces the list outright, so the upload and checkUpdateCanceled use whatever list the
	 * photo screen hands back.
	 */
	public void updatePhotos(ArrayList<Photo> list){
		this.photoes = list;
	}

	/**
	 * The checklist tab is added only when at least one checklist exists. With several checklists,
	 * either the list of checklists or one chosen checklist is shown. With exactly one, its item
	 * screen opens at position 0 straight away.
	 */
	private void showCheckList() {
		Fragment fragment = null;
		if(checkLists.size() > 1){
			if(checkListPosition != -1) {
				// Saved fragments, one per checklist, are created the first time a checklist is
				// chosen. The fragment at checkListPosition is reused, and its arguments are
				// merged so the position and lists are current.
				if(CheckListFragment.getSavedInstances() == null || (CheckListFragment.getSavedInstances() != null && CheckListFragment.getSavedInstances().isEmpty()))
					CheckListFragment.setSavedInstances(checkLists.size());
				if(CheckListFragment.getSavedInstances() != null && !CheckListFragment.getSavedInstances().isEmpty()){
					fragment = CheckListFragment.getSavedInstances().get(checkListPosition);
					Bundle args = new Bundle();
					args.putInt("position", checkListPosition);
					args.putSerializable("checkLists", checkLists);
					if (fragment.getArguments() == null)
						fragment.setArguments(args);
					else
						fragment.getArguments().putAll(args);
				}
			}
			else {				
				fragment = getActivity().getFragmentManager()
						.findFragmentByTag("checklist");

				if (fragment == null) {
					fragment = new CheckListFragment();
					Bundle args = new Bundle();
					args.putSerializable("checkLists", checkLists);
					fragment.setArguments(args);
				}
			}
		} 
		else if(checkLists.size() == 1) {
			fragment = getActivity().getFragmentManager().findFragmentByTag("CheckListItemFragment");
			if(fragment == null) {
				fragment = CheckListItemFragment.getInstance();
				Bundle args = new Bundle();
				args.putInt("position", 0);
				args.putSerializable("checkLists", checkLists);
				fragment.setArguments(args);
			} 
		}
		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, fragment, fragment instanceof CheckListFragment ? "checklist" : "CheckListItemFragment")
		.commit();		
	}

	/**
	 * Reuses the generic screen when present. Its arguments are replaced with the current generic
	 * only when it has positions.
	 */
	private void showGeneric() {
		Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("GenericListFragment");
		if(fragment == null)
			fragment = new GenericListFragment();
		if(generic.getPositionType().size()>0){
			Bundle args = new Bundle();
			args.putSerializable("passed_data", generic);
			if(fragment.getArguments() == null)
				fragment.setArguments(args);
			else {
				fragment.getArguments().clear();
				fragment.getArguments().putAll(args);
			}
		}
		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, fragment, "GenericListFragment")
		.commit();
	}

	private void showPotential() {
		Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("PotentialListFragment");
		if (fragment == null) {
			fragment = new PotentialListFragment();
		}
		// The potential screen gets the current potential on every visit, whether it is new or
		// reused.
		if(potential != null){
			Bundle args = new Bundle();
			args.putSerializable("passed_data", potential);
			fragment.setArguments(args);
		}
		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, fragment, "PotentialListFragment")
		.commit();
	}

	private void showSignature() {
		SignatureFragment fragment = SignatureFragment.getInstance();	
		getActivity().getFragmentManager().beginTransaction()
		.replace(R.id.detail_container, fragment, "SignatureFragment")
		.commit();
	}

	/**
	 * Replaces the potential and refreshes the potential tab title and colour.
	 */
	public void updatePotential(Potential potential){
		this.potential = potential;
		addPotentialTab();
	}

	public int generatePotentialNumber(){
		return potential.generateNumber();
	}

	public int generatePotentialId(){
		return potential.generateID();
	}

	public void saveSignature(Signature signature){
		order.setSignature(signature);
	}

	/**
	 * Fills the header from a downloaded order. Text fields that are null or empty are hidden. The
	 * phone and email lines are set only when non-null, and an empty value still shows its label.
	 */
	private void populateViews() {
		enableFeatures();

		if(order.getCustomerName() != null && !"".equals(order.getCustomerName()))
			textViewOrderCustomerName.setText(order.getCustomerName());
		else  
			textViewOrderCustomerName.setVisibility(View.GONE);
		if(order.getStreetAddress() != null && !"".equals(order.getStreetAddress()))
			textViewOrderStreet.setText(order.getStreetAddress());
		else 
			textViewOrderStreet.setVisibility(View.GONE);
		if(order.getCity() != null && !"".equals(order.getCity()))
			textViewOrderCity.setText(order.getCity());
		else
			textViewOrderCity.setVisibility(View.GONE);
		if(order.getZipCode() != null && !"".equals(order.getZipCode()))
			textViewOrderZipCode.setText(order.getZipCode());
		else
			textViewOrderZipCode.setVisibility(View.GONE);
		if(order.getCountryCode() != null && !"".equals(order.getCountryCode()))
			textViewOrderCountryCode.setText(order.getCountryCode());
		else
			textViewOrderCountryCode.setVisibility(View.GONE);
		if(order.getVehicleMakeDescription() != null && !"".equals(order.getVehicleMakeDescription()))
			textViewOrderVehicleModel.setText(order.getVehicleMakeDescription());
		else 
			textViewOrderVehicleModel.setVisibility(View.GONE);
		if(order.getNumberPlate() != null && !"".equals(order.getNumberPlate()))
			textViewOrderNumberPlate.setText(order.getNumberPlate());
		else 
			textViewOrderNumberPlate.setVisibility(View.GONE);
		if(order.getVin() != null && !"".equals(order.getVin()))
			textViewOrderVIN.setText(order.getVin());
		else 
			textViewOrderVIN.setVisibility(View.GONE);
		if(order.getVehicleType() != null && !"".equals(order.getVehicleType()))
			textViewVehicleType.setText(order.getVehicleType());
		else 
			textViewVehicleType.setVisibility(View.GONE);
		if(order.getPhone1()!= null)
			textViewOrderPhone1.setText(
					getString(R.string.order_detail_phone_1) + ": " + order.getPhone1());
		if(order.getPhone2()!= null)
			textViewOrderPhone2.setText(
					getString(R.string.order_detail_phone_2) + ": " + order.getPhone2());
		if(order.getMobile1()!= null)
			textViewOrderMobile1.setText(
					getString(R.string.order_detail_mobile_1) + ": " + order.getMobile1());
		if(order.getMobile2()!= null)
			textViewOrderMobile2.setText(getString(
					R.string.order_detail_mobile_2) + ": " + order.getMobile2());
		if(order.getEmail1()!= null)
			textViewOrderEmail1.setText(
					getString(R.string.order_detail_email_1) + ": " + order.getEmail1());
		if(order.getEmail2()!= null)
			textViewOrderEmail2.setText(
					getString(R.string.order_detail_email_2) + ": " + order.getEmail2());
		// The stored fuel level is divided by FUEL_LEVEL_STEP as a double: "32" shows as "4.0/8".
		if(order.getFuelLevel() != null && !order.getFuelLevel().isEmpty()){
			double progress = NumberHelper.parse(order.getFuelLevel());
			textViewFuelLevel.setText(
					getString(R.string.order_detail_fuel_level) + ": " + progress/FUEL_LEVEL_STEP + "/" + FUEL_LEVEL_STEP);
		}
		if(order.getBatteryEngineLevel() != null && !order.getBatteryEngineLevel().isEmpty()){
			double progress = NumberHelper.parse(order.getBatteryEngineLevel());
			textViewBatteryLevel.setText(
					getText(R.string.order_detail_battery_level) + ": " + progress  + " %");
		}			
		// The raw estimate is shown here. populateInterventions, called at the end, rewrites it
		// with the recomputed total and two decimals.
		textViewOrderCostEstimation.setText(
					getString(R.string.order_detail_estimated_cost) + ": " + order.getCostEstimation() + StringHelper.getCurrency(getActivity()));
		if(order.getTimeEstimation() != null)
			textViewOrderTimeEstimation.setText(
					getString(R.string.order_detail_estimated_time) + ": " + 
					"\n" + DateTimeHelper.reformatEstimatedTime(order.getTimeEstimation()));

		// These labels get text appended to what the layout already shows, so each line reads as
		// its label followed by the value.
		textViewOrderNumber.append(": " + order.getOrderId());
		textViewOrderMileage.append(": "
				+ StringHelper.formatMilage(order.getMileage()));
		if(order.getNextServiceDate() != null)
			textViewOrderNextService.append(": "	+ DateTimeHelper.reformatServiceDate(getActivity(), order.getNextServiceDate()));		
		if(order.getFirstRegistrationDate() != null){
			// The first registration date arrives as yyyy-MM-dd and is converted to the app's date
			// format before it is reformatted for display.
			String date = DateTimeHelper.dateStringFromString(order.getFirstRegistrationDate(), "yyyy-MM-dd", DateTimeHelper.getDateFormat());
			textViewVechicleFirstRegistration.append(": " + DateTimeHelper.reformatServiceDate(getActivity(), date));
		} else
			textViewVechicleFirstRegistration.setVisibility(View.GONE);
		// The customer/vehicle screen is built from the new order before the interventions are
		// reloaded from the database and drawn.
		showCustomerVehicaleData();
		interventions = sql.getAllInterventions(order.getOrderId());
		populateInterventions();
	}

	/**
	 * Rows are added in list order, so row index and list index stay equal. The remove, modify and
	 * selection code depends on that.
	 */
	private void populateInterventions() {
		if(layoutInterventions != null && interventions != null) {
			for (Intervention intervention : interventions) {
				addIntervention(intervention);
			}
		}
		updateInterventionsCostEstimate();
	}

	private void addIntervention(Intervention intervention) {
		layoutInterventions.addView(createIntervention(intervention));
		updateInterventionsCostEstimate();
	}

	/**
	 * Updates the text of the row at the same index. If no row exists there, only the cost total
	 * is refreshed.
	 */
	private void modifyIntervention(int index, Intervention intervention) {
		View view = layoutInterventions.getChildAt(index);
		if (view != null) {
			TextView text = (TextView) view.findViewById(R.id.textView);
			text.setText(intervention.toString());
		}
		updateInterventionsCostEstimate();
	}

	private void removeIntervention(int position) {
		layoutInterventions.removeViewAt(position);
		updateInterventionsCostEstimate();
	}

	/**
	 * With an order estimate of 200 and one intervention changed from 50 to 80, the total is 230,
	 * which differs from 200. The line turns blue and reads 230.00 followed by the currency.
	 */
	private void updateInterventionsCostEstimate() {
		// highlight the cost when the interventions changed it
		if(calculateCostEstimation() != order.getCostEstimationDouble())
			textViewOrderCostEstimation.setTextColor(getResources().getColor(R.color.blue));
		else
			textViewOrderCostEstimation.setTextColor(getResources().getColor(android.R.color.primary_text_light)); 
		// show 2 decimals
		textViewOrderCostEstimation.setText(
				getString(R.string.order_detail_estimated_cost) + ": " + String.format("%.2f",calculateCostEstimation()) + StringHelper.getCurrency(getActivity())); 
	}

		/**
		 * Only interventions with a new cost that differs from the old one add anything. For
		 * example, 100→120 and 40→30 give +20 and −10, so an estimate of 500 becomes 510.
		 */
		private double calculateCostEstimation(){
		double costOrder = order.getCostEstimationDouble();
		// add the differences of the changed intervention costs
		double costTotalIntervention = 0;
		if(interventions != null) {
			for (Intervention i : interventions) {
				if (i.getCostNew() != null
						&& i.getCostDouble() != i.getCostNewDouble())
					costTotalIntervention += (i.getCostNewDouble() - i
							.getCostDouble());
			}
		}
		return costOrder + costTotalIntervention;
	}

	/**
	 * Turns every checklist item whose action is ACTION_SERVICE_LEAD into a service lead.
	 * Afterwards every lead in the list, including earlier ones, is renumbered from 1 and drawn as
	 * filled.
	 */
	private void populateServiceLeads() {
		if(checkLists != null && serviceLeads != null){
			for (CheckList cl : checkLists) {
				for (CheckListItem cli : cl.getCheckListItems()) {
					if(cli.getAction() == CheckListItem.ACTION_SERVICE_LEAD){
						// create new service lead with check list item desc
						ServiceLead serviceLead = new ServiceLead();
						serviceLead.setDescription(cli.getDescription());
						serviceLeads.add(serviceLead);
					}
				}
			}
			// number the service leads and add their views
			if(layoutServiceLeads != null)
				for (int i = 0; i < serviceLeads.size(); i++) {
					ServiceLead serviceLead = serviceLeads.get(i);
					serviceLead.setId(i+1);
					serviceLead.setFilled(true);
					addServiceLead(serviceLead);
				}
		}

	}

	private void addServiceLead(ServiceLead serviceLead) {
		layoutServiceLeads.addView(createServiceLead(serviceLead));
	}

	private void removeServiceLead(int position) {
		layoutServiceLeads.removeViewAt(position);
	}

	/**
	 * Row colours: new interventions are blue, checklist-based ones green, and others default. A
	 * linked potential item overrides them all with purple.
	 */
	private View createIntervention(final Intervention intervention) {

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_intervention, null, false);
		view.setTag(intervention.getId());

		TextView text = (TextView) view.findViewById(R.id.textView);
		text.setText(intervention.toString());

		if (intervention.isNew())
			text.setTextColor(getResources().getColor(R.color.blue));
		else {					
			if (intervention.getCheckListItem() != null)
				text.setTextColor(Color.rgb(33, 175, 33));
			else
				text.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		}
		if (intervention.getPotentialItem() != null)
			text.setTextColor(getResources().getColor(R.color.deep_purple700));

		// Editing is allowed for new interventions, or for any intervention from interface version
		// 1.2. The row is found through its id tag, and the interventions tab (index 1) is
		// selected before the editor opens.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag()!=null){
					if (intervention.isNew() || interfaceVersion >= MainActivity.VERSION_1_2) {
						int position = getInterventionIndexById(String.valueOf(v.getTag()));
						if (position != -1){
							selectedIntervention = position;
							actionBar.setSelectedNavigationItem(1);
							showIntervention();
						}				
					} else {
						Toast.makeText(getActivity(),R.string.error_cannot_change, Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		// The photo number prefers the potential item number, then "C" plus the checklist item id,
		// then the intervention id. An intervention with id 7 and checklist item 12 gives "C12".
		ImageButton button = (ImageButton) view.findViewById(R.id.imageButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCapturedImageDescription = intervention.getDescription();
				String number = String.valueOf(intervention.getId());
				if(intervention.getPotentialItem() != null && intervention.getPotentialItem().getNumber() != null 
				&& !intervention.getPotentialItem().getNumber().isEmpty())
					number = intervention.getPotentialItem().getNumber();
				else if(intervention.getCheckListItem() != null)
					number = "C" + intervention.getCheckListItem().getId();
				photo = new Photo();
				photo.setIntervention(true);
				photo.setNumber(number);
				openCamera();
			}
		});

		return view;
	}

	/**
	 * Matches the id as text, so it works with the tag set in createIntervention. Returns -1 when
	 * nothing matches.
	 */
	private int getInterventionIndexById(String id) {
		int index = -1;
		for (int i=0; i<interventions.size(); i++){
			Intervention intervention = interventions.get(i);
			if (id.equals(String.valueOf(intervention.getId()))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Service lead rows reuse the intervention layout. The tag is only tested for null on click.
	 * Filled leads use the default colour, others green.
	 */
	private View createServiceLead(final ServiceLead serviceLead) {

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_intervention, null, false);
		view.setTag(layoutInterventions.getChildCount());		

		TextView text = (TextView) view.findViewById(R.id.textView);
		text.setText(serviceLead.toString());

		if (serviceLead.isFilled()){
			text.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		}
		else
			text.setTextColor(Color.rgb(33, 175, 33));

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the potential item editor only for a lead linked to a potential item in
				// the current list. It selects index 2, where addTabs puts the potential tab, and
				// otherwise shows the cannot-change toast.
				if (v.getTag() != null) {
					boolean found = false;
					for (int i = 0; i < potential.getPotentialList().size(); i++) {
						if(serviceLead.getPotentialItem() != null && potential.getPotentialList().get(i).getId() == serviceLead.getPotentialItem().getId()){
							found = true;
							actionBar.setSelectedNavigationItem(2);
							Bundle args = new Bundle();
							args.putInt("passed_position", i);
							args.putSerializable("passed_data", potential);
							Fragment fragment = new PotentialItemFragment();
							fragment.setArguments(args);
							getActivity()
							.getFragmentManager()
							.beginTransaction()
							.replace(R.id.detail_container, fragment,
									"PotentialtemFragment").commit();
							break;
						}
					}
					if (!found)
						Toast.makeText(getActivity(),R.string.error_cannot_change, Toast.LENGTH_SHORT).show();
				}

			}
		});

		ImageButton button = (ImageButton) view.findViewById(R.id.imageButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCapturedImageDescription = serviceLead.getDescription();
				// Numbering follows the same order as for interventions: potential item number,
				// then "C" plus checklist item id, then the lead id.
				String number = String.valueOf(serviceLead.getId());
				if(serviceLead.getPotentialItem() != null 
				&& serviceLead.getPotentialItem().getNumber() != null 
				&& !serviceLead.getPotentialItem().getNumber().isEmpty() )
					number = serviceLead.getPotentialItem().getNumber();
				else if(serviceLead.getCheckListItem() != null)
					number = "C" + serviceLead.getCheckListItem().getId();
				photo = new Photo();
				photo.setServiceLead(true);
				photo.setNumber(number);
				openCamera();
			}
		});

		return view;
	}

	/**
	 * Adds to the shared potential list and refreshes the tab, whose title carries the item count.
	 */
	public void addPotentialItem(Potential.PotentialItem potentialItem){
		potential.getPotentialList().add(potentialItem);
		addPotentialTab();
	}

	/**
	 * Deletes every file directly inside the folder named after the app on external storage, not
	 * only this order's photos. It is called on view teardown, on confirmed cancel and after a
	 * successful send.
	 */
	private void deleteImages(){
		File directory = new File(Environment.getExternalStorageDirectory() 
				+ File.separator + getString(R.string.app_name));
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if(files != null && files.length > 0) {
				for (int i=0; i<files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Applies only the keys present in the map. The customer flag then takes isDataChanged as it
	 * stands after all fields, which can also include edits made before this call.
	 */
	public void onUpdateCustomer(Map<String, String> customerData) {
		if(customerData.containsKey("customerName"))
			onUpdateCustomerName(customerData.get("customerName"));
		if(customerData.containsKey("city"))
			onUpdateCity(customerData.get("city"));
		if(customerData.containsKey("countryCode"))
			onUpdateCountryCode(customerData.get("countryCode"));
		if(customerData.containsKey("zipCode"))
			onUpdateZipCode(customerData.get("zipCode"));
		if(customerData.containsKey("street"))
			onUpdateStreet(customerData.get("street"));
		if(customerData.containsKey("phone1"))
			onUpdatePhone1(customerData.get("phone1"));
		if(customerData.containsKey("phone2"))
			onUpdatePhone2(customerData.get("phone2"));
		if(customerData.containsKey("mobile1"))
			onUpdateMobile1(customerData.get("mobile1"));
		if(customerData.containsKey("mobile2"))
			onUpdateMobile2(customerData.get("mobile2"));
		if(customerData.containsKey("email1"))
			onUpdateEmail1(customerData.get("email1"));
		if(customerData.containsKey("email2"))
			onUpdateEmail2(customerData.get("email2"));
		order.setFlagCustomer(isDataChanged);
		showUpdatedButtonsIfNeeded();
	}

	/**
	 * Applies only the vehicle keys present, then refreshes the buttons once for the whole batch.
	 */
	public void onUpdateVehicle(Map<String, String> vehicleData) {		
		if(vehicleData.containsKey("mileage"))
			onUpdateMileage(vehicleData.get("mileage"));
		if(vehicleData.containsKey("serviceDate"))
			onUpdateServiceDate(vehicleData.get("serviceDate"));
		if(vehicleData.containsKey("fuelLevel"))
			onUpdateFuelLevel(vehicleData.get("fuelLevel"));
		if(vehicleData.containsKey("batteryLevel"))
			onUpdateBatteryLevel(vehicleData.get("batteryLevel"));
		if(vehicleData.containsKey("estimatedCost"))
			onUpdateEstimatedCost(vehicleData.get("estimatedCost"));
		if(vehicleData.containsKey("estimatedTime"))
			onUpdateEstimatedTime(vehicleData.get("estimatedTime"));
		showUpdatedButtonsIfNeeded();
	}

	public void onUpdateServiceAdvisor(ServiceAdvisor object) {
		// The order keeps only the advisor's code; choosing the same code changes nothing.
		if(!order.getServiceAdvisor().equals(object.getCode())){
			order.setServiceAdvisor(object.getCode());
			isDataChanged = true;
			showUpdateMessage(getString(R.string.order_service_advisor));
			showUpdatedButtonsIfNeeded();
		}
	}

	/**
	 * Same pattern for every customer field. Length is checked first (1 to 120 here), and a
	 * failure only shows a toast. The label colour compares with the stored order and marks the
	 * data changed. The update toast compares with the current in-memory value, and then the order
	 * and label take the new text.
	 */
	public void onUpdateCustomerName(String customerName) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_customer_name);
		if (customerName.length() < 1)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_min), 1),
					Toast.LENGTH_SHORT).show();
		else if (customerName.length() > 120)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 120),
					Toast.LENGTH_SHORT).show();
		else {
			if(customerName.equals(orderNew.getCustomerName()))
				textViewOrderCustomerName.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else { 
				textViewOrderCustomerName.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!order.getCustomerName().equals(customerName))
				showUpdateMessage(label);
			order.setCustomerName(customerName);
			textViewOrderCustomerName.setText(customerName);
		}
	}

	public void onUpdateCity(String city) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_city);
		// City must be 1 to 25 characters.
		if (city.length() < 1)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_min), 1),
					Toast.LENGTH_SHORT).show();
		else if (city.length() > 25)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 25),
					Toast.LENGTH_SHORT).show();
		else {
			if(city.equals(orderNew.getCity()))
				textViewOrderCity.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else {
				textViewOrderCity.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!order.getCity().equals(city))
				showUpdateMessage(label);
			order.setCity(city);
			textViewOrderCity.setText(order.getCity());
		}
	}

	public void onUpdateCountryCode(String countryCode) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_country_code);
		// Country code must be 1 to 3 characters.
		if (countryCode.length() < 1)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_min), 1),
					Toast.LENGTH_SHORT).show();
		else if (countryCode.length() > 3)
			Toast.makeText(
					getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 3),
					Toast.LENGTH_SHORT).show();
		else { 
			if(countryCode.equals(orderNew.getCountryCode()))
				textViewOrderCountryCode.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else {
				textViewOrderCountryCode.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!order.getCountryCode().equals(countryCode))
				showUpdateMessage(label);		
			order.setCountryCode(countryCode);
			textViewOrderCountryCode.setText(order.getCountryCode());
		}
	}

	public void onUpdateZipCode(String zipCode) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_zip_code);
		// Zip code must be 1 to 10 characters.
		if (zipCode.length() < 1)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_min), 1),
					Toast.LENGTH_SHORT).show();
		else if (zipCode.length() > 10)
			Toast.makeText(
					getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 10),
					Toast.LENGTH_SHORT).show();
		else {
			if(zipCode.equals(orderNew.getZipCode()))
				textViewOrderZipCode.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else {
				textViewOrderZipCode.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!order.getZipCode().equals(zipCode))
				showUpdateMessage(label);
			order.setZipCode(zipCode);
			textViewOrderZipCode.setText(order.getZipCode());
		}
	}

	public void onUpdateStreet(String street) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_street);
		// Street must be 1 to 30 characters.
		if (street.length() < 1)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_min), 1),
					Toast.LENGTH_SHORT).show();
		else if (street.length() > 30)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 30),
					Toast.LENGTH_SHORT).show();
		else {
			if(street.equals(orderNew.getStreetAddress()))
				textViewOrderStreet.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else{ 
				textViewOrderStreet.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!order.getStreetAddress().equals(street))
				showUpdateMessage(label);
			order.setStreetAddress(street);
			textViewOrderStreet.setText(order.getStreetAddress());
		}
	}

	public void onUpdatePhone1(String phone1) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_phone_1);
		// Phone and mobile numbers have no minimum, so an empty value is accepted, but more than
		// 20 characters only shows a toast.
		if (phone1.length() > 20)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 20),
					Toast.LENGTH_SHORT).show();
		else {	
			if(phone1.equals(orderNew.getPhone1()))
				textViewOrderPhone1.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else { 
				textViewOrderPhone1.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!phone1.equals(order.getPhone1()))
				showUpdateMessage(label);
			order.setPhone1(phone1);
			textViewOrderPhone1.setText(label + ": " + phone1);
		}
	}

	public void onUpdatePhone2(String phone2) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_phone_2);
		if (phone2.length() > 20)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 20),
					Toast.LENGTH_SHORT).show();
		else {
			if(phone2.equals(orderNew.getPhone2()))
				textViewOrderPhone2.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else { 
				textViewOrderPhone2.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!phone2.equals(order.getPhone2()))
				showUpdateMessage(label);
			order.setPhone2(phone2);
			textViewOrderPhone2.setText(label + ": " + phone2);
		}
	}

	public void onUpdateMobile1(String mobile1) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_mobile_1);
		if (mobile1.length() > 20)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 20),
					Toast.LENGTH_SHORT).show();
		else {
			if(mobile1.equals(orderNew.getMobile1()))
				textViewOrderMobile1.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else { 
				textViewOrderMobile1.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!mobile1.equals(order.getMobile1()))
				showUpdateMessage(label);
			order.setMobile1(mobile1);
			textViewOrderMobile1.setText(label + ": " + mobile1);
		}
	}

	public void onUpdateMobile2(String mobile2) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_mobile_2);
		if (mobile2.length() > 20)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 20),
					Toast.LENGTH_SHORT).show();
		else { 
			if(mobile2.equals(orderNew.getMobile2()))
				textViewOrderMobile2.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else {
				textViewOrderMobile2.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!mobile2.equals(order.getMobile2()))
				showUpdateMessage(label);
			order.setMobile2(mobile2);
			textViewOrderMobile2.setText(label + ": " + mobile2);
		}
	}

	public void onUpdateEmail1(String email1) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_email_1);
		// Email addresses may be empty and are limited to 64 characters.
		if (email1.length() > 64)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 64),
					Toast.LENGTH_SHORT).show();
		else {
			if(email1.equals(orderNew.getEmail1()))
				textViewOrderEmail1.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else { 
				textViewOrderEmail1.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!email1.equals(order.getEmail1()))
				showUpdateMessage(label);
			order.setEmail1(email1);
			textViewOrderEmail1.setText(label + ": " + email1);
		}
	}

	public void onUpdateEmail2(String email2) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_email_2);
		if (email2.length() > 64)
			Toast.makeText(getActivity(),
					label + ": " + String.format(getString(R.string.error_character_max), 64),
					Toast.LENGTH_SHORT).show();
		else { 
			if(email2.equals(orderNew.getEmail2()))
				textViewOrderEmail2.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			else {
				textViewOrderEmail2.setTextColor(getResources().getColor(R.color.blue));
				isDataChanged = true;
			}
			if (!email2.equals(order.getEmail2()))
				showUpdateMessage(label);
			order.setEmail2(email2);
			textViewOrderEmail2.setText(label + ": " + email2);
		}
	}

	public void onUpdateMileage(String mileage) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_mileage);
		// Dots, commas and whitespace are stripped before comparing: "12.345" and "12 345" both
		// become "12345", and an empty result is stored as "0".
		String s = mileage.replace(".", "").replace(",", "").replaceAll("\\s+","");
		if (s.length() < 1)
			s = "0";
		String oldMileage = orderNew.getMileage();
		// The mileage flag records whether the value differs from the stored order, so going back
		// to the stored value clears it.
		if (s.equals(oldMileage)) {
			order.setFlagMileage(false);
			textViewOrderMileage.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		} else {
			isDataChanged = true;
			order.setFlagMileage(true);
			textViewOrderMileage.setTextColor(getResources().getColor(R.color.blue));
		}
		if (!order.getMileage().equals(s))
			showUpdateMessage(label);
		order.setMileage(s);
		textViewOrderMileage.setText(label + ": " + StringHelper.formatMilage(s));		
	}

	private void showUpdateMessage(String label) {
		Toast.makeText(getActivity(),
				label + ": " + getString(R.string.toast_update), Toast.LENGTH_SHORT).show();
	}

	public boolean getDataChanged() {
		return isDataChanged;
	}

	public void setDataChanged(boolean change) {
		// Setting the flag also refreshes the buttons, and that refresh clears the flag again if
		// it shows the send buttons.
		isDataChanged = change;
		showUpdatedButtonsIfNeeded();
	}

	/**
	 * Update the fuel level in the order and the UI.
	 * @param fuelLevel the new fuel level
	 */
	public void onUpdateFuelLevel(String fuelLevel) {
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_fuel_level);				

		// convert fuel level values to doubles
		Double updatedDoubleFuelLevel = NumberHelper.parse(fuelLevel);
		Double oldDoubleFuelLevel = NumberHelper.parse(orderNew.getFuelLevel());
		Double originalDoubleFuelLevel = NumberHelper.parse(order.getFuelLevel());

		if(updatedDoubleFuelLevel.compareTo(oldDoubleFuelLevel) == 0)
			textViewFuelLevel.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		else {
			isDataChanged = true;
			textViewFuelLevel.setTextColor(getResources().getColor(R.color.blue));
		}
		if (!originalDoubleFuelLevel.equals(updatedDoubleFuelLevel))
			showUpdateMessage(label);
		textViewFuelLevel.setText(label + ": " + updatedDoubleFuelLevel.intValue()/ FUEL_LEVEL_STEP + "/" + FUEL_LEVEL_STEP);
		order.setFuelLevel(updatedDoubleFuelLevel.intValue() == 0 ? "" : fuelLevel);
	}

	/**
	 * Update the battery level in the order and the UI.
	 * @param batteryLevel the new battery level
	 */
	public void onUpdateBatteryLevel(String batteryLevel) {
		// The display uses the integer part followed by " %". A level whose integer part is 0 is
		// stored as an empty string.
		Order orderNew = sql.getOrder(order.getOrderId());
		String label = getString(R.string.order_detail_battery_level);

		// convert battery level values to doubles
		Double updatedDoubleBatteryLevel = NumberHelper.parse(batteryLevel);
		Double oldDoubleBatteryLevel = NumberHelper.parse(orderNew.getBatteryEngineLevel());
		Double originalDoubleBatteryLevel = NumberHelper.parse(order.getBatteryEngineLevel());

		if(updatedDoubleBatteryLevel.compareTo(oldDoubleBatteryLevel) == 0)
			textViewBatteryLevel.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		else {
			isDataChanged = true;
			textViewBatteryLevel.setTextColor(getResources().getColor(R.color.blue));
		}
		if (!originalDoubleBatteryLevel.equals(updatedDoubleBatteryLevel))
			showUpdateMessage(label);
		textViewBatteryLevel.setText(label + ": " + updatedDoubleBatteryLevel.intValue() + " %");
		order.setBatteryEngineLevel(updatedDoubleBatteryLevel.intValue() == 0 ? "" : batteryLevel);
	}

	public void onUpdateEstimatedCost(String estimatedCost) {
		Order orderNew = sql.getOrder(order.getOrderId());
		final String label = getString(R.string.order_detail_estimated_cost);
		// A null estimate is ignored. A non-empty value that differs from the stored one must
		// parse as a number, otherwise a toast is shown and nothing changes. An empty string is
		// accepted and shown as a bare label.
		if(estimatedCost == null) return;
		if (estimatedCost.equals(orderNew.getCostEstimation()))
			textViewOrderCostEstimation.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		else {
			if(!"".equals(estimatedCost)) {
				try {
					Double.valueOf(NumberHelper.parse(estimatedCost));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							label + ": " + String.format(getString(R.string.error_wrong_cost_format), 6),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			textViewOrderCostEstimation.setTextColor(getResources().getColor(R.color.blue));
			isDataChanged = true;
		}
		if (!order.getCostEstimation().equals(estimatedCost))
			showUpdateMessage(label);
		order.setCostEstimation(estimatedCost);
		textViewOrderCostEstimation.setText(label + ": " + 
				("".equals(estimatedCost) ? "" : estimatedCost + 
						StringHelper.getCurrency(getActivity()))); 
	}

	public void onUpdateEstimatedTime(String estimatedTime) {
		Order orderNew = sql.getOrder(order.getOrderId());
		final String label = getString(R.string.order_detail_estimated_time);		
		String formattedEstimatedTime = DateTimeHelper.reformatEstimatedTime(
				orderNew.getTimeEstimation());
		// The typed time is compared with the stored value after reformatting. The label turns
		// blue only when they differ; the order and label always take the typed time.
		if(("".equals(estimatedTime) && "".equals(orderNew.getTimeEstimation()))
				||formattedEstimatedTime.equals(estimatedTime))
			textViewOrderTimeEstimation.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		else {
			isDataChanged = true;
			textViewOrderTimeEstimation.setTextColor(getResources().getColor(R.color.blue));
		}
		textViewOrderTimeEstimation.setText(label + ": " + "\n" + estimatedTime);
		// The order keeps the value converted by dateToTimestamp, while the label shows the text
		// as typed.
		order.setTimeEstimation(DateTimeHelper.dateToTimestamp(estimatedTime));
	}

	public void onUpdateServiceDate(String date) {
		Order orderNew = sql.getOrder(order.getOrderId());
		final String label = getString(R.string.order_detail_next_service_data);			
		// Both calendars start as the same moment. A date that fails to parse leaves its calendar
		// at that moment, so two unparseable dates compare equal and keep the normal colour.
		Calendar currentDate = Calendar.getInstance();
		Calendar serverDate = (Calendar) currentDate.clone();
		String nextServiceDateString = orderNew.getNextServiceDate();
		if (nextServiceDateString == null) nextServiceDateString = "";
		Date nextServiceDateTime = 
				DateTimeHelper.parseServiceDate(getActivity(), nextServiceDateString);
		if(nextServiceDateTime != null) 
			serverDate.setTime(nextServiceDateTime);
		Calendar updateDate = (Calendar) currentDate.clone();
		Date updateDateParsed = 
				DateTimeHelper.parseServiceDate(getActivity(), date);
		if(updateDateParsed != null)
			updateDate.setTime(updateDateParsed);

		if((updateDate != null && serverDate != null
				&& updateDate.equals(serverDate))
				|| "".equals(nextServiceDateString) && "".equals(date)){
			textViewOrderNextService.setTextColor(getResources().getColor(android.R.color.primary_text_light));
			order.setFlagNextServiceDate(false);
		} else{ 
			isDataChanged = true;
			textViewOrderNextService.setTextColor(getResources().getColor(R.color.blue));
			order.setFlagNextServiceDate(true);
		}
		// An empty date leaves the order's next service date as it was, though the label shows it
		// empty. Any other date is stored in the with-day format.
		if(!"".equals(date)){			
			String formattedServiceDate = DateTimeHelper.reformatServiceDateWithDay(getActivity(), date);
			if(!formattedServiceDate.equals(order.getNextServiceDate()))
				showUpdateMessage(label);
			order.setNextServiceDate(formattedServiceDate);
		}
		textViewOrderNextService.setText(label + ": " + date);		
	}

	/**
	 * New, not-yet-updated interventions are appended with the next id. Checklist-based ones not
	 * yet updated are appended after their matching service lead is removed. Everything else
	 * replaces the entry at index, where a negative index means the last one.
	 */
	public void onInterventionUpdate(Intervention intervention, Integer index) {
		if (intervention.isNew())
			showUpdatedButtonsIfNeeded();
		if (intervention.isNew() && !intervention.isUpdated()) {
			int newId = getPreviousInterventionId() + 1;
			// Ids above 99 are refused: with a last id of 99 the new id would be 100, so only the
			// error toast appears and nothing is added.
			if (newId > 99) {
				Toast.makeText(getActivity(), R.string.error_max_interventions,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				Toast.makeText(getActivity(), R.string.toast_create,
						Toast.LENGTH_SHORT).show();
				intervention.setId(newId);
				interventions.add(intervention);
				addIntervention(intervention);
				removeFromServiceLead(intervention);
			}
		} else if (intervention.getCheckListItem() != null && !intervention.isUpdated()) {
			removeFromServiceLead(intervention);
			int previousInterventionId;
			try {
				previousInterventionId = getPreviousInterventionId();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				index = interventions.size();
				return;
			}
			intervention.setId(previousInterventionId + 1);
			interventions.add(intervention);
			addIntervention(intervention);
		} else {
			if (index < 0)
				index = interventions.size() - 1;
			interventions.set(index, intervention);
			modifyIntervention(index, intervention);
		}
		isDataChanged = true;
		showUpdatedButtonsIfNeeded();
	}

	/**
	 * Uses the id of the last entry, not the largest id, and 0 for an empty list, so the first
	 * intervention gets 1.
	 */
	private int getPreviousInterventionId() {
		return interventions != null && interventions.size() > 0 ? interventions.get(interventions.size() - 1).getId() : 0;
	}

	/**
	 * Matches by description and returns the first index found, or null rather than -1 when none
	 * matches.
	 */
	public Integer getInterventionIndex(String key) {
		if (interventions != null && interventions.size() > 0) {
			for (int i = 0; i < interventions.size(); i++) {
				if (interventions.get(i).getDescription().equals(key))
					return i;
			}
		}
		return null;
	}

	/**
	 * An intervention that matches the new lead is removed first. The lead gets the next number by
	 * list size: with 2 leads the new one is 3.
	 */
	public void onServiceLeadAdd(ServiceLead serviceLead) {
		removeFromIntervention(serviceLead);
		serviceLead.setId(serviceLeads.size() + 1);
		serviceLeads.add(serviceLead);
		addServiceLead(serviceLead);
	}

	/**
	 * Rebuilds every service lead row from the list, so rows match the list after removals.
	 */
	public void onServiceLeadUpdate() {
		if (layoutServiceLeads.getChildCount() > 0)
			layoutServiceLeads.removeAllViews();
		for (int i = 0; i < serviceLeads.size(); i++)
			addServiceLead(serviceLeads.get(i));
	}

	/**
	 * Rebuilds every intervention row from the list, which keeps row index and list index equal.
	 */
	public void onInterventionsUpdate() {
		if(layoutInterventions.getChildCount() > 0)
			layoutInterventions.removeAllViews();
			for (int i = 0; i < interventions.size(); i++)
				addIntervention(interventions.get(i));
	}

	/**
	 * Looks for an intervention linked to the same potential item id. The two generic checks below
	 * do the same with generic position ids.
	 */
	public boolean potentialItemExistsInterventios(Potential.PotentialItem item){
		for (int i = 0; i < interventions.size(); i++) {
			if(interventions.get(i).getPotentialItem() != null 
					&& interventions.get(i).getPotentialItem().getId() == item.getId()){
				return true;
			}
		}
		return false;
	}

	public boolean genericItemExistsInterventios(Generic.GenericItemPosition genericItemPosition){
		for (int i = 0; i < interventions.size(); i++) {
			if(interventions.get(i).getGenericItemPosition() != null 
					&& interventions.get(i).getGenericItemPosition().getId() == genericItemPosition.getId()){
				return true;
			}
		}
		return false;
	}

	public boolean genericItemExistsServiceLead(Generic.GenericItemPosition genericItemPosition){
		for (int i = 0; i < serviceLeads.size(); i++) {
			if(serviceLeads.get(i).getGenericItemPosition() != null 
					&& serviceLeads.get(i).getGenericItemPosition().getId() == genericItemPosition.getId()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes interventions and service leads linked to the given potential item, rebuilding the
	 * matching rows after each removal.
	 */
	public void potentialItemRemoveFromInterventionsServiceLeads(Potential.PotentialItem item){
		for (int i = 0; i < interventions.size(); i++) {
			if(interventions.get(i).getPotentialItem() != null 
					&& interventions.get(i).getPotentialItem().getId() == item.getId()){
				interventions.remove(i);
				onInterventionsUpdate();
			}
		}
		for (int i = 0; i < serviceLeads.size(); i++) {
			if(serviceLeads.get(i).getPotentialItem() != null 
					&& serviceLeads.get(i).getPotentialItem().getId() == item.getId()){
				serviceLeads.remove(i);
				onServiceLeadUpdate();
			}
		}
	}

	/**
	 * Removes the first intervention matching the lead. Generic position ids are compared when
	 * both have one, else potential item ids when both have one, else descriptions.
	 */
	public void removeFromIntervention(ServiceLead serviceLead){
		Intervention intervention;
		for (int i=0; i < interventions.size(); i++){
			intervention = interventions.get(i);
			if (serviceLead.getGenericItemPosition() != null && intervention.getGenericItemPosition() != null){
				if(serviceLead.getGenericItemPosition().getId() == intervention.getGenericItemPosition().getId()){
					interventions.remove(intervention);
					removeIntervention(i);
					return;
				}
			} else if (serviceLead.getPotentialItem() != null && intervention.getPotentialItem() != null){
				if(serviceLead.getPotentialItem().getId() == intervention.getPotentialItem().getId()){
					interventions.remove(intervention);
					removeIntervention(i);
					return;
				}
			} else {
				if(intervention.getDescription().equals(serviceLead.getDescription())){
					interventions.remove(intervention);
					removeIntervention(i);
					return;
				}
			}
		}
	}

	/**
	 * Matches with the same rules as removeFromIntervention. A lead matched through a generic
	 * position also takes its linked potential items out of the potential list and refreshes that
	 * tab.
	 */
	public void removeFromServiceLead(Intervention intervention){
		ServiceLead serviceLead;
		for (int i=0; i < serviceLeads.size(); i++){
			serviceLead = serviceLeads.get(i);
			if (serviceLead.getGenericItemPosition() != null && intervention.getGenericItemPosition() != null){
				if(serviceLead.getGenericItemPosition().getId() == intervention.getGenericItemPosition().getId()){
					serviceLeads.remove(serviceLead);
					removeServiceLead(i);
					if (serviceLead.getPotentialItem() != null){
						for (int j = 0; j < potential.getPotentialList().size(); j++) {
							if (potential.getPotentialList().get(j).getId() == serviceLead.getPotentialItem().getId()) {
								potential.getPotentialList().remove(j);
								addPotentialTab();
							}
						}						
					}
					return;
				}
			} else if(serviceLead.getPotentialItem() != null && intervention.getPotentialItem() != null){
				if(serviceLead.getPotentialItem().getId() == intervention.getPotentialItem().getId()){
					serviceLeads.remove(serviceLead);
					removeServiceLead(i);
					return;
				}
			} else {
				if(intervention.getDescription().equals(serviceLead.getDescription())){
					serviceLeads.remove(serviceLead);
					removeServiceLead(i);
					return;
				}
			}
		}
	}

	/**
	 * Shows cancel, send and send-and-print when the data changed, any intervention is new or
	 * updated, or any service lead is not filled. Email appears too with version 1.3 and
	 * signatures on. Otherwise, once checkUpdateCanceled finds no difference from the stored
	 * order, it hides them and shows print only when a printer id is stored.
	 */
	private void showUpdatedButtonsIfNeeded() {
		boolean hasInterventionChanged = false;
		boolean hasServiceleadsChanged = false;
		for (int i = 0; i < interventions.size(); i++) {
			if (interventions.get(i).isNew() || interventions.get(i).isUpdated()) {
				hasInterventionChanged = true;
				break;
			}
		}
		for (int i = 0; i < serviceLeads.size(); i++){
			if (!serviceLeads.get(i).isFilled()){
				hasServiceleadsChanged = true;
				break;
			}
		}		

		if (isDataChanged || hasInterventionChanged || hasServiceleadsChanged){

			buttonCancel.setVisibility(View.VISIBLE);
			buttonSend.setVisibility(View.VISIBLE);
			buttonSendPrint.setVisibility(View.VISIBLE);
			buttonPrint.setVisibility(View.GONE);
			isDataChanged = false;
			if (interfaceVersion >= MainActivity.VERSION_1_3 && sp.getSignature())
				buttonSendEmail.setVisibility(View.VISIBLE);

		} else {
			if (!checkUpdateCanceled()) {
				textViewOrderNextService.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				textViewOrderMileage.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				buttonCancel.setVisibility(View.GONE);
				buttonSend.setVisibility(View.GONE);
				buttonSendPrint.setVisibility(View.GONE);
				buttonSendEmail.setVisibility(View.GONE);
				String printerid = sp.getParameter();
				if (!printerid.isEmpty())
					buttonPrint.setVisibility(View.VISIBLE);
				isDataChanged = false;
			}
		}
	}

	/**
	 * The downloaded order replaces the passed one but keeps its type. Planned ("P") orders are
	 * inserted into the local database, others updated.
	 */
	public void onSuccessOrder (Order order){
		order.setOrderType(this.order.getOrderType());
		this.order = order;
		order.setFlagLoaded(true);
		if (this.order.getOrderType().equals("P"))
			sql.addOrder(this.order);
		else
			sql.orderUpdate(order);
		populateViews();
		showUpdatedButtonsIfNeeded();

		addPotentialTab();
	}

	/**
	 * A null or empty result stores nothing and adds no tab.
	 */
	public void onSuccessCheckList(ArrayList<CheckList> checkList, int orderId){
		checkLists = checkList;
		if(checkLists != null && checkLists.size() > 0){
			sql.addCheckLists(checkList, orderId);
			populateServiceLeads();
			addCheckListTab();
		}
	}

	/**
	 * Inserts the checklist tab before the last tab, or before the last two when a generic tab
	 * exists. With customer, interventions, potential, photos and signature (5 tabs), it lands at
	 * index 4, just before signature.
	 */
	private void addCheckListTab(){
		String title = getString(R.string.order_detail_tab_4, checkLists.size());
		if (generic != null && generic.getPositionType() != null && generic.getPositionType().size() > 0){
			actionBar.addTab(actionBar.newTab()
					.setText(title)
					.setTabListener(this), actionBar.getTabCount()-2);
		} else {
			actionBar.addTab(actionBar.newTab()
					.setText(title)
					.setTabListener(this), actionBar.getTabCount()-1);    
		}	
	}

	public void onSuccessGeneric(Generic generic, int orderId) {
		this.generic = generic;
		// A generic without positions is kept but gets no tab, so navigateTo never shows it.
		if (generic != null && generic.getPositionType() != null && generic.getPositionType().size() > 0){
			addGenericTab();
		}
	}

	private void addGenericTab(){
		// The generic tab goes just before the last tab, and only on version 1.2 with generics
		// enabled.
		if (interfaceVersion >= MainActivity.VERSION_1_2 && isGenericActive){
			final String title = getString(R.string.order_detail_tab_5, generic.getPositionType().size());
			actionBar.addTab(actionBar.newTab()
					.setText(title)
					.setTabListener(this), actionBar.getTabCount()-1);
		}
	}

	/**
	 * Only on version 1.2 with potentials enabled. The tab at index 2 gets its title updated if it
	 * has a custom view, and otherwise a new one is inserted there. Its title carries the item
	 * count.
	 */
	private void addPotentialTab(){
		if (interfaceVersion >= MainActivity.VERSION_1_2 && isPotentialActive){
			String title = getString(R.string.order_detail_tab_6, potential.getPotentialList().size());
			if (actionBar.getTabCount()>2 && actionBar.getTabAt(2).getCustomView() != null){
				((TextView)actionBar.getTabAt(2).getCustomView()).setText(title);
			} else {
				
				TextView textView =  new TextView(getActivity());
				textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				textView.setGravity(Gravity.CENTER);
				textView.setAllCaps(true);
				textView.setTextAppearance(getActivity(), android.R.attr.tabWidgetStyle);
				// setTextSize takes scaled pixels, so dividing by scaledDensity makes the text 11
				// physical pixels on any screen.
				textView.setTextSize(11F / getResources().getDisplayMetrics().scaledDensity);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
				textView.setText(title);
				actionBar.addTab(actionBar.newTab()
						.setCustomView(textView)
						.setTabListener(this),2);
			}
			// The title turns red when any item has a maturity date that parses to a time before
			// now, and white otherwise.
			boolean foundMaturity = false;
			Calendar calendarCurrent = Calendar.getInstance();
			for (int i=0; i<potential.getPotentialList().size();i++){
				if (potential.getPotentialList().get(i).getMaturityDate()!=null && !potential.getPotentialList().get(i).getMaturityDate().isEmpty()){	
					Calendar calendarMaturity = DateTimeHelperNew.getCalendarFromString(potential.getPotentialList().get(i).getMaturityDate());
					if (calendarMaturity!=null && calendarCurrent.compareTo(calendarMaturity)>0){
						foundMaturity = true;
						break;
					}
				}
			}
			if (foundMaturity){
				((TextView)actionBar.getTabAt(2).getCustomView()).setTextColor(getResources().getColor(R.color.red500));
			} else {
				((TextView)actionBar.getTabAt(2).getCustomView()).setTextColor(getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * Offers a retry or a way back. Going back pops this screen.
	 */
	public void onFailed (String error, final AsyncTask<Void, Void, ?> failedTask){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Retry reruns the download that reported the error.
					if (failedTask instanceof CheckListTask) {
						CheckListTask getCheckListTask = new CheckListTask();
						getCheckListTask.setOrderData(order.getOrderId());
						getCheckListTask.execute();
					} else if (failedTask instanceof GenericListTask) {
						GenericListTask getGenericTask = new GenericListTask();
						getGenericTask.setOrderData(order.getOrderId());
						getGenericTask.execute();
					} else {
						DetailsTask getDetailsTask = new DetailsTask();
						getDetailsTask.setOrderData(order.getOrderId(), order.getOrderType());
						getDetailsTask.execute();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					getFragmentManager().popBackStack();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(error)
		.setPositiveButton(R.string.try_again, dialogClickListener)
		.setNegativeButton(R.string.dialog_back_yes, dialogClickListener).show();
	}

	/**
	 * Before interface version 1.0 the contact block, service leads, fuel, battery, cost and time
	 * lines are hidden.
	 */
	private void enableFeatures () {
		if(interfaceVersion < MainActivity.VERSION_1_0) {
			layoutContactHeader.setVisibility(View.GONE);
			layoutContact.setVisibility(View.GONE);
			layoutServiceLeadsHeader.setVisibility(View.GONE);
			layoutServiceLeads.setVisibility(View.GONE);
			textViewFuelLevel.setVisibility(View.GONE);
			textViewBatteryLevel.setVisibility(View.GONE);
			textViewOrderCostEstimation.setVisibility(View.GONE);
			textViewOrderTimeEstimation.setVisibility(View.GONE);
		}
	}

	/**
	 * Downloads the order details. In the background it also fills the shared potential with the
	 * order's items and with the close actions and groups from the settings database. A non-null
	 * error sends the result to onFailed.
	 */
	private class DetailsTask extends AsyncTask<Void, Void, Order> {

		int orderId;
		String orderType;
		String error = null;

		public void setOrderData(int orderId, String orderType){
			this.orderId = orderId;
			this.orderType = orderType;
		}

		@Override
		protected void onPreExecute() {    	
			getActivity().setProgressBarIndeterminateVisibility(true);
			isDetailsDownloading = true;
			super.onPreExecute();
		}

		@Override
		protected Order doInBackground(Void... params) {
			VectorServerConnection conn = new VectorServerConnection(getActivity());
			Order order = conn.getDetail(orderId, orderType);
			if(order != null){
				potential.setPotentialList(order.getPotentialList());
				potential.setPotentialCloseActionList(sqlSettings.getPotentialCloseActionAll());
				potential.setPotentialGroupList(sqlSettings.getPotentialGroupAll());
			}
			error = conn.getError();
			return order;
		}

		@Override
		protected void onPostExecute(Order orders) {    	
			isDetailsDownloading = false;
			// The progress indicator is hidden only when none of the three downloads is still
			// running.
			if (!isChecklistDownloading && !isDetailsDownloading && !isGenericDownloading && getActivity() != null)
				getActivity().setProgressBarIndeterminateVisibility(false);
			// Results that arrive after the fragment left its activity are dropped.
			if(getActivity() != null) 
				if (error == null)
					onSuccessOrder(orders);
				else 
					onFailed(error, this);		
			super.onPostExecute(orders);
		}
	}

	/**
	 * Downloads the checklists for one order and hands them to onSuccessCheckList, or its error to
	 * onFailed.
	 */
	private class CheckListTask extends AsyncTask<Void, Void, ArrayList<CheckList>> {

		private int orderId;
		private String error = null;

		public void setOrderData(int orderId){
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {    	
			getActivity().setProgressBarIndeterminateVisibility(true);
			isChecklistDownloading = true;
			super.onPreExecute();
		}

		@Override
		protected ArrayList<CheckList> doInBackground(Void... params) {
			VectorServerConnection conn = new VectorServerConnection(getActivity());
			ArrayList<CheckList> checkList = conn.getCheckListDetails(orderId);
			error = conn.getError();
			return checkList;
		}

		@Override
		protected void onPostExecute(ArrayList<CheckList> checkList) {    	
			isChecklistDownloading = false;
			if (!isChecklistDownloading && !isDetailsDownloading && !isGenericDownloading && getActivity() != null)
				getActivity().setProgressBarIndeterminateVisibility(false);
			if(getActivity() != null) 
				if (error == null)
					onSuccessCheckList(checkList, orderId);
				else 
					onFailed(error, this);		
			super.onPostExecute(checkList);
		}
	}

	/**
	 * Downloads the generic positions for one order and hands them to onSuccessGeneric, or its
	 * error to onFailed.
	 */
	private class GenericListTask extends AsyncTask <Void, Void, Generic> {

		int orderId;
		String error = null;

		public void setOrderData(int orderId){
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {
			getActivity().setProgressBarIndeterminateVisibility(true);
			isGenericDownloading = true;
			super.onPreExecute();
		}

		@Override
		protected Generic doInBackground(Void... params) {
			VectorServerConnection conn = new VectorServerConnection(getActivity());
			Generic object = conn.getGenericData(orderId);
			error = conn.getError();
			return object;
		}

		@Override
		protected void onPostExecute(Generic object) {    	
			isGenericDownloading = false;
			if (!isChecklistDownloading && !isDetailsDownloading && !isGenericDownloading && getActivity() != null)
				getActivity().setProgressBarIndeterminateVisibility(false);
			if(getActivity() != null) 
				if (error == null)
					onSuccessGeneric(object, orderId);
				else 
					onFailed(error, this);		
			super.onPostExecute(object);
		}
	}

	/**
	 * Uploads the order with a progress dialog that cannot be cancelled. The signature goes first,
	 * then each photo, then the details with checklists and the print and email choices.
	 */
	private class SendDataAuthTask extends AsyncTask<Order, Integer, Boolean> {
		private ProgressDialog pDialog;
		private String error = "";
		private boolean print;
		private PrintAction printAction;
		private boolean email;
		private String typedCostEstimation;

		@Override
		protected void onPreExecute() {    	
			getActivity().setProgressBarIndeterminateVisibility(true);
			pDialog = new ProgressDialog(getActivity());
			pDialog.setIndeterminate(false);
			pDialog.setTitle(R.string.loading);
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
			pDialog.setProgress(0);
			pDialog.setMax(100);
			pDialog.show();
			super.onPreExecute();
		}

		public void setFlag(boolean print, PrintAction printAction, boolean email){
			this.print = print;
			this.printAction = printAction;
			this.email = email;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground (Order... params)
		{
			VectorServerConnection conn = new VectorServerConnection(getActivity());
			// Progress is split into photo count plus one steps. With 3 photos each step is 25, so
			// the dialog shows 25, 50 and 75, then 100 after the details.
			int perc = 100 / (photoes.size() + 1);
			// The uploaded order carries the recalculated total, not the typed estimate. For
			// example, an estimate of 200 and one intervention changed from 50 to 80 is sent as
			// "230.0". A failed send puts the typed estimate back for the next try.
			typedCostEstimation = order.getCostEstimation();
			order.setCostEstimation(String.valueOf(calculateCostEstimation()));
			order.setInterventionsList(interventions);
			order.setServiceleadList(serviceLeads);
			// An upload stops only when it fails with a non-empty error message. A failure without
			// a message lets the remaining uploads go on.
			if(order.getSignature() != null) {
				boolean success = conn.sendSignature(order);
				if(!success){
					if(conn.getError() != null && !conn.getError().isEmpty()){
						error += "\n" + conn.getError();
						return false;
					}
				}
			}
			for (int i = 0; i < photoes.size(); i++) {
				publishProgress((i+1)*perc);
				boolean success = conn.sendImage(params[0], photoes.get(i));
				if(!success){
					if(conn.getError() != null && !conn.getError().isEmpty()){
						error += "\n" + conn.getError();
						return false;
					}
				}
			}			
			// The result is true unless the details upload fails with a message. That message is
			// appended to any earlier text in error.
			boolean success = conn.sendDetails(params[0], checkLists, print, printAction, email);
			if(!success && conn.getError() != null && !conn.getError().isEmpty()){
				error += "\n" + conn.getError();
				return false;
			} else{
				publishProgress(100);
				return true;
			}
		}

		@Override
		protected void onPostExecute(final Boolean res)
		{
			if(getActivity() != null) getActivity().setProgressBarIndeterminateVisibility(false);
			// On failure the typed estimate goes back into the order so the header and a later
			// retry use it.
			if (!res) order.setCostEstimation(typedCostEstimation);
			if (pDialog != null) {
				pDialog.hide();
				pDialog.dismiss();
			}
			final int title;
			if (res) title = R.string.toast_order_send_success;
			else title = R.string.toast_order_send_failed;
			if(getActivity() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
				builder.setTitle(title);
				if (error != null && error != "")                
					builder.setMessage(error);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only after a successful send and the OK tap are the images deleted and
						// the screen left.
						if(res) {
							deleteImages();
							getActivity().getFragmentManager().popBackStack();
						}
					}
				})
				.setCancelable(false)
				.show();
			}	
			super.onPostExecute(res);
		}
	}

	@Override
	public void onWarningDialogClick(int which, boolean print,
			boolean email) {
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			// Continuing from the warning still runs the change check, so a confirm dialog can
			// follow.
			checkDataChangedAndSend(print, email);
			break;
		}
	}

	@Override
	public void onFieldsChangedDialogClick(int which, boolean print,
			boolean email) {
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			sendData(print, email);
			break;
		}
	}

	/**
	 * The photos tab is selected first. The output URI is kept for onActivityResult, and the
	 * caller must have set photo before this call.
	 */
	public void openCamera(){
		for(int i = 0; i < actionBar.getNavigationItemCount(); i++){
			ActionBar.Tab tab = actionBar.getTabAt(i);
			if(tab.getCustomView()==null && actionBar.getTabAt(i).getText().equals(getString(R.string.order_detail_tab_3))){
				actionBar.setSelectedNavigationItem(i);
			}
		}
		mCapturedImageURI = PhotoHelper.getImageUri(getActivity());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		startActivityForResult(intent, REQUEST_CODE);
	}
	/**
	 * Selects the photos tab and adds the photo. It marks the data changed, which shows the send
	 * buttons. It then refreshes the open photo list or opens a new one.
	 */
	public void addPhoto (Photo photo){
		for(int i = 0; i < actionBar.getNavigationItemCount(); i++){
			ActionBar.Tab tab = actionBar.getTabAt(i);
			if(tab.getCustomView()==null && actionBar.getTabAt(i).getText().equals(getString(R.string.order_detail_tab_3))){
				actionBar.setSelectedNavigationItem(i);
				break;
			}
		}
		photoes.add(photo);

		setDataChanged(true);

		OrderPhotoListFragment fragment = (OrderPhotoListFragment) getFragmentManager()
				.findFragmentByTag("OrderPhotoListFragment");
		if (fragment != null)
			fragment.updateDate(photoes);
		else
			showPhoto();
	}

	public Order getOrder () {
		return order;
	}
}
