package com.quabero.vector.object;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of a checklist item. Types: 1 text, 2 number, 3 number with min and max, 4 boolean,
 * 5 choice. The value is kept as text ("1"/"0" for booleans, the choice id for choices).
 */
public class Answer implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int sortNumber;
	private int type;
	private String description;
	private int min;
	private int max;
	private int mandatory;
	private String value;
	private List<Choice> choices = new ArrayList<Choice>();

	public int getId() {
		return id;
	}

	public void setId(int newId) {
		this.id = newId;
	}

	public int getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(int newSortNumber) {
		this.sortNumber = newSortNumber;
	}

	public int getType() {
		return type;
	}

	public void setType(int newType) {
		this.type = newType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int newMin) {
		this.min = newMin;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int newMax) {
		this.max = newMax;
	}

	public int getMandatory() {
		return mandatory;
	}

	public void setMandatory(int newMandatory) {
		this.mandatory = newMandatory;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		this.value = newValue;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public void setChoices(List<Choice> newChoices) {
		this.choices = newChoices;
	}

	/**
	 * Writes id and value, the keys the filled checklists are read back with.
	 */
	public JSONObject getJsonObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("value", value == null ? "" : value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
