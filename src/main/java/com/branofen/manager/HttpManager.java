/*
 * Sends the app's HTTP requests through OkHttp and returns each response body as text, bytes or a
 * status literal. Each call builds a new client, and except for the image download each adds the
 * shared headers from setHeaders: app id, language, locale, device UUID, optional location, unit
 * choices and user agent. Authenticated calls share one persistent cookie jar. On a 401 they log
 * in again through httpPostLogin with the credentials stored in preferences, read statusCode and
 * repeat the request once. Exceptions are printed and leave a null result.
 */
package com.branofen.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import fenbevio.branofen.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*Classe con i metodi per comunicare con i webservices*/

public class HttpManager {

    /**
     * Created lazily by getInstance, so the Context from the first call decides every value read
     * in the constructor and later contexts are ignored.
     */
    private static HttpManager instance = null;
    /**
     * Written only by httpPostLogin. The re-login paths read it right after that call to decide
     * whether to retry. If the login throws before a response arrives, it is 0.
     */
    private int statusCode;
    /**
     * Read only by setHeaders, for the last known GPS and network fixes.
     */
    private LocationManager locationManager;
    /**
     * Kept between calls and replaced only when a provider returns a fix, so if both later return
     * null the earlier fix is still sent.
     */
    private Location userLocation = null;
    /**
     * The same file holds the device UUID, the login credentials read on 401, the cookie copies
     * written at login, and the location and unit settings.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * The in-memory half of the cookie jar; clearPersistentCookieStore empties it along with the
     * persistor.
     */
    private SetCookieCache setCookieCache;
    private SharedPrefsCookiePersistor sharedPrefsCookiePersistor;
    /**
     * Given to every client that uses authentication, so session cookies set by the login call are
     * sent by later requests and survive new client instances.
     */
    private CookieJar cookieJar;

    /**
     * Stays null when the package lookup fails, and then no User-Agent header is set.
     */
    private String userAgent = null;
    private String appId;
    private String uuid;
    /**
     * Fallback only, used when the temperature preference is absent; the constructor may switch
     * both unit defaults.
     */
    private String defaultTemperature = "celsius";
    private String defaultDistance = "kilometers";
    /**
     * The target of every automatic re-login.
     */
    private String urlLogin;
    /** Set while a thread repeats a request after a re-login, so that a request is repeated once. */
    private final ThreadLocal<Boolean> retrying = new ThreadLocal<>();


    public HttpManager(Context context){

        try {

            // The user agent takes the last segment of the package name. For example, package
            // "a.b.branofen" with version "2.1" on Android 13 gives "branofen/2.1 (Android
            // 13)". If the package lookup fails, userAgent stays null and no User-Agent header is
            // set.
            String[] temp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName.split("\\.");
            String appName = temp[temp.length - 1];
            userAgent = appName + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + " (Android " + Build.VERSION.RELEASE + ")";
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        appId = context.getResources().getString(R.string.app_id);
        urlLogin = context.getResources().getString(R.string.url_base) + context.getResources().getString(R.string.url_login);

        //Set or create UUID
        uuid = sharedPreferences.getString("UUID", null);
        // Generated once and stored, so every later run sends the same BF-uuid for as long as the
        // app's preferences are kept; commit writes it to disk before the first request.
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            editor.putString("UUID", uuid);
            editor.commit();
        }

        // Only the country code "US" switches the defaults: en_US gives fahrenheit and miles,
        // while en_GB keeps celsius and kilometers.
        if(Locale.getDefault().getCountry().compareTo("US") == 0){
            defaultTemperature = "fahrenheit";
            defaultDistance = "miles";
        }

        //Cookies
        setCookieCache = new SetCookieCache();
        // The persistor keeps cookies in SharedPreferences, so the jar reloads the session after
        // the app restarts.
        sharedPrefsCookiePersistor = new SharedPrefsCookiePersistor(context);
        cookieJar = new PersistentCookieJar(setCookieCache, sharedPrefsCookiePersistor);
    }

    /**
     * Lazy singleton; once created, the instance is returned for every later call.
     */
    public static HttpManager getInstance(Context context) {

        if(instance == null)
            instance = new HttpManager(context);

        return instance;

    }

