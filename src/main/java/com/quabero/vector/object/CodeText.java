package com.quabero.vector.object;

import org.json.JSONObject;

/**
 * A setting of the dealer system listed at login (service advisor, make, damage class, print
 * action): kept in the settings database and shown in spinners and choosers by its text.
 */
public abstract class CodeText implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String code;
	private String text;

	protected CodeText() {
	}

	protected CodeText(String newCode, String newText) {
		this.code = newCode;
		this.text = newText;
	}

	/**
	 * Reads "code" and "text"; a missing key leaves the field null.
	 */
	protected CodeText(JSONObject json) {
		if (json != null) {
			this.code = json.has("code") ? json.optString("code") : null;
			this.text = json.has("text") ? json.optString("text") : null;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int newId) {
		this.id = newId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String newCode) {
		this.code = newCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String newText) {
		this.text = newText;
	}

	@Override
	public String toString() {
		return text;
	}
}
