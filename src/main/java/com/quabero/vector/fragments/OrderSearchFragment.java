/*
 * Looks up orders on the server by search text, optionally narrowed to a chosen service advisor,
 * or requests a new order by number plate and vehicle make, then stores the result locally and
 * moves on to the next screen. Both paths check connectivity and then start one SearchAuthTask,
 * whose result comes back through onSuccess or onFailed. The shared mAuthTask field stops a second
 * request from starting while one is running. onSuccess picks the next screen from the result: the
 * order detail, a confirmation dialog that re-runs the search with customer and vehicle ids, or
 * the order list. onResume also removes a fixed set of tagged fragments from the fragment manager
 * so this screen starts fresh.
 */
package com.quabero.vector.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.Order;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.object.VehicleMake;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DetectConnection;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;
import com.quabero.vector.util.VectorServerConnection;

import java.util.ArrayList;

public class OrderSearchFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener
{
    public static String TAG = "OrderSearchFragment";

    private SharedPref sp;
    private SQLiteSettingsHelper sqlSettings;
    private Spinner spinnerServiceAdvisor;

    // UI references.
    private EditText editTextSearch;
    private Button buttonSearch;
    private Button buttonOrderNew;
    private TextView textViewError;
    private ImageButton imageButtonClearSearch;
    /**
     * Non-null from the moment a search or new-order task is created until its onPostExecute runs;
     * while it is set, atemptSearch and requestOrderNew start nothing.
     */
    private SearchAuthTask mAuthTask;
    /**
     * Loaded only when the interface version is at least VERSION_1_3 and advisor change is
     * allowed; otherwise it stays null, which getServiceAdvisor treats as no advisor.
     */
    private ArrayList<ServiceAdvisor> listServiceAdvisor;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CustomExceptionHandler.activate();

        sp = new SharedPref(getActivity());
        sqlSettings = SQLiteSettingsHelper.getInstance(getActivity());

        getActivity().getActionBar().setTitle(getString(R.string.app_name));
        // The user name is set as subtitle only for VERSION_1_3 or later, and only when that name
        // is non-null and non-empty.
        if(sp.getInterfaceVersion() >= MainActivity.VERSION_1_3)
            if(sp.getUserNameName() != null && !sp.getUserNameName().isEmpty())
                getActivity().getActionBar().setSubtitle(sp.getUserNameName());

        // enable options in actiobar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        buttonSearch = (Button) rootView.findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(this);

        buttonOrderNew = (Button) rootView.findViewById(R.id.buttonOrderNew);
        buttonOrderNew.setOnClickListener(this);
        // The new-order button becomes visible only when both the interface version and the stored
        // setting allow it; otherwise it keeps the visibility from the layout.
        if(sp.getInterfaceVersion() >= MainActivity.VERSION_1_3)
            if(sp.getOrderNewVehicle())
                buttonOrderNew.setVisibility(View.VISIBLE);

        imageButtonClearSearch = (ImageButton) rootView.findViewById(R.id.buttonClearSearch);
        imageButtonClearSearch.setOnClickListener(this);

        textViewError = (TextView) rootView.findViewById(R.id.textViewError);

        editTextSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
        editTextSearch.setOnEditorActionListener(this);

