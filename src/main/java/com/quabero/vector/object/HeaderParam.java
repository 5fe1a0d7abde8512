/*
 * Holds the client and connection values that describe a request: device id, language, screen,
 * user name, password, address, port, dms and version. It also defines key names under which such
 * values are sent. The TAG_ constants are public static and not final, so an assignment anywhere
 * changes the key for every user.
 */
package com.quabero.vector.object;

public class HeaderParam {
	
	/**
	 * Tags match fields by name only, and no code here reads them, so pairing each tag with its
	 * field is left to the caller.
	 */
	public static String TAG_ANDROID_ID = "androidid";
    public static String TAG_LANGUAGE = "language";
    public static String TAG_SCREEN = "screenid";
    public static String TAG_PARAMETER = "parameter";
    public static String TAG_USERNAME = "username";
    public static String TAG_PASSWORD = "password";
    public static String TAG_IP_ADDRESS = "ip";
    public static String TAG_PORT = "port";
    public static String TAG_DMS = "dms";
	
	private String androidID;
	private String language;
	private String screen;
	private String username;
	private String password;
	private String ipAddress;
	/**
	 * Kept as a String and neither parsed nor range-checked here.
	 */
	private String port;
	private String dms;
	/**
	 * Has a getter and setter but no TAG_ key.
	 */
	private String version;
	
	
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getAndroidID() {
		return androidID;
	}
	public void setAndroidID(String androidID) {
		this.androidID = androidID;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getScreen() {
		return screen;
	}
	public void setScreen(String screen) {
		this.screen = screen;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getDms() {
		return dms;
	}
	public void setDms(String dms) {
		this.dms = dms;
	}
}
