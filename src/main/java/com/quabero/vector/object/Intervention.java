/*
 * Holds one intervention and resolves its cost, new cost and description, falling back to a linked
 * generic item position, potential item or check-list item when its own value is empty. setCostNew
 * also writes the value into the linked potential item's estimate, and the new-cost getters read
 * that estimate before the local field. Non-empty cost strings are parsed by NumberHelper and
 * reformatted as prices on every read. getJsonObj builds the outgoing JSON from these resolved
 * values, preferring the new cost over the original one.
 */
package com.quabero.vector.object;

import com.quabero.vector.util.NumberHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Intervention implements java.io.Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String warrantyFlag;
	private String description;
	private String type;
	private String typeCode;
	private String cost;
	private String costNew;
	private boolean flagNew;
	private boolean flagUpdated;
	private Generic.GenericItemPosition genericItemPosition;
	private Potential.PotentialItem potentialItem;
	private CheckListItem checkListItem;
	
	public Intervention() {
	}
	
	public void setId(int newId) {
		this.id = newId;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setWarrantyFlag(String newWarrantyFlag) {
		this.warrantyFlag = newWarrantyFlag;
	}
	
	public String getWarrantyFlag() {
		return this.warrantyFlag;
	}
	
	
	public void setDescription(String newDescription) {
		this.description = newDescription;
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setType(String newType) {
		this.type = newType;
	}
	
	public String getTypeCode() {
		return this.typeCode;
	}
	
	public void setTypeCode(String newTypeCode) {
		this.typeCode = newTypeCode;
	}
	
	
	public void setCost(String newCost) {
		this.cost = newCost;
	}
	
	public String getCost() {
		
		// Only a non-empty cost is parsed and reformatted as a price; null or empty is returned
		// unchanged.
		if (cost != null && !cost.isEmpty()) {
			return NumberHelper.parsePrice(getCostDouble());
		}
		
		return this.cost;
	}
	
	public double getCostDouble() {
		return NumberHelper.parse(this.cost);
	}
	
	
	public void setCostNew(String newCostNew) {
		this.costNew = newCostNew;
		
		// setPotentialItem does not copy costNew into an item attached later, so only items
		// already linked at this call receive the estimate.
		if (potentialItem != null) {
			potentialItem.setEstimateAmount(newCostNew);
		}
	}
	
	public String getCostNew() {
		
		// Both branches format getCostNewDouble, which reads the potential item's estimate first.
		// With costNew "10" and an estimate of "12", the result is the price form of 12.
		if (costNew != null && !costNew.isEmpty()) {
			return NumberHelper.parsePrice(getCostNewDouble());
			
		} else if (potentialItem != null && potentialItem.getEstimateAmount() != null && !potentialItem.getEstimateAmount().isEmpty()) {
			return NumberHelper.parsePrice(getCostNewDouble());
			
		}
		
		return this.costNew;
	}
	
	public double getCostNewDouble() {
		
		if (potentialItem != null && potentialItem.getEstimateAmount() != null && !potentialItem.getEstimateAmount().isEmpty()) {
			
			return NumberHelper.parse(potentialItem.getEstimateAmount());
		}
		
		return NumberHelper.parse(this.costNew);
	}
	
	
	public String getDescription() {
		
		// Only the stored field becomes ""; a fallback text is returned but never cached, so it is
		// looked up again on each call. The sources are tried in order (generic intervention text,
		// potential description, check-list description), and the first non-empty one wins. If
		// none applies, "" is returned.
		if (description == null || description.isEmpty()) {
			description = "";
			
			if (genericItemPosition != null && genericItemPosition.getInterventionText() != null && !genericItemPosition.getInterventionText().isEmpty()) {
				return genericItemPosition.getInterventionText();
				
			} else if (potentialItem != null && potentialItem.getDescription() != null && !potentialItem.getDescription().isEmpty()) {
				return potentialItem.getDescription();
				
			} else if (checkListItem != null && checkListItem.getDescription() != null && !checkListItem.getDescription().isEmpty()) {
				return checkListItem.getDescription();
				
			}
		}
			
		return this.description;
	}
	
	
	public void setFlagNew(Boolean newFlagNew) {
		this.flagNew = newFlagNew;
	}
	
	/**
	 * Only exactly 1 sets the flag; 2 or -1 clear it.
	 */
	public void setFlagNew(int newFlagNew) {
		this.flagNew = (newFlagNew == 1);
	}
	
	public Boolean isNew() {
		return this.flagNew;
	}
	
	/**
	 * Gives the flag as 1 or 0 for integer-based storage, the reverse of setFlagNew(int).
	 */
	public Integer valNew() {
		return (this.flagNew) ? 1 : 0;
	}
	
	
	public void setFlagUpdated(Boolean newFlagUpdated) {
		this.flagUpdated = newFlagUpdated;
	}
	
	public void setFlagUpdated(int newFlagUpdated) {
		this.flagUpdated = (newFlagUpdated == 1);
	}
	
	public Boolean isUpdated() {
		return this.flagUpdated;
	}
	
	public Integer valUpdated() {
		return (this.flagUpdated) ? 1 : 0;
	}
	
	
	public Generic.GenericItemPosition getGenericItemPosition() {
		return genericItemPosition;
	}

	public void setGenericItemPosition(Generic.GenericItemPosition newGenericItemPosition) {
		genericItemPosition = newGenericItemPosition;
	}
	
	
	public Potential.PotentialItem getPotentialItem() {
		return potentialItem;
	}

	public void setPotentialItem(Potential.PotentialItem newPotentialItem) {
		potentialItem = newPotentialItem;
	}

	
	public CheckListItem getCheckListItem() {
		return checkListItem;
	}

	public void setCheckListItem(CheckListItem newCheckListItem) {
		checkListItem = newCheckListItem;
	}

	
	@Override
	public String toString() {
		// With id 3, type "Oil" and description "Change" this gives "03: Oil - Change". %02d pads
		// only to two digits, so 123 stays "123". An empty type drops the " - " separator.
		return String.format("%02d", getId()) + ": " + ((type != null && !type.isEmpty()) ? type + " - " : "") + getDescription();
	}
	
	
	public JSONObject getJsonObj() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("description", getDescription());
			json.put("id", getId());
			// The "type" key carries the type code, not the type text.
			json.put("type", getTypeCode());
			
			// Same test as getCostNew's two formatting branches. costEstimate holds the new cost
			// if either source has one, otherwise the original cost, and is left out when both are
			// empty.
			if ((costNew != null && !costNew.isEmpty()) || (potentialItem != null && potentialItem.getEstimateAmount() != null && !potentialItem.getEstimateAmount().isEmpty())) {
				json.put("costEstimate", getCostNew());
				
			} else if (cost != null && !cost.isEmpty()) {
				json.put("costEstimate", getCost());
				
			}
			
		} catch (JSONException e) {
			// A failed put is logged, and the partly filled object is still returned.
			e.printStackTrace();
		}
		
		return json;
	}
}
