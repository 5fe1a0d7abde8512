package com.quabero.vector;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderSearchFragment;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The steps the order screens' tests share: the stand-in server, a login and an order opened from
 * the list, as a user gets there.
 */
public abstract class OrderTestBase {

    @Rule
    public StubRule stub = new StubRule();

    MainActivity activity;

    /** A send still under way finishes before the next test starts. */
    @After
    public void letTheSendFinish() {
        Ui.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.navigation_container);
    }

    Fragment detail() {
        return activity.getFragmentManager().findFragmentById(R.id.detail_container);
    }

    /** Logs in as the user and finds the orders of the plate: the list shows them. */
    void list(String user, String plate) {
        stub.storeUser(user, user + "-secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        search(plate);
    }

    /** Searches the plate from the search screen and waits for the list. */
    void search(String plate) {
        ((EditText) activity.findViewById(R.id.editTextSearch)).setText(plate);
        activity.findViewById(R.id.buttonSearch).performClick();
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
    }

    /** Logs in as the user, finds the order by its plate and opens it from the list. */
    OrderDetailFragment open(String user, String plate) {
        list(user, plate);
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // a planned order asks first
            Ui.press(DialogInterface.BUTTON_POSITIVE);
        }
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

    void showTab(int index) {
        activity.getActionBar().setSelectedNavigationItem(index);
        Ui.waitFor(() -> detail() != null);
    }
}
