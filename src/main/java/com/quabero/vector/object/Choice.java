/*
 * Serializable holder filled through setters. toString returns the description, so adapters and
 * spinners over choices show that text.
 */
package com.quabero.vector.object;

/**
 * One choice of a checklist answer of type 5.
 */
public class Choice implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int sortNumber;
	private String description;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	/**
	 * Returns null when no description was set.
	 */
	@Override
	public String toString() {
		return description;
	}
}
