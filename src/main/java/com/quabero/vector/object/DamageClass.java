package com.quabero.vector.object;

import org.json.JSONObject;

/**
 * A damage class a photo can be given, as listed at login.
 */
public class DamageClass extends CodeText {

	private static final long serialVersionUID = 1L;

	public DamageClass() {
	}

	public DamageClass(String newCode, String newText) {
		super(newCode, newText);
	}

	public DamageClass(JSONObject json) {
		super(json);
	}
}
