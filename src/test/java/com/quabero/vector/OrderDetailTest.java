/*
 * Drives the order detail screen of MainActivity through opening, downloading, editing, sending
 * and leaving an order, with helpers and the stub server inherited from OrderTestBase. Opening an
 * order starts several downloads whose results fill the header, the action bar tabs and the
 * intervention list; failed and late downloads are tested separately. Edits pass field checks
 * before the header shows them. A valid change turns the header field blue and reveals the send
 * buttons. A send posts a JSON update that the stub server records for the tests to inspect.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabero.vector.fragments.LoginFragment;
import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderIntervFragment;
import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SharedPref;

import org.json.JSONObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends OrderTestBase {

    @Test
    public void openingAnOrderShowsItsHeaderAndTabs() {
        // Header values come from order 1001; mileage uses a dot as thousands separator.
        open("anna", "W-12345A");
        assertEquals("Franz Huber", text(R.id.textViewOrderCustomerName).getText().toString());
        assertEquals("Wien", text(R.id.textViewOrderCity).getText().toString());
        assertEquals("Order: 1001", text(R.id.textViewOrderNumber).getText().toString());
        assertEquals("Mileage: 45.000", text(R.id.textViewOrderMileage).getText().toString());
        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
        // Tabs that show counts use a custom TextView, so the title is read from it when present
        // and from the tab text otherwise.
        for (int i = 0; i < bar.getTabCount(); i++) {
            CharSequence title = bar.getTabAt(i).getCustomView() != null
                    ? ((TextView) bar.getTabAt(i).getCustomView()).getText() : bar.getTabAt(i).getText();
            tabs.append(title).append('|');
        }
        assertEquals("Customer / vehicle|Interventions|Potentials (1)|Photos|Checklists (2)|Items (2)|Signature|",
                tabs.toString());
        // the maturity date of the potential has passed
        assertEquals(activity.getResources().getColor(R.color.red500),
                ((TextView) bar.getTabAt(2).getCustomView()).getCurrentTextColor());
        // the two interventions and the cost estimate
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.layoutInterventions)).getChildCount());
        // The estimate is the sum of the two interventions' costs, 250 in total, as the later
        // additions and removals confirm.
        assertTrue(text(R.id.textViewOrderCostEstimation).getText().toString().startsWith("Estimated cost: 250.00"));
    }

    /** The error dialogs of the failed downloads that are showing. */
    List<AlertDialog> failedDownloads() {
        // The shadow also lists dialogs already dismissed, so only those still showing are kept.
        List<AlertDialog> dialogs = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    @Test
    public void failedDownloadsOfferBackAndTryAgainWhichRerunsEachOne() throws Exception {
        list("anna", "W-12345A");
        // With the server stopped the first download fails; its dialog offers try again as
        // positive and back as negative, and back returns to the list.
        stub.server.stop();
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = Ui.dialog();
        assertEquals(activity.getString(R.string.try_again),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        Ui.dismissAll();

        // details, checklists and generic items fail; with the server back each comes on its retry
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        // Three downloads fail on their own and each raises a dialog, so all three must be retried
        // after the restart before the seven tabs exist.
        Ui.waitFor(() -> failedDownloads().size() == 3);
        stub.restart();
        for (AlertDialog failed : failedDownloads()) {
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Ui.waitFor(() -> activity.getActionBar().getTabCount() == 7);
        assertEquals("Order: 1001", text(R.id.textViewOrderNumber).getText().toString());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.layoutInterventions)).getChildCount());
    }

    @Test
    public void downloadsAnsweredAfterTheOrderWasLeftShowNothing() {
        list("anna", "W-12345A");
        // Background work is held until runAll, so the results are ready while the detail is up
        // but are delivered only after it is popped; the list must remain afterwards.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof OrderDetailFragment);
        background.runAll();
        activity.getFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof OrderListFragment);
    }

    @Test
    public void customerEditsFollowTheFieldRules() {
        open("anna", "W-12345A");
        // An emptied required name and a malformed e-mail are each restored to their stored
        // values, while the valid city change is taken.
        edit(R.id.editCity).setText("Linz");
        edit(R.id.editCustomerName).setText("");
        edit(R.id.editEmail1).setText("not-an-email");
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        // the emptied required name is refused and restored, the bad email too
        assertEquals("Franz Huber", edit(R.id.editCustomerName).getText().toString());
        assertEquals("franz.huber@example.com", edit(R.id.editEmail1).getText().toString());
        // the valid change shows blue in the header and the send buttons appear
        Ui.waitFor(() -> "Linz".equals(text(R.id.textViewOrderCity).getText().toString()));
        assertEquals(activity.getResources().getColor(R.color.blue), text(R.id.textViewOrderCity).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());

        // a city longer than 25 characters is refused
        edit(R.id.editCity).setText("A city with a far too long name");
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        assertEquals("Linz", text(R.id.textViewOrderCity).getText().toString());

        // an emptied phone asks with the delete dialog
        edit(R.id.editPhone1).setText("");
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        AlertDialog dialog = Ui.dialog();
        assertEquals(activity.getString(R.string.dialog_field_delete_title), shadowOf(dialog).getTitle().toString());
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> text(R.id.textViewOrderPhone1).getText().toString().equals("Phone 1: "));
    }

    @Test
    public void vehicleEditsFollowTheirChecks() {
        open("anna", "W-12345A");
        // a service date before the stored one, a wrongly formatted cost and a past time are refused
        edit(R.id.editTextServiceDate).setText("01.01.2027");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        assertEquals("Next service: " + activity.getString(R.string.error_value_not_lower), Ui.toast());
        edit(R.id.editTextServiceDate).setText("01.06.2027");
        edit(R.id.editTextEstimatedCost).setText("05");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        assertEquals("Estimated cost: " + activity.getString(R.string.error_wrong_cost_format), Ui.toast());
        edit(R.id.editTextEstimatedCost).setText("300");
        edit(R.id.editTextEstimatedTime).setText("01.01.2020 10:00");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        assertEquals("Estimated time: " + activity.getString(R.string.error_past_date), Ui.toast());

        // the date pickers fill their fields
        activity.findViewById(R.id.buttonServiceDatePicker).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) Ui.dialog();
        // DatePicker months are zero-based, so month 2 appears as 03 in the field.
        picker.updateDate(2028, 2, 15);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("15.03.2028", edit(R.id.editTextServiceDate).getText().toString());
        activity.findViewById(R.id.buttonEstimatedTimePicker).performClick();
        // The time picker dialog combines a date picker and a time picker, and the field shows the
        // hour with two digits on a 24-hour clock.
        AlertDialog timePicker = Ui.dialog();
        ((android.widget.DatePicker) timePicker.findViewById(R.id.datePicker)).updateDate(2031, 0, 10);
        ((android.widget.TimePicker) timePicker.findViewById(R.id.timePicker)).setHour(9);
        ((android.widget.TimePicker) timePicker.findViewById(R.id.timePicker)).setMinute(30);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10.01.2031 09:30", edit(R.id.editTextEstimatedTime).getText().toString());

        // a lower mileage asks first
        edit(R.id.editTextMileage).setText("40.000");
        ((android.widget.SeekBar) activity.findViewById(R.id.seekBarFuelLevel)).setProgress(6);
        // A mileage below the stored one needs confirming; once confirmed, the whole vehicle
        // update applies: mileage in blue, fuel as progress out of 8 and the picked service date.
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        Ui.dialog();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> text(R.id.textViewOrderMileage).getText().toString().equals("Mileage: 40.000"));
        assertEquals(activity.getResources().getColor(R.color.blue), text(R.id.textViewOrderMileage).getCurrentTextColor());
        assertEquals("Fuel level: 6/8", text(R.id.textViewFuelLevel).getText().toString());
        assertEquals("Next service: 15.03.2028", text(R.id.textViewOrderNextService).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());

        // the estimated time put back to the stored one, and a cleared estimated cost, are taken
        edit(R.id.editTextEstimatedTime).setText("18.12.2030 16:00");
        edit(R.id.editTextEstimatedCost).setText("");
        // Setting the time back to the stored value and clearing the cost are both accepted; the
        // cleared cost leaves only the label prefix.
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        // the mileage, still below the stored one, asks again
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> text(R.id.textViewOrderTimeEstimation).getText().toString().endsWith("18.12.2030 16:00"));
        assertEquals("Estimated cost: ", text(R.id.textViewOrderCostEstimation).getText().toString());
    }


    @Test
    public void interventionsAreAddedEditedAndRemoved() throws Exception {
        open("anna", "W-12345A");
        // stored with their own warranty flag; an unknown id is none
        SQLiteHelper sql = SQLiteHelper.getInstance(activity);
        assertEquals("N", sql.getAllInterventions(1001).get(0).getWarrantyFlag());
        assertNull(sql.getIntervention("99"));
        showTab(1);
        Ui.waitFor(() -> detail() instanceof OrderIntervFragment);
        LinearLayout list = activity.findViewById(R.id.layoutInterventions);
        // an empty description, then a missing mandatory estimate, are refused
        activity.findViewById(R.id.buttonInterventionMechanic).performClick();
        assertEquals("Description is required", Ui.toast());
        edit(R.id.editTextIntervention).setText("Replace brake pads");
        activity.findViewById(R.id.buttonInterventionBody).performClick();
        assertEquals("Cost estimate is required", Ui.toast());
        edit(R.id.editTextInterventionCost).setText("120");
        activity.findViewById(R.id.buttonInterventionBody).performClick();
        // The new intervention is row 2, showing its type before the description.
        Ui.waitFor(() -> list.getChildCount() == 3);
        String added = ((TextView) list.getChildAt(2).findViewById(R.id.textView)).getText().toString();
        assertTrue(added, added.endsWith("Body - Replace brake pads"));
        // the total follows the new cost: 250 + 120
        assertTrue(text(R.id.textViewOrderCostEstimation).getText().toString().startsWith("Estimated cost: 370.00"));

        // a tap edits the intervention
        list.getChildAt(0).performClick();
        Ui.waitFor(() -> edit(R.id.editTextIntervention) != null
                && "Oil change".equals(edit(R.id.editTextIntervention).getText().toString()));
        edit(R.id.editTextInterventionCost).setText("180");
        activity.findViewById(R.id.buttonUpdate).performClick();
        Ui.waitFor(() -> text(R.id.textViewOrderCostEstimation).getText().toString().startsWith("Estimated cost: 400.00"));

        // the menu removes the new one after a confirm
        list.getChildAt(2).performClick();
        Ui.waitFor(() -> "Replace brake pads".equals(edit(R.id.editTextIntervention).getText().toString()));
        shadowOf(activity).clickMenuItem(R.id.action_intervention_remove);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> list.getChildCount() == 2);
        assertTrue(text(R.id.textViewOrderCostEstimation).getText().toString().startsWith("Estimated cost: 280.00"));

        // a send that fails, then one that works: the changed cost counts once
        stub.server.stop();
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> activity.getString(R.string.toast_order_send_failed).equals(String.valueOf(shadowOf(Ui.dialog()).getTitle())));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        stub.restart();
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        assertEquals("280.0", stub.server.updates.get(0).getString("costEstimation"));
    }

    @Test
    public void sendingStoresTheUpdateAndReturnsToTheList() throws Exception {
        open("anna", "W-12345A");
        // after a tab switch the customer and vehicle screen is a new one
        showTab(1);
        showTab(0);
        edit(R.id.editCity).setText("Linz");
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        Ui.waitFor(() -> activity.findViewById(R.id.buttonSend).getVisibility() == View.VISIBLE);
        // a service date typed with one-digit day and month
        edit(R.id.editTextServiceDate).setText("1.6.2027");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        // the service advisor changes with the spinner
        ((android.widget.Spinner) activity.findViewById(R.id.spinnerServiceAdvisor)).setSelection(2);
        Ui.waitFor(() -> "SA2".equals(((OrderDetailFragment) shown()).getOrder().getServiceAdvisor()));
        // two print actions: a chooser
        activity.findViewById(R.id.buttonSendPrint).performClick();
        AlertDialog chooser = Ui.dialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser.getListView()).performItemClick(1);
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        JSONObject update = stub.server.updates.get(0);
        assertEquals(1, update.getInt("updateFlag"));
        assertEquals("PR2", update.getString("orderPrintAction"));
        assertEquals("Linz", update.getString("city"));
        assertEquals("SA2", update.getString("serviceAdvisor"));
        assertEquals("2027-06-01", update.getString("nextServiceDate"));
        // the result dialog, then back to the list
        AlertDialog result = Ui.dialog();
        // The success title arrives after the send, so the dialog is fetched again once it shows;
        // confirming it returns to the list.
        Ui.waitFor(() -> activity.getString(R.string.toast_order_send_success).equals(String.valueOf(shadowOf(Ui.dialog()).getTitle())));
        result = Ui.dialog();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
    }

    @Test
    public void thePrintButtonAppearsWithAScreenIdAndSends() throws Exception {
        // A stored screen parameter makes Print visible on an unchanged order while Send stays
        // hidden; print action 0 sends PR1 with updateFlag 1.
        new SharedPref(org.robolectric.RuntimeEnvironment.getApplication()).setParameter("SCREEN7");
        open("anna", "W-12345A");
        // the order opened unchanged offers Print
        Button print = activity.findViewById(R.id.buttonPrint);
        assertEquals(View.VISIBLE, print.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonSend).getVisibility());
        print.performClick();
        shadowOf(Ui.dialog().getListView()).performItemClick(0);
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        assertEquals(1, stub.server.updates.get(0).getInt("updateFlag"));
        assertEquals("PR1", stub.server.updates.get(0).getString("orderPrintAction"));
    }

    @Test
    public void leavingWithChangesAsksFirst() {
        open("anna", "W-12345A");
        // a mileage lowered to a part of the stored one (45000 to 4500) is a change too
        edit(R.id.editTextMileage).setText("4500");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> activity.findViewById(R.id.buttonCancel).getVisibility() == View.VISIBLE);
        // an update of the unchanged customer keeps the send buttons
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSend).getVisibility());
        // cancel asks before dropping the changes
        activity.findViewById(R.id.buttonCancel).performClick();
        // Declining the cancel prompt keeps the changes and the detail screen.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof OrderDetailFragment);
        // back asks too and leaves on yes
        activity.onBackPressed();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
    }

    @Test
    public void backWithoutChangesAsksThroughTheExitDialog() {
        open("anna", "W-12345A");
        // Without changes, back goes through the exitDialog fragment: negative stays on the
        // detail, positive returns to the list.
        activity.onBackPressed();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentByTag("exitDialog") != null);
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof OrderDetailFragment);
        activity.onBackPressed();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentByTag("exitDialog") != null);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
    }

    @Test
    public void logoutWithAnOrderOpenAsksAndClearsTheCredentials() {
        open("anna", "W-12345A");
        // Confirming the logoutDialog empties the stored user and password and starts MainActivity
        // again, which then has no credentials and shows the login form.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentByTag("logoutDialog") != null);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        SharedPref sp = new SharedPref(activity);
        assertEquals("", sp.getUser());
        assertEquals("", sp.getPassword());
        android.content.Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        Ui.waitFor(() -> again.getFragmentManager().findFragmentById(R.id.navigation_container) instanceof LoginFragment);
        assertEquals(View.VISIBLE, again.findViewById(R.id.loginLayout).getVisibility());
    }
}
