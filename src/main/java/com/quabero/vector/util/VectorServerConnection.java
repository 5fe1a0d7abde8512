/*
 * Talks to the order service over HTTP and turns its JSON answers into app objects. Each request
 * method first builds the shared header pairs with headerParamSetUp and adds its own query pairs.
 * It then sends through makeRequest (GET) or sendJsonRequest (JSON POST); both leave the response
 * in the shared JSONParser and store the exchange as an HttpLog row. The caller reads
 * parser.getJSONObj(), checks a status field and maps the body with the private jsonTo… and get…
 * helpers. Failures are reported through the error field read by getError, with a null or false
 * result. login also copies the server's settings into SharedPref and replaces the settings tables
 * in SQLiteSettingsHelper.
 */
package com.quabero.vector.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.quabero.vector.R;
import com.quabero.vector.object.Answer;
import com.quabero.vector.object.CheckList;
import com.quabero.vector.object.CheckListItem;
import com.quabero.vector.object.Choice;
import com.quabero.vector.object.DamageClass;
import com.quabero.vector.object.Generic;
import com.quabero.vector.object.HeaderParam;
import com.quabero.vector.object.HttpLog;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Order;
import com.quabero.vector.object.Photo;
import com.quabero.vector.object.Potential;
import com.quabero.vector.object.PrintAction;
import com.quabero.vector.object.ServiceAdvisor;
import com.quabero.vector.object.VehicleMake;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VectorServerConnection {
    // urls on the server
    public static String ACTION_LOGIN = "login";
    public static String ACTION_SEARCH = "orderSearch";
    public static String ACTION_DETAIL = "orderDetails";
    public static String ACTION_SEND = "orderUpdate";
    public static String ACTION_IMAGE = "imageUpload";
    public static String ACTION_CHECKLIST = "checkLists";
    public static String ACTION_GENERICLIST = "genericItems";
    public static String ACTION_FILE_DOWNLOAD = "documentDownload";

    // http params
    private String error;
    /**
     * Query pairs for GET requests, passed as the parameter list to makeHttpRequest;
     * sendJsonRequest does not use them. No method here empties this list or httpParams, so pairs
     * added by one call are still present for the next call on the same instance.
     */
    private List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
    /**
     * Header pairs built by headerParamSetUp, plus per-call extras such as login's credentials and
     * the email pairs of sendDetails. They are sent with both GET and POST requests and written,
     * with any password masked, into each HttpLog row.
     */
    private List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
    /**
     * Shared by every request on this instance; each method reads the JSON object, raw text and
     * status code from it right after its own makeRequest or sendJsonRequest call.
     */
    private JSONParser parser = new JSONParser();
    /**
     * Address, port, credentials, language, screen, version and device values read once in the
     * constructor; every request uses them to build the URL and the header pairs.
     */
    private HeaderParam headerParam;
    private Context context;

    /**
     * HeaderHelper is filled by setParams before getHeaderParam is read, so the HeaderParam kept
     * here is taken only after that setup has run.
     */
    public VectorServerConnection(Context context) {
        HeaderHelper headerHelper = new HeaderHelper(context);
        headerHelper.setParams();
        headerParam = headerHelper.getHeaderParam();
        this.context = context;
    }

    /**
     * Holds the latest failure text, or a server message that came with a success: login,
     * sendDetails, sendImage and sendSignature copy a non-empty errorMessage even when they return
     * true. Only login sets it back to null, through the result of checkHostPort, so any other
     * value stays until login runs again.
     */
    public String getError() {
        return error;
    }

    /**
     * Returns the value of a http param as it may be logged, hiding passwords
     */
    private static String logValue(NameValuePair param) {
        // The name test ignores case, so both the Password pair from headerParamSetUp and the
        // lowercase password pair added by login are logged as three asterisks. Every other value
        // passes through unchanged.
        return "Password".equalsIgnoreCase(param.getName()) ? "***" : param.getValue();
    }

    /**
     * Returns http params as string for logging, hiding passwords
     */
    private String httpParamsForLog() {
        // Builds a separate list so the masked values never replace the real ones in httpParams,
        // which are still to be sent.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (NameValuePair param : httpParams) {
            params.add(new BasicNameValuePair(param.getName(), logValue(param)));
        }
        return params.toString();
    }

    /**
     * Initializes http params
     *
     * @param addUser Specifies whether add username and password to http params
     */
    private void headerParamSetUp(boolean addUser) {
        // Only login passes false, because it sends the typed credentials as its own pairs instead
        // of the stored ones.
        if (addUser) {
            try {
                // The stored username and password are base64-encoded before being sent. If
                // encoding throws, the localization error is recorded but setup continues and the
                // remaining pairs are still added. The caller's request then runs and its error
                // check afterwards returns the failure.
                httpParams.add(new BasicNameValuePair("Username", EncryptionHelper.base64Encode(headerParam.getUsername())));
                httpParams.add(new BasicNameValuePair("Password", EncryptionHelper.base64Encode(headerParam.getPassword())));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = context.getString(R.string.error_localization);
            }
        }
        httpParams.add(new BasicNameValuePair("DMS-Location", headerParam.getDms()));
        // Host carries the same address and port that makeRequest and sendJsonRequest put into the
        // request URL, joined by a colon.
        String host = headerParam.getIpAddress() + ":" + headerParam.getPort();
        httpParams.add(new BasicNameValuePair("Host", host));
        httpParams.add(new BasicNameValuePair("Language", headerParam.getLanguage()));
        httpParams.add(new BasicNameValuePair("Screen-Id", headerParam.getScreen()));
        httpParams.add(new BasicNameValuePair("App-Version", headerParam.getVersion()));
        httpParams.add(new BasicNameValuePair("Device-Id", headerParam.getAndroidID()));
        httpParams.add(new BasicNameValuePair("Content-Type", "application/json; charset=UTF-8"));
        httpParams.add(new BasicNameValuePair("ACCEPT", "application/json"));

        // Logged through httpParamsForLog so the password value is replaced by asterisks in
        // logcat.
        Log.d("Header Params", "" + httpParamsForLog());
    }

    /**
     * Sends login request to server and if user is successfully logged in saves obtained setting values to SharedPref
     * and obtained settings into database
     *
     * @param username
     * @param password
     * @return True if login was successfully or False on error while logging
     */
    public boolean login(String username, String password) {
        //Check connection
        error = checkHostPort(headerParam.getIpAddress(), headerParam.getPort());
        // checkHostPort first opens and closes a plain socket. A non-null message means the host
        // could not be reached and no HTTP request is made. When the host is reachable, this
        // assignment also resets error to null, which no other request method does.
        if (error != null) {
            return false;
        }
        // http params
        headerParamSetUp(false);
        // The typed username and password travel as extra pairs in httpParams, not in the query,
        // each base64-encoded. If encoding fails, the localization error is set, and the check
        // after makeRequest then returns false.
        try {
            httpParams.add(new BasicNameValuePair("username", EncryptionHelper.base64Encode(username)));
            httpParams.add(new BasicNameValuePair("password", EncryptionHelper.base64Encode(password)));
        } catch (Exception e) {
            e.printStackTrace();
            error = context.getString(R.string.error_localization);
        }
        // makeRequest sets error only when sending throws. Rejections by the server are detected
        // from the status field below.
        makeRequest(ACTION_LOGIN);
        if (error != null) {
            return false;
        }

        // When the parser produced no JSON object, login returns false and error stays null.
        JSONObject json = parser.getJSONObj();

        if (json == null)
            return false;

        try {
            // For login, status 0 means rejected and any other value means accepted, whereas
            // getDetail, sendDetails and sendImage require 1 for success. A missing status makes
            // getInt throw, which leads to the handler at the end. On rejection the server's
            // message is preferred over the generic login error.
            if (json.getInt("status") == 0) {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty())
                    error = errorMessage;
                else {
                    error = context.getString(R.string.error_login);
                }
                return false;
            } else {
                // Even on success a non-empty errorMessage is kept in error, so a caller that
                // shows getError after a true result displays the server's note.
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    error = errorMessage;
                }
                // Each value is copied only when its key is present, so a key the server leaves
                // out leaves that SharedPref value untouched by this call.
                SharedPref sp = new SharedPref(context);
                if (json.has("interfaceVersion")) {
                    sp.setInterfaceVersion(json.optString("interfaceVersion"));
                }
                // Settings
                if (json.has("settings")) {
                    // Nested values are read with opt getters, so a wrong type becomes 0, false or
                    // an empty string instead of raising JSONException.
                    JSONObject objSettings = json.optJSONObject("settings");
                    if (objSettings.has("serviceDateFormat")) {
                        sp.setServiceDateFormat(objSettings.optInt("serviceDateFormat"));
                    }
                    if (objSettings.has("imageResolution")) {
                        sp.setImageQuality(objSettings.optInt("imageResolution"));
                    }
                    if (objSettings.has("potentialEstimateMandatory")) {
                        sp.setPotentialEstimateMandatory(objSettings.optBoolean("potentialEstimateMandatory"));
                    }
                }
                // supportedFunctions holds feature switches. interventionButtons is a further
                // nested object whose mechanic, body and paint flags are stored separately.
                if (json.has("supportedFunctions")) {
                    JSONObject objSupport = json.optJSONObject("supportedFunctions");
                    if (objSupport.has("interventionButtons")) {
                        JSONObject objButtons = objSupport.optJSONObject("interventionButtons");
                        if (objButtons.has("mechanic")) {
                            sp.setInterventionButtonMechanic(objButtons.optBoolean("mechanic"));
                        }
                        if (objButtons.has("body")) {
                            sp.setInterventionButtonBody(objButtons.optBoolean("body"));
                        }
                        if (objButtons.has("paint")) {
                            sp.setInterventionButtonPaint(objButtons.optBoolean("paint"));
                        }
                    }
                    if (objSupport.has("potentials")) {
                        sp.setPotentials(objSupport.optBoolean("potentials"));
                    }
                    if (objSupport.has("genericItems")) {
                        sp.setGenerics(objSupport.optBoolean("genericItems"));
                    }
                    if (objSupport.has("digitalSigning")) {
                        sp.setSignature(objSupport.optBoolean("digitalSigning"));
                    }
                    if (objSupport.has("newOrderForNewVehicle")) {
                        sp.setOrderNewVehicle(objSupport.optBoolean("newOrderForNewVehicle"));
                    }
                    if (objSupport.has("serviceAdvisorChange")) {
                        sp.setServiceAdvisorChange(objSupport.optBoolean("serviceAdvisorChange"));
                    }
                }
                // The gtc, user name and service advisor values sit at the top level of the
                // response, outside settings and supportedFunctions.
                if (json.has("gtcText")) {
                    sp.setGtcText(json.optString("gtcText"));
                }
                if (json.has("gtcLink")) {
                    sp.setGtcLink(json.optString("gtcLink"));
                }
                if (json.has("gtcDocumentAvailable")) {
                    sp.setGtcDocument(json.optBoolean("gtcDocumentAvailable"));
                }
                if (json.has("userNameName")) {
                    sp.setUserNameName(json.optString("userNameName"));
                }
                if (json.has("serviceAdvisor")) {
                    sp.setServiceAdvisorCode(json.optString("serviceAdvisor"));
                }
                // Database - clear table data before insert
                SQLiteSettingsHelper sqlSetting = SQLiteSettingsHelper.getInstance(context);
                // All settings tables are emptied before the lists below are inserted. A list the
                // server leaves out therefore ends up empty rather than keeping rows from an
                // earlier login.
                sqlSetting.removeAll();
                // potentialCloseActionas
                if (json.has("potentialCloseActions")) {
                    // Each list key may hold a single object or an array. optJSONObject returns
                    // null when the value is an array, and only then is the array read. The same
                    // two-way pattern repeats for every list below and in the checklist and
                    // generic parsers.
                    JSONObject jo = json.optJSONObject("potentialCloseActions");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("potentialCloseActions");
                        for (int i = 0; i < ja.length(); i++) {
                            // PotentialCloseAction and PotentialGroup are inner classes of
                            // Potential, so a new Potential is created for each element only to
                            // construct them.
                            Potential.PotentialCloseAction object = new Potential().new PotentialCloseAction(ja.optJSONObject(i));
                            if (object != null) {
                                sqlSetting.addPotentialCloseAction(object);
                            }
                        }
                    } else {
                        Potential.PotentialCloseAction object = new Potential().new PotentialCloseAction(jo);
                        if (object != null) {
                            sqlSetting.addPotentialCloseAction(object);
                        }
                    }
                }
                // potentialGroup
                if (json.has("potentialGroups")) {
                    JSONObject jo = json.optJSONObject("potentialGroups");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("potentialGroups");
                        for (int i = 0; i < ja.length(); i++) {
                            Potential.PotentialGroup object = new Potential().new PotentialGroup(ja.optJSONObject(i));
                            if (object != null) {
                                sqlSetting.addPotentialGroup(object);
                            }
                        }
                    } else {
                        Potential.PotentialGroup object = new Potential().new PotentialGroup(jo);
                        if (object != null) {
                            sqlSetting.addPotentialGroup(object);
                        }
                    }
                }
                // damageClasses
                if (json.has("damageClasses")) {
                    JSONObject jo = json.optJSONObject("damageClasses");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("damageClasses");
                        for (int i = 0; i < ja.length(); i++) {
                            // Damage classes, service advisors, makes and print actions are stored
                            // only when their code is non-empty; elements without a code are
                            // dropped.
                            DamageClass object = new DamageClass(ja.optJSONObject(i));
                            if (object.getCode() != null && !object.getCode().isEmpty()) {
                                sqlSetting.addDamageClass(object);
                            }
                        }
                    } else {
                        DamageClass object = new DamageClass(jo);
                        if (object.getCode() != null && !object.getCode().isEmpty()) {
                            sqlSetting.addDamageClass(object);
                        }
                    }
                }
                // serviceAdvisors
                if (json.has("serviceAdvisors")) {
                    JSONObject jo = json.optJSONObject("serviceAdvisors");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("serviceAdvisors");
                        for (int i = 0; i < ja.length(); i++) {
                            ServiceAdvisor object = new ServiceAdvisor(ja.optJSONObject(i));
                            if (object.getCode() != null && !object.getCode().isEmpty()) {
                                sqlSetting.addServiceAdvisor(object);
                            }
                        }
                    } else {
                        ServiceAdvisor object = new ServiceAdvisor(jo);
                        if (object.getCode() != null && !object.getCode().isEmpty()) {
                            sqlSetting.addServiceAdvisor(object);
                        }
                    }
                }
                //vehicle makes
                if (json.has("makes")) {
                    JSONObject jo = json.optJSONObject("makes");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("makes");
                        for (int i = 0; i < ja.length(); i++) {
                            VehicleMake object = new VehicleMake(ja.optJSONObject(i));
                            if (object.getCode() != null && !object.getCode().isEmpty()) {
                                sqlSetting.addVehicleMake(object);
                            }
                        }
                    } else {
                        VehicleMake object = new VehicleMake(jo);
                        if (object.getCode() != null && !object.getCode().isEmpty()) {
                            sqlSetting.addVehicleMake(object);
                        }
                    }
                }
                // print actions
                if (json.has("orderPrintActions")) {
                    JSONObject jo = json.optJSONObject("orderPrintActions");
                    if (jo == null) {
                        JSONArray ja = json.optJSONArray("orderPrintActions");
                        for (int i = 0; i < ja.length(); i++) {
                            PrintAction object = new PrintAction(ja.optJSONObject(i));
                            if (object.getCode() != null && !object.getCode().isEmpty()) {
                                sqlSetting.addPrintAction(object);
                            }
                        }
                    } else {
                        PrintAction object = new PrintAction(jo);
                        if (object.getCode() != null && !object.getCode().isEmpty()) {
                            sqlSetting.addPrintAction(object);
                        }
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            // Reached when the status key is missing or not a number. The message adds the HTTP
            // status code and the raw body, and the raw body is also uploaded with the exception
            // through CustomExceptionHandler.
            error = context.getString(R.string.error_host_return) + "\n\n" + "HTTP " + parser.getStatusCode() + "\n" + parser.getTextResult();
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
            return false;
        }
    }

    /**
     * Check connection
     *
     * @param hostname
     * @param port
     * @return error message
     */
    public String checkHostPort(String hostname, String port) {
        String errorMessage = null;
        // Only a TCP connect is tried, with no HTTP exchange, and null is returned when it
        // succeeds. A non-numeric port makes parseInt throw, which is reported with the same
        // message as an unreachable host. The message is the localized no-connection text, then
        // host:port, then the exception class name and its message, each on its own line.
        try {
            SocketAddress sockaddr = new InetSocketAddress(hostname, Integer.parseInt(port));
            Socket sock = new Socket();
            // Connect timeout in milliseconds; a host that does not accept the connection within
            // five seconds counts as unreachable.
            int timeoutMs = 5000;//5 sekund
            sock.connect(sockaddr, timeoutMs);
            // The socket is closed right after connecting; no data is sent over it.
            sock.close();
        } catch (Exception e) {
            errorMessage = context.getString(R.string.error_no_connection_to_host) + "\n" + hostname + ":" + port + "\n" + e.getClass().getSimpleName() + "\n" + e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Sends search request for orders and vehicles to the server
     * Returns ArrayList<Order>
     *
     * @param searchWord
     * @param customerId
     * @param vehicleNumber
     * @param serviceAdvisor
     * @return
     */
    public ArrayList<Order> search(String searchWord, String customerId, String vehicleNumber, String serviceAdvisor) {
        // http params
        headerParamSetUp(true);
        // Only non-empty filters become query pairs; null and empty strings are both left out of
        // the request.
        if (searchWord != null && !searchWord.isEmpty())
            requestParams.add(new BasicNameValuePair("requestString", searchWord));
        if (customerId != null && !customerId.isEmpty())
            requestParams.add(new BasicNameValuePair("customerId", customerId));
        if (vehicleNumber != null && !vehicleNumber.isEmpty())
            requestParams.add(new BasicNameValuePair("vehicleNumber", vehicleNumber));
        if (serviceAdvisor != null && !serviceAdvisor.isEmpty())
            requestParams.add(new BasicNameValuePair("serviceAdvisor", serviceAdvisor));
        // A transport failure returns null here, unlike a server-side error, which still returns a
        // list.
        makeRequest(ACTION_SEARCH);
        if (error != null) {
            return null;
        }

        // Unlike the other request methods, no status field is checked. The body is read directly
        // for orders and an error message.
        JSONObject json = parser.getJSONObj();

        ArrayList<Order> listOrders = new ArrayList<Order>();
        boolean errorState = false;
        try {
            // getJSONArray requires an array under orderSearchItem. A single object under that key
            // throws JSONException, and only the orders collected before the throw are returned.
            if (json.has("orderSearchItem")) {
                JSONArray jsonOrders = json.getJSONArray("orderSearchItem");
                for (int i = 0; i < jsonOrders.length(); i++) {
                    Order order = this.jsonToOrder(jsonOrders.getJSONObject(i));
                    listOrders.add(order);
                }
            }
            // A customerVehicle object is appended after any search items, so it becomes the last
            // element of the list.
            if (json.has("customerVehicle")) {
                JSONObject jsonCustomerVehicle = json.getJSONObject("customerVehicle");
                Order order = this.jsonToOrder(jsonCustomerVehicle);
                listOrders.add(order);
            }
            // A non-empty server message is stored and marks the error state, which suppresses the
            // no-results message below.
            if (json.has("errorMessage") && json.getString("errorMessage").length() > 0) {
                errorState = true;
                error = json.getString("errorMessage");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }

        // The no-results error is set only when nothing was found and the server sent no message.
        // The list is returned even when error was set, including after a parse failure, so
        // callers need to check getError as well as the list.
        if (!errorState && listOrders.size() == 0) {
            error = context.getString(R.string.error_no_results);
        }
        return listOrders;
    }

    /**
     * Sends a request for new orders and vehicles to the server
     * Returns an arraylist of orders
     *
     * @param orderAction
     * @param numberPlate
     * @param makeCode
     * @return ArrayList<Order>
     */
    public ArrayList<Order> orderNew(String orderAction, String numberPlate, String makeCode) {
        // http params
        headerParamSetUp(true);

        // Uses the same search endpoint and differs from search only in its query pairs:
        // numberPlate, orderAction and makeCode, each sent only when non-empty.
        if (numberPlate != null && !numberPlate.isEmpty())
            requestParams.add(new BasicNameValuePair("numberPlate", numberPlate));
        if (orderAction != null && !orderAction.isEmpty())
            requestParams.add(new BasicNameValuePair("orderAction", orderAction));
        if (makeCode != null && !makeCode.isEmpty())
            requestParams.add(new BasicNameValuePair("makeCode", makeCode));
        makeRequest(ACTION_SEARCH);

        if (error != null) {
            return null;
        }

        // No try block is needed because only opt getters are used. Only one key is read, checked
        // in the order newEmptyOrder, customerVehicle, orderSearchItem, so an order under a later
        // key is ignored when an earlier key is present.
        JSONObject json = parser.getJSONObj();

        ArrayList<Order> list = new ArrayList<Order>();
        boolean errorState = false;
        if (json.has("newEmptyOrder")) {
            JSONObject jsonOrder = json.optJSONObject("newEmptyOrder");
            Order order = this.jsonToOrder(jsonOrder);
            // The flag records that this order came from the newEmptyOrder key, which the other
            // two branches never set.
            order.setFlagNewEmpty(true);
            list.add(order);
        } else if (json.has("customerVehicle")) {
            JSONObject jsonOrder = json.optJSONObject("customerVehicle");
            Order order = this.jsonToOrder(jsonOrder);
            list.add(order);
        } else if (json.has("orderSearchItem")) {
            JSONArray jsonOrders = json.optJSONArray("orderSearchItem");
            for (int i = 0; i < jsonOrders.length(); i++) {
                JSONObject j = jsonOrders.optJSONObject(i);
                Order order = this.jsonToOrder(j);
                list.add(order);
            }
        }
        // A non-empty server message wins over the no-results message, even when orders were
        // returned with it.
        if (json.has("errorMessage") && !json.optString("errorMessage").isEmpty()) {
            errorState = true;
            error = json.optString("errorMessage");
        }
        if (!errorState && list.size() == 0) {
            error = context.getString(R.string.error_no_results);
        }
        return list;
    }

    /**
     * Sends request for controlLists to the server
     * Returns ArrayList<Checklist>
     *
     * @param orderId
     * @return ArrayList<Checklist>
     */
    public ArrayList<CheckList> getCheckListDetails(int orderId) {
        // http params
        headerParamSetUp(true);
        // The order id is sent as a decimal string query pair.
        requestParams.add(new BasicNameValuePair("orderId", String.valueOf(orderId)));

        makeRequest(ACTION_CHECKLIST);
        if (error != null) {
            return null;
        }

        JSONObject json = parser.getJSONObj();
        try {
            // Here status 0 is success, the opposite of getDetail and sendDetails. A missing
            // status throws JSONException and the method returns null through the handler.
            if (json.getInt("status") == 0) {
                // Templates are built first and then filled with saved answers, because
                // fillCheckLists finds checklists, items and answers by id in this list.
                ArrayList<CheckList> list = getCheckLists(json);
                //check for filledChechkLists
                fillCheckLists(json, list);
                return list;
            } else {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty())
                    error = errorMessage;
                else {
                    error = context.getString(R.string.error_no_results);
                }
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return null;
    }

    /**
     * Fills CheckList items and it's answers from JSON
     * Does nothing if there are no filledCheckLists in JSON
     *
     * @param json json object
     * @param list list of CheckList
     * @throws JSONException
     */
    private void fillCheckLists(JSONObject json, ArrayList<CheckList> list) throws JSONException {
        // filledCheckLists may be absent, one object or an array. Absence or an empty array leaves
        // every checklist exactly as built from the templates. A filled entry whose id matches no
        // template checklist is skipped.
        JSONObject jsonFilled = json.optJSONObject("filledCheckLists");
        if (jsonFilled == null) {
            JSONArray jsonFilledArray = json.optJSONArray("filledCheckLists");
            if (jsonFilledArray != null && jsonFilledArray.length() > 0) {
                for (int i = 0; i < jsonFilledArray.length(); i++) {
                    jsonFilled = jsonFilledArray.getJSONObject(i);
                    // id is required; a filled entry without it throws, and getCheckListDetails
                    // then returns null.
                    int checkListId = jsonFilled.getInt("id");
                    CheckList checkList = findCheckListById(list, checkListId);
                    if (checkList != null) {
                        fillCheckListItems(jsonFilled, checkList);
                    }
                }
            }
        } else { //just one filledCheckList
            int checkListId = jsonFilled.getInt("id");
            CheckList checkList = findCheckListById(list, checkListId);
            if (checkList != null) {
                fillCheckListItems(jsonFilled, checkList);
            }
        }
    }

    /**
     * Fills CheckList items from json response
     *
     * @param json
     * @param checkList CheckList object
     * @throws JSONException
     */
    private void fillCheckListItems(JSONObject json, CheckList checkList) throws JSONException {
        // Marks each matched item as filled, stores its action and passes the entry on to
        // fillAnswers. Entries whose id is not among the checklist's items are ignored, and action
        // is required only for matched items.
        JSONObject jsonItems = json.optJSONObject("items");
        if (jsonItems == null) {
            JSONArray jsonItemsFilledArray = json.optJSONArray("items");
            if (jsonItemsFilledArray != null && jsonItemsFilledArray.length() > 0) {
                for (int j = 0; j < jsonItemsFilledArray.length(); j++) {
                    JSONObject jsonItemsFilled = jsonItemsFilledArray.getJSONObject(j);
                    int itemId = jsonItemsFilled.getInt("id");
                    CheckListItem checkListItem = findCheckListItemById(checkList.getCheckListItems(), itemId);
                    if (checkListItem != null) {
                        int action = jsonItemsFilled.getInt("action");
                        checkListItem.setFilled(true);
                        checkListItem.setAction(action);
                        fillAnswers(jsonItemsFilled, checkListItem);
                    }
                }
            } else {
                Log.w("FILLED_CHECK_LISTS_ITEMS", "Empty items array");
            }
        } else {//just one filledCheckList
            int itemId = jsonItems.getInt("id");
            CheckListItem checkListItem = findCheckListItemById(checkList.getCheckListItems(), itemId);
            if (checkListItem != null) {
                int action = jsonItems.getInt("action");
                checkListItem.setAction(action);
                checkListItem.setFilled(true);
                fillAnswers(jsonItems, checkListItem);
            }
        }
    }

    /**
     * Returns ArrayList of CheckList objects from json response
     *
     * @param json
     * @return ArrayList of CheckList
     * @throws JSONException
     */
    private ArrayList<CheckList> getCheckLists(JSONObject json) throws JSONException {
        // The response holds three flat sections linked by ids: templateHeads with the checklists,
        // templateHeadToItems with headId-to-itemId links, and templateItems with the item
        // definitions and their answers. Each head becomes a CheckList whose items are gathered
        // through the links.
        JSONObject jsonTemplateHeads = json.optJSONObject("templateHeads");
        ArrayList<CheckList> checkLists = new ArrayList<CheckList>();
        if (jsonTemplateHeads == null) {
            JSONArray jsonTempHeadArray = json.optJSONArray("templateHeads");
            if (jsonTempHeadArray != null && jsonTempHeadArray.length() > 0) {
                for (int i = 0; i < jsonTempHeadArray.length(); i++) {
                    JSONObject jsonTempHead = jsonTempHeadArray.getJSONObject(i);
                    CheckList checkList = jsonToCheckList(jsonTempHead);
                    if (checkList != null) {
                        // Example: a head with id 7 and links {headId 7, itemId 3} and {headId 7,
                        // itemId 9} receives template items 3 and 9, in link order.
                        checkList.setCheckListItems(getCheckListItems(json, checkList.getId()));
                        checkLists.add(checkList);
                    }
                }
            } else {
                Log.e("CHECKLIST", "No CheckList");
            }
        } else { //just one checklist
            CheckList checkList = jsonToCheckList(jsonTemplateHeads);
            if (checkList != null) {
                checkList.setCheckListItems(getCheckListItems(json, checkList.getId()));
                checkLists.add(checkList);
            }
        }
        return checkLists;
    }

    /**
     * Returns ArrayList of CheckListItems from json response
     *
     * @param json
     * @param id   CheckList id by which the CheckListItems are searched for
     * @return ArrayList of CheckListItem
     * @throws JSONException
     */
    private ArrayList<CheckListItem> getCheckListItems(JSONObject json, int id) throws JSONException {
        ArrayList<CheckListItem> checkListItems = new ArrayList<CheckListItem>();
        // Every link is scanned once for each checklist, so the work grows with heads times links.
        // Items come out in link order, not by sortNumber.
        JSONObject jsonTemplateHeadToItems = json.optJSONObject("templateHeadToItems");
        if (jsonTemplateHeadToItems == null) {
            JSONArray jsonTempHeadToItemsArray = json.optJSONArray("templateHeadToItems");
            if (jsonTempHeadToItemsArray != null && jsonTempHeadToItemsArray.length() > 0) {
                for (int i = 0; i < jsonTempHeadToItemsArray.length(); i++) {
                    JSONObject jsonTempHeadToItem = jsonTempHeadToItemsArray.getJSONObject(i);
                    int headId = jsonTempHeadToItem.getInt("headId");
                    if (headId == id) {
                        int itemId = jsonTempHeadToItem.getInt("itemId");
                        CheckListItem checkListItem = getCheckListItemById(json, itemId);
                        checkListItems.add(checkListItem);
                    }
                }
            } else {
                Log.e("CHECKLISTITEM", "No CheckListItems in templateHeadToItems");
            }
        } else { //just one CheckListItem
            int headId = jsonTemplateHeadToItems.getInt("headId");
            if (headId == id) {
                int itemId = jsonTemplateHeadToItems.getInt("itemId");
                CheckListItem checkListItem = getCheckListItemById(json, itemId);
                checkListItems.add(checkListItem);
            }
        }
        return checkListItems;
    }

    /**
     * Finds and returns CheckList by id in list
     *
     * @param list list of CheckList
     * @param id
     * @return CheckList object
     */
    public CheckList findCheckListById(List<CheckList> list, int id) {
        // Linear search that returns the first checklist with the id, or null when none has it.
        for (CheckList cl : list) {
            if (cl.getId() == id) {
                return cl;
            }
        }
        return null;
    }

    /**
     * Finds and returns CheckListItem by id in list
     *
     * @param list
     * @param id
     * @return CheckListItem object
     */
    public CheckListItem findCheckListItemById(List<CheckListItem> list, int id) {
        // Linear search that returns the first item with the id, or null when none has it.
        for (CheckListItem item : list) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches and returns CheckListItem by id from json response
     *
     * @param json
     * @param id
     * @return CheckListItem
     * @throws JSONException
     */
    private CheckListItem getCheckListItemById(JSONObject json, int id) throws JSONException {
        // The loop does not stop at a match, so if several template items share an id, the last
        // one is used. Null is returned when none matches. The item's template answers are parsed
        // together with it.
        JSONObject jsonTemplateItems = json.optJSONObject("templateItems");
        CheckListItem checkListItem = null;
        if (jsonTemplateItems == null) {
            JSONArray jsonTemplateItemsArray = json.optJSONArray("templateItems");
            if (jsonTemplateItemsArray != null && jsonTemplateItemsArray.length() > 0) {
                for (int i = 0; i < jsonTemplateItemsArray.length(); i++) {
                    JSONObject jsonTemplateItem = jsonTemplateItemsArray.getJSONObject(i);
                    int itemId = jsonTemplateItem.getInt("id");
                    if (itemId == id) {
                        checkListItem = jsonToCheckListItem(jsonTemplateItem);
                        checkListItem.setAnswers(getAnswers(jsonTemplateItem));
                    }
                }
            } else {
                Log.e("CHECKLISTITEM", "Empty templateItems array");
            }
        } else { //just one CheckListItem
            int itemId = jsonTemplateItems.getInt("id");
            if (itemId == id) {
                checkListItem = jsonToCheckListItem(jsonTemplateItems);
                checkListItem.setAnswers(getAnswers(jsonTemplateItems));
            }
        }
        return checkListItem;
    }

    /**
     * Sets answer values
     *
     * @param json
     * @param checkListItem
     * @throws JSONException
     */
    private void fillAnswers(JSONObject json, CheckListItem checkListItem) throws JSONException {
        // Only writes server values into answers already created from the templates. It never adds
        // answers, and ids without a matching answer are ignored.
        JSONObject jsonAnswers = json.optJSONObject("answers");
        Answer answer;
        if (jsonAnswers == null) {
            JSONArray jsonAnswersArray = json.optJSONArray("answers");
            if (jsonAnswersArray != null && jsonAnswersArray.length() > 0) {
                for (int k = 0; k < jsonAnswersArray.length(); k++) {
                    JSONObject jsonAnswer = jsonAnswersArray.getJSONObject(k);
                    int answerId = jsonAnswer.getInt("id");
                    String value = jsonAnswer.optString("value");
                    // In the array form an empty value is skipped, so the template answer keeps
                    // its current value. The single-object form below sets the value even when it
                    // is empty.
                    if (!"".equals(value)) {
                        answer = findAnswerById(checkListItem, answerId);
                        if (answer != null) {
                            answer.setValue(jsonAnswer.optString("value"));
                        }
                    }
                }
            }
        } else {//just one answer
            int answerId = jsonAnswers.getInt("id");
            answer = findAnswerById(checkListItem, answerId);
            if (answer != null) {
                answer.setValue(jsonAnswers.optString("value"));
            }
        }
    }

    /**
     * Find and return Answer by id from CheckListItem
     *
     * @param cli CheckListItem
     * @param id
     * @return answer
     */
    public Answer findAnswerById(CheckListItem cli, int id) {
        // Linear search over the item's answers, returning the first with the id or null.
        for (Answer answer : cli.getAnswers()) {
            if (answer.getId() == id) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Sends generic data request to server
     *
     * @param orderId
     * @return
     */
    public Generic getGenericData(int orderId) {
        // Stays null when the transport fails or the server reports a non-zero status; error
        // explains which case occurred.
        Generic generic = null;
        // http params
        headerParamSetUp(true);
        requestParams.add(new BasicNameValuePair("orderId", String.valueOf(orderId)));
        makeRequest(ACTION_GENERICLIST);
        if (error != null) {
            return null;
        }
        JSONObject json = parser.getJSONObj();

        try {
            // As for checklists, status 0 means success for this endpoint.
            if (json.getInt("status") == 0) {
                generic = getGenericFromJson(json);
            } else {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty())
                    error = errorMessage;
                else {
                    error = context.getString(R.string.error_no_results);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return generic;
    }

    /**
     * Returns Generic object from json response
     *
     * @param json
     * @return
     */
    public Generic getGenericFromJson(JSONObject json) {
        // Builds a tree from positionTypes: heads, then positions, then rows, then cells, with
        // optional subPositions that carry their own rows. Each level accepts one object or an
        // array. Any exception stops parsing, and the partly filled object is returned with status
        // and errorMessage already copied.
        Generic object = new Generic();
        try {
            object.setStatus(json.optInt("status"));
            object.setErrorMessage(json.optString("errorMessage"));
            if (json.optJSONObject("positionTypes") != null) {
                object.getPositionType().add(getGenericItemHead(json.optJSONObject("positionTypes")));
            } else if (json.optJSONArray("positionTypes") != null) {
                for (int i = 0; i < json.optJSONArray("positionTypes").length(); i++) {
                    object.getPositionType().add(getGenericItemHead(json.optJSONArray("positionTypes").getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns generic item head from json response
     *
     * @param json
     * @return
     * @throws Exception
     */
    private Generic.GenericItemHead getGenericItemHead(JSONObject json) throws Exception {
        // Generic's nested types are inner classes, so a new Generic is created to construct each
        // one. A null json yields an empty head.
        Generic.GenericItemHead item = new Generic().new GenericItemHead();
        if (json != null) {
            item.setLabel(json.optString("label"));
            item.setType(json.optString("type"));
            item.setSort(json.optInt("sort"));
            if (json.optJSONObject("positions") != null) {
                item.getPositions().add(getGenericItemPosition(json.optJSONObject("positions")));
            } else if (json.optJSONArray("positions") != null) {
                for (int i = 0; i < json.optJSONArray("positions").length(); i++) {
                    item.getPositions().add(getGenericItemPosition(json.optJSONArray("positions").getJSONObject(i)));
                }
            }
            // header and headerSub are read only as arrays; a single object under either key is
            // ignored.
            if (json.optJSONArray("header") != null) {
                item.setHeader(getGenericItemRowHeader(json.optJSONArray("header")));
            }
            if (json.optJSONArray("headerSub") != null) {
                item.setHeaderSub(getGenericItemRowHeader(json.optJSONArray("headerSub")));
            }
        }
        return item;
    }

    /**
     * Returns generic item row header from json response
     *
     * @param json json array response
     * @return
     * @throws Exception
     */
    private Generic.GenericItemRowHeader getGenericItemRowHeader(JSONArray json) throws Exception {
        Generic.GenericItemRowHeader object = new Generic().new GenericItemRowHeader();
        object.setColumns(getGenericItemCellHeader(json));
        return object;
    }

    /**
     * Returns generic item cell header from json response list
     *
     * @param jsonArray json array response
     * @return
     * @throws Exception
     */
    private ArrayList<Generic.GenericItemCellHeader> getGenericItemCellHeader(JSONArray jsonArray) throws Exception {
        ArrayList<Generic.GenericItemCellHeader> list = new ArrayList<>();
        // Each array element becomes one header cell, in array order. A non-object element makes
        // getJSONObject throw, which ends the whole generic parse through the handler in
        // getGenericFromJson.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            if (json != null) {
                Generic.GenericItemCellHeader item = new Generic().new GenericItemCellHeader();
                item.setValue(json.optString("value"));
                item.setAlign(json.optString("align"));
                item.setStyle(json.optString("style"));
                item.setColor(json.optString("color"));
                item.setGrow(json.optInt("grow"));
                item.setWidth(json.optInt("width"));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Returns generic item position from json object response
     *
     * @param jsonObj json object response
     * @return
     * @throws Exception
     */
    private Generic.GenericItemPosition getGenericItemPosition(JSONObject jsonObj) throws Exception {
        Generic.GenericItemPosition item = new Generic().new GenericItemPosition();
        if (jsonObj != null) {
            // Missing keys become empty strings or 0 through the opt getters. The potentialText
            // key fills the service lead text field. This level reads bgcolor in lower case, while
            // sub positions read bgColor.
            item.setKey1(jsonObj.optString("key1"));
            item.setKey2(jsonObj.optString("key2"));
            item.setKey3(jsonObj.optString("key3"));
            item.setKey4(jsonObj.optString("key4"));
            item.setKey5(jsonObj.optString("key5"));
            item.setInterventionText(jsonObj.optString("interventionText"));
            item.setServiceLeadText(jsonObj.optString("potentialText"));
            item.setActionType(jsonObj.optString("actionType"));
            item.setSort(jsonObj.optInt("sort"));
            item.setExpand(jsonObj.optInt("expand"));
            item.setBgColor(jsonObj.optString("bgcolor"));
            if (jsonObj.optJSONObject("rows") != null) {
                item.getRows().add(getGenericItemRow(jsonObj.optJSONObject("rows")));
            } else if (jsonObj.optJSONArray("rows") != null) {
                for (int i = 0; i < jsonObj.optJSONArray("rows").length(); i++) {
                    item.getRows().add(getGenericItemRow(jsonObj.optJSONArray("rows").getJSONObject(i)));
                }
            }
            if (jsonObj.optJSONObject("subPositions") != null) {
                item.getSubPositions().add(getGenericItemPositionSub(jsonObj.optJSONObject("subPositions")));
            } else if (jsonObj.optJSONArray("subPositions") != null) {
                for (int i = 0; i < jsonObj.optJSONArray("subPositions").length(); i++) {
                    item.getSubPositions().add(getGenericItemPositionSub(jsonObj.optJSONArray("subPositions").getJSONObject(i)));
                }
            }
        }
        return item;
    }

    /**
     * Returns generic item position sub from json object response
     *
     * @param jsonObj json object response
     * @return
     * @throws Exception
     */
    private Generic.GenericItemPositionSub getGenericItemPositionSub(JSONObject jsonObj) throws Exception {
        Generic.GenericItemPositionSub item = new Generic().new GenericItemPositionSub();
        if (jsonObj != null) {
            // Sub positions carry sort, bgColor and indent plus their own rows, but no keys or
            // texts of their own.
            item.setSort(jsonObj.optInt("sort"));
            item.setBgColor(jsonObj.optString("bgColor"));
            item.setIndent(jsonObj.optInt("indent"));
            if (jsonObj.optJSONObject("rows") != null) {
                item.getRows().add(getGenericItemRow(jsonObj.optJSONObject("rows")));
            } else if (jsonObj.optJSONArray("rows") != null) {
                for (int i = 0; i < jsonObj.optJSONArray("rows").length(); i++) {
                    item.getRows().add(getGenericItemRow(jsonObj.optJSONArray("rows").getJSONObject(i)));
                }
            }
        }
        return item;
    }

    /**
     * Returns generic item row from json object response
     *
     * @param jsonObj json object response
     * @return
     * @throws Exception
     */
    private Generic.GenericItemRow getGenericItemRow(JSONObject jsonObj) throws Exception {
        Generic.GenericItemRow item = new Generic().new GenericItemRow();
        if (jsonObj != null) {
            // A row holds only its sort value and its cells, read from columns as one object or an
            // array.
            item.setSort(jsonObj.optInt("sort"));
            if (jsonObj.optJSONObject("columns") != null) {
                item.getColumns().add(getGenericItemCell(jsonObj.optJSONObject("columns")));
            } else if (jsonObj.optJSONArray("columns") != null) {
                for (int i = 0; i < jsonObj.optJSONArray("columns").length(); i++) {
                    item.getColumns().add(getGenericItemCell(jsonObj.optJSONArray("columns").getJSONObject(i)));
                }
            }
        }
        return item;
    }

    /**
     * Returns gneric item cell from json object response
     *
     * @param jsonObj json object response
     * @return
     * @throws Exception
     */
    private Generic.GenericItemCell getGenericItemCell(JSONObject jsonObj) throws Exception {
        Generic.GenericItemCell item = new Generic().new GenericItemCell();
        if (jsonObj != null) {
            // Missing keys give empty strings, and a missing span gives 0 through optInt.
            item.setValue(jsonObj.optString("value"));
            item.setType(jsonObj.optString("type"));
            item.setAlign(jsonObj.optString("align"));
            item.setStyle(jsonObj.optString("style"));
            item.setColor(jsonObj.optString("color"));
            item.setSpan(jsonObj.optInt("span"));
        }
        return item;
    }

    /**
     * Returns list of answers
     * Uses getChoice method to get choices for every answer
     *
     * @param json
     * @return answers
     * @throws JSONException
     */
    private List<Answer> getAnswers(JSONObject json) throws JSONException {
        // Builds the template answers for one item. Only answers whose type is 5 get a choice list
        // parsed from their choices key, and answers of other types keep whatever choices Answer
        // starts with.
        JSONObject jsonAnswers = json.optJSONObject("answers");
        ArrayList<Answer> answers = new ArrayList<Answer>();
        if (jsonAnswers == null) {
            JSONArray jsonAnswersArray = json.optJSONArray("answers");
            if (jsonAnswersArray != null && jsonAnswersArray.length() > 0) {
                for (int i = 0; i < jsonAnswersArray.length(); i++) {
                    JSONObject jsonAnswer = jsonAnswersArray.getJSONObject(i);
                    Answer answer = jsonToAnswer(jsonAnswer);
                    if (answer.getType() == 5) {
                        answer.setChoices(getChoices(jsonAnswer));
                    }
                    answers.add(answer);
                }
            }
        } else { //just one answer
            Answer answer = jsonToAnswer(jsonAnswers);
            if (answer.getType() == 5) {
                answer.setChoices(getChoices(jsonAnswers));
            }
            answers.add(answer);
        }
        return answers;
    }

    /**
     * Returns list of choices for answer from json
     *
     * @param json
     * @return
     * @throws JSONException
     */
    private ArrayList<Choice> getChoices(JSONObject json) throws JSONException {
        // A type 5 answer without a choices key, or with an empty array, gets an empty list and a
        // logged error rather than an exception.
        JSONObject jsonChoices = json.optJSONObject("choices");
        ArrayList<Choice> choices = new ArrayList<Choice>();
        if (jsonChoices == null) {
            JSONArray jsonChoicesArray = json.optJSONArray("choices");
            if (jsonChoicesArray != null && jsonChoicesArray.length() > 0) {
                for (int i = 0; i < jsonChoicesArray.length(); i++) {
                    JSONObject jsonChoice = jsonChoicesArray.getJSONObject(i);
                    Choice choice = jsonToChoice(jsonChoice);
                    choices.add(choice);
                }
            } else {
                Log.e("CHOICE", "Empty choices array");
            }
        } else { //just one choice
            Choice choice = jsonToChoice(jsonChoices);
            choices.add(choice);
        }
        return choices;
    }

    /**
     * Returns order detail
     *
     * @param orderId
     * @param orderType
     * @return order detail
     */
    public Order getDetail(Integer orderId, String orderType) {
        // http params
        headerParamSetUp(true);
        // orderId must not be null, since toString is called on it before any request is made.
        requestParams.add(new BasicNameValuePair("orderId", orderId.toString()));
        requestParams.add(new BasicNameValuePair("orderType", orderType));
        makeRequest(ACTION_DETAIL);

        if (error != null) {
            return null;
        }

        JSONObject json = parser.getJSONObj();

        try {
            // Status 1 is success here. The order fields are mapped first, and the interventions
            // and potentials lists are attached afterwards.
            if (json.getInt("status") == 1) {
                Order order = this.jsonToOrderDetais(json);

                //Interventions
                ArrayList<Intervention> interventions = new ArrayList<>();
                // isNull is true for both a missing key and an explicit JSON null. In either case
                // setInterventionsList is not called, rather than being given an empty list.
                if (!json.isNull("interventionsList")) {
                    JSONObject jsonInter = json.optJSONObject("interventionsList");
                    if (jsonInter == null) {
                        // Here getJSONArray is safe because optJSONObject already returned null. A
                        // value that is neither an object nor an array still throws, and getDetail
                        // returns null.
                        JSONArray jsonIntervs = json.getJSONArray("interventionsList");
                        for (int i = 0; i < jsonIntervs.length(); i++) {
                            JSONObject obj = jsonIntervs.getJSONObject(i);
                            Intervention intervention = this.jsonToIntervention(obj);
                            interventions.add(intervention);
                        }
                    } else {
                        Intervention intervention = this.jsonToIntervention(jsonInter);
                        interventions.add(intervention);
                    }
                    order.setInterventionsList(interventions);
                }

                //Potentials
                ArrayList<Potential.PotentialItem> potentialList = new ArrayList<>();
                if (!json.isNull("potentialList")) {
                    JSONObject jsonPotential = json.optJSONObject("potentialList");
                    if (jsonPotential == null) {
                        JSONArray jsonPotentials = json.getJSONArray("potentialList");
                        for (int i = 0; i < jsonPotentials.length(); i++) {
                            // Each PotentialItem receives the count of items already added: 0 for
                            // the first, 1 for the second, and so on. The single-object branch
                            // always passes 0.
                            Potential.PotentialItem item = new Potential().new PotentialItem(potentialList.size());
                            potentialList.add(getPotentialItemFromJson(item, jsonPotentials.getJSONObject(i)));
                        }
                    } else {
                        Potential.PotentialItem item = new Potential().new PotentialItem(potentialList.size());
                        potentialList.add(getPotentialItemFromJson(item, jsonPotential));
                    }
                    order.setPotentialList(potentialList);
                }
                return order;
            } else {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty())
                    error = errorMessage;
                else {
                    error = context.getString(R.string.error_no_results);
                }
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return null;
    }

    /**
     * Copies fields with opt getters, so missing keys become empty strings, 0 or false. The
     * maturityKilometer key feeds the mileage setter. A null object returns the item unchanged.
     */
    private Potential.PotentialItem getPotentialItemFromJson(Potential.PotentialItem item, JSONObject object) {
        if (object != null) {
            item.setNumber(object.optString("number"));
            item.setCreationDate(object.optString("creationDate"));
            item.setMaturityDate(object.optString("maturityDate"));
            item.setMaturityMilage(object.optString("maturityKilometer"));
            item.setDescription(object.optString("description"));
            item.setRemark(object.optString("remark"));
            item.setRating(object.optString("rating"));
            item.setRatingCode(object.optString("ratingCode"));
            item.setEstimateAmount(object.optString("estimateAmount"));
            item.setAcceptor(object.optString("acceptor"));
            item.setGroupId(object.optString("groupId"));
            item.setLockVersion(object.optInt("lockVersion"));
            item.setPrintOnInvoice(object.optBoolean("printOnInvoice"));
            item.setPrintOnOrder(object.optBoolean("printOnOrder"));
            item.setClosingCode(object.optString("closingCode"));
        }
        return item;
    }

    /**
     * Converts checkList array to json object
     *
     * @param checkLists array
     * @return
     */
    public JSONObject checkListToJSON(List<CheckList> checkLists) {
        // Looks only at the first checklist, because sendDetails calls it only when the list has
        // exactly one element. Returns null when that checklist has no updated item, and then
        // nothing is attached for it.
        JSONObject jsonCheckLists = null;
        CheckList checkList = checkLists.get(0);
        if (checkList.hasUpdatedItem()) {
            jsonCheckLists = checkList.getJsonObj();
        }
        return jsonCheckLists;
    }

    /**
     * Converts CheckList array to JSONArray
     *
     * @param checkLists
     * @return JSONArray of CheckList objects
     */
    public JSONArray checkListsToJSONArray(List<CheckList> checkLists) {
        // Skips checklists without an updated item. The result is an empty array when none
        // changed, and sendDetails still attaches that empty array.
        JSONArray jsonCheckListArray = null;
        if (checkLists != null) {
            try {
                jsonCheckListArray = new JSONArray();
                for (int i = 0; i < checkLists.size(); i++) {
                    CheckList checkList = checkLists.get(i);
                    if (checkList.hasUpdatedItem()) {
                        JSONObject jsonCheckList = checkList.getJsonObj();
                        // Putting at the current length appends, so the array stays dense even
                        // when checklists are skipped.
                        jsonCheckListArray.put(jsonCheckListArray.length(), jsonCheckList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                CustomExceptionHandler.upload(parser.getTextResult(), e);
            }
        }
        return jsonCheckListArray;
    }

    /**
     * Sends order to server
     *
     * @param order
     * @param checkLists
     * @param print
     * @return
     */
    public boolean sendDetails(Order order, List<CheckList> checkLists, boolean print, PrintAction printAction, boolean email) {
        // http params
        headerParamSetUp(true);
        // The email option adds header pairs: email 2, the address from email1 or else email2, and
        // orderSigned and gtcRead set to true. It also adds the signature file name, so the order
        // must hold a signature with a file whenever email is true.
        if (email) {
            httpParams.add(new BasicNameValuePair("email", "2"));
            if (order.getEmail1() != null && !order.getEmail1().isEmpty()) {
                httpParams.add(new BasicNameValuePair("emailSend", order.getEmail1()));
            } else if (order.getEmail2() != null && !order.getEmail2().isEmpty()) {
                httpParams.add(new BasicNameValuePair("emailSend", order.getEmail2()));
            }
            httpParams.add(new BasicNameValuePair("orderSigned", "true"));
            httpParams.add(new BasicNameValuePair("gtcRead", "true"));
            httpParams.add(new BasicNameValuePair("orderSignatureFileName", order.getSignature().getFile().getName()));
        }
        //send data
        JSONObject ordJSON = order.getJsonObj();
        try {
            // updateFlag is 1 when printing is requested and 0 otherwise; the print action code is
            // added only when one was chosen.
            ordJSON.put("updateFlag", print ? 1 : 0);
            if (printAction != null) {
                ordJSON.put("orderPrintAction", printAction.getCode());
            }
            if (checkLists != null) {
                // One checklist goes as an object and several go as an array under the same
                // filledCheckList key. A null or empty list adds neither.
                if (checkLists.size() == 1) {
                    JSONObject jsonCheckList = checkListToJSON(checkLists);
                    if (jsonCheckList != null) {
                        ordJSON.put("filledCheckList", jsonCheckList);
                    }
                } else if (checkLists.size() > 1) {
                    JSONArray jsonCheckList = checkListsToJSONArray(checkLists);
                    if (jsonCheckList != null) {
                        ordJSON.put("filledCheckList", jsonCheckList);
                    }
                }
            }
        } catch (JSONException e) {
            // A failure while building the body is logged and uploaded, but the request is still
            // sent with whatever was added before the failure.
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }

        // For this action sendJsonRequest also attaches all stored HttpLog rows to ordJSON as
        // transferProtocol before posting it.
        sendJsonRequest(ACTION_SEND, ordJSON);
        if ((error != null && error.length() > 0)) {
            return false;
        }
        JSONObject json = parser.getJSONObj();
        try {
            // Success needs status present and equal to 1. In the failure branch getString throws
            // when errorMessage is missing, which leads to the host-return error instead.
            if (json.has("status") && json.getInt("status") == 1) {
                // isNull covers both a missing key and JSON null, so only a real, non-empty
                // message reaches error on success.
                if (!json.isNull("errorMessage")) {
                    String errorMessage = json.getString("errorMessage");
                    if (!errorMessage.isEmpty())
                        error = errorMessage;
                }
                return true;
            } else {
                String errorMessage = json.getString("errorMessage");
                if (errorMessage.isEmpty()) {
                    error = context.getString(R.string.error_no_results);
                } else {
                    error = errorMessage;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return false;
    }

    /**
     * Upload image to server
     *
     * @param order
     * @param photo
     * @return true if upload success, otherwise false
     */
    public boolean sendImage(Order order, Photo photo) {
        // Damage classes are loaded first. The file name and the damageClass query value both look
        // up a class by using the photo's damage id as an index into this list.
        ArrayList<DamageClass> listDamageCode = SQLiteSettingsHelper.getInstance(context).getDamageClassAll();
        // http params
        headerParamSetUp(true);
        JSONObject jsonBody = new JSONObject();
        String fileName;
        String base64img;

        // Photos with a file path get a generated name: order id, then _intervention or
        // _potential, then _number when set, then _damage_ and the class code when the damage id
        // is above 0, then a timestamp. Example: order 42, an intervention photo numbered 3
        // without damage gives 42_intervention_3_ followed by the timestamp and .jpg.
        if (photo.getFilePath() != null && !photo.getFilePath().isEmpty()) {
            fileName = String.valueOf(order.getOrderId());
            if (photo.isIntervention()) {
                fileName += "_intervention";
            } else if (photo.isServiceLead()) {
                fileName += "_potential";
            }
            if (photo.getNumber() != null && !photo.getNumber().isEmpty()) {
                fileName += "_" + photo.getNumber();
            }
            if (photo.getDamageId() > 0) {
                fileName += "_damage_" + listDamageCode.get(photo.getDamageId()).getCode();
            }
            fileName += "_" + DateTimeHelperNew.getFileTimeStamp(photo.getCalendarCreation());
            fileName += ".jpg";
            try {
                // NO_WRAP keeps the base64 text on one line with no line breaks inside the JSON
                // string. A failure reading or encoding the bitmap returns false with the general
                // error.
                byte[] base64Bytes = Base64.encode(photo.getBitmapByte(context), Base64.NO_WRAP);
                base64img = new String(base64Bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                error = context.getString(R.string.error_general);
                return false;
            }
        } else {
            // Photos without a path are named from their text with spaces turned into underscores;
            // for example, front left becomes front_left.jpg. The text must not be null on this
            // path.
            fileName = photo.getText().replace(' ', '_') + ".jpg";
            try {
                byte[] base64Bytes = Base64.encode(photo.getBitmapByte(context), Base64.NO_WRAP);
                base64img = new String(base64Bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                error = context.getString(R.string.error_general);
                return false;
            }
        }

        try {
            // The body carries only the image as dataBase64; every other value travels in the
            // query string.
            jsonBody.put("dataBase64", base64img.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Description
        String description = "";
        // The description is URL-encoded for the query string; if encoding throws, the raw text is
        // used instead.
        if (photo.getText() != null && !photo.getText().isEmpty()) {
            try {
                description = "&description=" + EncryptionHelper.urlEncode(photo.getText());
            } catch (Exception e) {
                e.printStackTrace();
                description = "&description=" + photo.getText();
            }
        }
        //Damage class
        String damageClass = "";
        if (photo.getDamageId() > 0) {
            damageClass = "&damageClass=" + listDamageCode.get(photo.getDamageId()).getCode();
        }

        // Only the file name goes through Uri.encode, while the description is already encoded and
        // the order id and damage code are appended as they are.
        sendJsonRequest(ACTION_IMAGE + "?"
                + "orderId=" + order.getOrderId()
                + "&fileName=" + Uri.encode(fileName)
                + description
                + damageClass, jsonBody);
        if (error != null) {
            return false;
        }
        JSONObject json = parser.getJSONObj();
        try {
            // Status 1 is success, and a message that comes with it is still stored in error. A
            // missing status or missing errorMessage on failure reaches the handler and returns
            // false.
            if (json.getInt("status") == 1) {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    error = errorMessage;
                }
                return true;
            } else {
                String errorMessage = json.getString("errorMessage");
                if (errorMessage.isEmpty()) {
                    error = context.getString(R.string.error_no_results);
                    return false;
                } else {
                    error = errorMessage;
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
            return false;
        }
    }

    /**
     * Upload signature to server
     *
     * @param order
     * @return true if upload success, otherwise false
     */
    public boolean sendSignature(Order order) {
        // http params
        headerParamSetUp(true);
        JSONObject json = new JSONObject();
        String bitmapString;
        // Only an existing signature file is sent. Otherwise the method returns false without
        // changing error.
        if (order.getSignature() != null && order.getSignature().getFile() != null && order.getSignature().getFile().exists()) {
            try {
                // The raw file bytes are sent, not a re-encoded bitmap, base64-encoded without
                // line breaks as in sendImage.
                byte[] base64Bytes = Base64.encode(FileUtils.readFileToByteArray(order.getSignature().getFile()), Base64.NO_WRAP);
                bitmapString = new String(base64Bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                error = context.getString(R.string.error_general);
                return false;
            }
            try {
                json.put("dataBase64", bitmapString.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Adds signature=1 to the query, which sendImage never sends. The file name is
            // appended without URL encoding.
            sendJsonRequest(ACTION_IMAGE + "?"
                            + "orderId=" + order.getOrderId()
                            + "&fileName=" + order.getSignature().getFile().getName()
                            + "&signature=" + 1,
                    json);
            // The response is read only when the post did not fail. A transport error falls
            // through to the final return false, with error already set by sendJsonRequest.
            if (error == null) {
                JSONObject jsonResponse = parser.getJSONObj();
                try {
                    if (jsonResponse.getInt("status") == 1) {
                        String errorMessage = jsonResponse.optString("errorMessage");
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            error = errorMessage;
                        }
                        return true;
                    } else {
                        String errorMessage = jsonResponse.getString("errorMessage");
                        if (errorMessage.isEmpty()) {
                            error = context.getString(R.string.error_no_results);
                        } else {
                            error = errorMessage;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = context.getString(R.string.error_host_return);
                    CustomExceptionHandler.upload(parser.getTextResult(), e);
                }
            }
        }
        return false;
    }

    /***********************************************************************************************
     *
     * @param obj
     * @return intervention
     */
    private Intervention jsonToIntervention(JSONObject obj) {
        // id is required. A missing id sets the host-return error, but the empty intervention is
        // still returned and added by getDetail. costEstimate is taken only when present and not
        // JSON null.
        Intervention intervention = new Intervention();
        try {
            intervention.setId(obj.getInt("id"));
            if (obj.has("description")) {
                intervention.setDescription(obj.optString("description"));
            }
            if (obj.has("warrantyFlag")) {
                intervention.setWarrantyFlag(obj.optString("warrantyFlag"));
            }
            if (obj.has("costEstimate") && !obj.isNull("costEstimate")) {
                intervention.setCost(obj.optString("costEstimate"));
            }
        } catch (JSONException e) {
            error = context.getString(R.string.error_host_return);
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return intervention;
    }

    /**
     * Returns order from json object
     *
     * @param obj
     * @return order
     */
    private Order jsonToOrder(JSONObject obj) {
        // Reads only the keys that are present, so search items and customer vehicles can carry
        // different subsets. On a JSONException the failure is logged and uploaded, but error is
        // not set, and a partly filled order is returned.
        Order order = new Order();
        try {
            //acceptingDate
            if (obj.has("acceptingDate") && obj.optString("acceptingDate") != null && obj.optString("acceptingDate").length() >= 10) {
                String acceptingDate = obj.optString("acceptingDate").substring(0, 10);
                acceptingDate = DateTimeHelper.dateStringFromString(acceptingDate, "yyyy-MM-dd", DateTimeHelper.getDateFormat());
                order.setAppointmentDate(acceptingDate);
            }
            if (obj.has("orderId")) {
                order.setOrderId(obj.getInt("orderId"));
            }
            if (obj.has("orderType")) {
                order.setOrderType(obj.getString("orderType"));
            }
            if (obj.has("vehicleMakeCode")) {
                order.setVehicleMakeCode(obj.getString("vehicleMakeCode"));
            }
            if (obj.has("vehicleMakeDescription")) {
                order.setVehicleMakeDescription(obj.getString("vehicleMakeDescription"));
            }
            if (obj.has("vehicleType")) {
                order.setVehicleType(obj.getString("vehicleType"));
            }
            if (obj.has("serviceAdvisor")) {
                order.setServiceAdvisor(obj.getString("serviceAdvisor"));
            }
            if (obj.has("customerId")) {
                order.setCustomerId(obj.getInt("customerId"));
            }
            if (obj.has("customerName")) {
                order.setCustomerName(obj.getString("customerName"));
            }
            if (obj.has("numberPlate")) {
                order.setNumberPlate(obj.getString("numberPlate"));
            }
            if (obj.has("acceptingTime")) {
                order.setAppointmentTime(obj.optString("acceptingTime"));
            }
            if (obj.has("vehicleNumber")) {
                order.setVehicleNumber(obj.optInt("vehicleNumber"));
            }
            if (obj.has("firstRegistration")) {
                order.setFirstRegistrationDate(obj.optString("firstRegistration"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return order;
    }

    /**
     * Returns checkList from json object
     *
     * @param obj
     * @return
     */
    private CheckList jsonToCheckList(JSONObject obj) {
        CheckList checkList = new CheckList();
        try {
            // id, make and sortNumber are required and the rest default to empty strings. On a
            // failure the checklist is still returned, holding only the fields set before the
            // failing key.
            checkList.setId(obj.getInt("id"));
            checkList.setMake(obj.getString("make"));
            checkList.setSortNumber(obj.getInt("sortNumber"));
            checkList.setMakeCode(obj.optString("makeCode"));
            checkList.setDescription(obj.optString("description"));
            checkList.setModelDescription(obj.optString("modelDescription"));
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return checkList;
    }

    /**
     * Returns checkListItem from json object
     *
     * @param obj
     * @return
     */
    private CheckListItem jsonToCheckListItem(JSONObject obj) {
        CheckListItem checkListItem = new CheckListItem();
        try {
            // id, sortNumber and description are required, while action defaults to 0. The action
            // set here can later be overwritten by fillCheckListItems.
            checkListItem.setId(obj.getInt("id"));
            checkListItem.setSortNumber(obj.getInt("sortNumber"));
            checkListItem.setAction(obj.optInt("action"));
            checkListItem.setDescription(obj.getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return checkListItem;
    }

    /**
     * Returns answer from json object
     *
     * @param obj
     * @return
     */
    private Answer jsonToAnswer(JSONObject obj) {
        Answer answer = new Answer();
        try {
            answer.setId(obj.getInt("id"));
            answer.setSortNumber(obj.getInt("sortNumber"));
            answer.setType(obj.getInt("type"));
            answer.setDescription(obj.getString("description"));
            // max and min are read only for answers of type 3. mandatory is read after them, so a
            // type 3 answer lacking max also leaves mandatory unset.
            if (answer.getType() == 3) {
                answer.setMax(obj.getInt("max"));
                answer.setMin(obj.getInt("min"));
            }
            answer.setMandatory(obj.getInt("mandatory"));
        } catch (JSONException e) {
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return answer;
    }

    /**
     * Returns choice from json object
     *
     * @param obj
     * @return choice
     */
    private Choice jsonToChoice(JSONObject obj) {
        Choice choice = new Choice();
        try {
            choice.setId(obj.getInt("id"));
            choice.setSortNumber(obj.getInt("sortNumber"));
            choice.setDescription(obj.getString("description"));
        } catch (JSONException e) {
            // Unlike the other mappers, this handler only uploads the failure and does not print
            // the stack trace.
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }

        return choice;
    }


    /**
     * Returns order detail from json object
     *
     * @param obj
     * @return order detail
     */
    private Order jsonToOrderDetais(JSONObject obj) {
        Order order = new Order();
        try {
            //nextServiceDate
            String nextServiceDate = null;
            // getString is used, so an explicit JSON null arrives as the text null, which is
            // shorter than ten characters and is therefore treated as absent.
            if (obj.has("nextServiceDate") && obj.getString("nextServiceDate") != null && obj.getString("nextServiceDate").length() >= 10) {
                nextServiceDate = obj.getString("nextServiceDate").substring(0, 10);
                nextServiceDate = DateTimeHelper.dateStringFromString(nextServiceDate, "yyyy-MM-dd", DateTimeHelper.getDateFormat());
            }
            // Dates default to an empty string rather than null when absent or shorter than ten
            // characters.
            order.setNextServiceDate(nextServiceDate == null ? "" : nextServiceDate);
            //appointmentDate
            String appointmentDate = null;
            if (obj.has("appointmentDate") && obj.getString("appointmentDate") != null && obj.getString("appointmentDate").length() >= 10) {
                appointmentDate = obj.getString("appointmentDate").substring(0, 10);
                appointmentDate = DateTimeHelper.dateStringFromString(appointmentDate, "yyyy-MM-dd", DateTimeHelper.getDateFormat());
            }
            order.setAppointmentDate(appointmentDate == null ? "" : appointmentDate);
            // These fields use getString or getInt and are required. The first missing one stops
            // mapping, sets the host-return error and leaves every later field unset. The phone,
            // email, level and estimate fields below use optString and may be absent. Mileage
            // comes from the key milage.
            order.setCity(obj.getString("city"));
            order.setCountryCode(obj.getString("countryCode"));
            order.setCustomerName(obj.getString("customerName"));
            order.setGuideNumber(obj.getString("guideNumber"));
            order.setMileage(obj.getString("milage"));
            order.setNumberPlate(obj.getString("numberPlate"));
            order.setServiceAdvisor(obj.getString("serviceAdvisor"));
            order.setStreetAddress(obj.getString("streetAddress"));
            order.setVehicleMakeCode(obj.getString("vehicleMakeCode"));
            order.setVehicleMakeDescription(obj.getString("vehicleMakeDescription"));
            order.setVehicleType(obj.getString("vehicleType"));
            order.setZipCode(obj.getString("zipCode"));
            order.setCustomerId(obj.getInt("customerId"));
            order.setOrderId(obj.getInt("orderId"));
            order.setVehicleNumber(obj.getInt("vehicleNumber"));
            order.setPhone1(obj.optString("phone1"));
            order.setPhone2(obj.optString("phone2"));
            order.setMobile1(obj.optString("mobile1"));
            order.setMobile2(obj.optString("mobile2"));
            order.setEmail1(obj.optString("email1"));
            order.setEmail2(obj.optString("email2"));
            order.setFuelLevel(obj.optString("fuelLevel"));
            order.setBatteryEngineLevel(obj.optString("batteryEngineLevel"));
            order.setCostEstimation(obj.optString("costEstimation"));
            order.setTimeEstimation(obj.optString("timeEstimation"));
            order.setFirstRegistrationDate(obj.optString("firstRegistration"));
        } catch (JSONException e) {
            error = context.getString(R.string.error_host_return);
            e.printStackTrace();
            CustomExceptionHandler.upload(parser.getTextResult(), e);
        }
        return order;
    }

    /**
     * Sends a request
     */
    private void makeRequest(String action) {
        // Every call adds one HttpLog row, whether the request succeeds or fails. The row holds
        // the operation, the masked header pairs joined as name:value with commas, timing, and the
        // response size or error. For example, pairs Language and Password log as Language:
        // followed by its value, a comma, then Password:***.
        HttpLog httpLog = new HttpLog();
        httpLog.setOperation(action);
        String params = "";

        for (int i = 0; i < httpParams.size(); i++) {
            if (i > 0)
                params += ",";
            params += httpParams.get(i).getName() + ":" + logValue(httpParams.get(i));
        }
        httpLog.setParameters(params);

        try {
            httpLog.start();
            // The URL is plain http built from the stored address and port, with the action as its
            // last part, including any query the caller appended. requestParams travel as the GET
            // parameters.
            this.parser.makeHttpRequest("http://" + headerParam.getIpAddress() + ":" + headerParam.getPort() + "/MobileOrder/services/" + action, "GET", requestParams, httpParams);
            httpLog.stop();
            // The logged size is taken from the response text, whereas sendJsonRequest logs the
            // request body instead.
            httpLog.setSize(this.parser.getTextResult());
            String request = "http://" + headerParam.getIpAddress() + ":" + headerParam.getPort() + "/MobileOrder/services/" + action + " GET request params=" + requestParams + " http params=" + httpParamsForLog();

            Log.d("Request", request);
            Log.d("Request Result", "" + this.parser.getTextResult());
            Log.d("Request Status Code", "" + this.parser.getStatusCode());

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the try block, including one from the logging calls after the
            // request, is reported as no connection. stop is called only if it had not run yet, so
            // the timing still ends here.
            error = context.getString(R.string.error_no_connection_to_host) + "\n" + "HTTP Request Error" + "\n" + e.getClass().getSimpleName() + "\n" + e.getMessage();
            if (httpLog.getStop() == 0) {
                httpLog.stop();
            }
            httpLog.setErrorMessage(error);
        }
        SQLiteHttpLogHelper sql = SQLiteHttpLogHelper.getInstance(context);
        sql.add(httpLog);

    }

    /**
     * For orderUpdate only, every stored HttpLog row is read and attached to the caller's JSON
     * object as transferProtocol before sending.
     */
    private void sendJsonRequest(String action, JSONObject obj) {
        SQLiteHttpLogHelper sql = SQLiteHttpLogHelper.getInstance(context);
        ArrayList<HttpLog> listHttpLog = sql.getAllHttpLog();
        if (action.equals(ACTION_SEND) && listHttpLog.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < listHttpLog.size(); i++) {
                jsonArray.put(listHttpLog.get(i).getJson());
            }
            try {
                obj.put("transferProtocol", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HttpLog httpLog = new HttpLog();
        httpLog.setOperation(action);
        String params = "";
        for (int i = 0; i < httpParams.size(); i++) {
            if (i > 0)
                params += ",";
            params += httpParams.get(i).getName() + ":" + logValue(httpParams.get(i));
        }
        httpLog.setParameters(params);
        try {
            httpLog.start();
            this.parser.makePostJsonRequest("http://" + headerParam.getIpAddress() + ":" + headerParam.getPort() + "/MobileOrder/services/" + action, obj, httpParams);
            httpLog.stop();
            // Unlike makeRequest, the size recorded here is taken from the request body, which
            // includes any attached transferProtocol.
            httpLog.setSize(obj.toString());

            // After a successful post the attached rows are marked as sent and saved. On failure
            // they stay unmarked. The row for this request is added only after the body was built,
            // so it is not part of the current transferProtocol.
            for (int i = 0; action.equals(ACTION_SEND) && i < listHttpLog.size(); i++) {
                listHttpLog.get(i).setSend(true);
                sql.update(listHttpLog.get(i));
            }

            Log.d("Request Result", "" + this.parser.getTextResult());
            Log.d("Request Status Code", "" + this.parser.getStatusCode());
        } catch (Exception e) {
            e.printStackTrace();
            error = context.getString(R.string.error_no_connection_to_host) + "\n" + e.getClass().getSimpleName() + "\n" + e.getMessage();
            if (httpLog.getStop() == 0) {
                httpLog.stop();
            }
            httpLog.setErrorMessage(error);
        }
        sql.add(httpLog);

    }

    /**
     * Returns the last name segment of a file name, or null if it names no file
     */
    private static String fileNameOnly(String name) {
        // File.getName keeps only the part after the last separator, so dir/report.pdf gives
        // report.pdf. An empty result, . or .. returns null, and no file is created from it.
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * Send file request
     *
     * @param order order for which document is requested
     * @param code  document code
     * @return
     */
    public File getFileRequest(Order order, String code) {
        // http params
        headerParamSetUp(true);
        // The query goes into the action text passed to makeRequest, and this method adds nothing
        // to requestParams. documentCode is appended without encoding.
        makeRequest(ACTION_FILE_DOWNLOAD + "?"
                + "orderId=" + order.getOrderId()
                + "&documentCode=" + code);

        if (error != null) {
            return null;
        }

        JSONObject json = parser.getJSONObj();
        try {
            // Success needs status present and equal to 1; optInt returns 0 for a non-numeric
            // status, which counts as failure.
            if (json.has("status") && json.optInt("status") == 1) {
                File file = null;
                // Only the last segment of the server's fileName is passed to FileHelper.create; a
                // missing or unusable name leaves file null.
                if (json.has("fileName") && json.optString("fileName") != null && !json.optString("fileName").isEmpty()) {
                    String fileName = fileNameOnly(json.optString("fileName"));
                    if (fileName != null) {
                        file = FileHelper.create(context, fileName, "");
                    }
                }
                if (json.has("data") && json.optString("data") != null && !json.optString("data").isEmpty()) {
                    // data is base64 text. The decoded bytes are written through a new
                    // FileOutputStream, which replaces any earlier content of the file.
                    byte[] dataDecoded = EncryptionHelper.base64decode(json.optString("data").getBytes("UTF-8"));
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file.getAbsoluteFile()));
                    bos.write(dataDecoded);
                    bos.flush();
                    bos.close();
                }
                // The file is returned even when no data key was present, in which case this
                // method wrote nothing to it.
                return file;
            } else {
                String errorMessage = json.optString("errorMessage");
                if (errorMessage != null && !errorMessage.isEmpty())
                    error = errorMessage;
                else {
                    error = context.getString(R.string.error_no_results);
                }
                return null;
            }
        } catch (Exception e) {
            // Any failure while decoding or writing also ends here, reported with the host-return
            // error and the raw body uploaded.
            e.printStackTrace();
            error = context.getString(R.string.error_host_return);
            CustomExceptionHandler.upload(parser.getTextResult(), e);
            return null;
        }
    }
}
