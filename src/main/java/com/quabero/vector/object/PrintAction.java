package com.quabero.vector.object;

import org.json.JSONObject;

/**
 * A print action the order can be sent with, as listed at login.
 */
public class PrintAction extends CodeText {

	private static final long serialVersionUID = 1L;

	public PrintAction() {
	}

	public PrintAction(String newCode, String newText) {
		super(newCode, newText);
	}

	public PrintAction(JSONObject json) {
		super(json);
	}
}
