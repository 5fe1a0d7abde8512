/*
 * Drives the order's position tab (tab 5). There a list of position types opens a grid of
 * positions, each with collapse, add and contact image buttons. Add makes a position an
 * intervention, while contact makes it a potential and a service lead and drops the intervention.
 * Each choice swaps which of the two buttons is hidden. The sent update names each entry's
 * position through genericItemPosition with key1, actionType and type.
 */
package com.quabero.vector;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quabero.vector.fragments.GenericItemFragment;
import com.quabero.vector.fragments.GenericListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenericItemsTest extends OrderTestBase {

    /** The image buttons of the shown position type: collapse, add and contact for each position. */
    List<ImageButton> buttons() {
        // Buttons come back in depth-first view order, so for position k index 3k is collapse,
        // 3k+1 add and 3k+2 contact. For example, index 4 is the second position's add button.
        return collect(activity.findViewById(R.id.linearLayout), ImageButton.class, new ArrayList<>());
    }

    <T extends View> List<T> collect(View view, Class<T> type, List<T> list) {
        // Collects matching views depth-first. A view that matches is not searched further, so
        // matches nested inside it are skipped.
        if (type.isInstance(view)) {
            list.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, list);
            }
        }
        return list;
    }

    void openType(int index) {
        Ui.waitFor(() -> detail() instanceof GenericListFragment);
        ((GenericListFragment) detail()).getListView().performItemClick(null, index, index);
        // The wait also needs linearLayout to exist, because buttons() and collect search it right
        // after.
        Ui.waitFor(() -> detail() instanceof GenericItemFragment && activity.findViewById(R.id.linearLayout) != null);
    }

    @Test
    public void positionsAddAnInterventionAndAPotentialOnceAndTheUpdateNamesThem() throws Exception {
        open("anna", "W-12345A");
        showTab(5);
        Ui.waitFor(() -> detail() instanceof GenericListFragment);
        ListView types = ((GenericListFragment) detail()).getListView();
        assertEquals(2, types.getAdapter().getCount());
        // The count in parentheses is the number of positions of that type, 2 here, which matches
        // the six buttons found below.
        assertEquals("Service packages (2)", types.getAdapter().getItem(0).toString());
        openType(0);
        assertEquals("Service packages", ((TextView) activity.findViewById(R.id.textViewLabel)).getText().toString());
        // a price cell (type D) shows two decimals
        List<String> cells = new ArrayList<>();
        for (TextView cell : collect(activity.findViewById(R.id.linearLayout), TextView.class, new ArrayList<>())) {
            cells.add(cell.getText().toString());
        }
        assertEquals(true, cells.contains("199.00"));

        List<ImageButton> buttons = buttons();
        assertEquals(6, buttons.size());
        ImageButton add = buttons.get(1);
        ImageButton contact = buttons.get(2);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.VISIBLE, contact.getVisibility());
        // the second position offers an intervention only
        assertEquals(View.INVISIBLE, buttons.get(5).getVisibility());

        LinearLayout interventions = activity.findViewById(R.id.layoutInterventions);
        add.performClick();
        // The order starts with two interventions, so a third child is the added brake service.
        Ui.waitFor(() -> interventions.getChildCount() == 3);
        String added = ((TextView) interventions.getChildAt(2).findViewById(R.id.textView)).getText().toString();
        assertEquals(true, added.endsWith("Brake service"));
        // Once added, the add button hides, so the same position cannot be added twice.
        assertEquals(View.INVISIBLE, add.getVisibility());

        // back to the list and in again: the order has the intervention, so its button stays hidden
        activity.findViewById(R.id.buttonBack).performClick();
        openType(0);
        add = buttons().get(1);
        contact = buttons().get(2);
        // On re-entry the visibility comes from the order rather than the old views, so buttons()
        // is read again and add stays hidden.
        assertEquals(View.INVISIBLE, add.getVisibility());
        assertEquals(View.VISIBLE, contact.getVisibility());

        // the contact button turns the position into a potential and service lead instead
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        contact.performClick();
        Ui.waitFor(() -> leads.getChildCount() == 1);
        // Contact also removes the intervention added before, bringing the count back to two, and
        // shows add again.
        Ui.waitFor(() -> interventions.getChildCount() == 2);
        assertEquals(View.INVISIBLE, contact.getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());
        TextView potentialTab = (TextView) activity.getActionBar().getTabAt(2).getCustomView();
        // The potentials tab title carries the count: 2 after this position joins the one already
        // there.
        assertEquals("Potentials (2)", potentialTab.getText().toString());

        // the second position as an intervention; the update names the position of each
        buttons().get(4).performClick();
        Ui.waitFor(() -> interventions.getChildCount() == 3);
        activity.findViewById(R.id.buttonSend).performClick();
        Ui.waitFor(() -> stub.server.updates.size() == 1);
        JSONObject position = stub.server.updates.get(0).getJSONArray("interventionsList").getJSONObject(2)
                .getJSONObject("genericItemPosition");
        assertEquals("SP2 I SP", position.getString("key1") + " " + position.getString("actionType") + " " + position.getString("type"));
        JSONArray potentials = stub.server.updates.get(0).getJSONArray("potentialList");
        // Index 1 of potentialList is the potential added by contact, from position SP1.
        assertEquals("SP1", potentials.getJSONObject(1).getJSONObject("genericItemPosition").getString("key1"));
    }

    @Test
    public void aPositionWithoutRowsIsAddedAsAnInterventionOrAPotential() {
        open("anna", "W-12345A");
        showTab(5);
        openType(1);
        // the header's growing column takes its width less the share its longest text needs
        TextView header = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tableLayoutHeader)).getChildAt(0)).getChildAt(0);
        assertEquals(44f, ((LinearLayout.LayoutParams) header.getLayoutParams()).weight, 0f);
        List<ImageButton> buttons = buttons();
        LinearLayout interventions = activity.findViewById(R.id.layoutInterventions);
        // Buttons 4 and 5 are the second position's add and contact. Even without rows, one yields
        // an intervention and the other a service lead.
        buttons.get(4).performClick();
        Ui.waitFor(() -> interventions.getChildCount() == 3);
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        buttons.get(5).performClick();
        Ui.waitFor(() -> leads.getChildCount() == 1);
    }
}
