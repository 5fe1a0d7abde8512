/*
 * Tests the potentials tab, tab 2 of an opened order. Adding an item walks through one validation
 * toast per missing field until the item saves, appears in the list and shows as a service lead.
 * Deleting the new item takes it out of both again. Closing the loaded item with a close action
 * sends its closing code, group and date in the order update, with the default time zone switched
 * to a half-hour offset during that test. The helpers wait for the list or item fragment in the
 * detail container before touching views, since tab and item changes replace that fragment.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabero.vector.fragments.PotentialItemFragment;
import com.quabero.vector.fragments.PotentialListFragment;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PotentialTest extends OrderTestBase {

    /**
     * Waits on each call, so it can follow a save or delete that returns to the list.
     */
    ListView list() {
        Ui.waitFor(() -> detail() instanceof PotentialListFragment);
        return ((PotentialListFragment) detail()).getListView();
    }

    /**
     * Uses the position as the id too, and also waits for the save button, so the item's views
     * exist before a test reads them.
     */
    void openItem(int position) {
        list().performItemClick(null, position, position);
        Ui.waitFor(() -> detail() instanceof PotentialItemFragment && activity.findViewById(R.id.buttonSave) != null);
    }

    void save() {
        activity.findViewById(R.id.buttonSave).performClick();
    }

    /**
     * The title of tab 2 counts the items, for example "Potentials (2)" after one item is added to
     * the one loaded.
     */
    String tab() {
        return ((TextView) activity.getActionBar().getTabAt(2).getCustomView()).getText().toString();
    }

    @Test
    public void aNewItemNeedsItsFieldsAndBecomesAServiceLead() throws Exception {
        open("anna", "W-12345A");
        showTab(2);
        assertEquals(1, list().getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_potential_add);
        Ui.waitFor(() -> detail() instanceof PotentialItemFragment && activity.findViewById(R.id.buttonSave) != null);

        // Each save with something missing shows one toast naming the first missing field, in the
        // order description, estimate, mileage or date, group; filling that field moves the next
        // save on to the next check.
        save();
        assertEquals("Description is required", Ui.toast());
        edit(R.id.editTextDescription).setText("Brake discs");
        // the estimate is mandatory for this user
        save();
        assertEquals("Cost estimate is required", Ui.toast());
        // The estimate is entered with a comma as the decimal separator, as typed on the device.
        edit(R.id.editTextEstimate).setText("210,50");
        save();
        assertEquals("Mileage or date is required", Ui.toast());
        // Mileage alone satisfies the mileage-or-date rule.
        edit(R.id.editTextKm).setText("60000");
        save();
        assertEquals("Group is required", Ui.toast());
        ((Spinner) activity.findViewById(R.id.spinnerGroup)).setSelection(2);
        save();
        // A complete save returns to the list, now with two items, and the tab title follows.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Potentials (2)", tab());
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        // The service lead row appears after the save, so the test waits for it instead of
        // asserting at once.
        Ui.waitFor(() -> leads.getChildCount() == 1);

        // the new item can be deleted after a confirm; its group list has the placeholder once
        openItem(1);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerGroup)).getCount());
        Button delete = activity.findViewById(R.id.buttonClose);
        // For an item added on the device the close button is labelled as a delete; after the
        // confirm the list, the lead row and the tab title all go back to one item.
        assertEquals(activity.getString(R.string.action_delete), delete.getText().toString());
        delete.performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list().getAdapter().getCount());
        Ui.waitFor(() -> leads.getChildCount() == 0);
        assertEquals("Potentials (1)", tab());
    }

    @Test
    public void anItemIsClosedWithACloseActionAndTheChangesReachTheUpdate() throws Exception {
        // a device in a half-hour time zone
        TimeZone zone = TimeZone.getDefault();
        // The default zone applies to the whole JVM, so it is restored in finally and later tests
        // keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            closeAndSend();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    void closeAndSend() throws Exception {
        open("anna", "W-12345A");
        showTab(2);
        openItem(0);
        assertEquals("Winter tyres", edit(R.id.editTextDescription).getText().toString());
        // the first group is its group, and the date picker opens on its maturity
        assertEquals("Tyres", ((Spinner) activity.findViewById(R.id.spinnerGroup)).getSelectedItem().toString());
        activity.findViewById(R.id.imageButtonCalendar).performClick();
        DatePicker picker = Ui.dialog().findViewById(R.id.datePicker);
        // DatePicker.getMonth is zero-based, so the month shown here is one less than the month in
        // the date sent below.
        assertEquals("2026-10-1", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
        // The negative button leaves the maturity unchanged.
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.buttonClose).performClick();
        // The close button shows a list of close actions; item 1 is the one sent as closing code
        // "X".
        shadowOf(Ui.dialog()).clickOnItem(1);
        Ui.waitFor(() -> detail() instanceof PotentialListFragment);
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        Ui.waitFor(() -> leads.getChildCount() == 1);

        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        JSONArray potentials = stub.server.updates.get(0).getJSONArray("potentialList");
        assertEquals(1, potentials.length());
        assertEquals("X", potentials.getJSONObject(0).getString("closingCode"));
        assertEquals("G1", potentials.getJSONObject(0).getString("groupId"));
        // The maturity is sent as local midnight in the default zone with its +05:30 offset, which
        // checks that the offset's half hour is kept.
        assertEquals("2026-10-01T00:00:00+05:30", potentials.getJSONObject(0).getString("creationDate"));
    }
}
