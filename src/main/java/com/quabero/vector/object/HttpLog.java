package com.quabero.vector.object;

import com.quabero.vector.util.DateTimeHelperNew;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * One logged call to the server: operation, header parameters, start and stop time, answer size
 * and error. Entries not yet sent travel with the next order update.
 */
public class HttpLog implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Entries older than this are no longer sent with an order update.
	 */
	public static final long EXPIRY_MS = 7L * 24 * 60 * 60 * 1000;

	private int id;
	private boolean send;
	private String operation;
	private String parameters;
	private long start;
	private long stop;
	private int size;
	private String errorMessage;

	public int getId() {
		return id;
	}

	public void setId(int newId) {
		this.id = newId;
	}

	public boolean isSend() {
		return send;
	}

	public void setSend(boolean newSend) {
		this.send = newSend;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String newOperation) {
		this.operation = newOperation;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String newParameters) {
		this.parameters = newParameters;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long newStart) {
		this.start = newStart;
	}

	public long getStop() {
		return stop;
	}

	public void setStop(long newStop) {
		this.stop = newStop;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int newSize) {
		this.size = newSize;
	}

	/**
	 * The size is the answer's length in bytes; null counts as 0.
	 */
	public void setSize(String text) {
		this.size = text == null ? 0 : text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String newErrorMessage) {
		this.errorMessage = newErrorMessage;
	}

	public void start() {
		this.start = System.currentTimeMillis();
	}

	public void stop() {
		this.stop = System.currentTimeMillis();
	}

	/**
	 * Milliseconds between start and stop, 0 while the call has not stopped.
	 */
	public long getDuration() {
		return stop > 0 ? stop - start : 0;
	}

	private Calendar startCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);
		return calendar;
	}

	public String getDate() {
		return DateTimeHelperNew.getDateTime(startCalendar());
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - start > EXPIRY_MS;
	}

	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("operation", operation);
			json.put("parameters", parameters);
			json.put("start", DateTimeHelperNew.getTimeStamp(startCalendar()));
			json.put("duration", getDuration());
			json.put("size", size);
			if (errorMessage != null && !errorMessage.isEmpty()) {
				json.put("errorMessage", errorMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
