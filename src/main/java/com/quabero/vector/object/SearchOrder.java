/*
 * Holds the result of an order search: a status, an error message and the list of matching orders.
 * Results are added one at a time through setorderSearchList, which appends, and orderSearchList()
 * exposes the list itself. OrderSearchItem is a plain holder for one order's vehicle, customer and
 * advisor fields.
 */
package com.quabero.vector.object;

import java.util.ArrayList;
import java.util.List;

public class SearchOrder implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String status;
	private String errorMessage;
	/**
	 * Starts empty, so items can be appended without any setup.
	 */
	private List<OrderSearchItem> orderSearchList = new ArrayList<OrderSearchItem>();
	
	public SearchOrder() {
	}

	public void setStatus(String newStatus) {
		this.status = newStatus;
	}

	public String getStatus() {
		return this.status;
	}

	public void setErrorMessage(String newErrorMessage) {
		this.errorMessage = newErrorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	/**
	 * Despite its name, this appends a single item; calling it twice with the same item adds it
	 * twice.
	 */
	public void setorderSearchList(OrderSearchItem newItem) {
		orderSearchList.add(newItem);
	}
	
	/**
	 * Returns the internal list, so a caller that changes it changes this object.
	 */
	public List<OrderSearchItem> orderSearchList() {
		return orderSearchList;
	}
	
	/**
	 * A non-static inner class, so it is built from an enclosing SearchOrder and serialized with
	 * it. With no serialVersionUID declared, Java computes a default one from the class shape.
	 */
	public class OrderSearchItem implements java.io.Serializable {
		
		private int orderId;
		private String orderType;
		private String vehicleMakeCode;
		private String vehicleMakeDescription;
		private String vehicleType;
		private String serviceAdvisor;
		private int customerId;
		private String customerName;
		private String numberPlate;
		
		/**
		 * The parameter is called type but holds the order id.
		 */
		public void setOrderID(int type) {
			orderId = type;
		}
		
		public int getOrderID() {
			return orderId;
		}

		public void setOrderType(String type) {
			orderType = type;
		}
		
		public String getOrderType() {
			return orderType;
		}
		
		public void setVehicleMakeCode(String makeCode) {
			vehicleMakeCode = makeCode;
		}
		
		public String getVehicleMakeCode() {
			return vehicleMakeCode;
		}
		
		public void setVehicleMakeDescription(String makeDescription) {
			vehicleMakeDescription = makeDescription;
		}
		
		public String getVehicleMakeDescription() {
			return vehicleMakeDescription;
		}
		
		public void setVehicleType(String type) {
			vehicleType = type;
		}
		
		public String getVehicleType() {
			return vehicleType;
		}
		
		public void setServiceAdvisor(String advisor) {
			serviceAdvisor = advisor;
		}
		
		public String getServiceAdvisor() {
			return serviceAdvisor;
		}
		
		public void setCustomerID(int newId) {
			customerId = newId;
		}
		
		public int getCustomerID() {
			return customerId;
		}
		
		public void setcustomerName(String newName) {
			customerName = newName;
		}
		
		public String getCustomerName() {
			return customerName;
		}
		
		public void setNumberPlate(String numberPlate) {
			this.numberPlate = numberPlate;
		}
		
		public String getNumberPlate() {
			return numberPlate;
		}
	}
}
