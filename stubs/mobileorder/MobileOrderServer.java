/*
 * Stand-in for the dealer system's MobileOrder server, which can't be had here. A small working
 * replacement written from the app's client code: it answers the app's calls under
 * /MobileOrder/services/<action> from its own data file (stubs/mobileorder-data.json), keeps what
 * the app sends (order updates, filled checklists, pictures, signatures) in memory, and takes the
 * crash reports the app posts to /reports.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=mobileorder.MobileOrderServer
 *        -Dexec.classpathScope=test -Dexec.args="8080"
 */
package mobileorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileOrderServer {

    public static final String DATA_FILE = "stubs/mobileorder-data.json";

    private final JSONObject data;
    private final HttpServer server;
    /** Pictures and signatures by file name, as the app uploaded them. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** Descriptions and damage classes sent with the pictures, by file name. */
    public final Map<String, String> uploadInfo = new LinkedHashMap<>();
    /** Crash reports by file name. */
    public final Map<String, String> reports = new LinkedHashMap<>();
    /** Every order update as received, oldest first, with its headers under "headers". */
    public final List<JSONObject> updates = new ArrayList<>();
    /** The Language header of the last call. */
    public volatile String lastLanguage;

    public MobileOrderServer(String dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/MobileOrder/services/", this::handle);
        server.createContext("/reports", this::handleReport);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MobileOrderServer stub = new MobileOrderServer(args.length > 1 ? args[1] : DATA_FILE, port);
        stub.start();
        System.out.println("MobileOrder stand-in listening on http://127.0.0.1:" + stub.getPort() + "/MobileOrder/services/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------------ plumbing

    private void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String action = ex.getRequestURI().getPath().substring("/MobileOrder/services/".length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastLanguage = ex.getRequestHeaders().getFirst("Language");
            synchronized (this) {
                answer = answer(action, q, body, ex);
            }
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("status", 0).put("errorMessage", "Stand-in error: " + e);
            } catch (JSONException ignored) {
            }
        }
        send(ex, 200, answer.toString());
    }

    private void handleReport(HttpExchange ex) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (form.containsKey("filename") && form.containsKey("stacktrace")) {
            synchronized (this) {
                reports.put(form.get("filename"), form.get("stacktrace"));
            }
            send(ex, 200, "OK");
        } else {
            send(ex, 400, "filename and stacktrace required");
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String decode64(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("errorMessage", message);
    }

    private JSONObject answer(String action, Map<String, String> q, String body, HttpExchange ex) throws JSONException {
        if (action.equals("login")) {
            return login(decode64(ex.getRequestHeaders().getFirst("username")),
                    decode64(ex.getRequestHeaders().getFirst("password")));
        }
        // checkLists and genericItems answer success with status 0, so their errors carry 1
        int errorStatus = action.equals("checkLists") || action.equals("genericItems") ? 1 : 0;
        if (user(decode64(ex.getRequestHeaders().getFirst("Username")),
                decode64(ex.getRequestHeaders().getFirst("Password"))) == null) {
            return error(errorStatus, "Unknown user or wrong password");
        }
        switch (action) {
            case "orderSearch":
                return "N".equals(q.get("orderAction")) ? orderNew(q) : search(q);
            case "orderDetails":
                return details(num(q.get("orderId")), q.get("orderType"));
            case "checkLists":
                return checkLists(num(q.get("orderId")));
            case "genericItems":
                return genericItems(num(q.get("orderId")));
            case "orderUpdate":
                JSONObject headers = new JSONObject();
                for (String h : new String[]{"email", "emailSend", "orderSigned", "gtcRead", "orderSignatureFileName"}) {
                    if (ex.getRequestHeaders().getFirst(h) != null) {
                        headers.put(h, ex.getRequestHeaders().getFirst(h));
                    }
                }
                return update(new JSONObject(body), headers);
            case "imageUpload":
                return imageUpload(q, new JSONObject(body));
            case "documentDownload":
                return document(num(q.get("orderId")), q.get("documentCode"));
            default:
                return error(0, "Unknown action " + action);
        }
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The highest number under the key in the array, and at least floor. */
    private static int highest(JSONArray array, String key, int floor) {
        int max = floor;
        for (int i = 0; i < array.length(); i++) {
            max = Math.max(max, array.optJSONObject(i).optInt(key));
        }
        return max;
    }

    private static JSONObject find(JSONArray array, String key, Object value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------ login

    private JSONObject user(String username, String password) {
        JSONObject user = username == null ? null : find(data.optJSONArray("users"), "username", username);
        return user != null && user.optString("password").equals(password) ? user : null;
    }

    private JSONObject login(String username, String password) throws JSONException {
        JSONObject user = user(username, password);
        if (user == null) {
            return error(0, "Unknown user or wrong password");
        }
        JSONObject answer = new JSONObject().put("status", 1);
        for (String key : new String[]{"interfaceVersion", "settings", "supportedFunctions", "gtcText", "gtcLink",
                "gtcDocumentAvailable", "userNameName", "serviceAdvisor"}) {
            if (user.has(key)) {
                answer.put(key, user.get(key));
            }
        }
        for (String key : new String[]{"potentialCloseActions", "potentialGroups", "damageClasses", "serviceAdvisors",
                "makes", "orderPrintActions"}) {
            answer.put(key, data.getJSONArray(key));
        }
        return answer;
    }

    // ------------------------------------------------------------------------------ search

    private static String plate(String plate) {
        return plate == null ? "" : plate.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    private JSONObject vehicle(int vehicleNumber) throws JSONException {
        return find(data.getJSONArray("vehicles"), "vehicleNumber", vehicleNumber);
    }

    private JSONObject customer(int customerId) throws JSONException {
        return find(data.getJSONArray("customers"), "customerId", customerId);
    }

    private JSONObject order(int orderId) throws JSONException {
        return find(data.getJSONArray("orders"), "orderId", orderId);
    }

    private String makeText(String code) throws JSONException {
        JSONObject make = find(data.getJSONArray("makes"), "code", code);
        return make == null ? "" : make.optString("text");
    }

    /** The search item of an order: the order's, its vehicle's and its customer's fields. */
    private JSONObject searchItem(JSONObject order, JSONObject vehicle) throws JSONException {
        JSONObject customer = customer(vehicle.getInt("customerId"));
        JSONObject item = new JSONObject()
                .put("orderId", order == null ? -1 : order.getInt("orderId"))
                .put("vehicleNumber", vehicle.getInt("vehicleNumber"))
                .put("numberPlate", vehicle.optString("numberPlate"))
                .put("vehicleMakeCode", vehicle.optString("vehicleMakeCode"))
                .put("vehicleMakeDescription", makeText(vehicle.optString("vehicleMakeCode")))
                .put("vehicleType", vehicle.optString("vehicleType"))
                .put("firstRegistration", vehicle.optString("firstRegistration"))
                .put("customerId", customer == null ? 0 : customer.getInt("customerId"))
                .put("customerName", customer == null ? "" : customer.optString("customerName"));
        if (order != null) {
            item.put("orderType", order.optString("orderType"))
                    .put("serviceAdvisor", order.optString("serviceAdvisor"))
                    .put("acceptingDate", order.optString("appointmentDate"))
                    .put("acceptingTime", order.optString("acceptingTime"));
        }
        return item;
    }

    private List<JSONObject> ordersOf(int vehicleNumber) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("vehicleNumber") == vehicleNumber) {
                list.add(orders.getJSONObject(i));
            }
        }
        return list;
    }

    private boolean matches(JSONObject vehicle, String text) throws JSONException {
        if (text == null || text.isEmpty()) {
            return true;
        }
        JSONObject customer = customer(vehicle.getInt("customerId"));
        return plate(vehicle.optString("numberPlate")).contains(plate(text))
                || (customer != null && customer.optString("customerName").toLowerCase(Locale.ROOT)
                .contains(text.toLowerCase(Locale.ROOT)));
    }

    private JSONObject newOrder(JSONObject vehicle, String serviceAdvisor) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        JSONObject order = new JSONObject().put("orderId", highest(orders, "orderId", 1000) + 1)
                .put("orderType", "A")
                .put("vehicleNumber", vehicle.getInt("vehicleNumber"))
                .put("serviceAdvisor", serviceAdvisor == null ? "" : serviceAdvisor)
                .put("appointmentDate", java.time.LocalDate.now().toString()).put("acceptingTime", "")
                .put("costEstimation", "").put("timeEstimation", "").put("fuelLevel", "").put("batteryEngineLevel", "")
                .put("interventionsList", new JSONArray()).put("potentialList", new JSONArray());
        orders.put(order);
        return order;
    }

    private JSONObject search(Map<String, String> q) throws JSONException {
        String text = q.get("requestString");
        int customerId = num(q.get("customerId"));
        int vehicleNumber = num(q.get("vehicleNumber"));
        String advisor = q.get("serviceAdvisor");
        JSONArray items = new JSONArray();
        JSONObject withoutOrder = null;
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if ((customerId != Integer.MIN_VALUE && vehicle.getInt("customerId") != customerId)
                    || (vehicleNumber != Integer.MIN_VALUE && vehicle.getInt("vehicleNumber") != vehicleNumber)) {
                continue;
            }
            List<JSONObject> orders = ordersOf(vehicle.getInt("vehicleNumber"));
            // a search for one customer's vehicle opens a new order when it has none
            if (orders.isEmpty() && customerId != Integer.MIN_VALUE && vehicleNumber != Integer.MIN_VALUE) {
                orders.add(newOrder(vehicle, advisor));
            }
            boolean vehicleMatches = matches(vehicle, text);
            for (JSONObject order : orders) {
                boolean hit = vehicleMatches || String.valueOf(order.getInt("orderId")).equals(text);
                if (hit && (advisor == null || advisor.equals(order.optString("serviceAdvisor")))) {
                    items.put(searchItem(order, vehicle));
                }
            }
            if (orders.isEmpty() && vehicleMatches && withoutOrder == null) {
                withoutOrder = searchItem(null, vehicle);
            }
        }
        JSONObject answer = new JSONObject().put("status", 1);
        if (items.length() > 0) {
            answer.put("orderSearchItem", items);
        } else if (withoutOrder != null) {
            answer.put("customerVehicle", withoutOrder);
        }
        return answer;
    }

    private JSONObject orderNew(Map<String, String> q) throws JSONException {
        String numberPlate = q.get("numberPlate");
        String makeCode = q.get("makeCode");
        if (numberPlate == null || numberPlate.isEmpty() || makeCode == null || makeCode.isEmpty()) {
            return error(0, "Number plate and make are required");
        }
        JSONArray vehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (plate(vehicle.optString("numberPlate")).equals(plate(numberPlate))) {
                List<JSONObject> orders = ordersOf(vehicle.getInt("vehicleNumber"));
                if (orders.isEmpty()) {
                    return new JSONObject().put("status", 1).put("customerVehicle", searchItem(null, vehicle));
                }
                JSONArray items = new JSONArray();
                for (JSONObject order : orders) {
                    items.put(searchItem(order, vehicle));
                }
                return new JSONObject().put("status", 1).put("orderSearchItem", items);
            }
        }
        // an unknown plate: a new vehicle with no customer and no mileage yet, and an empty order for it
        JSONObject vehicle = new JSONObject()
                .put("vehicleNumber", highest(vehicles, "vehicleNumber", 0) + 1).put("customerId", 0)
                .put("numberPlate", numberPlate.toUpperCase(Locale.ROOT)).put("vehicleMakeCode", makeCode)
                .put("vehicleType", "").put("milage", "").put("nextServiceDate", "").put("firstRegistration", "")
                .put("guideNumber", "");
        vehicles.put(vehicle);
        return new JSONObject().put("status", 1).put("newEmptyOrder", searchItem(newOrder(vehicle, null), vehicle));
    }

    // ------------------------------------------------------------------------------ details

    private JSONObject details(int orderId, String orderType) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null) {
            return error(0, "Order " + orderId + " not found");
        }
        if ("P".equals(orderType) && "P".equals(order.optString("orderType"))) {
            // opening a planned order turns the appointment into a workshop order
            JSONObject converted = newOrder(vehicle(order.getInt("vehicleNumber")), order.optString("serviceAdvisor"));
            for (String key : new String[]{"appointmentDate", "acceptingTime", "costEstimation", "timeEstimation",
                    "fuelLevel", "batteryEngineLevel", "interventionsList", "potentialList"}) {
                converted.put(key, order.get(key));
            }
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                if (orders.getJSONObject(i) == order) {
                    orders.remove(i);
                    break;
                }
            }
            order = converted;
            orderId = order.getInt("orderId");
        }
        JSONObject vehicle = vehicle(order.getInt("vehicleNumber"));
        JSONObject customer = customer(vehicle.getInt("customerId"));
        JSONObject answer = new JSONObject().put("status", 1);
        for (String key : new String[]{"customerName", "streetAddress", "zipCode", "city", "countryCode", "phone1",
                "phone2", "mobile1", "mobile2", "email1", "email2"}) {
            answer.put(key, customer == null ? "" : customer.optString(key));
        }
        answer.put("customerId", customer == null ? 0 : customer.getInt("customerId"));
        for (String key : new String[]{"numberPlate", "vehicleMakeCode", "vehicleType", "milage", "nextServiceDate",
                "firstRegistration", "guideNumber"}) {
            answer.put(key, vehicle.optString(key));
        }
        answer.put("vehicleNumber", vehicle.getInt("vehicleNumber"))
                .put("vehicleMakeDescription", makeText(vehicle.optString("vehicleMakeCode")));
        for (String key : new String[]{"orderType", "serviceAdvisor", "appointmentDate", "costEstimation",
                "timeEstimation", "fuelLevel", "batteryEngineLevel"}) {
            answer.put(key, order.optString(key));
        }
        answer.put("orderId", orderId)
                .put("interventionsList", order.getJSONArray("interventionsList"))
                .put("potentialList", order.getJSONArray("potentialList"));
        return answer;
    }

    private JSONObject checkLists(int orderId) throws JSONException {
        JSONObject order = order(orderId);
        if (order == null) {
            return error(1, "Order " + orderId + " not found");
        }
        String make = vehicle(order.getInt("vehicleNumber")).optString("vehicleMakeCode");
        JSONObject templates = data.getJSONObject("checkLists");
        JSONArray heads = new JSONArray();
        JSONArray links = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray allHeads = templates.getJSONArray("templateHeads");
        for (int i = 0; i < allHeads.length(); i++) {
            JSONObject head = allHeads.getJSONObject(i);
            if (!make.equals(head.optString("makeCode"))) {
                continue;
            }
            heads.put(head);
            JSONArray allLinks = templates.getJSONArray("templateHeadToItems");
            for (int j = 0; j < allLinks.length(); j++) {
                JSONObject link = allLinks.getJSONObject(j);
                if (link.getInt("headId") == head.getInt("id")) {
                    links.put(link);
                    if (find(items, "id", link.getInt("itemId")) == null) {
                        items.put(find(templates.getJSONArray("templateItems"), "id", link.getInt("itemId")));
                    }
                }
            }
        }
        if (heads.length() == 0) {
            return error(1, "No checklist for make " + make);
        }
        return new JSONObject().put("status", 0).put("templateHeads", heads).put("templateHeadToItems", links)
                .put("templateItems", items).put("filledCheckLists", order.optJSONArray("filledCheckLists") == null
                        ? new JSONArray() : order.getJSONArray("filledCheckLists"));
    }

    private JSONObject genericItems(int orderId) throws JSONException {
        if (order(orderId) == null) {
            return error(1, "Order " + orderId + " not found");
        }
        return new JSONObject().put("status", 0).put("positionTypes", data.getJSONArray("positionTypes"));
    }

    // ------------------------------------------------------------------------------ updates

    private static JSONArray asArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray array = new JSONArray();
        if (value instanceof JSONObject) {
            array.put(value);
        }
        return array;
    }

    private JSONObject update(JSONObject sent, JSONObject headers) throws JSONException {
        int orderId = sent.optInt("orderId", Integer.MIN_VALUE);
        JSONObject order = order(orderId);
        if (order == null) {
            return error(0, "Order " + orderId + " not found");
        }
        updates.add(new JSONObject(sent.toString()).put("headers", headers));
        JSONObject vehicle = vehicle(order.getInt("vehicleNumber"));
        JSONObject customer = customer(vehicle.getInt("customerId"));
        if (customer == null && sent.optInt("customerId") == 0 && !sent.optString("customerName").isEmpty()) {
            JSONArray customers = data.getJSONArray("customers");
            int id = highest(customers, "customerId", 0);
            customer = new JSONObject().put("customerId", id + 1);
            customers.put(customer);
            vehicle.put("customerId", id + 1);
        }
        if (customer != null) {
            for (String key : new String[]{"customerName", "streetAddress", "zipCode", "city", "countryCode", "phone1",
                    "phone2", "mobile1", "mobile2", "email1", "email2"}) {
                customer.put(key, sent.optString(key));
            }
        }
        for (String key : new String[]{"milage", "nextServiceDate"}) {
            if (sent.has(key)) {
                vehicle.put(key, sent.getString(key));
            }
        }
        for (String key : new String[]{"serviceAdvisor", "costEstimation", "timeEstimation", "fuelLevel",
                "batteryEngineLevel"}) {
            order.put(key, sent.optString(key));
        }
        // interventions: the sent list replaces the order's, new ones get the next free id
        JSONArray interventions = asArray(sent.opt("interventionsList"));
        int next = highest(interventions, "id", 0);
        for (int i = 0; i < interventions.length(); i++) {
            JSONObject intervention = interventions.getJSONObject(i);
            if (intervention.optInt("id") <= 0) {
                intervention.put("id", ++next);
            }
        }
        order.put("interventionsList", interventions);
        order.put("potentialList", asArray(sent.opt("potentialList")));
        // filled checklists: answered items replace the earlier ones of the same checklist
        JSONArray filled = order.optJSONArray("filledCheckLists") == null ? new JSONArray() : order.getJSONArray("filledCheckLists");
        JSONArray sentLists = asArray(sent.opt("filledCheckList"));
        for (int i = 0; i < sentLists.length(); i++) {
            JSONObject sentList = sentLists.getJSONObject(i);
            JSONObject list = find(filled, "id", sentList.getInt("id"));
            if (list == null) {
                list = new JSONObject().put("id", sentList.getInt("id")).put("items", new JSONArray());
                filled.put(list);
            }
            JSONArray items = list.getJSONArray("items");
            JSONArray sentItems = asArray(sentList.opt("items"));
            for (int j = 0; j < sentItems.length(); j++) {
                JSONObject sentItem = sentItems.getJSONObject(j);
                JSONObject item = find(items, "id", sentItem.getInt("id"));
                if (item == null) {
                    items.put(sentItem);
                } else {
                    item.put("action", sentItem.getInt("action")).put("answers", asArray(sentItem.opt("answers")));
                }
            }
        }
        order.put("filledCheckLists", filled);
        return new JSONObject().put("status", 1);
    }

    private JSONObject imageUpload(Map<String, String> q, JSONObject body) throws JSONException {
        String fileName = q.get("fileName");
        if (order(num(q.get("orderId"))) == null || fileName == null || fileName.isEmpty()
                || body.optString("dataBase64").isEmpty()) {
            return error(0, "orderId, fileName and dataBase64 are required");
        }
        uploads.put(fileName, Base64.getDecoder().decode(body.getString("dataBase64")));
        uploadInfo.put(fileName, "description=" + q.getOrDefault("description", "")
                + ";damageClass=" + q.getOrDefault("damageClass", "")
                + ";signature=" + q.getOrDefault("signature", "0"));
        return new JSONObject().put("status", 1);
    }

    private JSONObject document(int orderId, String code) throws JSONException {
        JSONObject document = find(data.getJSONArray("documents"), "code", code);
        if (order(orderId) == null || document == null) {
            return error(0, "No document " + code + " for order " + orderId);
        }
        return new JSONObject().put("status", 1).put("fileName", document.getString("fileName"))
                .put("data", Base64.getEncoder().encodeToString(document.getString("text").getBytes(StandardCharsets.UTF_8)));
    }
}
