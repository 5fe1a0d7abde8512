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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenericItemsTest extends OrderTestBase {

    /** The image buttons of the shown position type: collapse, add and contact for each position. */
    List<ImageButton> buttons() {
        List<ImageButton> list = new ArrayList<>();
        collect(activity.findViewById(R.id.linearLayout), list);
        return list;
    }

    void collect(View view, List<ImageButton> list) {
        if (view instanceof ImageButton) {
            list.add((ImageButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), list);
            }
        }
    }

    void openType(int index) {
        Ui.waitFor(() -> detail() instanceof GenericListFragment);
        ((GenericListFragment) detail()).getListView().performItemClick(null, index, index);
        Ui.waitFor(() -> detail() instanceof GenericItemFragment && activity.findViewById(R.id.linearLayout) != null);
    }

    @Test
    public void positionsAddAnInterventionAndAPotentialOnce() {
        open("anna", "W-12345A");
        showTab(5);
        Ui.waitFor(() -> detail() instanceof GenericListFragment);
        ListView types = ((GenericListFragment) detail()).getListView();
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("Service packages (2)", types.getAdapter().getItem(0).toString());
        openType(0);
        assertEquals("Service packages", ((TextView) activity.findViewById(R.id.textViewLabel)).getText().toString());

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
        Ui.waitFor(() -> interventions.getChildCount() == 3);
        String added = ((TextView) interventions.getChildAt(2).findViewById(R.id.textView)).getText().toString();
        assertEquals(true, added.endsWith("Brake service"));
        assertEquals(View.INVISIBLE, add.getVisibility());

        // back to the list and in again: the order has the intervention, so its button stays hidden
        activity.findViewById(R.id.buttonBack).performClick();
        openType(0);
        add = buttons().get(1);
        contact = buttons().get(2);
        assertEquals(View.INVISIBLE, add.getVisibility());
        assertEquals(View.VISIBLE, contact.getVisibility());

        // the contact button turns the position into a potential and service lead instead
        LinearLayout leads = activity.findViewById(R.id.layoutServiceLeads);
        contact.performClick();
        Ui.waitFor(() -> leads.getChildCount() == 1);
        Ui.waitFor(() -> interventions.getChildCount() == 2);
        assertEquals(View.INVISIBLE, contact.getVisibility());
        assertEquals(View.VISIBLE, add.getVisibility());
        TextView potentialTab = (TextView) activity.getActionBar().getTabAt(2).getCustomView();
        assertEquals("Potentials (2)", potentialTab.getText().toString());
    }
}
