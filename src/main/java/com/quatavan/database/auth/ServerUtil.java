/*
 * HTTP helpers for the backend. authWithBackend checks an event code with one GET and turns the
 * JSON reply into a Bundle for account setup, while blockingSendGet and blockingSendPost send
 * generic requests and return the response body. Each request uses a fresh client from
 * getHttpClient with 30-second timeouts and runs on the calling thread. The generic senders report
 * any non-200 status or I/O failure as RemoteExceptionCompat with the URL in the message;
 * authWithBackend lets its exceptions propagate.
 */
package com.quatavan.database.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatavan.dictionary.Dictionary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the methods for interacting with the backend servers.
 */
public class ServerUtil {

	private final static String TAG = "ServerUtil";
	
	/**
	 * Milliseconds; applied to connecting, socket reads and waiting for a pooled connection.
	 */
	public static final int TIMEOUT = 30000;
	
    /**
     * Read from the server's ConfParam object, while AUTH_ERROR is a bundle key set only on
     * failure.
     */
    public final static String AUTH_RET_CODE = "AuthRetCode";
    public final static String AUTH_RET_MESSAGE = "AuthRetMsg";
	public final static String RID = "RID";
	public final static String DIN = "DIN";
	public final static String SYNC_URL = "SyncURL";
	public final static String EVENT_ID = "EventID";
	public final static String EVENT_ACTIVATION_CODE = "EAC";
	public final static String LANGUAGE_ID = "LangID";
    public final static String AUTH_ERROR = "com.quatavan.autherror";
    
	/**
	 * Authenticates the event code using the server url.  Returns a
	 * bundle containing either the response parameters or an error
	 * if unsuccessful.
	 * 
	 * @throws IOException 
	 * @throws ParseException 
	 * @throws JSONException 
	 * @throws RemoteException 
	 */
	public static Bundle authWithBackend(Context context, String eventActivationCode)
			throws ParseException, IOException, JSONException, RemoteException {
		
        // Get the language ID from the settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "0" when no display language has been chosen.
        String languageId = prefs.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");
        
        // Hard code the version for now
        String version = "0.11";
        
        // Get the dataset
        String dataset;
        // A leading zero is dropped from the two-character prefix, so code "07AB" gives dataset
        // "7" and "12AB" gives "12"; the dataset becomes part of the host name. Codes need at
        // least two characters, which attemptLogin enforces.
        if (eventActivationCode.startsWith("0"))
        	dataset = eventActivationCode.substring(1, 2);
        else
        	dataset = eventActivationCode.substring(0, 2);
        
        // Set up the url and request parameters
        String httpURL = "http://ds" + URLEncoder.encode(dataset, "UTF-8")
        	+ ".auth-backend.example/MT/Run/LeaDS/auth.html?action=query&eac="
            + URLEncoder.encode(eventActivationCode, "UTF-8") + "&ver="
            + URLEncoder.encode(version, "UTF-8") + "&langid="
            + languageId;
        
        // Set up the http parameters
        HttpClient httpClient = getHttpClient();

        // Execute verification query and read response
        HttpGet get = new HttpGet(httpURL);
        HttpResponse response = httpClient.execute(get);
        String responseBody = EntityUtils.toString(response.getEntity());
        int statusCode = response.getStatusLine().getStatusCode();
        
        // Read returned parameters from JSON Object
        JSONObject parameters = null;
        // Only a 200 reply is parsed, and it must hold a ConfParam object or a JSONException
        // propagates; any other status throws a RemoteException without a message.
        if(statusCode == HttpStatus.SC_OK)
        	parameters = new JSONObject(responseBody).getJSONObject("ConfParam");              
        else
        	throw new RemoteException();
        // Logs the parameters indented by four spaces.
        Log.i(TAG, "Response: " + parameters.toString(4));
        
        // Both keys must be present or getInt/getString throws a JSONException to the caller.
        int authRetCode = parameters.getInt(AUTH_RET_CODE);
        String authRetMessage = parameters.getString(AUTH_RET_MESSAGE);
        
        Bundle result = new Bundle();
        // On success the event code itself becomes the auth token and every ConfParam entry is
        // copied as a string, including AuthRetCode as "0", which finishLogin checks; on failure
        // only the server message is stored under AUTH_ERROR.
        if(authRetCode == 0) {
            result.putString(AccountManager.KEY_AUTHTOKEN, eventActivationCode);
            Iterator<String> iter = parameters.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                result.putString(key, parameters.getString(key));
            }
        }
        else
            result.putString(AUTH_ERROR, authRetMessage);
        // TODO: Make sure there is a Real Time ID    	
        
        return result;
	}

    /**
     * GETs the given url with the params appended as the query string.
     *
     * @param url
     * @param params
     * @return the response body
     */
    public static String blockingSendGet(String url, List<NameValuePair> params)
            throws RemoteException, UnsupportedEncodingException {

        int numParams = params.size();
        if(numParams > 0) {
            if(!url.endsWith("?"))
                url += "?";
            url += URLEncodedUtils.format(params, "UTF-8");
        }

        HttpGet getRequest = new HttpGet(url);

        try {
            String responseStr;
            HttpResponse response = getHttpClient().execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // If reading the body fails, the error text is used as the body and the status is set
            // to 500, so the check below throws.
            try {
                responseStr = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
                statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                responseStr = e.getMessage();
            }

            // The outer catch also catches this exception, so the caller receives it wrapped
            // again, with this message after ": ".
            if (statusCode != HttpStatus.SC_OK) {
                throw new RemoteExceptionCompat("Error contacting API at " + url + ".\nResponse:\n"
                        + responseStr);
            }

            return responseStr;
        }
        catch (Exception e) {
            RemoteExceptionCompat exception = new RemoteExceptionCompat("Error contacting API at " + url + ".\n: " + e.getMessage());
            // The original stack trace is copied over so logs point at the real cause.
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

    /**
     * POSTs the params as url encoded form data to the given url.
     *
     * @param url
     * @param params
     * @return the response body
     */
    public static String blockingSendPost(String url, List<NameValuePair> params)
            throws RemoteException {

        HttpEntity request;

        try {
            // Without a charset argument the params are encoded as ISO-8859-1, which every JVM
            // supports, so the encoding exception is treated as impossible.
            request = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e1) {
            throw new AssertionError(e1);
        }

        HttpPost postRequest = new HttpPost(url);
        // Sends the entity's form-urlencoded Content-Type header along with the body.
        postRequest.addHeader(request.getContentType());
        postRequest.setEntity(request);

        try {
            String responseStr;
            HttpResponse response = getHttpClient().execute(postRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // Same body reading, status check and double wrapping as in blockingSendGet.
            try {
                responseStr = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
                statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                responseStr = e.getMessage();
            }

            if (statusCode != HttpStatus.SC_OK) {
                throw new RemoteExceptionCompat("Error contacting API at " + url + ".\nResponse:\n"
                        + responseStr);
            }

            return responseStr;
        }
        catch (Exception e) {
            RemoteExceptionCompat exception = new RemoteExceptionCompat("Error contacting API at " + url + ".\n: " + e.getMessage());
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

    /**
     * A new client per call, so no connections are shared between requests.
     */
    private static HttpClient getHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);
        return httpClient;
    }
}
