/*
 * Checks the order model in three ways: the JSON it builds for an order update, its order-type and
 * service-advisor lookups, and Java serialization of a search result. Each test builds its objects
 * through setters alone, runs one conversion or lookup, and compares the result with literal
 * values. No server or database takes part.
 */
package com.quabero.vector.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Test
    public void jsonForOrderUpdateUsesTheOrderDetailsKeys() throws Exception {
        Order order = new Order();
        order.setOrderId(4711);
        order.setCustomerId(12);
        order.setCustomerName("Huber");
        order.setMileage("12345");
        order.setNextServiceDate("01.03.2027");
        order.setEmail1("huber@example.com");

        Intervention intervention = new Intervention();
        intervention.setId(1);
        intervention.setDescription("Brakes");
        intervention.setCost("100");
        intervention.setCostNew("150");
        order.setInterventionsList(new ArrayList<>(Arrays.asList(intervention)));

        Potential potential = new Potential();
        // PotentialItem is a non-static inner class, so each item is created through an outer
        // Potential instance.
        Potential.PotentialItem listed = potential.new PotentialItem(0);
        listed.setDescription("Tyres");
        order.setPotentialList(new ArrayList<>(Arrays.asList(listed)));
        // a service lead's item goes along once, even when the list holds it too
        Potential.PotentialItem fromLead = potential.new PotentialItem(1);
        fromLead.setDescription("Wipers");
        ServiceLead lead = new ServiceLead();
        lead.setPotentialItem(fromLead);
        ServiceLead sameItem = new ServiceLead();
        sameItem.setPotentialItem(listed);
        // The second lead carries the very item already in the potential list, so the lists hold
        // three references but only two distinct items.
        order.setServiceleadList(new ArrayList<>(Arrays.asList(lead, sameItem)));

        JSONObject json = order.getJsonObj();
        assertEquals(4711, json.getInt("orderId"));
        assertEquals(12, json.getInt("customerId"));
        assertEquals("Huber", json.getString("customerName"));
        // The value set through setMileage goes out under the key spelled milage. The date, set in
        // day.month.year form, goes out in year-month-day form.
        assertEquals("12345", json.getString("milage"));
        assertEquals("2027-03-01", json.getString("nextServiceDate"));
        assertEquals("huber@example.com", json.getString("email1"));
        JSONArray interventions = json.getJSONArray("interventionsList");
        assertEquals(1, interventions.length());
        assertEquals("Brakes", interventions.getJSONObject(0).getString("description"));
        JSONArray potentials = json.getJSONArray("potentialList");
        // Two entries are expected: the listed item, then the first lead's item. The second lead
        // adds nothing because its item is already in the list.
        assertEquals(2, potentials.length());
        assertEquals("Tyres", potentials.getJSONObject(0).getString("description"));
        assertEquals("Wipers", potentials.getJSONObject(1).getString("description"));
        // The test expects a field that was never set, such as phone1, to be left out of the JSON
        // rather than sent empty.
        assertFalse(json.has("phone1"));
    }

    @Test
    public void orderTypeAndServiceAdvisorPosition() {
        Order order = new Order();
        order.setOrderType("PA");
        // The test expects "PA" to count as both a planned and a workshop order, and "A" not to
        // count as planned.
        assertEquals(true, order.isPlannedOrder() && order.isWorkshopOrder());
        order.setOrderType("A");
        assertEquals(false, order.isPlannedOrder());

        // The placeholder with the empty code sits at index 0, so a match on the third entry gives
        // position 2.
        ArrayList<ServiceAdvisor> advisors = new ArrayList<>(Arrays.asList(
                new ServiceAdvisor("", "Please select"), new ServiceAdvisor("SA1", "Anna"), new ServiceAdvisor("SA2", "Ben")));
        order.setServiceAdvisor("SA2");
        assertEquals(Integer.valueOf(2), order.getServiceAdvisorPosition(advisors));
        order.setServiceAdvisor("XX");
        // An unknown code gives null rather than 0, so a caller can tell "no match" from the
        // placeholder's position.
        assertEquals(null, order.getServiceAdvisorPosition(advisors));
    }

    @Test
    public void aSearchResultWithItsItemsIsSerializable() throws Exception {
        SearchOrder search = new SearchOrder();
        SearchOrder.OrderSearchItem item = search.new OrderSearchItem();
        item.setOrderID(1001);
        // The setter takes a single item, which later reads back at index 0 of orderSearchList.
        search.setorderSearchList(item);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The round trip through an in-memory byte stream throws NotSerializableException if
        // SearchOrder or its item class is not Serializable. Because the item is an inner class,
        // its outer SearchOrder is written along with it.
        new java.io.ObjectOutputStream(bytes).writeObject(search);
        SearchOrder read = (SearchOrder) new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1001, read.orderSearchList().get(0).getOrderID());
    }
}
