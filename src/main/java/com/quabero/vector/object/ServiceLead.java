/*
 * Holds a service lead with an id, a description and a filled flag. It links to up to three source
 * objects whose text can stand in for an empty description. toString shows the zero-padded id
 * followed by the resolved description.
 */
package com.quabero.vector.object;

public class ServiceLead implements java.io.Serializable {

	private static final long serialVersionUID = 6256467672279800478L;
	
	private int id;
	private String description;
	/**
	 * Only stored and returned here; nothing in this class sets it.
	 */
	private boolean isFilled;
	private Potential.PotentialItem potentialItem;
	private Generic.GenericItemPosition genericItemPosition;
	private CheckListItem checkListItem;
	
	public ServiceLead() {
		
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int newId) {
		this.id = newId;
	}
	
	public String getDescription() {
		
		// Only the first linked object that is non-null is consulted, in the order potential item,
		// generic position, check-list item. If that object's text is empty, the others are not
		// tried: a potential item with an empty description hides a generic position's text, and
		// "" is returned. The fallback is not cached.
		if (description == null || description.isEmpty()) {
			description = "";
			
			if (potentialItem != null) {
				if (potentialItem.getDescription() != null && !potentialItem.getDescription().isEmpty()) {
					return potentialItem.getDescription();
				}
				
			} else if (genericItemPosition != null) {
				// Uses the position's service-lead text, not its intervention text.
				if (genericItemPosition.getServiceLeadText() != null && !genericItemPosition.getServiceLeadText().isEmpty()) {
					return genericItemPosition.getServiceLeadText();
				}
				
			} else if (checkListItem != null) {
				if (checkListItem.getDescription() != null && !checkListItem.getDescription().isEmpty()) {
					return checkListItem.getDescription();
				}
				
			}
			
		}
		
		return description;
	}
	
	public void setDescription(String newDescription) {
		this.description = newDescription;
	}
	
	public boolean isFilled() {
		return isFilled;
	}
	
	public void setFilled(boolean newFilled) {
		this.isFilled = newFilled;
	}
	
	public Potential.PotentialItem getPotentialItem() {
		return potentialItem;
	}

	public void setPotentialItem(Potential.PotentialItem newPotentialItem) {
		potentialItem = newPotentialItem;
	}

	
	public Generic.GenericItemPosition getGenericItemPosition() {
		return genericItemPosition;
	}

	public void setGenericItemPosition(Generic.GenericItemPosition newGenericItemPosition) {
		genericItemPosition = newGenericItemPosition;
	}


	public CheckListItem getCheckListItem() {
		return checkListItem;
	}

	public void setCheckListItem(CheckListItem newCheckListItem) {
		checkListItem = newCheckListItem;
	}
	
	
	@Override
	public String toString() {
		
		// Id 7 with description "Brakes" gives "07: Brakes".
		return String.format("%02d", getId()) + ": " + getDescription();
	}
	
}
