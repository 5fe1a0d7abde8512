/*
 * Holds one checklist, meaning its identifying and descriptive fields plus its CheckListItem
 * entries, and builds the JSON that carries only the entries whose updated flag is set. getJsonObj
 * always writes the id and then asks each item whether it was updated before adding that item's
 * own JSON under "items". hasUpdatedItem uses the same flag test. Equality and hashing depend on
 * the id alone.
 */
package com.quabero.vector.object;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckList implements Serializable {
	private static final long serialVersionUID = -3904727406197108077L;
	
	private int id;
	private int sortNumber;
	private String make;
	private String model;
	private String makeCode;
	private String modelDescription;
	private String description;
	/**
	 * Starts empty. setCheckListItems can replace it with any list, including null, which
	 * getJsonObj checks for before use.
	 */
	private ArrayList<CheckListItem> checkListItems = new ArrayList<CheckListItem>();
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setSortNumber(int sortNumber) {
		this.sortNumber = sortNumber;
	}
	
	public int getSortNumber() {
		return this.sortNumber;
	}
	
	public void setMake(String make) {
		this.make = make;
	}
	
	public String getMake() {
		return this.make;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public String getModel() {
		return this.model;
	}
	
	public void setMakeCode(String makeCode) {
		this.makeCode = makeCode;
	}
	
	public String getMakeCode() {
		return this.makeCode;
	}
	
	public void setModelDescription(String modelDescription) {
		this.modelDescription = modelDescription;
	}
	
	public String getModelDescription() {
		return this.modelDescription;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void addCheckListItem(CheckListItem checkListItem) {
		this.checkListItems.add(checkListItem);
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setCheckListItems(ArrayList<CheckListItem> checkListItems) {
		this.checkListItems = checkListItems;
	}
	
	public ArrayList<CheckListItem> getCheckListItems() {
		return this.checkListItems;
	}

	@Override
	public String toString() {
		// Zero sortNumber and null make, model or modelDescription are skipped, and makeCode and
		// description never appear. For example, id 7, sort 0 and make "X" give "7 X ", with a
		// trailing space.
		return id + " " +
			(sortNumber != 0 ? sortNumber + " " : "") +
			(make != null ? make + " " : "") +
			(model != null ? model + " " : "") +
			(modelDescription != null ? modelDescription + " " : "");
	}

	/**
	 * If no item is updated, "items" is absent and the result is just the id, e.g. {"id":7}.
	 */
	public JSONObject getJsonObj() {
		JSONObject json = new JSONObject();

        try {
        	json.put("id", id);

        	if (checkListItems != null) {
        		// Exactly one item goes in as a bare object rather than a one-element array, so
        		// readers of "items" must accept both shapes.
        		if (checkListItems.size() == 1) {
        			CheckListItem checkListItem = getCheckListItems().get(0);
        			if (checkListItem.getUpdated()) {
        				JSONObject jsonCheckListItem = checkListItem.getJsonObj();
        				json.put("items", jsonCheckListItem);
        			}
        		} else if (checkListItems.size() > 1) {
        			JSONArray jsonCheckListItems = new JSONArray();

        			// i counts only updated items, so the array has no gaps. With items [updated,
        			// not updated, updated] the array holds indices 0 and 1. With two or more
        			// items of which one is updated, the result is still a one-element array.
        			int i=0;
        			for (CheckListItem checkListItem: checkListItems) {
        				if (checkListItem.getUpdated()) {
	        				jsonCheckListItems.put(i++, checkListItem.getJsonObj());
	        				// Putting the same array again on each match changes nothing, but it
	        				// means the key appears only once at least one item is updated.
	        				json.put("items", jsonCheckListItems);
        				}
        			}
        		}
        	}
        } catch (JSONException e) {
			// The exception is printed and the object built so far is returned.
			e.printStackTrace();
		}

        return json;
	}

	/**
	 * Returns on the first updated item. An empty list gives false.
	 */
	public boolean hasUpdatedItem() {
		for (CheckListItem item:getCheckListItems()) {
			if (item.getUpdated()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
    public boolean equals(Object o) {
        // Two checklists with the same id are equal whatever their other fields, which agrees with
        // hashCode returning that id.
        return o == this || (o instanceof CheckList && ((CheckList) o).id == (this.id));
    }

	@Override
    public int hashCode() {
        return id;
    }
}
