/*
 * Holds three lists for a potential: items, close actions and groups. It also works out the next
 * id and the next display number for new items. The element types are non-static inner classes, so
 * each is built from an enclosing Potential (potential.new PotentialItem(id)) and keeps a
 * reference to it, which is serialized along with it. PotentialItem.getJson turns an item into the
 * outgoing JSON, while the close actions and groups are read from JSON code/text pairs.
 */
package com.quabero.vector.object;

import com.quabero.vector.util.DateTimeHelperNew;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class Potential implements java.io.Serializable {

	private static final long serialVersionUID = 3735955582034711515L;
	
	private ArrayList<PotentialItem> potentialList = new ArrayList<PotentialItem>();
	private ArrayList<PotentialCloseAction> potentialCloseActionList = new ArrayList<PotentialCloseAction>();
	private ArrayList<PotentialGroup> potentialGroupList = new ArrayList<PotentialGroup>();

	public Potential() { }
	
	public ArrayList<PotentialItem> getPotentialList() {
		
		return potentialList;
		
	}
	
	public void setPotentialList(ArrayList<PotentialItem> newPotentialList) {
		
		this.potentialList = newPotentialList;
		
	}
	
	
	public ArrayList<PotentialCloseAction> getPotentialCloseActionList() {
		
		return potentialCloseActionList;
		
	}
	
	public void setPotentialCloseActionList(ArrayList<PotentialCloseAction> newPotentialCloseActionList) {
		
		this.potentialCloseActionList = newPotentialCloseActionList;
		
	}
	
	
	public ArrayList<PotentialGroup> getPotentialGroupList() {
		
		return potentialGroupList;
		
	}
	
	public void setPotentialGroupList(ArrayList<PotentialGroup> newPotentialGroupList) {
		
		this.potentialGroupList = newPotentialGroupList;
		
	}
	
	
	/**
	 * Takes the last item's id plus one, not the highest id. Ids 2, 7, 4 give 5. A null or empty
	 * list gives 0.
	 */
	public int generateID() {
		
		int generatedId = 0;
		
		if (potentialList == null || potentialList.size() == 0) {
			
			generatedId = 0;
			
		} else {
			
			int lastIndex = potentialList.size() - 1;
			
			generatedId = potentialList.get(lastIndex).getId() + 1;
			
		}
		
		return generatedId;
	}
	
	/**
	 * Takes the highest numeric item number plus one. Numbers "3", "10", "x" give 11, an empty
	 * list gives 1, and negative numbers never raise the result above 1.
	 */
	public int generateNumber() {
		
		int number = 0;
		
		for (int i = 0; i < potentialList.size(); i++) {
			
			if (potentialList.get(i).getNumber() != null && !potentialList.get(i).getNumber().isEmpty()) {
				
				int itemNumber = 0;
				
				try {
					
					// Leading zeros are accepted ("07" counts as 7). A non-numeric value throws,
					// is logged, and leaves itemNumber at 0, so it is skipped.
					itemNumber = Integer.valueOf(potentialList.get(i).getNumber());
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if (itemNumber > number) {
					
					number = itemNumber;
					
				}
			}
		}
		
		number++;
		
		return number;
	}
	
	
	/**
	 * One potential entry, with dates, mileage and amounts stored as strings. The id is fixed at
	 * construction and has no setter.
	 */
	public class PotentialItem implements java.io.Serializable {
		
		private static final long serialVersionUID = -1377748537939917230L;
		public static final String TAG_KM = "km";
		public static final String TAG_COLSE_CODE = "E";
		
		private int id;
		private boolean isUpdate;
		private boolean isNew;

		private String number;
		private String creationDate;
		private String closingDate;
		private String maturityDate;
		private String maturityMilage;
		private String description;
		private String remark;
		private String rating;
		private String estimateAmount;
		private String acceptor;
		private String groupId;
		private Integer lockVersion;
		private boolean printOnInvoice;
		private boolean printOnOrder;
		private String ratingCode;
		private String closingCode;
		
		/**
		 * The id usually comes from generateID on the enclosing Potential, though nothing here
		 * enforces that.
		 */
		public PotentialItem(int newId) {
			
			this.id = newId;
			
		}

		public int getId() {
			return id;
		}

		public boolean isUpdate() {
			return isUpdate;
		}

		public void setUpdate(boolean isUpdate) {
			this.isUpdate = isUpdate;
		}

		public boolean isNew() {
			return isNew;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public String getClosingDate() {
			return closingDate;
		}

		public void setClosingDate(String newClosingDate) {
			this.closingDate = newClosingDate;
		}
		
		public String getNumber() {
			return number;
		}

		public void setNumber(String newNumber) {
			this.number = newNumber;
		}

		public String getCreationDate() {
			return creationDate;
		}

		public void setCreationDate(String newCreationDate) {
			this.creationDate = newCreationDate;
		}

		public String getMaturityDate() {
			return maturityDate;
		}

		public void setMaturityDate(String newMaturityDate) {
			this.maturityDate = newMaturityDate;
		}

		public String getMaturityMilage() {
			return maturityMilage;
		}

		public void setMaturityMilage(String newMaturityMilage) {
			this.maturityMilage = newMaturityMilage;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String newDescription) {
			this.description = newDescription;
		}

		public String getRemark() {
			return remark;
		}

		public void setRemark(String newRemark) {
			this.remark = newRemark;
		}

		public String getRating() {
			return rating;
		}

		public void setRating(String newRating) {
			this.rating = newRating;
		}

		public String getEstimateAmount() {
			return estimateAmount;
		}

		public void setEstimateAmount(String newEstimateAmount) {
			this.estimateAmount = newEstimateAmount;
		}

		public String getAcceptor() {
			return acceptor;
		}

		public void setAcceptor(String newAcceptor) {
			this.acceptor = newAcceptor;
		}

		public String getGroupId() {
			return groupId;
		}

		public void setGroupId(String newGroupId) {
			this.groupId = newGroupId;
		}

		public Integer getLockVersion() {
			return lockVersion;
		}

		public void setLockVersion(Integer newLockVersion) {
			this.lockVersion = newLockVersion;
		}

		public boolean getPrintOnInvoice() {
			return printOnInvoice;
		}

		public void setPrintOnInvoice(boolean newPrintOnInvoice) {
			this.printOnInvoice = newPrintOnInvoice;
		}

		public boolean getPrintOnOrder() {
			return printOnOrder;
		}

		public void setPrintOnOrder(boolean newPrintOnOrder) {
			this.printOnOrder = newPrintOnOrder;
		}

		public String getRatingCode() {
			return ratingCode;
		}

		public void setRatingCode(String ratingCode) {
			this.ratingCode = ratingCode;
		}

		public String getClosingCode() {
			return closingCode;
		}

		public void setClosingCode(String newClosingCode) {
			this.closingCode = newClosingCode;
		}
		
		/**
		 * An item counts as closed as soon as closingCode is non-empty, whether or not a closing
		 * date is set.
		 */
		public boolean isClosed() {
			return (closingCode != null && !closingCode.isEmpty());
		}
		
		/**
		 * Writes only non-empty fields, but always writes the two print flags. id, isNew and
		 * isUpdate are never sent. Each date string is turned into a Calendar and then a
		 * timestamp, and a date that yields no Calendar is left out.
		 */
		public JSONObject getJson() {
			JSONObject json = new JSONObject();
		
			try {
				
				if (number != null && !number.isEmpty()) {
					json.put("number", number);
				}
				
				Calendar calendarCreate = null;
				if (creationDate != null && !creationDate.isEmpty()) {
					calendarCreate = DateTimeHelperNew.getCalendarFromString(creationDate);
				}
				
				if (calendarCreate != null) {
					json.put("creationDate", DateTimeHelperNew.getTimeStamp(calendarCreate));
				}
				
				
				Calendar calendarMature = null;
				if (maturityDate != null && !maturityDate.isEmpty()) {
					calendarMature = DateTimeHelperNew.getCalendarFromString(maturityDate);
				}
				
				if (calendarMature != null) {
					json.put("maturityDate", DateTimeHelperNew.getTimeStamp(calendarMature));
				}
				
				if (maturityMilage != null && !maturityMilage.isEmpty()) {
					// Every comma becomes a dot, so "12,5" is sent as "12.5".
					json.put("maturityKilometer", maturityMilage.replaceAll(",", "."));
				}
				
				if (description != null && !description.isEmpty()) {
					json.put("description", description);
				}
				
				if (remark != null && !remark.isEmpty()) {
					json.put("remark", remark);
				}
				
				if (rating != null && !rating.isEmpty()) {
					json.put("rating", rating);
				}
				
				if (estimateAmount != null && !estimateAmount.isEmpty()) {
					json.put("estimateAmount", estimateAmount);
				}
				
				if (acceptor != null && !acceptor.isEmpty()) {
					json.put("acceptor", acceptor);
				}
				
				if (groupId != null && !groupId.isEmpty()) {
					json.put("groupId", groupId);
				}
				
				if (lockVersion != null) {
					json.put("lockVersion", lockVersion);
				}
				
				json.put("printOnInvoice", printOnInvoice);
				
				json.put("printOnOrder", printOnOrder);
				
				if (ratingCode != null && !ratingCode.isEmpty()) {
					json.put("ratingCode", ratingCode);
				}
				
				// The closing date is sent only together with a closing code.
				if (closingCode != null && !closingCode.isEmpty()) {
					
					json.put("closingCode", closingCode);
					
					Calendar calendarClose = null;
					if (closingDate != null && !closingDate.isEmpty()) {
						calendarClose = DateTimeHelperNew.getCalendarFromString(closingDate);
					}
					
					if (calendarClose != null) {
						json.put("closingDate", DateTimeHelperNew.getTimeStamp(calendarClose));
					}
				}
				
			} catch (Exception e) {
				// Any exception, including one from date parsing, stops filling at that point; the
				// keys written before it stay in the returned object.
				e.printStackTrace();
			}
			
			return json;
		}
	}
	
	
	/**
	 * A selectable close action made of a code and a display text. The id is never read from JSON
	 * and stays 0 unless it is set.
	 */
	public class PotentialCloseAction implements java.io.Serializable {

		private static final long serialVersionUID = -3438182665156691894L;
		
		private int id;
		private String code;
		private String text;
		
		/**
		 * Starts with blank strings, whereas the JSON constructor leaves any missing key's field
		 * null.
		 */
		public PotentialCloseAction() {
			this.code = "";
			this.text = "";
		}
		
		public PotentialCloseAction(JSONObject json) {
			jsonRead(json);
		}
		

		public int getId() {
			return id;
		}

		public void setId(int newId) {
			this.id = newId;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String newCode) {
			this.code = newCode;
		}

		public String getText() {
			return text;
		}

		public void setText(String newText) {
			this.text = newText;
		}
		
		/**
		 * Only keys present in the JSON are applied; absent ones leave the field unchanged.
		 */
		private void jsonRead(JSONObject json) {
			
			if (json.has("code")) {
				this.code = json.optString("code");
			}
			
			if (json.has("text")) {
				this.text = json.optString("text");
			}
		}
		
		@Override
		public String toString() {
			// Falls back to the code when the text is null or empty. Text "" with code "E" shows
			// "E".
			return (text != null && !text.isEmpty()) ? text : code;
		}
	}
	
	
	/**
	 * A potential group with the same code/text shape, JSON reading and toString fallback as
	 * PotentialCloseAction. Its code is what PotentialItem.groupId refers to when an item is
	 * written out.
	 */
	public class PotentialGroup implements java.io.Serializable {

		private static final long serialVersionUID = 7089211939394467279L;
		
		private int id;
		private String code;
		private String text;
		
		public PotentialGroup() {
			this.code = "";
			this.text = "";
		}
		
		public PotentialGroup(JSONObject json) {
			jsonRead(json);
		}
		

		public int getId() {
			return id;
		}

		public void setId(int newId) {
			this.id = newId;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String newCode) {
			this.code = newCode;
		}

		public String getText() {
			return text;
		}

		public void setText(String newText) {
			this.text = newText;
		}
		
		private void jsonRead(JSONObject json) {
			
			if (json.has("code")) {
				this.code = json.optString("code");
			}
			
			if (json.has("text")) {
				this.text = json.optString("text");
			}
		}
		
		@Override
		public String toString() {
			return (text != null && !text.isEmpty()) ? text : code;
		}
	}
}
