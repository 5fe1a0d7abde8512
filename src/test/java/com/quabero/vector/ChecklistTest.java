/*
 * Drives the order detail screen's checklist tab under Robolectric, on top of OrderTestBase's
 * open, showTab, detail and the server's recorded updates. An order with two checklists shows a
 * list first, and one with a single checklist opens its items directly. Each item row holds answer
 * rows plus buttons that validate and hide the item, make it an intervention or service lead, or
 * forget it. The sent update must carry only answered checklists, under filledCheckList.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.quabero.vector.fragments.CheckListFragment;
import com.quabero.vector.fragments.CheckListItemFragment;
import com.quabero.vector.fragments.OrderDetailFragment;
import com.quabero.vector.fragments.OrderListFragment;
import com.quabero.vector.fragments.OrderPhotoListFragment;
import com.quabero.vector.fragments.OrderSearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest extends OrderTestBase {

    /**
     * Stays null until the item fragment has laid out its rows, which is why every wait also
     * checks rows() != null before indexing.
     */
    LinearLayout rows() {
        return activity.findViewById(R.id.layoutCheckListItems);
    }

    View row(int index) {
        return rows().getChildAt(index);
    }

    /** The input of an answer: the answer row's second view. */
    View input(int item, int answer) {
        LinearLayout answers = row(item).findViewById(R.id.answersLayout);
        // Only child 1 of an answer row is read. The casts the tests make to EditText, Switch or
        // RadioGroup depend on that position in the layout.
        return ((LinearLayout) answers.getChildAt(answer)).getChildAt(1);
    }

    void openChecklistTab() {
        // Index 4 is used throughout as the checklist tab. GenericItemsTest uses 5 for its tab.
        showTab(4);
    }

    @Test
    public void severalChecklistsOpenTheListAndItemsAnswerByType() {
        open("anna", "W-12345A");
        openChecklistTab();
        Ui.waitFor(() -> detail() instanceof CheckListFragment);
        ListView lists = ((CheckListFragment) detail()).getListView();
        assertEquals(2, lists.getAdapter().getCount());
        // A null view is enough here: performItemClick still reaches the list's item listener with
        // position 0, the first checklist.
        lists.performItemClick(null, 0, 0);
        Ui.waitFor(() -> detail() instanceof CheckListItemFragment && rows() != null);
        assertEquals(3, rows().getChildCount());
        // number with range, text, switch, choices with their three buttons, number
        assertTrue(input(0, 0) instanceof EditText);
        assertTrue(input(0, 1) instanceof EditText);
        assertTrue(input(1, 0) instanceof Switch);
        assertEquals(3, ((RadioGroup) input(1, 1)).getChildCount());
        assertTrue(input(2, 0) instanceof EditText);

        // tapping the checklist tab again steps back to the list
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(4));
        Ui.waitFor(() -> detail() instanceof CheckListFragment);
    }

    @Test
    public void answersAreCheckedBeforeAnActionAndTheActionsReachTheOrder() throws Exception {
        open("anna", "W-12345A");
        openChecklistTab();
        Ui.waitFor(() -> detail() instanceof CheckListFragment);
        ((CheckListFragment) detail()).getListView().performItemClick(null, 0, 0);
        Ui.waitFor(() -> detail() instanceof CheckListItemFragment && rows() != null);

        // an empty mandatory number, then one out of its range, are refused
        row(0).findViewById(R.id.buttonOk).performClick();
        assertEquals("Tread depth mm - Empty field!", Ui.toast());
        ((EditText) input(0, 0)).setText("20");
        row(0).findViewById(R.id.buttonOk).performClick();
        assertEquals("Tread depth mm - The value must be between 0 and 12!", Ui.toast());
        ((EditText) input(0, 0)).setText("5");
        row(0).findViewById(R.id.buttonOk).performClick();
        // A confirmed item is hidden with GONE rather than removed, so indexes into rows() stay
        // valid for the steps below.
        assertEquals(View.GONE, row(0).getVisibility());

        // no choice is refused; with one, the item becomes an intervention of the order
        row(1).findViewById(R.id.buttonIntervention).performClick();
        assertEquals("Headlight state - You must be select an item!", Ui.toast());
        ((RadioButton) ((RadioGroup) input(1, 1)).getChildAt(1)).setChecked(true);
        row(1).findViewById(R.id.buttonIntervention).performClick();
        assertEquals(activity.getString(R.string.toast_add_intervention), Ui.toast());
        LinearLayout interventions = activity.findViewById(R.id.layoutInterventions);
        // The order already has two interventions, so three means the choice was added. After
        // forget the count returns to two.
        Ui.waitFor(() -> interventions.getChildCount() == 3);

        // the battery becomes a service lead
        ((EditText) input(2, 0)).setText("12.4");
        row(2).findViewById(R.id.buttonServiceLead).performClick();
        assertEquals(activity.getString(R.string.toast_add_service_lead), Ui.toast());
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        // The order has no service leads beforehand, so one child is exactly the battery lead.
        Ui.waitFor(() -> leads.getChildCount() == 1);

        // the show-all switch shows the handled items again; forget drops the intervention
        ((Switch) activity.findViewById(R.id.switchOneAll)).setChecked(true);
        // The show-all switch must be on before item 1's forget button is used, because it is what
        // shows the handled item again.
        assertEquals(View.VISIBLE, row(1).getVisibility());
        row(1).findViewById(R.id.buttonForget).performClick();
        Ui.waitFor(() -> interventions.getChildCount() == 2);

        // what was answered travels with the update
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        // Only answered checklists are sent, so of the two only id 10, the one opened at position
        // 0, appears.
        JSONArray lists = stub.server.updates.get(0).getJSONArray("filledCheckList");
        assertEquals(1, lists.length());
        JSONObject filled = lists.getJSONObject(0);
        // two checklists: an array holding the one that was answered
        assertEquals(10, filled.getInt("id"));
        JSONArray items = filled.getJSONArray("items");
        assertEquals(3, items.length());
        // Each item's action follows the last button used on it: OK gives 1, service lead gives 3,
        // and forget gives 4 even though an intervention came first.
        assertEquals(1, items.getJSONObject(0).getInt("action"));
        assertEquals("5", items.getJSONObject(0).getJSONArray("answers").getJSONObject(0).getString("value"));
        assertEquals(4, items.getJSONObject(1).getInt("action"));
        // Answer 1 of item 1 is the radio group, and checking its button at index 1 sends "2".
        assertEquals("2", items.getJSONObject(1).getJSONArray("answers").getJSONObject(1).getString("value"));
        assertEquals(3, items.getJSONObject(2).getInt("action"));
        // an optional choice left open is sent empty
        assertEquals("", items.getJSONObject(2).getJSONArray("answers").getJSONObject(1).getString("value"));
    }

    @Test
    public void oneChecklistOpensItsItemsDirectlyAndComesBackFilled() throws Exception {
        // G-555D has a single checklist, so showTab goes straight to its items without the list
        // step.
        open("anna", "G-555D");
        showTab(4);
        Ui.waitFor(() -> detail() instanceof CheckListItemFragment && rows() != null);
        assertEquals(1, rows().getChildCount());
        ((EditText) input(0, 0)).setText("7");
        row(0).findViewById(R.id.buttonOk).performClick();
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);

        // opened again, the stand-in answers with the filled item: it stays hidden until all are shown
        open("anna", "G-555D");
        showTab(4);
        Ui.waitFor(() -> detail() instanceof CheckListItemFragment && rows() != null);
        // The item comes back answered, so it loads hidden. Only the show-all switch brings it and
        // its saved value 7 back into view.
        assertEquals(View.GONE, row(0).getVisibility());
        ((Switch) activity.findViewById(R.id.switchOneAll)).setChecked(true);
        assertEquals("7", ((EditText) input(0, 0)).getText().toString());
    }

    @Test
    public void saveAsPhotoAddsTheChecklistsPicture() {
        open("anna", "G-555D");
        showTab(4);
        Ui.waitFor(() -> detail() instanceof CheckListItemFragment && rows() != null);
        // Saving as photo switches to the photo list, whose one photo carries the checklist's
        // title "Reception check".
        activity.findViewById(R.id.buttonSaveAsFoto).performClick();
        Ui.waitFor(() -> detail() instanceof OrderPhotoListFragment);
        GridView grid = activity.findViewById(R.id.gridView);
        Ui.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("Reception check", ((com.quabero.vector.object.Photo) grid.getAdapter().getItem(0)).getText());
    }

    @Test
    public void aPlannedOrderSendsNoChecklistOfAnotherOrder() throws Exception {
        open("anna", "W-12345A");
        // back to the search, then the planned order: it downloads no checklists and reads only
        // its own stored ones
        activity.onBackPressed();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(() -> shown() instanceof OrderListFragment);
        activity.findViewById(R.id.buttonBack).performClick();
        Ui.waitFor(() -> shown() instanceof OrderSearchFragment);
        ((Spinner) activity.findViewById(R.id.spinnerServiceAdvisor)).setSelection(0);
        search("G-777B");
        ((OrderListFragment) shown()).getListView().performItemClick(null, 0, 0);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        // The wait includes the customer's name, so the later steps run only once the order's data
        // has filled the form, not merely when the fragment exists.
        Ui.waitFor(() -> shown() instanceof OrderDetailFragment && detail() != null
                && "Maria Novak".equals(((EditText) activity.findViewById(R.id.editCustomerName)).getText().toString()));
        ((EditText) activity.findViewById(R.id.editCity)).setText("Leoben");
        activity.findViewById(R.id.buttonUpdateCustomer).performClick();
        // Send becomes visible only after the customer update, so changing the city is what
        // enables sending here.
        Ui.waitFor(() -> activity.findViewById(R.id.buttonSend).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        // W-12345A's checklists were loaded earlier in the same run, yet the update of G-777B must
        // have no filledCheckList key at all.
        assertFalse(stub.server.updates.get(0).has("filledCheckList"));
    }
}
