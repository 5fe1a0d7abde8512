/*
 * Serializable holder of one order: header, customer and vehicle fields, flags, child lists
 * (interventions, potential items, service leads) and an optional signature. Beyond its accessors,
 * the order tests its type by letter, parses the cost estimate, and finds its advisor's index by
 * code. getJsonObj flattens the order into the update body. It merges the service leads' potential
 * items into the potential list and attaches the generic item positions of interventions and
 * leads. flagLoaded and flagUpdated convert between boolean and the database's 0/1.
 */
package com.quabero.vector.object;

import com.quabero.vector.util.DateTimeHelper;
import com.quabero.vector.util.NumberHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A repair order: what the search lists and what the detail screens edit. getJsonObj() builds
 * the body of the order update under the keys orderDetails answers with.
 */
public class Order implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Order type letters: P planned, A workshop. An order may carry both.
	 */
	public static final String TYPE_PLANNED = "P";
	public static final String TYPE_WORKSHOP = "A";

	private int orderId;
	/**
	 * May hold one or both type letters; for example "PA" is both planned and workshop.
	 */
	private String orderType;
	private String serviceAdvisor;
	private int customerId;
	private String customerName;
	private String streetAddress;
	private String countryCode;
	private String zipCode;
	private String city;
	private String phone1;
	private String phone2;
	private String mobile1;
	private String mobile2;
	private String email1;
	private String email2;
	/**
	 * Kept as text; getCostEstimationDouble parses it through NumberHelper.
	 */
	private String costEstimation;
	private String timeEstimation;
	private String fuelLevel;
	private String batteryEngineLevel;
	/**
	 * Like appointmentTime, vin and every flag, this field is not written by getJsonObj.
	 */
	private String appointmentDate;
	private String appointmentTime;
	private String guideNumber;
	private int vehicleNumber;
	private String vehicleMakeCode;
	private String vehicleMakeDescription;
	private String vehicleType;
	private String vin;
	private String numberPlate;
	/**
	 * Written under the key "milage" in getJsonObj.
	 */
	private String mileage;
	/**
	 * Held in DateTimeHelper's display format; converted to yyyy-MM-dd only when written to JSON.
	 */
	private String nextServiceDate;
	private String firstRegistrationDate;

	/**
	 * Flags are set and read only through their accessors; none of them is written to the update
	 * body.
	 */
	private boolean flagNewEmpty;
	private boolean flagCustomer;
	private boolean flagMileage;
	private boolean flagNextServiceDate;
	/**
	 * Stored by the database as 0 or 1; the int setters and the val methods convert.
	 */
	private boolean flagLoaded;
	private boolean flagUpdated;

	/**
	 * The lists start empty, so a new order writes empty arrays. The setters may replace them with
	 * null, which getJsonObj tolerates.
	 */
	private ArrayList<Intervention> interventionsList = new ArrayList<Intervention>();
	private ArrayList<Potential.PotentialItem> potentialList = new ArrayList<Potential.PotentialItem>();
	private ArrayList<ServiceLead> serviceleadList = new ArrayList<ServiceLead>();
	/**
	 * Null until a signature is saved for the order.
	 */
	private Signature signature;

	public Order() {
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int newOrderId) {
		this.orderId = newOrderId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String newOrderType) {
		this.orderType = newOrderType;
	}

	public String getServiceAdvisor() {
		return serviceAdvisor;
	}

	public void setServiceAdvisor(String newServiceAdvisor) {
		this.serviceAdvisor = newServiceAdvisor;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int newCustomerId) {
		this.customerId = newCustomerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String newCustomerName) {
		this.customerName = newCustomerName;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String newStreetAddress) {
		this.streetAddress = newStreetAddress;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String newCountryCode) {
		this.countryCode = newCountryCode;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String newZipCode) {
		this.zipCode = newZipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String newCity) {
		this.city = newCity;
	}

	public String getPhone1() {
		return phone1;
	}

	public void setPhone1(String newPhone1) {
		this.phone1 = newPhone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String newPhone2) {
		this.phone2 = newPhone2;
	}

	public String getMobile1() {
		return mobile1;
	}

	public void setMobile1(String newMobile1) {
		this.mobile1 = newMobile1;
	}

	public String getMobile2() {
		return mobile2;
	}

	public void setMobile2(String newMobile2) {
		this.mobile2 = newMobile2;
	}

	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String newEmail1) {
		this.email1 = newEmail1;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String newEmail2) {
		this.email2 = newEmail2;
	}

	public String getCostEstimation() {
		return costEstimation;
	}

	public void setCostEstimation(String newCostEstimation) {
		this.costEstimation = newCostEstimation;
	}

	public String getTimeEstimation() {
		return timeEstimation;
	}

	public void setTimeEstimation(String newTimeEstimation) {
		this.timeEstimation = newTimeEstimation;
	}

	public String getFuelLevel() {
		return fuelLevel;
	}

	public void setFuelLevel(String newFuelLevel) {
		this.fuelLevel = newFuelLevel;
	}

	public String getBatteryEngineLevel() {
		return batteryEngineLevel;
	}

	public void setBatteryEngineLevel(String newBatteryEngineLevel) {
		this.batteryEngineLevel = newBatteryEngineLevel;
	}

	public String getAppointmentDate() {
		return appointmentDate;
	}

	public void setAppointmentDate(String newAppointmentDate) {
		this.appointmentDate = newAppointmentDate;
	}

	public String getAppointmentTime() {
		return appointmentTime;
	}

	public void setAppointmentTime(String newAppointmentTime) {
		this.appointmentTime = newAppointmentTime;
	}

	public String getGuideNumber() {
		return guideNumber;
	}

	public void setGuideNumber(String newGuideNumber) {
		this.guideNumber = newGuideNumber;
	}

	public int getVehicleNumber() {
		return vehicleNumber;
	}

	public void setVehicleNumber(int newVehicleNumber) {
		this.vehicleNumber = newVehicleNumber;
	}

	public String getVehicleMakeCode() {
		return vehicleMakeCode;
	}

	public void setVehicleMakeCode(String newVehicleMakeCode) {
		this.vehicleMakeCode = newVehicleMakeCode;
	}

	public String getVehicleMakeDescription() {
		return vehicleMakeDescription;
	}

	public void setVehicleMakeDescription(String newVehicleMakeDescription) {
		this.vehicleMakeDescription = newVehicleMakeDescription;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String newVehicleType) {
		this.vehicleType = newVehicleType;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String newVin) {
		this.vin = newVin;
	}

	public String getNumberPlate() {
		return numberPlate;
	}

	public void setNumberPlate(String newNumberPlate) {
		this.numberPlate = newNumberPlate;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String newMileage) {
		this.mileage = newMileage;
	}

	public String getNextServiceDate() {
		return nextServiceDate;
	}

	public void setNextServiceDate(String newNextServiceDate) {
		this.nextServiceDate = newNextServiceDate;
	}

	public String getFirstRegistrationDate() {
		return firstRegistrationDate;
	}

	public void setFirstRegistrationDate(String newFirstRegistrationDate) {
		this.firstRegistrationDate = newFirstRegistrationDate;
	}

	public boolean isFlagNewEmpty() {
		return flagNewEmpty;
	}

	public void setFlagNewEmpty(boolean newFlagNewEmpty) {
		this.flagNewEmpty = newFlagNewEmpty;
	}

	public boolean isFlagCustomer() {
		return flagCustomer;
	}

	public void setFlagCustomer(boolean newFlagCustomer) {
		this.flagCustomer = newFlagCustomer;
	}

	public boolean isFlagMileage() {
		return flagMileage;
	}

	public void setFlagMileage(boolean newFlagMileage) {
		this.flagMileage = newFlagMileage;
	}

	public boolean isFlagNextServiceDate() {
		return flagNextServiceDate;
	}

	public void setFlagNextServiceDate(boolean newFlagNextServiceDate) {
		this.flagNextServiceDate = newFlagNextServiceDate;
	}

	/**
	 * The boolean overload sets the flag directly, without the 0/1 rule.
	 */
	public void setFlagLoaded(boolean newFlagLoaded) {
		this.flagLoaded = newFlagLoaded;
	}

	/**
	 * Only 1 sets the flag, as the database stores it.
	 */
	public void setFlagLoaded(int newFlagLoaded) {
		this.flagLoaded = (newFlagLoaded == 1);
	}

	/**
	 * Boxed 1 or 0, the form the database stores.
	 */
	public Integer valLoaded() {
		return flagLoaded ? 1 : 0;
	}

	public void setFlagUpdated(int newFlagUpdated) {
		// As with flagLoaded, any value other than 1 clears the flag; flagUpdated has no boolean
		// setter.
		this.flagUpdated = (newFlagUpdated == 1);
	}

	public Integer valFlagUpdated() {
		return flagUpdated ? 1 : 0;
	}

	/**
	 * Returns the field itself, so changes made through it change the order.
	 */
	public ArrayList<Intervention> getInterventionsList() {
		return interventionsList;
	}

	public void setInterventionsList(ArrayList<Intervention> newInterventionsList) {
		this.interventionsList = newInterventionsList;
	}

	public ArrayList<Potential.PotentialItem> getPotentialList() {
		return potentialList;
	}

	public void setPotentialList(ArrayList<Potential.PotentialItem> newPotentialList) {
		this.potentialList = newPotentialList;
	}

	/**
	 * The order has no getter for this list; getJsonObj is its only reader here.
	 */
	public void setServiceleadList(ArrayList<ServiceLead> newServiceleadList) {
		this.serviceleadList = newServiceleadList;
	}

	public Signature getSignature() {
		return signature;
	}

	public void setSignature(Signature newSignature) {
		this.signature = newSignature;
	}

	public boolean isPlannedOrder() {
		// contains, not equals, so a type holding both letters counts for both checks; a null type
		// counts for neither.
		return orderType != null && orderType.contains(TYPE_PLANNED);
	}

	public boolean isWorkshopOrder() {
		return orderType != null && orderType.contains(TYPE_WORKSHOP);
	}

	public double getCostEstimationDouble() {
		return NumberHelper.parse(costEstimation);
	}

	/**
	 * Index of the order's service advisor code in the list, or null when it is not there.
	 */
	public Integer getServiceAdvisorPosition(ArrayList<ServiceAdvisor> list) {
		// A null advisor or a null list gives null. The first code that matches wins; for example,
		// with codes [X, Y, Y] and advisor "Y" the result is 1.
		if (serviceAdvisor != null && list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (serviceAdvisor.equals(list.get(i).getCode())) {
					return i;
				}
			}
		}
		// Null instead of -1, so callers must check before using the result as an index.
		return null;
	}

	/**
	 * The order update's body: the order's fields under the keys orderDetails answers with, its
	 * interventions, and the potential items of its potential list and of its service leads; an
	 * intervention or service lead added from a generic item carries that item's position.
	 */
	public JSONObject getJsonObj() {
		JSONObject json = new JSONObject();
		try {
			// org.json's put with a null value removes the key, so a null string field is left out
			// of the body instead of being written as null.
			json.put("orderId", orderId);
			json.put("orderType", orderType);
			json.put("serviceAdvisor", serviceAdvisor);
			json.put("customerId", customerId);
			json.put("customerName", customerName);
			json.put("streetAddress", streetAddress);
			json.put("countryCode", countryCode);
			json.put("zipCode", zipCode);
			json.put("city", city);
			json.put("phone1", phone1);
			json.put("phone2", phone2);
			json.put("mobile1", mobile1);
			json.put("mobile2", mobile2);
			json.put("email1", email1);
			json.put("email2", email2);
			json.put("costEstimation", costEstimation);
			json.put("timeEstimation", timeEstimation);
			json.put("fuelLevel", fuelLevel);
			json.put("batteryEngineLevel", batteryEngineLevel);
			json.put("guideNumber", guideNumber);
			json.put("vehicleNumber", vehicleNumber);
			json.put("vehicleMakeCode", vehicleMakeCode);
			json.put("vehicleMakeDescription", vehicleMakeDescription);
			json.put("vehicleType", vehicleType);
			json.put("numberPlate", numberPlate);
			// The key is spelled "milage", not after the field name.
			json.put("milage", mileage);
			// The key drops the "Date" of the field name.
			json.put("firstRegistration", firstRegistrationDate);
			// An empty or null date writes no key; otherwise the date is converted from the
			// display format to yyyy-MM-dd.
			if (nextServiceDate != null && !nextServiceDate.isEmpty()) {
				json.put("nextServiceDate", DateTimeHelper.dateStringFromString(nextServiceDate,
						DateTimeHelper.getDateFormat(), "yyyy-MM-dd"));
			}
			JSONArray interventions = new JSONArray();
			// A null list still yields an empty interventionsList array.
			if (interventionsList != null) {
				for (Intervention intervention : interventionsList) {
					JSONObject jsonIntervention = intervention.getJsonObj();
					if (intervention.getGenericItemPosition() != null) {
						// Added on top of the intervention's own JSON, only for interventions
						// taken from a generic item.
						jsonIntervention.put("genericItemPosition", intervention.getGenericItemPosition().getJson());
					}
					interventions.put(jsonIntervention);
				}
			}
			json.put("interventionsList", interventions);
			// The order's own potential items come first, then each lead's item not already
			// present. For example, with potential items [a, b] and leads holding b and c, the
			// result is [a, b, c]. contains uses PotentialItem.equals.
			ArrayList<Potential.PotentialItem> items = new ArrayList<Potential.PotentialItem>();
			if (potentialList != null) {
				items.addAll(potentialList);
			}
			if (serviceleadList != null) {
				for (ServiceLead lead : serviceleadList) {
					if (lead.getPotentialItem() != null && !items.contains(lead.getPotentialItem())) {
						items.add(lead.getPotentialItem());
					}
				}
			}
			JSONArray potentials = new JSONArray();
			for (Potential.PotentialItem item : items) {
				JSONObject jsonItem = item.getJson();
				if (serviceleadList != null) {
					for (ServiceLead lead : serviceleadList) {
						// The check is by identity, so a lead marks only the very object it holds.
						// When several leads share one item, the last lead with a position wins,
						// because put overwrites.
						if (lead.getPotentialItem() == item && lead.getGenericItemPosition() != null) {
							jsonItem.put("genericItemPosition", lead.getGenericItemPosition().getJson());
						}
					}
				}
				potentials.put(jsonItem);
			}
			// Always present, as an empty array when there are no items.
			json.put("potentialList", potentials);
		} catch (JSONException e) {
			// The exception is printed and the partly filled object is returned.
			e.printStackTrace();
		}
		return json;
	}
}
