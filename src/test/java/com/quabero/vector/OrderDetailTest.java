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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabero.vector.fragments.LoginFragment;
import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderIntervFragment;
import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderSearchFragment;
import com.quabero.vector.util.SharedPref;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

    @Rule
    public StubRule stub = new StubRule();

    MainActivity activity;

    Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.navigation_container);
    }

    Fragment detail() {
        return activity.getFragmentManager().findFragmentById(R.id.detail_container);
    }

    /** Logs in as the user, finds the order by its plate and opens it from the list. */
    OrderDetailFragment open(String user, String plate) {
        stub.storeUser(user, user + "-secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(plate);
        activity.findViewById(R.id.buttonSearch).performClick();
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        Ui.waitFor(() -> shown() instanceof OrderDetailFragment);
        // details, checklists and generic items are in once the tabs are complete
        ActionBar bar = activity.getActionBar();
        Ui.waitFor(() -> bar.getTabCount() >= (user.equals("anna") ? 7 : 3)
                && !activity.findViewById(R.id.textViewOrderNumber).toString().isEmpty()
                && detail() != null);
        return (OrderDetailFragment) shown();
    }

    TextView text(int id) {
        return activity.findViewById(id);
    }

    EditText edit(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void openingAnOrderShowsItsHeaderAndTabs() {
        open("anna", "W-12345A");
        assertEquals("Franz Huber", text(R.id.textViewOrderCustomerName).getText().toString());
        assertEquals("Wien", text(R.id.textViewOrderCity).getText().toString());
        assertEquals("Order: 1001", text(R.id.textViewOrderNumber).getText().toString());
        assertEquals("Mileage: 45.000", text(R.id.textViewOrderMileage).getText().toString());
        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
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
        assertTrue(text(R.id.textViewOrderCostEstimation).getText().toString().startsWith("Estimated cost: 250.00"));
    }

    @Test
    public void aFailedDownloadOffersTryAgainAndBack() {
        stub.storeUser("anna", "anna-secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("W-12345A");
        activity.findViewById(R.id.buttonSearch).performClick();
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        stub.server.stop();
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = Ui.dialog();
        assertEquals(activity.getString(R.string.try_again),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
    }

    @Test
    public void customerEditsFollowTheFieldRules() {
        open("anna", "W-12345A");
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
}
