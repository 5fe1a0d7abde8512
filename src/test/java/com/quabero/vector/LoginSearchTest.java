/*
 * Drives MainActivity under Robolectric through login, the network settings dialog and the order
 * search, and checks what each screen shows and what gets stored. Each test builds a fresh
 * activity through start or loggedIn. The activity field, and shown, which reads the fragment in
 * the navigation container, are shared by every helper, so start must run before any other helper.
 * A StubRule supplies the server the app calls, and credentials stored through it before start let
 * the activity log in by itself and land on the search screen. Screen changes follow background
 * calls, so tests check the type of the shown fragment rather than assuming a click switched
 * screens at once.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderSearchFragment;
import com.quabero.vector.object.Order;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SQLiteSettingsHelper;
import com.quabero.vector.util.SharedPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSearchTest {

    @Rule
    public StubRule stub = new StubRule();

    /**
     * Set by start and read by shown, the helpers and every assertion; it holds only the current
     * test's activity.
     */
    private MainActivity activity;

    private MainActivity start() {
        // setup() runs create, start and resume, so the layout and the first fragment transaction
        // are requested before the check that follows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first screen is either the login form or, with stored credentials, the search
        // screen, so this only requires that some fragment is present.
        Ui.waitFor(() -> shown() != null);
        return activity;
    }

    /**
     * Null until the first transaction commits; tests compare the returned fragment's type to tell
     * which screen is up.
     */
    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.navigation_container);
    }

    /**
     * Only fills both fields and clicks; validation errors, server refusals and screen changes
     * come later, so callers check the outcome themselves.
     */
    private void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPasswordThenOpensTheSearch() {
        start();
        // With both fields empty, each field carries the required-field error, so these checks run
        // before any server call.
        login("", "");
        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.editTextUsername)).getError().toString());
        assertEquals(activity.getString(R.string.error_field_required),
                ((EditText) activity.findViewById(R.id.editTextPassword)).getError().toString());

        // A non-empty pair that the server rejects is reported in the shared error text view, not
        // as a field error.
        login("anna", "wrong");
        TextView error = activity.findViewById(R.id.textViewError);
        Ui.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Unknown user or wrong password", error.getText().toString());

        // the password field's keyboard action logs in
        EditText password = activity.findViewById(R.id.editTextPassword);
        password.setText("anna-secret");
        // Masking the IME options with IME_MASK_ACTION yields the action id set on the field, so
        // this sends the same editor action the keyboard would.
        password.onEditorAction(password.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        // A successful login sets the action bar subtitle to the user's display name, stores the
        // user name and loads the vehicle makes into the settings database, three from this
        // server.
        assertEquals("Anna Berger", activity.getActionBar().getSubtitle());
        SharedPref sp = new SharedPref(activity);
        assertEquals("anna", sp.getUser());
        assertEquals(3, SQLiteSettingsHelper.getInstance(activity).getVehicleMakeAll().size());
    }

    @Test
    public void networkDialogStoresTheSettingsAndABlankFieldKeepsTheStoredValue() {
        start();
        // Opens the network settings dialog from the options menu, the same dialog that appears at
        // first start.
        shadowOf(activity).clickMenuItem(R.id.action_network);
        AlertDialog dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.editTextDms)).setText("DMS2");
        ((EditText) dialog.findViewById(R.id.editTextIp)).setText("");
        ((EditText) dialog.findViewById(R.id.editTextParameter)).setText("SCREEN7");
        // The empty IP field does not overwrite the stored address, while the filled DMS and
        // parameter fields replace theirs; the port comes from the stub server.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        SharedPref sp = new SharedPref(activity);
        assertEquals("DMS2", sp.getDMS());
        assertEquals("127.0.0.1", sp.getIP());
        assertEquals("SCREEN7", sp.getParameter());
        assertEquals(String.valueOf(stub.server.getPort()), sp.getPort());
    }

    /**
     * Types the term and clicks search; the result arrives after the search call completes.
     */
    private void search(String text) {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    /**
     * Working credentials are stored before start, so the activity logs in without the form and
     * opens the search screen.
     */
    private void loggedIn() {
        stub.storeUser("anna", "anna-secret");
        start();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
    }

    @Test
    public void searchListsTheOrdersFoundAndSaysWhenThereIsNone() {
        loggedIn();
        // A term that matches no order leaves the search screen up and shows the no-results text
        // instead of an empty list.
        search("nobody");
        TextView error = activity.findViewById(R.id.textViewError);
        Ui.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_no_results), error.getText().toString());

        // A single match opens the list with one row and also writes the order to the local
        // database, where it can be read by its id.
        search("huber");
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        ListView list = ((OrderListFragment) shown()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1001, SQLiteHelper.getInstance(activity).getOrder(1001).getOrderId());
    }

    @Test
    public void theServiceAdvisorSpinnerNarrowsTheSearch() {
        loggedIn();
        Spinner advisors = activity.findViewById(R.id.spinnerServiceAdvisor);
        // After login the advisor spinner is shown, and the logged-in user's own advisor code is
        // selected.
        assertEquals(View.VISIBLE, advisors.getVisibility());
        // anna's own advisor code is preselected
        assertEquals("SA1", ((ServiceAdvisor) advisors.getSelectedItem()).getCode());
        // An empty term with the preselected advisor returns only that advisor's orders, two here,
        // in ascending id order.
        search("");
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        ListView list = ((OrderListFragment) shown()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1001, ((Order) list.getAdapter().getItem(0)).getOrderId());
        assertEquals(1003, ((Order) list.getAdapter().getItem(1)).getOrderId());
    }

    @Test
    public void aVehicleWithoutOrderGetsANewOrderOnYes() {
        loggedIn();
        // This plate has no order, so the app asks whether to create one; confirming creates an
        // order for the plate with an id above the existing ones.
        search("G-888C");
        Ui.dialog();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        ListView list = ((OrderListFragment) shown()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        Order created = (Order) list.getAdapter().getItem(0);
        assertEquals("G-888C", created.getNumberPlate());
        assertTrue(created.getOrderId() > 1002);
    }

    @Test
    public void newOrderForAVehicleNeedsPlateAndMakeAndOpensTheNewOrder() {
        loggedIn();
        // The new-order dialog checks the plate before the make, and each missing field is
        // reported in a toast built from the msg_request format and that field's hint.
        activity.findViewById(R.id.buttonOrderNew).performClick();
        AlertDialog dialog = Ui.dialog();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.format(activity.getString(R.string.msg_request), activity.getString(R.string.hint_plate)), Ui.toast());

        activity.findViewById(R.id.buttonOrderNew).performClick();
        dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.editTextPlate)).setText("W-999Z");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.format(activity.getString(R.string.msg_request), activity.getString(R.string.hint_make)), Ui.toast());

        activity.findViewById(R.id.buttonOrderNew).performClick();
        dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.editTextPlate)).setText("W-999Z");
        ((Spinner) dialog.findViewById(R.id.spinnerMake)).setSelection(1);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderDetailFragment);
        TextView plate = activity.findViewById(R.id.textViewOrderNumberPlate);
        Ui.waitFor(() -> "W-999Z".equals(plate.getText().toString()));
        // the new vehicle has no mileage yet: a typed one is taken
        ((EditText) activity.findViewById(R.id.editTextMileage)).setText("1200");
        activity.findViewById(R.id.buttonUpdateVehicle).performClick();
        // Mileage is shown with a dot as thousands separator, so the typed 1200 reads 1.200.
        assertEquals("Mileage: 1.200", ((TextView) activity.findViewById(R.id.textViewOrderMileage)).getText().toString());
    }

    @Test
    public void orderListFiltersAndOpensOrders() {
        loggedIn();
        Spinner advisors = activity.findViewById(R.id.spinnerServiceAdvisor);
        // Position 0 widens the search beyond the user's own advisor, which is why order 1002
        // appears alongside 1003.
        advisors.setSelection(0);
        search("G-");
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        OrderListFragment fragment = (OrderListFragment) shown();
        ListView list = fragment.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // the rows show the adapter's two lines
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Maria Novak (101) G-555D", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("A (1003)"));

        // the green filter hides planned orders, the purple one workshop orders
        activity.findViewById(R.id.view1).performClick();
        assertEquals(1, fragment.getListView().getAdapter().getCount());
        assertEquals(1003, ((Order) fragment.getListView().getAdapter().getItem(0)).getOrderId());
        activity.findViewById(R.id.view1).performClick();
        activity.findViewById(R.id.view2).performClick();
        assertEquals(1, fragment.getListView().getAdapter().getCount());
        assertEquals(1002, ((Order) fragment.getListView().getAdapter().getItem(0)).getOrderId());

        // a planned order asks first
        fragment.getListView().performItemClick(null, 0, 0);
        // Declining the prompt keeps the list on screen.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof OrderListFragment);
        // With view2 cleared both rows are back, and position 1 is order 1003, which opens its
        // detail without a prompt.
        activity.findViewById(R.id.view2).performClick();
        fragment.getListView().performItemClick(null, 1, 1);
        Ui.waitFor(() -> shown() instanceof OrderDetailFragment);
    }

    @Test
    public void aSearchAnsweredAfterTheScreenIsGoneShowsNothing() {
        stub.storeUser("anna", "anna-secret");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        // The paused executor holds AsyncTask background work until runAll, so the search's
        // background part finishes while its result is still queued for the main looper.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        search("huber");
        background.runAll();
        controller.pause().stop().destroy();
        // Idling delivers the queued search result after destroy; the test passes only if that
        // delivery does not throw.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void backFromTheListReturnsToTheSearch() {
        loggedIn();
        search("huber");
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        // The list's back button returns to the search screen.
        activity.findViewById(R.id.buttonBack).performClick();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        // a user name without its password leaves the form to the user
        stub.storeUser("anna", "");
        // With only the user name stored, the login layout stays visible.
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        // Storing the password as well makes the next start log in without any input.
        stub.storeUser("anna", "anna-secret");
        start();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
    }
}
