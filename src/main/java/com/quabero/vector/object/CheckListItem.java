/*
 * Models one checklist entry with an action code, answers and updated/filled flags, and serializes
 * it to JSON only when it is marked updated. setAction turns 0 into ACTION_NO_ACTION. getJsonObj
 * writes the id, the action and the answers, putting a single Answer in as an object and several
 * in as an array.
 */
package com.quabero.vector.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListItem implements Serializable {
	private static final long serialVersionUID = 267168091877473708L;
	
	/**
	 * Codes stored in action and sent as the "action" JSON value.
	 */
	public static final int ACTION_OK = 1;
	public static final int ACTION_INTERVENTION = 2;
	public static final int ACTION_SERVICE_LEAD = 3;
	public static final int ACTION_FORGET = 4;
	public static final int ACTION_NO_ACTION = 5;
	
	private int id;
	private int sortNumber;
	/**
	 * Stays 0 until setAction is called, and setAction itself never stores 0.
	 */
	private int action;
	private String description;
	private List<Answer> answers = new ArrayList<Answer>();
	private boolean updated = false;
	private boolean filled = false;
	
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
	
	public void setAction(int action) {
		// For example, setAction(0) stores 5 and setAction(2) stores 2. Any other value is stored
		// as is.
		this.action = (action == 0 ? ACTION_NO_ACTION : action);
	}
	
	public int getAction() {
		return this.action;
	}
	
	// Flags a changed item; only updated items are written by getJsonObj().
	public boolean getUpdated() {
		return this.updated;
	}
	
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	public boolean getFilled() {
		return this.filled;
	}
	
	public void setFilled(boolean filled) {
		this.filled = filled;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setAnswers(List<Answer> answers) {
		this.answers = answers;
	}
	
	public List<Answer> getAnswers() {
		return this.answers;
	}

	/**
	 * Returns an empty {} when the item is not updated.
	 */
	public JSONObject getJsonObj() {
		JSONObject json = new JSONObject();

        try {
        	if (getUpdated())
	        {
	        	json.put("id", id);
	        	json.put("action", action);

	        	// A null or empty list adds no "answers" key, and one answer goes in as an object,
	        	// not an array.
	        	if (answers != null) {
	        		if (answers.size() == 1) {
	        			Answer answer = getAnswers().get(0);
	        			json.put("answers",  answer.getJsonObj());
	        		} else if (answers.size() > 1) {
	        			JSONArray jsonAnswerArray = new JSONArray();
	        			for (int i=0;i<answers.size();i++) {
	        				Answer answer = getAnswers().get(i);
	        				jsonAnswerArray.put(i, answer.getJsonObj());
	        			}

	        			json.put("answers", jsonAnswerArray);
	        		}
	        	}
	        }
        } catch (JSONException e) {
			// The exception is printed and the partly filled object is returned.
			e.printStackTrace();
		}

        return json;
	}

	@Override
	public String toString() {
		// Zero sort and null description are skipped. For example, id 3, sort 2 and description
		// "Oil" give "3 2 Oil ".
		return id + " " +
			(sortNumber != 0 ? sortNumber + " " : "") +
			(description != null ? description + " " : "");
	}
}
