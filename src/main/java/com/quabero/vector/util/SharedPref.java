/*
 * Persists the app's settings as key/value pairs in the application's default SharedPreferences
 * and reads them back with fixed defaults. Each setting has a setter that writes through an editor
 * with apply() and a getter that reads the same key with the same type. All instances share the
 * one backing store, so a value written through one SharedPref is seen by every other instance and
 * by any other code that uses the default preferences. There is no required call order: any getter
 * can be called before its setter and then returns the default.
 */
package com.quabero.vector.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPref {

    /**
     * The string values, not the constant names, are the keys stored on the device, so a constant
     * can be renamed freely, but editing its string value makes earlier saved data unreachable and
     * the getter falls back to its default.
     */
    private static final String KEY_USER_NAME_NAME = "user_name_name";
    private static final String KEY_SERVICE_ADVISOR_CODE = "service_advisor_code";
    private static final String KEY_SERVICE_ADVISOR_CHANGE = "service_advisor_change";
    private static final String KEY_GTC_DOCUMENT = "gtc_document";
    private static final String KEY_GTC_LINK = "gtc_link";
    private static final String KEY_GTC_TEXT = "gtc_text";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_SCREEN_ID = "screen_id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER = "user";
    private static final String KEY_PARAMETER = "parameter";
    private static final String KEY_PORT = "port";
    private static final String KEY_IP = "ip";
    private static final String KEY_DMS = "dms";
    private static final String KEY_GENERICS = "generics";
    private static final String KEY_POTENTIALS = "potentials";
    private static final String KEY_ITERVVENTION_BUTTOM_PAINT = "intervention_button_paint";
    private static final String KEY_ITERVVENTION_BUTTOM_BODY = "intervention_button_body";
    private static final String KEY_ITERVVENTION_BUTTOM_MECHANIC = "intervention_button_mechanic";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SERVICE_DATE_FORMAT = "service_date_format";
    private static final String KEY_INTERFACE_VERSION = "iterface_version";
    private static final String KEY_IMAGE_QUALITY = "image_guality";
    private static final String KEY_ORDER_NEW_VEHICLE = "order_new_vehicle";
    private static final String KEY_POTENTIAL_ESTIMATE_MANDATORY = "potential_estimate_mandatory";

    /**
     * Obtained once in the constructor and used by every accessor; instances hold no other state.
     */
    private SharedPreferences sp;

    /**
     * getDefaultSharedPreferences resolves the same preferences file for any context of the app,
     * so creating many SharedPref objects is cheap and they all read and write one store.
     */
    public SharedPref(Context mContext) {
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


    /**
     * Stored as a string, not a number, so the text is kept exactly as given and is only turned
     * into a double when read.
     */
    public void setInterfaceVersion(String value)
    {
        sp.edit().putString(KEY_INTERFACE_VERSION, value).apply();
    }

    /**
     * The stored text, or "1.0" when nothing has been saved yet, is passed through
     * NumberHelper.parse, so its parsing rules decide the returned double.
     */
    public double getInterfaceVersion()
    {
        return NumberHelper.parse(sp.getString(KEY_INTERFACE_VERSION, "1.0"));
    }

    /**
     * Each key must always be written and read with one type: getInt on a key saved as a string or
     * boolean throws ClassCastException.
     */
    public void setServiceDateFormat(int value)
    {
        sp.edit().putInt(KEY_SERVICE_DATE_FORMAT, value).apply();
    }

    /**
     * Returns 0 until a format code has been saved.
     */
    public int getServiceDateFormat()
    {
        return sp.getInt(KEY_SERVICE_DATE_FORMAT, 0);
    }

    public void setLanguage(String value)
    {
        sp.edit().putString(KEY_LANGUAGE, value).apply();
    }

    /**
     * Falls back to "en" when no language has been saved.
     */
    public String getLanguage()
    {
        return sp.getString(KEY_LANGUAGE, "en");
    }

    /**
     * The boolean settings below all default to false, so each switch is off on a fresh install
     * until its setter has run.
     */
    public void setInterventionButtonMechanic(boolean value)
    {
        sp.edit().putBoolean(KEY_ITERVVENTION_BUTTOM_MECHANIC, value).apply();
    }

    public boolean getInterventionButtonMechanic()
    {
        return sp.getBoolean(KEY_ITERVVENTION_BUTTOM_MECHANIC, false);
    }

    public void setInterventionButtonBody(boolean value)
    {
        sp.edit().putBoolean(KEY_ITERVVENTION_BUTTOM_BODY, value).apply();
    }

    public boolean getInterventionButtonBody()
    {
        return sp.getBoolean(KEY_ITERVVENTION_BUTTOM_BODY, false);
    }

    public void setInterventionButtonPaint(boolean value)
    {
        sp.edit().putBoolean(KEY_ITERVVENTION_BUTTOM_PAINT, value).apply();
    }

    public boolean getInterventionButtonPaint()
    {
        return sp.getBoolean(KEY_ITERVVENTION_BUTTOM_PAINT, false);
    }

    public void setPotentials(boolean value)
    {
        sp.edit().putBoolean(KEY_POTENTIALS, value).apply();
    }

    public boolean getPotentials()
    {
        return sp.getBoolean(KEY_POTENTIALS, false);
    }

    public void setGenerics(boolean value)
    {
        sp.edit().putBoolean(KEY_GENERICS, value).apply();
    }

    public boolean getGenerics()
    {
        return sp.getBoolean(KEY_GENERICS, false);
    }

    /**
     * The string getters below default to an empty string, so an unset value comes back as ""
     * rather than null; with the Android editor, storing null removes the key, which also yields
     * "".
     */
    public void setDMS(String value)
    {
        sp.edit().putString(KEY_DMS, value).apply();
    }

    public String getDMS()
    {
        return sp.getString(KEY_DMS, "");
    }

    public void setIP(String value)
    {
        sp.edit().putString(KEY_IP, value).apply();
    }

    public String getIP()
    {
        return sp.getString(KEY_IP, "");
    }

    /**
     * The port is kept as text, so callers must convert it to a number themselves before use.
     */
    public void setPort(String value)
    {
        sp.edit().putString(KEY_PORT, value).apply();
    }

    public String getPort()
    {
        return sp.getString(KEY_PORT, "");
    }

    public void setParameter(String value)
    {
        sp.edit().putString(KEY_PARAMETER, value).apply();
    }

    public String getParameter()
    {
        return sp.getString(KEY_PARAMETER, "");
    }

    public void setUser(String value)
    {
        sp.edit().putString(KEY_USER, value).apply();
    }

    public String getUser()
    {
        return sp.getString(KEY_USER, "");
    }

    public void setPassword(String value)
    {
        sp.edit().putString(KEY_PASSWORD, value).apply();
    }

    public String getPassword()
    {
        return sp.getString(KEY_PASSWORD, "");
    }

    public void setScreenId(String value)
    {
        sp.edit().putString(KEY_SCREEN_ID, value).apply();
    }

    public String getScreenId()
    {
        return sp.getString(KEY_SCREEN_ID, "");
    }

    public void setSignature(boolean value)
    {
        sp.edit().putBoolean(KEY_SIGNATURE, value).apply();
    }

    public boolean getSignature()
    {
        return sp.getBoolean(KEY_SIGNATURE, false);
    }

    public void setGtcText(String value)
    {
        sp.edit().putString(KEY_GTC_TEXT, value).apply();
    }

    public String getGtcText()
    {
        return sp.getString(KEY_GTC_TEXT, "");
    }

    public void setGtcLink(String value)
    {
        sp.edit().putString(KEY_GTC_LINK, value).apply();
    }

    public String getGtcLink()
    {
        return sp.getString(KEY_GTC_LINK, "");
    }

    public void setGtcDocument(boolean value)
    {
        sp.edit().putBoolean(KEY_GTC_DOCUMENT, value).apply();
    }

    public boolean getGtcDocument()
    {
        return sp.getBoolean(KEY_GTC_DOCUMENT, false);
    }

    public void setServiceAdvisorChange(boolean value)
    {
        sp.edit().putBoolean(KEY_SERVICE_ADVISOR_CHANGE, value).apply();
    }

    public boolean getServiceAdvisorChange()
    {
        return sp.getBoolean(KEY_SERVICE_ADVISOR_CHANGE, false);
    }

    public void setServiceAdvisorCode(String value)
    {
        sp.edit().putString(KEY_SERVICE_ADVISOR_CODE, value).apply();
    }

    public String getServiceAdvisorCode()
    {
        return sp.getString(KEY_SERVICE_ADVISOR_CODE, "");
    }

    public void setUserNameName(String value)
    {
        sp.edit().putString(KEY_USER_NAME_NAME, value).apply();
    }

    public String getUserNameName()
    {
        return sp.getString(KEY_USER_NAME_NAME, "");
    }

    /**
     * Image quality is an int defaulting to 0; nothing here limits its range.
     */
    public void setImageQuality(int value)
    {
        sp.edit().putInt(KEY_IMAGE_QUALITY, value).apply();
    }

    public int getImageQuality()
    {
        return sp.getInt(KEY_IMAGE_QUALITY, 0);
    }

    public void setOrderNewVehicle(boolean value)
    {
        sp.edit().putBoolean(KEY_ORDER_NEW_VEHICLE, value).apply();
    }

    public boolean getOrderNewVehicle()
    {
        return sp.getBoolean(KEY_ORDER_NEW_VEHICLE, false);
    }

    public void setPotentialEstimateMandatory(boolean value)
    {
        sp.edit().putBoolean(KEY_POTENTIAL_ESTIMATE_MANDATORY, value).apply();
    }

    public boolean getPotentialEstimateMandatory()
    {
        return sp.getBoolean(KEY_POTENTIAL_ESTIMATE_MANDATORY, false);
    }
}
