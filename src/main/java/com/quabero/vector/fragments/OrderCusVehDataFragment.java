/*
 * Shows one workshop order's customer and vehicle fields for editing, checks the edits and hands
 * the results to the hosting activity through OnHeadlineSelectedListener. The view is filled from
 * the Order passed in the arguments. Change checks compare the current field text against that
 * Order. Submitting the vehicle fields runs the checks in a fixed order: service date, then cost,
 * time, fuel and battery, then mileage. Only the mileage step, or the mileage warning dialog,
 * sends the collected vehicleData map to the activity. Delete, warning and time-picker dialogs
 * report back through the listener interfaces this fragment implements, so their results arrive
 * after the submit method has returned.
 */
package com.quabero.vector.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.dialog.DateTimePickerDialog;
import com.quabero.vector.dialog.DeleteDialog;
import com.quabero.vector.dialog.ServiceDateDialog;
import com.quabero.vector.dialog.WarningDialog;
import com.quabero.vector.object.Order;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DateTimeHelper;
import com.quabero.vector.util.DateTimeHelperNew;
import com.quabero.vector.util.NumberHelper;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;
import com.quabero.vector.util.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderCusVehDataFragment extends Fragment implements View.OnClickListener,
        DeleteDialog.OnDeleteDialogClick,
        DateTimePickerDialog.DateTimeDialogCallback,
        SeekBar.OnSeekBarChangeListener,
        WarningDialog.OnMileageWarningDialogClick,
        AdapterView.OnItemSelectedListener {

    /**
     * Argument key under which the serialized Order is read in onCreate.
     */
    public static final String TAG_PASSED_DATA = "passed_data";
    public static final String TAG = "OrderCusVehDataFragment";

    /**
     * Settings source for the interface version, which decides the fields shown, compared and
     * submitted.
     */
    private SharedPref sp;
    private SQLiteHelper sql;
    /**
     * Supplies the service advisor list for the spinner.
     */
    private SQLiteSettingsHelper sqlSettings;

    /**
     * The order as passed in; used as the baseline for change detection and as the value restored
     * when an edit is rejected.
     */
    private Order order;

    private EditText customerName, street, countryCode, city, zipCode,
            phone1, phone2, mobile1, mobile2, email1, email2;
    private EditText mileage;
    private EditText serviceDate;
    private EditText estimatedCost;
    private TextView fuelLevelValue;
    private SeekBar fuelLevel;
    private TextView batteryLevelValue;
    private SeekBar batteryLevel;
    private EditText estimatedTime;

    private ImageButton buttonPickDate, buttonEstimatedTimePicker;
    private Button buttonUpdateCustomer, buttonUpdateVehicle;
    private LinearLayout layoutCustomerSelection, layoutCustomer, layoutCustomerEditFields;
    private TextView textViewFuelLevel,
            textViewBatteryLevel,
            textViewEstimatedCost,
            textViewEstimatedTime,
            textViewServieAdvisorLabel;
    private Spinner spinnerServiceAdvisor;

    /**
     * Same list that backs the spinner adapter, so a spinner position indexes straight into it.
     */
    private ArrayList<ServiceAdvisor> listServiceAdvisor;

    /**
     * Built up across steps: updateVehicle starts a new map and adds the date and level values,
     * then checkMileage or onMileageWarningDialogClick adds the mileage and sends it.
     */
    private Map<String, String> vehicleData = new HashMap<String, String>();


    // This is the Activity
    static OnHeadlineSelectedListener mCallback;

    // Data to be passed to the Activity
    public interface OnHeadlineSelectedListener {
        /**
         * Called by fragment when customer data is submitted.
         *
         * @param dataMap map with the customer data to update
         */
        void onUpdateCustomer(Map<String, String> dataMap);

        /**
         * Receives the vehicle map once the mileage step has passed or its warning has been
         * answered.
         */
        void onUpdateVehicle(Map<String, String> dataMap);


        /**
         * Called only when the user picks a different advisor at a spinner position above 0.
         */
        void onUpdateServiceAdvisor(ServiceAdvisor serviceAdvisor);
    }

    // Singleton instance
    private static volatile OrderCusVehDataFragment instance = null;

    /**
     * Creates the fragment lazily and returns that same object on every later call until reset()
     * clears it.
     */
    public static OrderCusVehDataFragment getInstance() {
        if (instance == null) {
            synchronized (OrderCusVehDataFragment.class) {
                instance = new OrderCusVehDataFragment();
            }
        }
        return instance;
    }

    /**
     * Drops the shared instance so the next getInstance() call builds a new fragment.
     */
    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Reports true when no instance exists, or when either the customer or the vehicle fields
     * differ from the loaded order.
     */
    public static boolean isFieldsChanged() {
        if (instance == null || (instance.isCustomerChanged() || instance.isVehicleChanged())) {
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the Activity has implemented the callback
        // interface. If not, it throws an exception.
        try {
            // The callback is static, so it belongs to the class and the most recently attached
            // activity replaces any earlier one.
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get hold of the database instance
        sql = SQLiteHelper.getInstance(getActivity());
        sp = new SharedPref(getActivity());
        sqlSettings = SQLiteSettingsHelper.getInstance(getActivity());

        // Sets up the app's exception handler each time a fragment is created.
        CustomExceptionHandler.activate();

        Bundle arguments = getArguments();
        // Without this argument the order stays null and onCreateView leaves the fields empty.
        if (arguments != null && arguments.containsKey(TAG_PASSED_DATA)) {
            order = (Order) arguments.getSerializable(TAG_PASSED_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup must finish before enableFeatures runs, because that method hides many
        // of these views.
        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);

        customerName = (EditText) rootView.findViewById(R.id.editCustomerName);
        phone1 = (EditText) rootView.findViewById(R.id.editPhone1);
        phone2 = (EditText) rootView.findViewById(R.id.editPhone2);
        mobile1 = (EditText) rootView.findViewById(R.id.editMobile1);
        mobile2 = (EditText) rootView.findViewById(R.id.editMobile2);
        email1 = (EditText) rootView.findViewById(R.id.editEmail1);
        email2 = (EditText) rootView.findViewById(R.id.editEmail2);
        countryCode = (EditText) rootView.findViewById(R.id.editCountryCode);
        zipCode = (EditText) rootView.findViewById(R.id.editZipCode);
        city = (EditText) rootView.findViewById(R.id.editCity);
        street = (EditText) rootView.findViewById(R.id.editStreet);
        mileage = (EditText) rootView.findViewById(R.id.editTextMileage);
        serviceDate = (EditText) rootView.findViewById(R.id.editTextServiceDate);
        estimatedCost = (EditText) rootView.findViewById(R.id.editTextEstimatedCost);
        estimatedTime = (EditText) rootView.findViewById(R.id.editTextEstimatedTime);
        fuelLevelValue = (TextView) rootView.findViewById(R.id.textViewFuelLevelValue);
        batteryLevelValue = (TextView) rootView.findViewById(R.id.textViewBatteryLevelValue);
        fuelLevel = (SeekBar) rootView.findViewById(R.id.seekBarFuelLevel);
        batteryLevel = (SeekBar) rootView.findViewById(R.id.seekBarBatterylevel);

        buttonUpdateCustomer = (Button) rootView.findViewById(R.id.buttonUpdateCustomer);
        buttonUpdateVehicle = (Button) rootView.findViewById(R.id.buttonUpdateVehicle);
        buttonPickDate = (ImageButton) rootView.findViewById(R.id.buttonServiceDatePicker);
        buttonEstimatedTimePicker = (ImageButton) rootView.findViewById(R.id.buttonEstimatedTimePicker);

        layoutCustomer = (LinearLayout) rootView.findViewById(R.id.customerLayout);
        layoutCustomerSelection = (LinearLayout) rootView.findViewById(R.id.customerSectionLayout);
        layoutCustomerEditFields = (LinearLayout) rootView.findViewById(R.id.customerEditFields);

        textViewFuelLevel = (TextView) rootView.findViewById(R.id.textViewFuelLevel);
        textViewBatteryLevel = (TextView) rootView.findViewById(R.id.textViewBatteryLevel);
        textViewEstimatedCost = (TextView) rootView.findViewById(R.id.textViewEstimatedCost);
        textViewEstimatedTime = (TextView) rootView.findViewById(R.id.textViewEstimatedTime);

        // Enable/disable UI
        enableFeatures();

        // Show order data
        if (order != null) {
            customerName.setText(order.getCustomerName());
            countryCode.setText(order.getCountryCode());
            zipCode.setText(order.getZipCode());
            city.setText(order.getCity());
            street.setText(order.getStreetAddress());

            phone1.setText(order.getPhone1());
            phone2.setText(order.getPhone2());
            mobile1.setText(order.getMobile1());
            mobile2.setText(order.getMobile2());
            email1.setText(order.getEmail1());
            email2.setText(order.getEmail2());

            // Only a non-empty mileage is formatted, so a missing value leaves the field blank.
            if (order.getMileage() != null && !order.getMileage().isEmpty()) {
                mileage.setText(StringHelper.formatMilage(order.getMileage()));
            }

            // Converts the stored next service date into the display format used by the date field
            // and the date checks.
            serviceDate.setText(DateTimeHelper.reformatServiceDate(getActivity(), order.getNextServiceDate()));

            // Calculate decimal
            estimatedCost.setText(order.getCostEstimation());
            // Limits the cost field to plain decimals with at most 7 integer and 2 fraction
            // digits; the filter is installed only when an order was loaded.
            estimatedCost.setFilters(new InputFilter[] {new CustomDecimalFilter(estimatedCost, 7, 2)});

            // Get estimated time from timestamp
            if (order.getTimeEstimation() != null && !"".equals(order.getTimeEstimation())) {
                // Turns the stored timestamp into display text; if the conversion returns an empty
                // string, the raw stored value is shown instead.
                String strEstimatedTime = DateTimeHelper.timestampToDate(order.getTimeEstimation());
                if (!"".equals(strEstimatedTime)) {
                    estimatedTime.setText(strEstimatedTime);
                } else {
                    estimatedTime.setText(order.getTimeEstimation());
                }
            }

            Double doubleFuelLevel = NumberHelper.parse(order.getFuelLevel());
            if (doubleFuelLevel != null) {
                // The stored fuel value is divided by the bar maximum and truncated to give the
                // progress. For example, a stored 40 with a maximum of 8 gives 5.0, so the
                // progress is 5 and the label reads "5/8".
                doubleFuelLevel = doubleFuelLevel / fuelLevel.getMax();
                fuelLevel.setProgress(doubleFuelLevel.intValue());
                fuelLevelValue.setText(doubleFuelLevel.intValue() + "/" + fuelLevel.getMax());
            }

            Double doubleBatteryLevel = NumberHelper.parse(order.getBatteryEngineLevel());
            if (doubleBatteryLevel != null) {
                // The battery bar moves in 5 percent steps. A stored 75 gives progress 15 and the
                // label "75 %". A stored 73 also gives progress 14 through integer division, yet
                // the label still shows "73 %".
                batteryLevel.setProgress(doubleBatteryLevel.intValue() / 5);
                batteryLevelValue.setText(doubleBatteryLevel.intValue() + " %");
            }
        }

        buttonUpdateCustomer.setOnClickListener(this);
        buttonUpdateVehicle.setOnClickListener(this);
        buttonPickDate.setOnClickListener(this);
        buttonEstimatedTimePicker.setOnClickListener(this);
        fuelLevel.setOnSeekBarChangeListener(this);
        batteryLevel.setOnSeekBarChangeListener(this);

        textViewServieAdvisorLabel = (TextView) rootView.findViewById(R.id.textViewServiceAdvisorLabel);
        spinnerServiceAdvisor = (Spinner) rootView.findViewById(R.id.spinnerServiceAdvisor);

        // The advisor spinner appears only from interface 1.3 on, only when advisor changes are
        // enabled, and only when more than one advisor exists.
        if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_3 && sp.getServiceAdvisorChange()) {

            // Get advisor list from database
            listServiceAdvisor = sqlSettings.getServiceAdvisorAll();
            if (listServiceAdvisor.size() > 1) {
                textViewServieAdvisorLabel.setVisibility(View.VISIBLE);
                spinnerServiceAdvisor.setVisibility(View.VISIBLE);

                ArrayAdapter<ServiceAdvisor> adapter = new ArrayAdapter<ServiceAdvisor>(getActivity(),
                        android.R.layout.simple_spinner_item, listServiceAdvisor);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerServiceAdvisor.setAdapter(adapter);

                // The order's advisor position is looked up in the list. When no match is found,
                // the selection is left at the adapter's default.
                if (order.getServiceAdvisorPosition(listServiceAdvisor) != null) {
                    spinnerServiceAdvisor.setSelection(order.getServiceAdvisorPosition(listServiceAdvisor));
                }

                // The listener is attached after the initial selection has been set.
                spinnerServiceAdvisor.setOnItemSelectedListener(this);
            }
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by view id. Both update actions hide the keyboard before they
        // validate.
        if (v.getId() == buttonUpdateCustomer.getId()) {
            MainActivity.hideKeyboard(getActivity());
            updateCustomer();
        } else if (v.getId() == buttonUpdateVehicle.getId()) {
            MainActivity.hideKeyboard(getActivity());
            updateVehicle();
        } else if (v.getId() == buttonPickDate.getId()) {
            // The service date dialog gets the current field text but no target fragment.
            DialogFragment newFragment = new ServiceDateDialog();
            Bundle args = new Bundle();
            args.putString("date", serviceDate.getText().toString());
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), "datePicker");
        } else if (v.getId() == buttonEstimatedTimePicker.getId()) {
            DialogFragment newFragment = new DateTimePickerDialog();
            Bundle args = new Bundle();
            args.putString("estimatedTime", estimatedTime.getText().toString());
            newFragment.setArguments(args);
            // With the target fragment set, the chosen value comes back through
            // dateTimeDialogCallback.
            newFragment.setTargetFragment(this, 1);
            newFragment.show(getFragmentManager(), "estimatedTimePicker");
        }
    }

    public boolean isCustomerChanged() {
        boolean ret = false;

        // A null value in the order never equals the field text, so any null address value counts
        // as a change.
        if (customerName.getText().toString().equals(order.getCustomerName()) &&
                street.getText().toString().equals(order.getStreetAddress()) &&
                countryCode.getText().toString().equals(order.getCountryCode()) &&
                zipCode.getText().toString().equals(order.getZipCode()) &&
                city.getText().toString().equals(order.getCity())) {
            ret = false;
        } else {
            ret = true;
        }

        // Phones and emails are compared only when the interface is 1.0 or later, and only if the
        // address fields are all unchanged.
        if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_0){
            if (!ret) {
                // Phone changed
                if (phone1.getText().toString().equals(order.getPhone1()) &&
                        phone2.getText().toString().equals(order.getPhone2()) &&
                        mobile1.getText().toString().equals(order.getMobile1()) &&
                        mobile2.getText().toString().equals(order.getMobile2()) &&
                        email1.getText().toString().equals(order.getEmail1()) &&
                        email2.getText().toString().equals(order.getEmail2())) {

                    ret = false;
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public boolean isVehicleChanged() {
        boolean ret;
        Date fieldDate = null, orderDate = null;
        // The field text has its separators removed before the comparison, while the stored
        // mileage is used as it is. For example, "123.456" becomes "123456" and is then compared
        // with the stored string.
        String strMileage = mileage.getText().toString();
        String strServiceDate = serviceDate.getText().toString();
        String orderServiceDate = order.getNextServiceDate();

        try {
            // Get date from edit field
            if (!"".equals(strServiceDate) && !"".equals(orderServiceDate)) {
                fieldDate = DateTimeHelper.parseServiceDate(getActivity(), strServiceDate);
                orderDate = DateTimeHelper.parseServiceDate(getActivity(), orderServiceDate);
            }

            strMileage = strMileage.replace(".", "").replace(",", "").replaceAll("\\s+", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mileage changed
        if (!strMileage.equals(order.getMileage())) {
            ret = true;
        } else {
            ret = false;
        }

        // Dates are compared as full Date values here, while checkServiceDate compares only year
        // and month.
        if (fieldDate != null && orderDate != null) {
            // ServiceDate changed
            if (ret || fieldDate.compareTo(orderDate) != 0)
                ret = true;
            else
                ret = false;
        }

        // Interface 1.0+
        if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_0){
            // These start as null. If any parse below fails or returns null, the extended
            // comparison is skipped and the earlier result stands.
            String estimatedTimeNew = null, ordEstimateTime = null;
            Double fuelLevelNew = null, orderFuelLevel = null;
            Double batteryLevelNew = null, orderBatteryLevel = null;
            Double estimatedCostNew = null, orderEstimatedCost = null;

            try {
                estimatedTimeNew = DateTimeHelperNew.getTimeStamp(
                        DateTimeHelperNew.getCalendarFromString(estimatedTime.getText().toString()));

                ordEstimateTime = DateTimeHelperNew.getTimeStamp(
                        DateTimeHelperNew.getCalendarFromString(order.getTimeEstimation()));

                // The bar position is turned back into a stored value in the same way
                // updateVehicle submits it, so the two match when nothing has moved.
                fuelLevelNew = NumberHelper.parse(String.valueOf(fuelLevel.getProgress() * OrderDetailFragment.FUEL_LEVEL_STEP));
                orderFuelLevel = NumberHelper.parse(order.getFuelLevel());
                batteryLevelNew = NumberHelper.parse(String.valueOf(batteryLevel.getProgress() * 5));
                orderBatteryLevel = NumberHelper.parse(order.getBatteryEngineLevel());
                estimatedCostNew = NumberHelper.parsePrice(estimatedCost.getText().toString());
                orderEstimatedCost = NumberHelper.parsePrice(order.getCostEstimation());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fuelLevelNew != null && orderFuelLevel != null &&
                    batteryLevelNew != null && orderBatteryLevel != null &&
                    estimatedCostNew != null && orderEstimatedCost != null &&
                    estimatedTimeNew != null && ordEstimateTime != null) {

                // Any single difference in fuel, battery, cost or time marks the vehicle as
                // changed, and so does an earlier mileage or date change.
                if (ret || (fuelLevelNew.compareTo(orderFuelLevel) != 0 ||
                        batteryLevelNew.compareTo(orderBatteryLevel) != 0 ||
                        estimatedCostNew.compareTo(orderEstimatedCost) != 0 ||
                        !estimatedTimeNew.equals(ordEstimateTime))) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }

    private void updateCustomer() {
        // A required field left empty is left out of the map, shown in a toast and reset to the
        // order's value. The remaining fields are still collected.
        Map<String, String> customerData = new HashMap<String, String>();
        if (!"".equals(customerName.getText().toString())) {
            customerData.put("customerName", customerName.getText().toString());
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_empty_value, getString(R.string.order_detail_customer_name)),
                    Toast.LENGTH_SHORT).show();
            customerName.setText(order.getCustomerName());
        }

        if (!"".equals(street.getText().toString())) {
            customerData.put("street", street.getText().toString());
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_empty_value, getString(R.string.order_detail_street)),
                    Toast.LENGTH_SHORT).show();
            street.setText(order.getStreetAddress());
        }

        if (!"".equals(countryCode.getText().toString())) {
            customerData.put("countryCode", countryCode.getText().toString());
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_empty_value, getString(R.string.order_detail_country_code)),
                    Toast.LENGTH_SHORT).show();
            countryCode.setText(order.getCountryCode());
        }

        if (!"".equals(zipCode.getText().toString())) {
            customerData.put("zipCode", zipCode.getText().toString());
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_empty_value, getString(R.string.order_detail_zip_code)),
                    Toast.LENGTH_SHORT).show();
            zipCode.setText(order.getZipCode());
        }

        if (!"".equals(city.getText().toString())) {
            customerData.put("city", city.getText().toString());
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.error_empty_value, getString(R.string.order_detail_city)),
                    Toast.LENGTH_SHORT).show();
            city.setText(order.getCity());
        }

        // An optional field that was cleared while the order still holds a value asks for
        // confirmation. The map is sent at the end of this method anyway, before the dialog is
        // answered.
        if (!"".equals(phone1.getText().toString())) {
            customerData.put("phone1", phone1.getText().toString());
        } else if (!"".equals(order.getPhone1())) {
            showDeleteDialog("phone1", getString(R.string.order_detail_phone_1));
        }

        if (!"".equals(phone2.getText().toString())) {
            customerData.put("phone2", phone2.getText().toString());
        } else if (!"".equals(order.getPhone2())) {
            showDeleteDialog("phone2", getString(R.string.order_detail_phone_2));
        }

        if (!"".equals(mobile1.getText().toString())) {
            customerData.put("mobile1", mobile1.getText().toString());
        } else if (!"".equals(order.getMobile1())) {
            showDeleteDialog("mobile1", getString(R.string.order_detail_mobile_1));
        }

        if (!"".equals(mobile2.getText().toString())) {
            customerData.put("mobile2", mobile2.getText().toString());
        } else if (!"".equals(order.getMobile2())) {
            showDeleteDialog("mobile2", getString(R.string.order_detail_mobile_2));
        }

        if (!"".equals(email1.getText().toString())) {
            // An email that fails validation is reset to the stored value and left out of the map.
            if (!StringHelper.validateEmail(email1.getText().toString())) {
                Toast.makeText(getActivity(), "Wrong email format", Toast.LENGTH_SHORT).show();
                email1.setText(order.getEmail1());
            } else {
                customerData.put("email1", email1.getText().toString());
            }
        } else if (!"".equals(order.getEmail1())){
            showDeleteDialog("email1", getString(R.string.order_detail_email_1));
        }

        if (!"".equals(email2.getText().toString())) {
            if (!StringHelper.validateEmail(email2.getText().toString())) {
                Toast.makeText(getActivity(), "Wrong email format", Toast.LENGTH_SHORT).show();
                email2.setText(order.getEmail2());
            } else {
                customerData.put("email2", email2.getText().toString());
            }
        } else if (!"".equals(order.getEmail2())) {
            showDeleteDialog("email2", getString(R.string.order_detail_email_2));
        }

        // Called every time, even when required fields were rejected. It carries only the fields
        // that passed.
        mCallback.onUpdateCustomer(customerData);
    }

    /**
     * Mileage should not be lower than previous set value or empty
     *
     * @param strMileage
     */
    private void checkMileage(String strMileage) {
        // The comparison uses the mileage read fresh from the database, not the copy in the
        // fragment's order.
        Order orderNew = sql.getOrder(order.getOrderId());

        String label = getString(R.string.order_detail_mileage);

        // An empty field is rejected and the order's mileage is put back into the field.
        if ("".equals(strMileage)) {
            Toast.makeText(getActivity(), getString(R.string.order_detail_mileage) + ": " +
                    getString(R.string.error_invalid_value), Toast.LENGTH_SHORT).show();
            mileage.setText(StringHelper.formatMilage(order.getMileage()));
        } else {
            // Removes the thousands separators and spaces the display format may have added. For
            // example, "12.345" becomes "12345".
            strMileage = strMileage.replace(".", "").replace(",", "").replaceAll("\\s+", "");

            // Input made only of separators, such as ".", becomes empty after stripping and is
            // then read as 0.
            if (strMileage.length() < 1) {
                strMileage = "0";
            }
            // More than 6 digits is rejected before parsing. For example, "1234567" has 7 digits,
            // so only the toast is shown and nothing is sent.
            if (strMileage.length() > 6) {
                Toast.makeText(getActivity(), label + ": " + String.format(getString(R.string.error_character_max), 6),
                        Toast.LENGTH_SHORT).show();
            } else {
                Integer parsedMileage;
                try {
                    parsedMileage = Integer.valueOf(strMileage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), label + ": " + String.format(getString(R.string.error_wrong_milage_format), 6),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The int is widened to double for the comparison. A value equal to or above the
                // stored mileage is sent straight away, while a lower value first asks the user
                // through the warning dialog.
                if (parsedMileage >= NumberHelper.parse(orderNew.getMileage())) {
                    vehicleData.put("mileage", strMileage);
                    mCallback.onUpdateVehicle(vehicleData);
                } else {
                    showMileageWarningDialog(strMileage);
                }
            }
        }
    }

    /**
     * Show warning when user input milage value is lower than data stored in local db (last update)
     *
     * @param strMileage
     */
    private void showMileageWarningDialog(String strMileage) {
        // The entered mileage goes into the dialog arguments, so the answer can return it through
        // onMileageWarningDialogClick.
        Bundle arg = new Bundle();
        arg.putString("message", getString(R.string.dialog_warning_message_mileage));
        arg.putString("mileage", strMileage);

        WarningDialog dialog = new WarningDialog();
        dialog.setArguments(arg);
        dialog.setTargetFragment(this, 1);
        dialog.show(getFragmentManager(), "warningDialog");
    }

    @Override
    public void onMileageWarningDialogClick(int which, String strMileage) {
        // Confirming keeps the lower mileage. Any other button puts the order's mileage back into
        // both the map and the field. The vehicle map is sent in both cases.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            vehicleData.put("mileage", strMileage);
        } else {
            vehicleData.put("mileage", order.getMileage());
            mileage.setText(StringHelper.formatMilage(order.getMileage()));
        }

        mCallback.onUpdateVehicle(vehicleData);
    }

    /**
     * ServiceDate should not be lower than previous set value
     *
     * @param date
     */
    private boolean checkServiceDate(String date) {
        // The lower bound is the next service date read fresh from the database.
        boolean ret;
        Order orderNew = sql.getOrder(order.getOrderId());

        String label = getString(R.string.order_detail_next_service_data);
        // Empty input is accepted only when the stored date is empty too. Empty input against a
        // stored date fails checkMonth and is reset.
        if ("".equals(date) && "".equals(orderNew.getNextServiceDate())) {
            return true;
        } else if (!checkMonth(date)) {
            Toast.makeText(getActivity(), getString(R.string.order_detail_next_service_data) + ": " +
                    getString(R.string.error_invalid_value), Toast.LENGTH_SHORT).show();
            serviceDate.setText(DateTimeHelper.reformatServiceDate(getActivity(), order.getNextServiceDate()));
            ret = false;
        } else {
            Calendar currentDate = Calendar.getInstance();

            // Both calendars start as clones of the current time, so only the fields set from
            // parsed dates matter.
            Calendar serverDate = (Calendar) currentDate.clone();
            String nextServiceDateString = orderNew.getNextServiceDate();

            if (nextServiceDateString == null) {
                nextServiceDateString = "";
            }

            Date nextServiceDateTime = DateTimeHelper.parseServiceDate(getActivity(), nextServiceDateString);
            if (nextServiceDateTime != null) {
                serverDate.setTime(nextServiceDateTime);
            } else {
                // A stored date that cannot be parsed removes the lower bound, and any parseable
                // entry is then accepted.
                serverDate = null;
            }

            Calendar updateDate = (Calendar) currentDate.clone();

            Date updateDateParsed = DateTimeHelper.parseServiceDate(getActivity(), date);
            if (updateDateParsed == null) {
                Toast.makeText(getActivity(), label + ": " + getString(R.string.error_wrong_date_format),
                        Toast.LENGTH_SHORT).show();
                return false;
            } else {
                updateDate.setTime(updateDateParsed);
            }

            // Only the year and month are compared. For example, with a stored month 5 of year Y,
            // an entry in month 4 of Y is rejected, while month 5 of Y or month 1 of Y+1 is
            // accepted.
            int updateYear = updateDate.get(Calendar.YEAR);
            int updateMonth = updateDate.get(Calendar.MONTH);

            if (serverDate != null) {
                int serverYear = serverDate.get(Calendar.YEAR);
                int serverMonth = serverDate.get(Calendar.MONTH);

                if (updateYear < serverYear) {
                    Toast.makeText(getActivity(), label + ": " + getString(R.string.error_value_not_lower),
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else if (updateYear == serverYear) {
                    if (updateMonth < serverMonth) {
                        Toast.makeText(getActivity(), label + ": " + getString(R.string.error_value_not_lower),
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }

            ret = true;
        }
        return ret;
    }

    /**
     * Returns false for the empty string and leaves every other value, null included, to
     * DateTimeHelper.isMonthValid.
     */
    private boolean checkMonth(String formattedDate) {
        if (formattedDate != null && "".equals(formattedDate)) {
            return false;
        } else {
            return DateTimeHelper.isMonthValid(formattedDate);
        }
    }

    /**
     * A cost must not start or end with a dot, and its integer part may start with 0 only when it
     * is just "0". So "0.50" and "12" pass, "05.5", "007" and "12." fail, and an empty string
     * passes.
     */
    private boolean checkEstimatedCost(String strEstimatedCost) {
        boolean ret;
        String label = getString(R.string.order_detail_estimated_cost);

        if (strEstimatedCost.contains(".")) {
            if (".".equals(strEstimatedCost) ||
                    strEstimatedCost.startsWith(".") ||
                    strEstimatedCost.endsWith(".")) {

                Toast.makeText(getActivity(), label + ": " +
                                String.format(getString(R.string.error_wrong_cost_format)),
                        Toast.LENGTH_SHORT).show();

                Log.d("checkEstimatedCost", "Wrong cost format: " + strEstimatedCost);
                ret = false;
            } else {
                // Only the part before the dot is checked for leading zeros. The number of
                // fraction digits is already limited by CustomDecimalFilter.
                String before = strEstimatedCost.substring(0, strEstimatedCost.indexOf("."));
                if(before.startsWith("0") && before.length() > 1) {
                    Toast.makeText(getActivity(), label + ": " +
                                    String.format(getString(R.string.error_wrong_cost_format)),
                            Toast.LENGTH_SHORT).show();

                    Log.d("checkEstimatedCost", "Wrong cost format: " + strEstimatedCost);
                    ret = false;
                }  else {
                    ret = true;
                }
            }
        } else {
            if(strEstimatedCost.startsWith("0") && strEstimatedCost.length() > 1) {
                Toast.makeText(getActivity(), label + ": " +
                                String.format(getString(R.string.error_wrong_cost_format)),
                        Toast.LENGTH_SHORT).show();

                Log.d("checkEstimatedCost", "Wrong cost format: " + strEstimatedCost);
                ret = false;
            }  else {
                ret = true;
            }
        }


        return ret;
    }

    /**
     * An empty time is accepted. Otherwise the text must parse and must not lie before the current
     * moment.
     */
    private boolean checkEstimatedTime(String estimatedTime) {
        boolean ret;
        String label = getString(R.string.order_detail_estimated_time);

        if (!"".equals(estimatedTime)) {

            Date newEstimatedDate = DateTimeHelper.stringToDate(estimatedTime);
            if (newEstimatedDate == null) {
                Toast.makeText(getActivity(), label + ": " +
                                String.format(getString(R.string.error_wrong_time_format)),
                        Toast.LENGTH_SHORT).show();

                Log.d("onUpdateEstimatedTime", "Cannot parse estimated time: " + estimatedTime);
                return false;
            } else {
                Date currentDate = Calendar.getInstance().getTime();

                if (newEstimatedDate.compareTo(currentDate) < 0) {
                    Toast.makeText(getActivity(), label + ": " +
                                    String.format(getString(R.string.error_past_date)),
                            Toast.LENGTH_SHORT).show();

                    Log.d("onUpdateEstimatedTime", "Past date " + estimatedTime);
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } else {
            ret = true;
        }

        return ret;

    }

    private void updateVehicle() {
        // A new map on every submit, so values from an earlier attempt are not carried over.
        vehicleData = new HashMap<String, String>();

        // Check ServiceDate
        if (checkServiceDate(serviceDate.getText().toString())) {
            // The date is stored as typed, after checkServiceDate has accepted it.
            vehicleData.put("serviceDate", serviceDate.getText().toString());

            if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_0) {
                // A failed cost or time check ends the submit with nothing sent to the activity.
                if(!checkEstimatedCost(estimatedCost.getText().toString())) {
                    return;
                } else {
                    vehicleData.put("estimatedCost", estimatedCost.getText().toString());
                }

                if(!checkEstimatedTime(estimatedTime.getText().toString())) {
                    return;
                } else {
                    vehicleData.put("estimatedTime", estimatedTime.getText().toString());
                }

                // The bars are turned into stored values. For example, a battery progress of 15
                // gives "75".
                vehicleData.put("fuelLevel", String.valueOf(fuelLevel.getProgress() * OrderDetailFragment.FUEL_LEVEL_STEP));
                vehicleData.put("batteryLevel", String.valueOf(batteryLevel.getProgress() * 5));
            }

            // Runs last because it is the step that sends vehicleData, either directly or after
            // the warning dialog.
            checkMileage(mileage.getText().toString());
        }
    }

    private void showDeleteDialog(String key, String label) {
        // The dialog gets the field key and label, and its result comes back through
        // onDeleteDialogClick because this fragment is its target.
        DeleteDialog dialog = new DeleteDialog();

        Bundle args = new Bundle();
        args.putString("key", key);
        args.putString("label", label);

        dialog.setArguments(args);
        dialog.setTargetFragment(this, 1);
        dialog.show(getFragmentManager(), "deleteDialog");
    }

    public void setEditTextDateFields(int year, int month, int day) {
        // The month is zero-based, as Calendar.set expects. The time-of-day fields keep the
        // current time, and only the date part reaches the formatted text.
        if (serviceDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);

            String date = DateTimeHelper.formatServiceDate(getActivity(), calendar.getTime());
            serviceDate.setText(date);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fuel shows the raw progress against the bar maximum, and battery shows the progress
        // times 5 as a percentage.
        if (seekBar == fuelLevel) {
            fuelLevelValue.setText(String.valueOf(progress) + "/" + seekBar.getMax());
        } else if (seekBar == batteryLevel) {
            batteryLevelValue.setText(String.valueOf(progress * 5) + " %");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onDeleteDialogClick(int which, Map<String, String> customerData) {
        // Declining restores only the first matching key in this chain and writes the stored value
        // back into the map. The map is passed on to the activity whichever button was pressed.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (customerData.containsKey("phone1")) {
                phone1.setText(order.getPhone1());
                customerData.put("phone1",order.getPhone1());
            } else if (customerData.containsKey("phone2")) {
                phone2.setText(order.getPhone2());
                customerData.put("phone2",order.getPhone2());
            } else if (customerData.containsKey("mobile1")) {
                mobile1.setText(order.getMobile1());
                customerData.put("mobile1",order.getMobile1());
            } else if (customerData.containsKey("mobile2")) {
                mobile2.setText(order.getMobile2());
                customerData.put("mobile2",order.getMobile2());
            } else if (customerData.containsKey("email1")) {
                email1.setText(order.getEmail1());
                customerData.put("email1",order.getEmail1());
            } else if (customerData.containsKey("email2")) {
                email2.setText(order.getEmail2());
                customerData.put("email2",order.getEmail2());
            }
        }

        mCallback.onUpdateCustomer(customerData);
    }

    @Override
    public void dateTimeDialogCallback(int which, Date selectedDate) {
        // Only the positive button writes the chosen time, formatted in the estimate format that
        // checkEstimatedTime parses later.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String formattedDate = DateTimeHelper.dateToString(selectedDate, DateTimeHelper.getEstimateTimeFormat());

            estimatedTime.setText(formattedDate);
        }
    }

    /**
     * Builds the text the edit would produce and rejects it if it breaks the cost layout.
     * Characters are then limited to digits and one decimal point by DigitsKeyListener, set up
     * unsigned with decimals allowed.
     */
    public class CustomDecimalFilter extends DigitsKeyListener {

        private final EditText editText;

        public CustomDecimalFilter(EditText editText, int beforeDecimal, int afterDecimal) {
            super(false, true);
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The new text is rebuilt from the current field text. An empty source removes the
            // edited range, and a single character is inserted at dstart. Longer sources are
            // checked against the unchanged text.
            StringBuilder temp = new StringBuilder();

            temp.append(editText.getText().toString());

            if("".equals(source)) {
                temp.delete(dstart, dend);
            } else if (source.length() == 1) {
                temp.insert(dstart, source);
            }

            String strTemp = temp.toString();
            // With a dot, the text may be at most 10 characters, with up to 7 before the dot and 2
            // after it. For example, "1234567.12" is accepted, while typing one more decimal gives
            // "1234567.123" and is rejected.
            if (strTemp.contains(".")) {
                if (strTemp.length() > 10) {
                    return "";
                }

                String before = strTemp.substring(0, strTemp.indexOf("."));
                String after = strTemp.substring(strTemp.indexOf(".") + 1);

                if (before.length() > 7 || after.length() > 2) {
                    return "";
                }

            } else {
                // The dest has a dot but the result does not, so the dot is being deleted. If the
                // digits left would exceed 7, returning "." puts the dot back. For example,
                // deleting the dot in "1234567.1" would give "12345671", so the dot stays.
                if(dest.toString().contains(".")) {
                    if(strTemp.length() > 7) {
                        return ".";
                    }
                }

                // Without a dot, at most 7 digits are allowed.
                if (strTemp.length() > 7) {
                    return "";
                }
            }
            return super.filter(source, start, end, dest, dstart, dend);
        }
    }


    /**
     * Hide the features that are not supported by interface versions below 1.0
     */
    private void enableFeatures() {
        // Below interface 1.0 the customer sections and the fuel, battery, cost and time controls
        // are hidden. The change checks and updateVehicle skip these values at those versions too.
        if (sp.getInterfaceVersion() < MainActivity.VERSION_1_0) {
            layoutCustomer.setVisibility(LinearLayout.GONE);
            layoutCustomerEditFields.setVisibility(LinearLayout.GONE);
            layoutCustomerSelection.setVisibility(LinearLayout.GONE);

            textViewFuelLevel.setVisibility(TextView.GONE);
            textViewBatteryLevel.setVisibility(TextView.GONE);
            textViewEstimatedCost.setVisibility(TextView.GONE);
            textViewEstimatedTime.setVisibility(TextView.GONE);

            fuelLevel.setVisibility(SeekBar.GONE);
            batteryLevel.setVisibility(SeekBar.GONE);
            fuelLevelValue.setVisibility(TextView.GONE);
            batteryLevelValue.setVisibility(TextView.GONE);
            estimatedCost.setVisibility(EditText.GONE);
            estimatedTime.setVisibility(EditText.GONE);

            buttonEstimatedTimePicker.setVisibility(ImageButton.GONE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is never forwarded. Other positions are sent only when their advisor code
        // differs from the order's current advisor.
        Spinner parentSpinner = (Spinner) parent;

        if (parentSpinner.getId() == spinnerServiceAdvisor.getId()) {
            if (position > 0 && !order.getServiceAdvisor().equals(listServiceAdvisor.get(position).getCode())) {
                mCallback.onUpdateServiceAdvisor(listServiceAdvisor.get(position));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
