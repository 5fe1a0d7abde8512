/*
 * Reports a throwable by building one text report and sending it to a local file, an HTTP POST, or
 * both. The report holds a login summary, the throwable's message and stack trace, and any extra
 * text. The login summary comes from the header parameters of the soft-referenced MainActivity, so
 * setActivity must have been called for it to be filled in. When installed as the default handler,
 * it reports a crash first and then always passes the crash on to the handler that was the default
 * when it was built. activate installs it only once, and report file names take the app version
 * last cached by HeaderHelper.
 */
package com.quabero.vector.util;

import com.quabero.vector.MainActivity;
import com.quabero.vector.object.HeaderParam;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * When the handler is built by activate, this is the handler that was installed before it, so
     * crashes reach the previous handler instead of looping back here.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    private String localPath = null;
    /**
     * Taken from the system property of this name when it is set. The no-arg constructor leaves
     * localPath null, so upload and activate only post to this address and never write a file.
     */
    private String url = System.getProperty("com.quabero.vector.reportUrl", "http://reports.example/maa/stacktraces/server.php");

    /**
     * Shared by every instance. It is a soft reference, so the handler does not keep the activity
     * alive, and it stays null until setActivity is called, which leaves the login summary empty.
     */
    private static SoftReference<MainActivity> activity;

    public CustomExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * if any of the parameters is null, the respective functionality will not be used
     */
    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            uploadException(null, e);
        } finally {
            // Runs in finally, so the crash is still passed on even if building or sending the
            // report throws.
            defaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Either argument may be null: a null e gives an empty stack section and the message "null",
     * and a null text adds nothing. The file name is the time as yyyyMMdd_HHmmss, an underscore,
     * the cached version and ".stacktrace". If getAppVersion has never run, the version part reads
     * "null".
     */
    public void uploadException(String text, Throwable e) {
        final Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String timestamp = sdf.format(now);

        String stacktrace = "";

        if (e != null) {

            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            stacktrace = result.toString();
            printWriter.close();
        }
        final String version = HeaderHelper.getLastAppVersion();

        final String filename = timestamp + "_" + version + ".stacktrace";
        final String loginInformation = buildLoginInformation();

        stacktrace = "Login Information: " + loginInformation + "\n" + "Message: "
                + (e != null ? e.getMessage() : null) + "\n"
                + "Stack:\n" + stacktrace;

        // The extra text goes after the stack trace, on its own line.
        if (text != null) {
            stacktrace += ("\n" + text);
        }
        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            sendToServer(stacktrace, filename);
        }

    }

    /**
     * Goes through the no-arg constructor, so it posts to url and writes no file.
     */
    public static void upload(String text, Throwable e) {
        new CustomExceptionHandler().uploadException(text, e);
    }

    /**
     * Returns an empty string unless setActivity was called, the activity has not been collected
     * and a HeaderParam is returned. If the dms value fails to decrypt, only the
     * dataGroup/companyId field is left out, and the rest of the bracketed list is still built.
     */
    private String buildLoginInformation() {
        String loginInfo = "";
        if (activity != null) {
            final MainActivity context = activity.get();

            if (context != null) {
                HeaderHelper headerHelper = new HeaderHelper(context);
                headerHelper.setParams();
                final HeaderParam param = headerHelper.getHeaderParam();

                if (param != null) {

                    StringBuilder sb = new StringBuilder();
                    sb.append("[version=").append(param.getVersion());
                    sb.append(", language=").append(param.getLanguage());
                    sb.append(", ipAddress=").append(param.getIpAddress());
                    sb.append(", port=").append(param.getPort());
                    sb.append(", dms=").append(param.getDms());
                    try {
                        TrippleDes des = new TrippleDes();
                        sb.append(", dataGroup/companyId=").append(des.decrypt(param.getDms()));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    sb.append(", username=").append(param.getUsername());
                    sb.append(", screen=").append(param.getScreen());
                    sb.append(", androidID=").append(param.getAndroidID());
                    sb.append("]");

                    loginInfo = sb.toString();
                }
            }
        }

        return loginInfo;
    }

    private void writeToFile(String stacktrace, String filename) {
        // localPath is treated as a directory. Any write failure is printed, not thrown, so
        // uploadException still goes on to the upload step.
        try (BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename))) {
            bos.write(stacktrace);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts filename and stacktrace as a UTF-8 form and ignores the response. The connection
     * manager is shut down in finally whether or not the request succeeded, and only IOException
     * is caught here.
     */
    private void sendToServer(String stacktrace, String filename) {
        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("filename", filename));
        nvps.add(new BasicNameValuePair("stacktrace", stacktrace));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            httpclient.execute(httppost);
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    public static void setActivity(MainActivity activity) {
        CustomExceptionHandler.activity = new SoftReference<MainActivity>(activity);
    }

    /**
     * Installs a new handler only when the current default is not already one of these, so
     * repeated calls do not chain handlers that each report the same crash.
     */
    public static void activate() {
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler) {
            // do nothing
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
    }

}
