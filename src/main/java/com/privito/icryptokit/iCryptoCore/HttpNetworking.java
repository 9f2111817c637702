/*
 * Sends JSON POST, GET and DELETE requests with OkHttp and turns each outcome into a call on an
 * iCryptoCallback. Each public entry point builds its own client with a cookie jar backed by a
 * PersistentCookieStore for the given context, builds the request and hands both to
 * executeRequest, which enqueues the call asynchronously. Transport failures may be retried after
 * a delay; an HTTP response is mapped by status code to either a JSONObject on success or an
 * iCryptoError. Exceptions thrown while building a request are caught and reported as
 * iCryptoError.unknownError, so callers hear back only through the callback.
 */
package com.privito.icryptokit.iCryptoCore;

import android.content.Context;
import android.util.Log;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpNetworking {

    static final String TAG = "HttpNetworking";
    /**
     * Seconds, applied separately to the connect, read and write timeouts of POST and of GET calls
     * that use the default; DELETE does not use it.
     */
    static final int CONNECTION_TIMEOUT = 40;
    /**
     * Caps the retry counter: attempts are numbered from 0 and retried while the counter is below
     * 3, so one request makes at most four attempts.
     */
    static final int MAX_FAILURE_RETRIES = 3;
    /**
     * Media type for every request body sent here, so the serialized JSON is labelled as UTF-8
     * JSON.
     */
    static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    /**
     * Package-level shortcut that posts with no extra headers; the overload below then supplies
     * only the Connection header.
     */
    static void post(String url, JSONObject postParameters, Context context, iCryptoCallback callback){
        post(url, postParameters, null, context, callback);
    }

    /**
     * The callback must be non-null, since every outcome, including a caught exception, is
     * reported through it.
     */
    public static void post(String url, JSONObject postParameters, Map<String, String> headers, Context context, iCryptoCallback callback){

        try{
            if(headers == null){
                headers = new HashMap<String, String>();
            }
            // Written into the caller's own map, so a map passed in gains this entry; an
            // unmodifiable map makes put throw, which ends in unknownError.
            headers.put("Connection", "close");

            // A new CookieManager and client are made on every call; only the cookie store built
            // from the context links calls to each other, and OkHttp connection pools are not
            // shared.
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // Besides the retries in executeRequest, retryOnConnectionFailure lets OkHttp itself
            // retry some connection failures inside a single attempt.
            OkHttpClient client = new OkHttpClient.Builder()
                    .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();

            // A null postParameters throws here and is reported as unknownError without any
            // request being sent.
            String jsonString = postParameters.toString();
            Utils.log("Final JSON being posted is " + jsonString, TAG);

            // Sends the platform-default encoding of the string as the body, while the media type
            // declares UTF-8.
            RequestBody body = RequestBody.create(jsonString.getBytes(), JSON);
            Request request;
            if(headers != null)
            {
                Headers okHttpHeaders = Headers.of(headers);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .headers(okHttpHeaders)
                        .build();
                executeRequest(client, request, true, context, callback);
            }
            else{
                Map<String, String> headersMap = new HashMap<String, String>();
                headersMap.put("User-Agent", "Android");
                headersMap.put("Content-Type", "application/json");
                Headers okHttpHeaders = Headers.of(headersMap);

                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .headers(okHttpHeaders)
                        .build();
                executeRequest(client, request, true, context, callback);
            }

        }
        catch(Exception e){
            Log.d(TAG, "Error in pos call " + e);
            // Also reached when url is malformed, because Request.Builder.url rejects it with an
            // IllegalArgumentException.
            callback.onFailure(iCryptoError.unknownError);
        }
    }

    /**
     * Uses the default timeout and asks for the body to be parsed as JSON.
     */
    public static void get(String url, Map<String, String> headersMap, Context context, iCryptoCallback callback){
        get(url, headersMap, context,true, CONNECTION_TIMEOUT, callback);
    }

    /**
     * When returnJson is false the body is never read and success is reported with an empty
     * JSONObject; timeout is in seconds.
     */
    public static void get(String url, Map<String, String> headersMap, Context context, boolean returnJson, long timeout, iCryptoCallback callback){
        try{
            if(headersMap == null){
                headersMap = new HashMap<String, String>();
            }
            // As in post, the caller's map is changed in place.
            headersMap.put("Connection", "close");

            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            OkHttpClient client = new OkHttpClient.Builder()
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();

            Request request;
            if(headersMap != null)
            {
                Headers okHttpHeaders = Headers.of(headersMap);
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .headers(okHttpHeaders)
                        .build();
                executeRequest(client, request, returnJson,context, callback);
            }
            else{
                Map<String, String> headersAndroidMap = new HashMap<String, String>();
                headersAndroidMap.put("User-Agent", "Android");
                headersAndroidMap.put("Content-Type", "application/json");
                Headers okHttpHeaders = Headers.of(headersAndroidMap);

                request = new Request.Builder()
                        .url(url)
                        .get()
                        .headers(okHttpHeaders)
                        .build();
                executeRequest(client, request, returnJson, context, callback);
            }

        }
        catch(Exception e){
            Log.d(TAG, "Error in pos call " + e);
            callback.onFailure(iCryptoError.unknownError);
        }
    }

    /**
     * Unlike post and get, the body is a JSON array, no Connection header is added and no timeouts
     * are set, so OkHttp's defaults apply.
     */
    static void delete(String url, JSONArray postParameters, Context context, iCryptoCallback callback){
        try{
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();

            // A null postParameters throws here and becomes unknownError through the catch below.
            String jsonString = postParameters.toString();
            Utils.log("Final JSON being posted is " + jsonString, TAG);

            RequestBody body = RequestBody.create(jsonString.getBytes(), JSON);
            Map<String, String> headersMap = new HashMap<String, String>();
            headersMap.put("User-Agent", "Android");
            headersMap.put("Content-Type", "application/json");
            Headers okHttpHeaders = Headers.of(headersMap);

            Request request = new Request.Builder()
                    .url(url)
                    .delete(body)
                    .headers(okHttpHeaders)
                    .build();
            executeRequest(client, request, true, context, callback);

        }
        catch(Exception e){
            Log.d(TAG, "Error in delete call " + e);
            callback.onFailure(iCryptoError.unknownError);
        }
    }

    /**
     * Starts a request at retry counter 0.
     */
    static void executeRequest(OkHttpClient client, Request request, boolean returnJson, Context context, iCryptoCallback callback){

        executeRequest(client, request, returnJson,context, 0, callback);

    }

    /**
     * Returns at once; the callback runs later on an OkHttp worker thread, or on a Timer thread
     * for a retried attempt.
     */
    static void executeRequest(OkHttpClient client, Request request, boolean returnJson, Context context, int retryCounter, iCryptoCallback callback){


        Log.d(TAG, "In execute request");

        // enqueue runs the call asynchronously and ends in exactly one of onFailure or onResponse
        // for this attempt.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "In execute request on failure " + e);
                // These flags feed only the log line below; the retry decision tests the exception
                // types again.
                boolean sslError = e instanceof SSLException;
                boolean timeOutError = e instanceof SocketTimeoutException;
                boolean socketError = e instanceof SocketException;
                Log.d(TAG, "Instance of error " + sslError + "," + timeOutError + "," + socketError);
                e.printStackTrace();
                // Unknown hosts, timeouts and socket errors are not retried
                if(retryCounter < MAX_FAILURE_RETRIES && !(e instanceof UnknownHostException) && !timeOutError && !socketError) {
                    Log.d(TAG, "In execute request failure. Retrying " + retryCounter);
                    // Each retry waits 1000 ms on a new Timer, ended once it fires, and reuses the
                    // same client and request. Only the counter ends the chain.
                    Timer retryTimer = new Timer();
                    retryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            retryTimer.cancel();
                            executeRequest(client,request, returnJson, context,retryCounter + 1, callback);
                        }
                    }, 1000);
                }
                else{
                    Log.d(TAG, "In execute request failure. Exhausted max times or not supposed to be retried " + retryCounter);
                    callback.onFailure(iCryptoError.cannotReachServerError);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // try-with-resources closes the body on every path, including the early returns
                // and the error codes whose body is never read.
                try (ResponseBody body = response.body()) {
                    // Only 200 counts as success; any other 2xx code, for example 201 or 204,
                    // falls through to default and reports unknownServerError.
                    switch (response.code()) {
                        case 200: {
                            // With returnJson false the body is closed unread, so a successful
                            // call gives the callback an empty object.
                            if(!returnJson){
                                callback.onSuccess(new JSONObject());
                                return;
                            }
                            Headers headers = response.headers();
                            // Every response header is logged as a name and value pair before the
                            // body is read.
                            for (int i = 0, size = headers.size(); i < size; i++) {
                                Utils.log(headers.name(i) + ": " + headers.value(i), TAG);
                            }
                            try {
                                String responseString = body.string();

                                Log.d(TAG, "Response from server is " + responseString);
                            // An empty body yields an empty JSONObject instead of a parse error;
                            // body.string() returns an empty string rather than null when there is
                            // no content.
                            if(responseString != null && !responseString.equalsIgnoreCase("")) {
                                    // The body has to be a JSON object; a top-level array such as
                                    // "[1,2]" makes the constructor throw JSONException, which
                                    // ends in unknownError.
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    callback.onSuccess(jsonObject);
                                    return;
                                }
                                else{
                                    callback.onSuccess(new JSONObject());
                                    return;
                                }

                            } catch (JSONException e) {
                                Log.d(TAG, "Error in execute request " + e);
                                callback.onFailure(iCryptoError.unknownError);
                                return;
                            } catch (IOException e) {
                                // The connection failed while the body was read.
                                Log.d(TAG, "Error reading the response body " + e);
                                callback.onFailure(iCryptoError.cannotReachServerError);
                                return;
                            }
                        }
                        // Each error code from here on is logged and mapped to its own
                        // iCryptoError, and its body is not read.
                        case 400: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.badRequestServerError);
                            return;
                        }
                        case 401: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.unauthorized);
                            return;
                        }
                        case 403: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.forbiddedServerError);
                            return;
                        }
                        case 404: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.userNotFound);
                            return;
                        }
                        case 408: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.requestTimedOutServerError);
                            return;
                        }
                        case 409: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.userAlreadyRegistered);
                            return;
                        }
                        case 500: {
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.internalServerError);
                            return;
                        }
                        // Catches every code not listed above, such as 302, 502 or 503.
                        default:
                            Utils.log("Http error with code " + response.code(), TAG);
                            callback.onFailure(iCryptoError.unknownServerError);
                    }

                }
            }
        });

    }

    /**
     * Builds a client that checks certificate chains against the platform's default trust store
     * and uses the shared cookie store; nothing else is configured, so OkHttp's default timeouts
     * apply.
     */
    private static OkHttpClient getUnsafeOkHttpClient(Context context) {
        try {
            // Use the platform's default trust store to validate certificate chains
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trusted
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is cast to X509TrustManager because OkHttp's
            // sslSocketFactory needs one to go with the socket factory.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};

            // Initialised with no key managers, so the client presents no certificate of its own,
            // and with a new SecureRandom.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            return builder.cookieJar(new JavaNetCookieJar(cookieManager)).build();
        } catch (Exception e) {
            // Any checked exception from the JSSE setup is rethrown unchecked, so this method has
            // no failure callback of its own.
            throw new RuntimeException(e);
        }
    }

}