    /**
     * Posts the params form-encoded and returns the body for any status, or null on an exception.
     * It does not log in again on a 401, so the re-login paths can call it without looping.
     */
    public String httpPostLogin(String httpUrl, HashMap<String, String> params) {

        String result = null;
        statusCode = 0;
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            // With null params no body is attached, and the request goes out as a GET.
            if (params != null) {
                FormBody.Builder formBody = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Null values are dropped instead of sent empty; a missing stored password
                    // leaves the password field out of the form.
                    if(entry.getValue() != null)
                        formBody.add(entry.getKey(), entry.getValue());
                }
                RequestBody requestBody = formBody.build();
                request.post(requestBody);
            }
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                statusCode = httpResponse.code();

                // Each Set-Cookie header is copied to cookie0, cookie1, and so on, with cookieSize
                // holding the count. Two headers give cookie0, cookie1 and cookieSize 2. Keys left
                // from an earlier, longer list are not removed.
                if(httpResponse.code() != 401) {
                    List<String> cookies = httpResponse.headers("Set-Cookie");
                    if(cookies != null){
                        for(int i = 0; i < cookies.size(); i++) {
                            editor.putString("cookie" + i, cookies.get(i));
                        }
                        editor.putInt("cookieSize", cookies.size());
                        editor.commit();
                    }
                }

