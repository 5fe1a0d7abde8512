/*
 * Gathers header values into one HeaderParam: the device ID, the app version, the upper-cased
 * language, and the stored screen, user, password, IP, port and dms settings. The HeaderParam
 * starts empty in the constructor and is filled only by setParams, so setParams must run before
 * getHeaderParam is read.
 */
package com.quabero.vector.util;

import android.content.Context;
import android.provider.Settings;

import com.quabero.vector.R;
import com.quabero.vector.object.HeaderParam;

public class HeaderHelper {
    private Context context;
    private SharedPref sp;

    private HeaderParam headerParam;

    /**
     * Null until getAppVersion first runs, and after that the value it last returned.
     * CustomExceptionHandler reads it through getLastAppVersion.
     */
    private static String lastAppVersion;

    public HeaderHelper(Context context) {
        this.context = context;
        this.sp = new SharedPref(context);
        this.headerParam = new HeaderParam();
    }

    public HeaderParam getHeaderParam() {
        return this.headerParam;
    }

    public void setParams() {
        this.headerParam.setAndroidID(getAndroID());
        this.headerParam.setVersion(getAppVersion(this.context));
        this.headerParam.setLanguage(getLanguage());
        this.headerParam.setScreen(sp.getParameter());

        this.headerParam.setUsername(sp.getUser());
        this.headerParam.setPassword(sp.getPassword());
        this.headerParam.setIpAddress(sp.getIP());
        this.headerParam.setPort(sp.getPort());
        this.headerParam.setDms(sp.getDMS());

    }

    /**
     * Returns an empty string if the secure-settings lookup throws.
     */
    public String getAndroID() {
        String androidID = "";

        try {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidID;
    }

    /**
     * Reads the package version name and then replaces it with the versionInfo string resource. If
     * a lookup throws, the value reached so far is kept, which is either empty or the version
     * name, and it is cached either way.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version = context.getString(R.string.versionInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastAppVersion = version;
        return version;
    }

    public String getLanguage() {
        return this.sp.getLanguage().toUpperCase();
    }

    public static String getLastAppVersion() {
        return lastAppVersion;
    }
}
