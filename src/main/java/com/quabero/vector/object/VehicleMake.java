package com.quabero.vector.object;

import org.json.JSONObject;

/**
 * A vehicle make of the dealer system, as listed at login.
 */
public class VehicleMake extends CodeText {

	private static final long serialVersionUID = 1L;

	public VehicleMake() {
	}

	public VehicleMake(String newCode, String newText) {
		super(newCode, newText);
	}

	public VehicleMake(JSONObject json) {
		super(json);
	}
}
