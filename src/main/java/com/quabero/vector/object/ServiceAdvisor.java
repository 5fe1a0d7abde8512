package com.quabero.vector.object;

import org.json.JSONObject;

/**
 * A service advisor of the dealer system, as listed at login.
 */
public class ServiceAdvisor extends CodeText {

	private static final long serialVersionUID = 1L;

	public ServiceAdvisor() {
	}

	public ServiceAdvisor(String newCode, String newText) {
		super(newCode, newText);
	}

	public ServiceAdvisor(JSONObject json) {
		super(json);
	}
}
