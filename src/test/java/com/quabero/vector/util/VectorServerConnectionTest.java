/*
 * Runs the server client against the local MobileOrderServer that StubRule starts before each test
 * and points the stored network settings at. The rule builds a new server from its data file for
 * every test, so an update sent in one test is not seen by another. Each call uses a fresh
 * VectorServerConnection, and after a failure the test reads getError on that same instance.
 */
package com.quabero.vector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quabero.vector.StubRule;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Order;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VectorServerConnectionTest {

    @Rule
    public StubRule stub = new StubRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStoresTheUsersSettingsAndRefusesAWrongPassword() {
        VectorServerConnection refused = new VectorServerConnection(context);
        // This message is the server's own error answer for an unknown user or a wrong password.
        assertFalse(refused.login("anna", "wrong"));
        assertEquals("Unknown user or wrong password", refused.getError());

        assertTrue(new VectorServerConnection(context).login("anna", "anna-secret"));
        SharedPref sp = new SharedPref(context);
        // These values come from the server's login answer and are expected to land in SharedPref
        // and the settings database.
        assertEquals(1.3, sp.getInterfaceVersion(), 0.001);
        assertEquals("Anna Berger", sp.getUserNameName());
        assertTrue(sp.getSignature());
        SQLiteSettingsHelper settings = SQLiteSettingsHelper.getInstance(context);
        // the placeholder first, then the stored advisors
        assertEquals(3, settings.getServiceAdvisorAll().size());
        assertEquals("SK", settings.getVehicleMakeAll().get(2).getCode());
    }

    @Test
    public void searchFindsOrdersAndAVehicleWithoutOrder() {
        // Search and detail calls read the credentials from SharedPref, so the user is stored
        // first, as a login would store it. The server rejects every call but login when the
        // credentials don't match.
        stub.storeUser("anna", "anna-secret");
        ArrayList<Order> orders = new VectorServerConnection(context).search("huber", null, null, null);
        assertEquals(1, orders.size());
        assertEquals(1001, orders.get(0).getOrderId());
        assertTrue(orders.get(0).isWorkshopOrder());

        ArrayList<Order> vehicle = new VectorServerConnection(context).search("G-888C", null, null, null);
        // The server drops spaces and dashes and upper-cases plates before comparing them. A plate
        // whose vehicle has no order comes back as one Order with id -1, the id the server gives a
        // customerVehicle item.
        assertEquals(-1, vehicle.get(0).getOrderId());

        VectorServerConnection none = new VectorServerConnection(context);
        // No match gives an empty list, not null, and sets the app's no-results string as the
        // error.
        assertEquals(0, none.search("nobody", null, null, null).size());
        assertEquals(context.getString(com.quabero.vector.R.string.error_no_results), none.getError());
    }

    @Test
    public void anUpdateSentShowsInTheNextDetails() {
        stub.storeUser("anna", "anna-secret");
        Order order = new VectorServerConnection(context).getDetail(1001, "A");
        assertEquals("Franz Huber", order.getCustomerName());
        assertEquals(2, order.getInterventionsList().size());

        order.setMileage("46000");
        order.setCity("Linz");
        Intervention added = new Intervention();
        added.setDescription("Check brakes");
        added.setCost("80");
        order.getInterventionsList().add(added);
        VectorServerConnection send = new VectorServerConnection(context);
        // Passing getError as the assertion message shows the server's message if sending fails.
        assertTrue(send.getError(), send.sendDetails(order, null, false, null, false));

        Order again = new VectorServerConnection(context).getDetail(1001, "A");
        // The server stores milage on the vehicle and city on the customer, and the details call
        // reads them back from there.
        assertEquals("46000", again.getMileage());
        assertEquals("Linz", again.getCity());
        // The added intervention had no id, so the server gives it the next free one and keeps the
        // list order, which leaves it last.
        assertEquals(3, again.getInterventionsList().size());
        assertEquals("Check brakes", again.getInterventionsList().get(2).getDescription());

        VectorServerConnection unknown = new VectorServerConnection(context);
        // An unknown order id gives null, and the server's "Order 999 not found" message becomes
        // the error.
        assertNull(unknown.getDetail(999, "A"));
        assertEquals("Order 999 not found", unknown.getError());
    }
}