                // string() reads the whole body and closes it; error bodies are returned the same
                // way.
                result = httpResponse.body().string();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * On a 401, this logs in again with the stored credentials and then calls itself once with the
     * same arguments. If the login does not succeed, or the repeated request gets 401 too, it
     * returns the literal "401" instead of a body.
     */
    public String httpPost(String httpUrl, HashMap<String, String> params, List<String> imagePaths) {

        String result = null;
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            if (params != null) {
                // Multipart, so the image parts can travel in the same body as the fields. With
                // null params no body is built, and any imagePaths are ignored.
                MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                multipartBody.setType(MultipartBody.FORM);

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if(entry.getValue() != null)
                        multipartBody.addFormDataPart(entry.getKey(), entry.getValue());
                }
                if(imagePaths != null) {
                    for (int i = 0; i < imagePaths.size(); i++) {
                        try {
                            File imageFile = new File(imagePaths.get(i));
                            // Every image shares one array-style field name and gets a random .jpg
                            // file name. An exception while adding one part is printed, and the
                            // loop goes on with the rest.
                            multipartBody.addFormDataPart("track[trackimages_attributes][][image]", UUID.randomUUID().toString() + ".jpg",
                                    RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                RequestBody requestBody = multipartBody.build();
                request.post(requestBody);
            }
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(httpResponse.code() == 401)
                {
                    // The 401 body is discarded; closing it frees the response before the login
                    // and retry calls.
                    httpResponse.close();
                    HashMap<String, String> newParams = new HashMap<>();
                    // Absent credentials come back null, and httpPostLogin then leaves those
                    // fields out of the form.
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    newParams.put("buddy[login]", username);
                    newParams.put("buddy[password]", password);
                    newParams.put("buddy[remember_me]", "1");
                    // The returned body is ignored; only the statusCode written by this call
                    // decides the retry.
                    httpPostLogin(urlLogin, newParams);

                    // Trace: the first call gets 401, the login gets 200 and retrying is unset, so
                    // the method calls itself. If that nested call gets 401 again, it logs in once
                    // more but sees retrying set and returns "401". A request therefore goes out
                    // at most twice.
                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpPost(httpUrl, params, imagePaths);
                        // The nested call catches its own exceptions, so this is reached and later
                        // requests on this thread can retry again.
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else
                {
                    // Bodies of every status other than 401, including server errors, are returned
                    // to the caller as text.
                    result = httpResponse.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uploads raw image bytes as a multipart avatar part. A null image sends a GET with no body,
     * and 401 handling follows the same once-only retry as httpPost.
     */
    public String httpPostImage(String httpUrl, byte[] image) {

        String result = null;
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            if (image != null) {
                MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                multipartBody.setType(MultipartBody.FORM);

                //Add image
                multipartBody.addFormDataPart("buddy[avatar]", "image.png", RequestBody.create(MediaType.parse("image/png"), image));

                RequestBody requestBody = multipartBody.build();
                request.post(requestBody);
            }
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(httpResponse.code() == 401)
                {
                    httpResponse.close();
                    HashMap<String, String> params = new HashMap<>();
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    params.put("buddy[login]", username);
                    params.put("buddy[password]", password);
                    params.put("buddy[remember_me]", "1");
                    httpPostLogin(urlLogin, params);

                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpPostImage(httpUrl, image);
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else
                {
                    result = httpResponse.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * requiresAuth chooses between the cookie-jar client and a plain one. Without it, a 401 is not
     * retried and its body is returned like any other. The shared headers, including UUID and
     * location, are sent either way.
     */
    public String httpGet(String httpUrl, boolean requiresAuth) {

        String result = null;
        try {

            OkHttpClient okHttpClient;
            if(requiresAuth) {
                okHttpClient = new OkHttpClient.Builder()
                        .cookieJar(cookieJar)
                        .build();
            }
            else
                okHttpClient = new OkHttpClient();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(requiresAuth && httpResponse.code() == 401)
                {
                    httpResponse.close();
                    HashMap<String,String> params = new HashMap<>();
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    params.put("buddy[login]", username);
                    params.put("buddy[password]", password);
                    params.put("buddy[remember_me]", "1");
                    httpPostLogin(urlLogin, params);

                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpGet(httpUrl, requiresAuth);
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else // Get data also if code isn't HTTP_CODE_OK
                {
                    result = httpResponse.body().string();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Downloads raw bytes with no cookies, no BF headers and no 401 handling, and returns the body
     * for any status.
     */
    public byte[] httpGetImage(String httpUrl) {

        byte[] result = null;
        try {

            OkHttpClient okHttpClient = new OkHttpClient();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);
            if(userAgent != null)
                request.header("User-Agent", userAgent);
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();
                // bytes() reads the whole body into memory and closes it.
                result = httpResponse.body().bytes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same flow as httpGet, but with the DELETE method.
     */
    public String httpDelete(String httpUrl, boolean requiresAuth) {

        String result = null;
        try {

            OkHttpClient okHttpClient;
            if(requiresAuth) {
                okHttpClient = new OkHttpClient.Builder()
                        .cookieJar(cookieJar)
                        .build();
            }
            else
                okHttpClient = new OkHttpClient();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);
            // DELETE with no body. The order against setHeaders does not matter, because the
            // builder only collects values until build().
            request.delete();

            setHeaders(request);

            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(requiresAuth && httpResponse.code() == 401)
                {
                    httpResponse.close();
                    HashMap<String,String> params = new HashMap<>();
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    params.put("buddy[login]", username);
                    params.put("buddy[password]", password);
                    params.put("buddy[remember_me]", "1");
                    httpPostLogin(urlLogin, params);

                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpDelete(httpUrl, requiresAuth);
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else // Get data also if code isn't HTTP_CODE_OK
                {
                    result = httpResponse.body().string();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts a JSON string. A null json sends a GET instead. A 501 is turned into the literal
     * "501", so callers can tell it apart from a body.
     */
    public String httpPostIATrophy(String httpUrl, String json) {

        String result = null;
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            if (json != null) {

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                request.post(body);

            }
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(httpResponse.code() == 401)
                {
                    httpResponse.close();
                    HashMap<String, String> newParams = new HashMap<>();
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    newParams.put("buddy[login]", username);
                    newParams.put("buddy[password]", password);
                    newParams.put("buddy[remember_me]", "1");
                    httpPostLogin(urlLogin, newParams);

                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpPostIATrophy(httpUrl, json);
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else
                {
                    // Checked only when the status is not 401, so a 401 never reaches this test.
                    if(httpResponse.code() == 501) {
                        httpResponse.close();
                        result = "501";
                    }
                    else
                        result = httpResponse.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends each image under the key at the same index in keys. If keys is shorter, the extra
     * images throw inside the loop, are printed and are skipped: keys [a, b] with three paths
     * sends two parts. With an empty list, or when every part fails, build throws because no part
     * was added; the outer catch prints it and returns null without sending anything.
     */
    public String httpPostIATrophy(String httpUrl, List<String> keys, List<String> imagePaths) {

        String result = null;
        try {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();

            Request.Builder request = new Request.Builder();
            request.url(httpUrl);

            setHeaders(request);

            if (imagePaths != null) {
                MultipartBody.Builder multipartBody = new MultipartBody.Builder();
                multipartBody.setType(MultipartBody.FORM);

                //Each image is sent under the form key at the same index
                for (int i = 0; i < imagePaths.size(); i++) {
                    try {
                        File imageFile = new File(imagePaths.get(i));
                        multipartBody.addFormDataPart(keys.get(i), UUID.randomUUID().toString() + ".jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                RequestBody requestBody = multipartBody.build();
                request.post(requestBody);
            }
            final Request requestOkHttp = request.build();

            try {
                Response httpResponse = okHttpClient.newCall(requestOkHttp).execute();

                //If unauthorized, try to log in again with credentials and re-execute request
                if(httpResponse.code() == 401)
                {
                    httpResponse.close();
                    HashMap<String, String> newParams = new HashMap<>();
                    String username = sharedPreferences.getString("emailUsername", null);
                    String password = sharedPreferences.getString("password", null);

                    newParams.put("buddy[login]", username);
                    newParams.put("buddy[password]", password);
                    newParams.put("buddy[remember_me]", "1");
                    httpPostLogin(urlLogin, newParams);

                    if(statusCode >= 200 && statusCode < 300 && retrying.get() == null)
                    {
                        retrying.set(true);
                        result = httpPostIATrophy(httpUrl, keys, imagePaths);
                        retrying.remove();
                    }
                    else
                        result = "401";
                }
                else
                {
                    result = httpResponse.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Empties both the memory and the stored cookie jar, so the next authenticated request carries
     * no session. The cookie0 copies and the stored credentials stay, so a 401 still logs in
     * again.
     */
    public void clearPersistentCookieStore() {
        setCookieCache.clear();
        sharedPrefsCookiePersistor.clear();
    }

    /**
     * header() replaces any earlier value of the same name. The locale is read on each call, so a
     * change of device language shows in the next request.
     */
    private void setHeaders(Request.Builder request) {

        request.header("BF-appid", appId);
        request.header("BF-language", Locale.getDefault().getLanguage());
        // For example, it_IT; a locale with no country gives "it_".
        request.header("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        request.header("BF-uuid", uuid);

        //If allowed, set latitude and longitude
        if(sharedPreferences.getBoolean("sendLocation", true)) {

            // Without location permission this throws SecurityException. The caller's outer catch
            // then prints it, no request is sent, and null is returned.
            Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(locationGps != null) {
                //If both are enabled, check the newer one
                if(locationNetwork != null) {
                    // The newer fix wins by getTime; on a tie, such as both at 1000, the network
                    // fix is used.
                    if(locationGps.getTime() > locationNetwork.getTime())
                        userLocation = locationGps;
                    else
                        userLocation = locationNetwork;
                }
                else
                    userLocation = locationGps;

            }
            else {
                if(locationNetwork != null)
                    userLocation = locationNetwork;
            }

            if (userLocation != null) {
                request.header("BF-latitude", String.valueOf(userLocation.getLatitude()));
                request.header("BF-longitude", String.valueOf(userLocation.getLongitude()));
            }
        }

        // Case-insensitive: "Celsius" gives true, while "fahrenheit" or any other value gives
        // false.
        if(sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0)
            request.header("BF-usesCelsius", String.valueOf(true));
        else
            request.header("BF-usesCelsius", String.valueOf(false));

        if(sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0)
            request.header("BF-usesKilometers", String.valueOf(true));
        else
            request.header("BF-usesKilometers", String.valueOf(false));

        // Skipped when the package lookup failed in the constructor.
        if(userAgent != null)
            request.header("User-Agent", userAgent);

    }

}
