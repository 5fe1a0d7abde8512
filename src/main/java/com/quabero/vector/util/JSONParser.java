package com.quabero.vector.util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Sends the server's GET and POST requests with the header list and keeps the last answer: its
 * HTTP status code, its text and, when the text is a JSON object, that object.
 */
public class JSONParser {

    private JSONObject jsonObj;
    private String textResult;
    private int statusCode;

    /**
     * Sends the request parameters as a query string, joined with "&" when the url already holds
     * a "?". Only GET is sent this way.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> requestParams,
                                      List<NameValuePair> httpParams) throws IOException {
        if (requestParams != null && !requestParams.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(requestParams, "UTF-8");
        }
        return execute(new HttpGet(url), httpParams);
    }

    /**
     * Posts the JSON object as the body.
     */
    public JSONObject makePostJsonRequest(String url, JSONObject json, List<NameValuePair> httpParams)
            throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json.toString(), "UTF-8"));
        return execute(post, httpParams);
    }

    private JSONObject execute(HttpRequestBase request, List<NameValuePair> httpParams) throws IOException {
        jsonObj = null;
        textResult = null;
        statusCode = 0;
        if (httpParams != null) {
            for (NameValuePair param : httpParams) {
                // Host comes from the url itself
                if (!"Host".equalsIgnoreCase(param.getName())) {
                    request.setHeader(param.getName(), param.getValue());
                }
            }
        }
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            textResult = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            client.getConnectionManager().shutdown();
        }
        try {
            jsonObj = new JSONObject(textResult);
        } catch (JSONException e) {
            jsonObj = null;
        }
        return jsonObj;
    }

    public JSONObject getJSONObj() {
        return jsonObj;
    }

    public String getTextResult() {
        return textResult;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