        spinnerServiceAdvisor = (Spinner) rootView.findViewById(R.id.spinnerServiceAdvisor);
        // The advisor spinner is filled only on VERSION_1_3 or later with advisor change enabled,
        // and it is shown only when more than one advisor exists, since a single advisor leaves
        // nothing to choose.
        if(sp.getInterfaceVersion() >= MainActivity.VERSION_1_3)
            if(sp.getServiceAdvisorChange())
            {
                listServiceAdvisor = sqlSettings.getServiceAdvisorAll();
                // check to show the service advisor spinner
                if (listServiceAdvisor.size() > 1)
                {
                    spinnerServiceAdvisor.setVisibility(View.VISIBLE);

                    // Creating adapter for spinner
                    ArrayAdapter<ServiceAdvisor> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listServiceAdvisor);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    spinnerServiceAdvisor.setAdapter(adapter);

                    // put the current service advisor
                    if(sp.getServiceAdvisorCode() != null && !sp.getServiceAdvisorCode().isEmpty())
                    {
                        // Preselects the advisor whose code equals the stored code; if none
                        // matches, the spinner stays at its first position, which
                        // getServiceAdvisor reads as no advisor.
                        for (int i = 0; i < listServiceAdvisor.size(); i++)
                            if (listServiceAdvisor.get(i).getCode() != null && !listServiceAdvisor.get(i).getCode().isEmpty() && listServiceAdvisor.get(i).getCode().equals(sp.getServiceAdvisorCode()))
                            {
                                spinnerServiceAdvisor.setSelection(i);
                                break;
                            }
                    }
                }
            }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tabs set by other screens are removed and the title is restored each time this screen
        // comes back.
        getActivity().getActionBar().removeAllTabs();
        getActivity().getActionBar().setTitle(getString(R.string.app_name));
        if(sp.getInterfaceVersion() >= MainActivity.VERSION_1_3)
            if(sp.getUserNameName()!=null && !sp.getUserNameName().isEmpty())
            {
                // setup visibility and navigation mode
                getActivity().getActionBar().setDisplayShowTitleEnabled(true);
                getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                getActivity().getActionBar().setSubtitle(sp.getUserNameName());
            }

        // remove the fragments from the stack
        FragmentManager fm = getFragmentManager();

        Fragment fragOrderCusVehData = fm.findFragmentByTag("OrderCusVehDataFragment");
        Fragment fragOrderInterv = fm.findFragmentByTag("OrderIntervFragment");
        Fragment fragCheckList = fm.findFragmentByTag("checklist");
        Fragment fragCheckListItem = fm.findFragmentByTag("CheckListItemFragment");
        Fragment fragOrderPhoto = fm.findFragmentByTag("OrderPhotoListFragment");
        Fragment fragPotential = fm.findFragmentByTag("PotentialListFragment");
        Fragment fragPotentialtItem = fm.findFragmentByTag("PotentialtemFragment");
        Fragment fragGenericList = fm.findFragmentByTag("GenericListFragment");
        Fragment fragGenericListItem = fm.findFragmentByTag("GenericListItemFragment");
        Fragment fragSignature = fm.findFragmentByTag("SignatureFragment");

        // Each found fragment is removed in its own transaction; a tag with no fragment is
        // skipped, so the order of removals doesn't matter.
        if (fragOrderCusVehData != null)
            fm.beginTransaction().remove(fragOrderCusVehData).commit();

        if (fragOrderInterv != null)
            fm.beginTransaction().remove(fragOrderInterv).commit();

        if (fragCheckList != null)
            fm.beginTransaction().remove(fragCheckList).commit();

        if (fragCheckListItem != null)
            fm.beginTransaction().remove(fragCheckListItem).commit();

        if (fragOrderPhoto != null)
            fm.beginTransaction().remove(fragOrderPhoto).commit();

        if (fragPotential != null)
            fm.beginTransaction().remove(fragPotential).commit();

        if (fragPotentialtItem != null)
            fm.beginTransaction().remove(fragPotentialtItem).commit();

        if (fragGenericList != null)
            fm.beginTransaction().remove(fragGenericList).commit();

        if (fragGenericListItem != null)
            fm.beginTransaction().remove(fragGenericListItem).commit();

        if (fragSignature != null)
            fm.beginTransaction().remove(fragSignature).commit();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // hide network status
        MenuItem menuItemNet = menu.findItem(R.id.action_network);
        // On this screen the network status item is hidden and logout is shown; each item is only
        // changed when the menu contains it.
        if (menuItemNet != null && menuItemNet.isVisible())
            menuItemNet.setVisible(false);

        // show the logout
        MenuItem menuItemLO = menu.findItem(R.id.action_logout);
        if (menuItemLO != null && !menuItemLO.isVisible())
            menuItemLO.setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        // Routes clicks by view id; the clear button empties the search text and returns focus to
        // the field.
        if (v.getId() == buttonSearch.getId())
        {
            // A plain search passes no customer id or vehicle number.
            atemptSearch(null, null);
        }
        else if (v.getId() == buttonOrderNew.getId())
        {
            showNewOrderInputPlaet();
        }
        else if (v.getId() == imageButtonClearSearch.getId())
        {
            editTextSearch.setText("");
            editTextSearch.requestFocus();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // The keyboard's search action runs the same search as the button; returning false leaves
        // the event unconsumed, so the editor's default handling still runs.
        if (v.getId() == editTextSearch.getId() && actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            atemptSearch(null, null);
        }
        return false;
    }

    /**
     * Starts a search for orders with the text of the search field and the given customer and vehicle.
     * Shows an error if there is no internet connection.
     */
    private void atemptSearch(String customerId, String vehicleNumber)
    {
        // check internet connectivity
        Boolean conn = DetectConnection.checkInternetConnection(getActivity());

        // Hides any earlier error first; without a connection only the message is shown and no
        // task starts.
        textViewError.setVisibility(View.INVISIBLE);
        if (!conn)
        {
            textViewError.setText(getString(R.string.error_no_internet));
            textViewError.setVisibility(View.VISIBLE);
        }
        else if (mAuthTask == null)
        {
            // Reset errors.
            editTextSearch.setError(null);

            boolean cancel = false;
            View focusView = null;

            // allow search with blank text
            if (false)
            {
                if (editTextSearch.getText().toString().isEmpty())
                {
                    editTextSearch.setError(getString(R.string.error_field_required));
                    focusView = editTextSearch;
                    cancel = true;
                }
            }

            if (cancel)
            {
                // There was an error; don't attempt the search and focus the form field with an error.
                focusView.requestFocus();
            }
            else
            {
                // Show a progress spinner and kick off a background task to perform the user search.
                mAuthTask = new SearchAuthTask();
                // The task reads its parameters back in this fixed order: customer id, vehicle
                // number, search text, advisor code. Null ids mean a plain text search, and a null
                // advisor code means no advisor filter.
                mAuthTask.execute(customerId, vehicleNumber, editTextSearch.getText().toString(),
                        getServiceAdvisor() != null ? getServiceAdvisor().getCode() : null);
            }
        }
    }

    private void showNewOrderInputPlaet()
    {
        // Builds the new-order dialog with a plate field and a make spinner filled from the
        // locally stored vehicle makes.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_search_order_new, null);
        final EditText editTextPlate = (EditText) dialogView.findViewById(R.id.editTextPlate);
        final Spinner spinnerMake = (Spinner) dialogView.findViewById(R.id.spinnerMake);

        ArrayAdapter<VehicleMake> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, sqlSettings.getVehicleMakeAll());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMake.setAdapter(adapter);

        // Prefills the plate with the current search text and places the cursor after it.
        if(editTextSearch.getText().length()>0)
        {
            editTextPlate.setText(editTextSearch.getText());
            // move the cursor to the end
            editTextPlate.setSelection(editTextSearch.getText().length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.search);
        builder.setIcon(R.drawable.ic_mode_edit_black_24dp);
        // add the search button
        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // A request starts only with a non-empty plate and a make chosen beyond position
                // 0, which counts as no make, so a list with a single entry can never pass. The
                // make code is read from a freshly loaded make list at the spinner position, so
                // that list must keep the adapter's order. Otherwise a toast names the missing
                // field, plate first: an empty plate with no make reports the plate.
                if(editTextPlate.getText().length()>0 && spinnerMake.getAdapter().getCount()>1 && spinnerMake.getSelectedItemPosition()>0)
                    requestOrderNew(editTextPlate.getText().toString(), sqlSettings.getVehicleMakeAll().get(spinnerMake.getSelectedItemPosition()).getCode());
                else
                    if(editTextPlate.getText().length()==0)
                        Toast.makeText(getActivity(), String.format(getString(R.string.msg_request), getString(R.string.hint_plate)), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), String.format(getString(R.string.msg_request), getString(R.string.hint_make)), Toast.LENGTH_LONG).show();
            }
        });
        // add the cancel button
        builder.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
            // Close only dismisses the dialog.
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builder.show();
    }

    private void requestOrderNew(String vechiclePlate, String make)
    {
        // check internet connectivity
        Boolean conn = DetectConnection.checkInternetConnection(getActivity());

        // Same connectivity check and single-task guard as atemptSearch.
        textViewError.setVisibility(View.INVISIBLE);
        if (!conn)
        {
            textViewError.setText(getString(R.string.error_no_internet));
            textViewError.setVisibility(View.VISIBLE);
        }
        else if (mAuthTask == null)
        {
            // Reset errors.
            editTextSearch.setError(null);

            // show the new order
            mAuthTask = new SearchAuthTask(true);
            // In new-order mode the task reads the plate as its first parameter and the make code
            // as its second.
            mAuthTask.execute(vechiclePlate, make);
        }
    }

    private void onSuccess(ArrayList<Order> orders)
    {
        // save order in the local database
        SQLiteHelper sql = SQLiteHelper.getInstance(getActivity());
        // The locally stored orders are replaced entirely by this result, so later screens see
        // only these orders.
        sql.removeAllOrders();
        sql.addOrders(orders);

        // hide the keyboard
        MainActivity.hideKeyboard(getActivity());

        // Picks the next screen. A single order flagged as new and empty opens its detail
        // directly. A single order with id -1 asks whether to create a new order. Anything else,
        // including an empty list or several orders, opens the order list.
        if(orders.size() == 1 && orders.get(0).isFlagNewEmpty())
        {
            // go to the order detail
            Bundle bundle = new Bundle();
            // The whole order is passed as a serializable argument under "passed_data".
            bundle.putSerializable("passed_data", orders.get(0));// passes whole object
            Fragment orderDetailFragment = new OrderDetailFragment();
            orderDetailFragment.setArguments(bundle);
            getActivity().getFragmentManager().beginTransaction().replace(R.id.navigation_container, orderDetailFragment, "OrderDetailFragment").addToBackStack("OrderDetailFragment").commit();
        }
        else
            if(orders.size() == 1 && orders.get(0).getOrderId() == -1)
            {
                // The order with id -1 carries the customer and vehicle data shown in the
                // confirmation message.
                final Order order = orders.get(0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String s = getString(R.string.dialog_createneworder_message) + "\n";
                String s1 = getString(R.string.dialog_createneworder_message_customer) + " " + order.getCustomerName() + "\n";
                String s2 = getString(R.string.dialog_createneworder_message_vehicle) + " " + order.getNumberPlate() + " - " + order.getVehicleMakeDescription() + " - " + order.getVehicleType();
                builder.setMessage(s + s1 + s2);
                builder.setTitle(R.string.dialog_createneworder_title);
                builder.setPositiveButton(R.string.dialog_createneworder_yes, new DialogInterface.OnClickListener() {
                    // Yes re-runs the search with the order's customer id and vehicle number as
                    // strings. For example, customer 42 and vehicle 7 give atemptSearch("42",
                    // "7"), which sends them together with the current search text and advisor.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // confirm creating new order
                        atemptSearch(String.valueOf(order.getCustomerId()), String.valueOf(order.getVehicleNumber()));
                        dialog.dismiss();

                    }
                });
                builder.setNegativeButton(R.string.dialog_createneworder_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                // The list replaces this screen on the back stack, so back returns here.
                Fragment orderListFragment = new OrderListFragment();
                getActivity().getFragmentManager().beginTransaction().replace(R.id.navigation_container, orderListFragment, "OrderListFragment").addToBackStack("OrderListFragment").commit();
            }
    }

    /**
     * Shows the error text in the search screen's error view; the next attempt hides it again.
     */
    private void onFailed(String error)
    {
        textViewError.setText(error);
        textViewError.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one server request off the main thread, in search mode or new-order mode as chosen by
     * the constructor, and hands the result back to the fragment on the main thread. An AsyncTask
     * executes only once, so a new instance is created for each request.
     */
    public class SearchAuthTask extends AsyncTask<String, Void, ArrayList<Order>>
    {
        /**
         * The server error text is captured in doInBackground and read in onPostExecute; null
         * there counts as success.
         */
        private  String error = null;
        private boolean isNewOrderRequest;

        public SearchAuthTask()
        {
        }

        /**
         * Passing true selects new-order mode; the no-argument constructor leaves it false.
         */
        public SearchAuthTask(boolean isNewOrderRequest)
        {
            this.isNewOrderRequest = isNewOrderRequest;
        }

        @Override
        protected void onPreExecute()
        {
            // show the progress indicator
            getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected ArrayList<Order> doInBackground(String... arg0)
        {
            // The search text and advisor are read when the search is started and passed in.
            VectorServerConnection conn = new VectorServerConnection(getActivity());
            ArrayList<Order> orders = new ArrayList<>();

            // With no parameters an empty list is returned. Search mode expects four parameters
            // (customer id, vehicle number, search text, advisor code) and passes the search text
            // first. New-order mode sends "N" with the plate and make.
            if (arg0.length > 0)
                if(!isNewOrderRequest)
                    orders = conn.search(arg0[2], arg0[0], arg0[1], arg0[3]);
                else
                    orders = conn.orderNew("N", arg0[0], arg0[1]);
            // The error is read from the connection in both modes, even when no request was made.
            error = conn.getError();

            return orders;
        }

        @Override
        protected void onPostExecute(ArrayList<Order> orders)
        {
            // Nothing is shown once the screen has been left.
            if (getActivity() == null)
                return;
            // hide the progress indicator
            getActivity().setProgressBarIndeterminateVisibility(false);
            // Clearing the task here is what lets the next search or new-order request start.
            mAuthTask = null;

            // Success needs both no error and a non-null list; anything else goes to onFailed with
            // the error text.
            if (error == null && orders != null)
            {
                // the requested new order was not found
                if(isNewOrderRequest && orders.size()>0 && !orders.get(0).isFlagNewEmpty())
                    Toast.makeText(getActivity(), R.string.msg_new_order_not_found, Toast.LENGTH_LONG).show();

                // In new-order mode, a first order not flagged as new and empty triggers a
                // not-found toast, yet the result still goes through onSuccess and its navigation.
                onSuccess(orders);
            }
            else
            {
                // show the error
                onFailed(error);
            }
        }
    }

    /**
     * Returns the advisor selected in the spinner, or null when the version is below VERSION_1_3,
     * the advisor list wasn't loaded or has only one entry, or the first position is selected. For
     * example, position 2 returns the list's third advisor.
     */
    private ServiceAdvisor getServiceAdvisor()
    {
        if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_3)
        {
            if (listServiceAdvisor != null && listServiceAdvisor.size() > 1)
                if (spinnerServiceAdvisor.getSelectedItemPosition() > 0)
                    return listServiceAdvisor.get(spinnerServiceAdvisor.getSelectedItemPosition());
        }
        return null;
    }
}
