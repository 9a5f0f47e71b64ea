/*
 * Builds signed GET URLs for install and custom-log events and sends them off the calling thread.
 * initTracker must run first: it creates the static instance, gathers device and network details
 * once in initApp, and selects endpoint set 1. The other static entry points dereference _inst and
 * only log an error while it is null. Each send sets actionTime and actionType, computes an MD5
 * signature, appends the shared identity fields and then the event fields, and hands the URL to
 * sendLogDebug. sendLogDebug runs an AsyncTask GET, and the response is only logged.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GSNTrackerServices extends GSNTracker {
    /**
     * Replaced on every initTracker call; static setters and responses always act on the current
     * instance.
     */
    private static GSNTrackerServices _inst = null;

    protected Context _context;

    protected String AAIDorIDFV;

    /**
     * urlRequest receives install events and urlDirect receives custom logs; each ends with '?' so
     * identityQuery can append parameters directly.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;

    /**
     * These device fields hold values already URL-encoded by initApp, so identityQuery appends
     * them without encoding them again.
     */
    protected String uniqueId;
    protected String packageName;
    protected String signature;
    protected String networkOperator;
    protected String networkName;

    protected String actionType;

    protected String appName;
    protected String appOS;
    protected String appVersion;
    protected String partnerId;
    protected String deviceInfo;
    /**
     * Millisecond timestamp string set just before each send; the signature uses only its last six
     * characters.
     */
    protected String actionTime;
    /**
     * Set once per initApp, so every event of one initTracker call carries the same value.
     */
    protected String sessionStartTime;
    protected String deviceIP;
    protected String osVersion;
    protected String deviceModel;

    /**
     * clear does not set urlDirect, so it stays null until changeLocalURL picks an endpoint set.
     */
    public GSNTrackerServices() {
        clear();
    }

    public static void initTracker(Context context) {
        try {
            Log.i("GSNTracker 3.8.1", "GSNTracker 3.8.1");
            // A new instance each time, so values set through setPartnerID or setAppInfo before a
            // repeated initTracker are reset to the defaults from clear.
            _inst = new GSNTrackerServices();
            _inst.initApp(context);

            // Skipped if initApp throws, for example on a TelephonyManager failure, leaving the
            // URLs from clear and a null urlDirect.
            GSNTrackerServices.changeLocalURL(1);
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "initTrackerServices error " + e.getMessage());
        }
    }

    public static void changeLocalURL(int index) {

        try {
            // Only index 0 sets _testSDK; any other index clears it, including indexes outside 0
            // to 4, which keep the current URLs.
            _inst._testSDK = (index == 0);

            switch (index) {
                case 0:
                    _inst.urlRequest = "https://203.0.113.10/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://203.0.113.10/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://203.0.113.10/TrackClickInstall/log_directstep.php?";
                    break;
                case 1:
                    _inst.urlRequest = "https://tracking.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://tracking.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://tracking.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 2:
                    _inst.urlRequest = "https://trackingsea.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingsea.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingsea.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 3:
                    _inst.urlRequest = "https://trackingin.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingin.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingin.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 4:
                    _inst.urlRequest = "https://trackingbr.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingbr.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingbr.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
            }

            Log.i("GSNTracker 3.8.1", "changeLocalURL " + index + " : " + _inst.urlRequest);

        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "changeLocalURL Error");
        }
    }

    public static void setPartnerID(String partnerId) {
        try {
            _inst.partnerId = partnerId;
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "setPartnerId Error");
        }
    }

    public static void setAppInfo(String appName, String appVersion) {
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            // appOS is fixed here; until this runs it is the empty string from clear.
            _inst.appOS = "Android";
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "setAppInfo Error");
        }
    }

    public static void logCustom(String logName, String extraData) {
        try {
            // With no prior initTracker, _inst is null, and the exception is only logged.
            _inst.sendLogCustom(logName, extraData);
        } catch (Exception e) {
            Log.e("GSNTracker 3.8.1", "logCustom " + e.getMessage());
        }
    }

    @Override
    protected void clear() {
        _context = null;

        urlRequest = "https://tracking.tracker.example/TrackClickInstall/log_directclient.php?";
        urlLog = "https://tracking.tracker.example/TrackClickInstall/log_direct_debug.php?";
        partnerId = "GSN";
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        signature = "";
    }

    /**
     * Each device value starts from its own marker string, such as "uniqueId_error", which is kept
     * when the lookup throws.
     */
    protected void initApp(Context context) {
        _context = context;
        sessionStartTime = String.valueOf(System.currentTimeMillis());
        String uniqueId = "uniqueId_error";
        try {
            uniqueId = Settings.Secure.getString(
                    _context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }

        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {

        }

        String ipAddress = "ip_error";
        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            // getIpAddress holds the first octet in the lowest byte.
            ipAddress = (ip & 0xFF) + "."
                    + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                    + ((ip >> 24) & 0xFF);
        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error "
                    + e.getMessage());
        }

        String osVersion = Build.VERSION.RELEASE;
        // This lookup is not wrapped in a try, so an exception here leaves initApp and skips every
        // assignment below.
        TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = manager.getNetworkOperator();
        String networkName = manager.getNetworkOperatorName();

        String deviceInfo = "";

        // Builds a five-key JSON object with MAC always empty; the whole object is URL-encoded at
        // the end so it fits in one query parameter.
        deviceInfo += "{";

        deviceInfo += "\"IP\":\"" + ipAddress + "\",";
        deviceInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceInfo += "\"DeviceID\":\"" + uniqueId + "\",";
        deviceInfo += "\"MAC\":\"\",";
        deviceInfo += "\"OSVersion\":\"" + osVersion + "\"";

        deviceInfo += "}";


        // Raw values are encoded once here through formatString, which filters and then
        // URL-encodes them.
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkName);

        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);

        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(ipAddress);
        this.deviceInfo = formatString(deviceInfo);
    }

    @Override
    protected void initSignature() {

        String _action_time = generateActionTime();

//		actiontime: 6 ky tu cuoi cung bo vao de sinh sig
        String sigKey = partnerId + this.appName + uniqueId + _action_time
                + actionType;

        try {
            MessageDigest _md5 = MessageDigest.getInstance("MD5");
            _md5.update(sigKey.getBytes());
            byte[] md5Array = _md5.digest();

            StringBuilder strTemp = new StringBuilder();
            for (byte _md5Element : md5Array) {
                String _md5hex = Integer.toHexString(_md5Element & 0xFF);
                while (_md5hex.length() < 2) {
                    _md5hex = "0" + _md5hex;
                }
                strTemp.append(_md5hex);
            }

            this.signature = strTemp.toString();

        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.8.1", "String-MD5 encrypt error");
        }
    }

    @Override
    protected String generateSignature(String partnerID, String appid) {
        String _signature = "";
        String _action_time = generateActionTime();
        //		actiontime: 6 ky tu cuoi cung bo vao de sinh sig
        String sigKey = partnerID + appid + uniqueId + _action_time + actionType;

        try {
            MessageDigest _md5 = MessageDigest.getInstance("MD5");
            _md5.update(sigKey.getBytes());
            byte[] md5Array = _md5.digest();

            StringBuilder strTemp = new StringBuilder();
            for (byte _md5Element : md5Array) {
                String _md5hex = Integer.toHexString(_md5Element & 0xFF);
                while (_md5hex.length() < 2) {
                    _md5hex = "0" + _md5hex;
                }
                strTemp.append(_md5hex);
            }
            _signature = strTemp.toString();
        } catch (Exception e) {
            _signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.8.1", "String-MD5 encrypt error");
        }
        return _signature;
    }

    @Override
    protected void initSignatureLog() {

        String _action_time = generateActionTime();
//		actiontime: 6 ky tu cuoi cung bo vao de sinh sig
        String sigKey = this.appName + uniqueId + _action_time + actionType;
        try {
            MessageDigest _md5 = MessageDigest.getInstance("MD5");
            _md5.update(sigKey.getBytes());
            byte[] md5Array = _md5.digest();

            StringBuilder strTemp = new StringBuilder();
            for (byte _md5Element : md5Array) {
                String _md5hex = Integer.toHexString(_md5Element & 0xFF);
                while (_md5hex.length() < 2) {
                    _md5hex = "0" + _md5hex;
                }
                strTemp.append(_md5hex);
            }

            this.signature = strTemp.toString();

        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.8.1", "String-MD5 encrypt error");
        }
    }

    @Override
    protected void initSignatureDirect() {

        String _action_time = generateActionTime();
//		actiontime: 6 ky tu cuoi cung bo vao de sinh sig
        String sigKey = partnerId + this.appName + uniqueId + _action_time + actionType;
        try {
            MessageDigest _md5 = MessageDigest.getInstance("MD5");
            _md5.update(sigKey.getBytes());
            byte[] md5Array = _md5.digest();

            StringBuilder strTemp = new StringBuilder();
            for (byte _md5Element : md5Array) {
                String _md5hex = Integer.toHexString(_md5Element & 0xFF);
                while (_md5hex.length() < 2) {
                    _md5hex = "0" + _md5hex;
                }
                strTemp.append(_md5hex);
            }

            this.signature = strTemp.toString();

        } catch (Exception e) {
            this.signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.8.1", "String-MD5 encrypt error");
        }
    }

    @Override
    protected void sendLogInstall(String referrer, String referrerClickTime, String appInstallTime, String instantLauncher) {
        try {
            // actionTime and actionType must be set before initSignature and identityQuery, since
            // both read them for this event.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = "INSTALL";

            initSignature();

            String sURL = identityQuery(this.urlRequest);
            sURL += "&DeviceInfo=" + deviceInfo;
            // Only the referrer is encoded here; the click time, install time and launcher flag
            // are appended as given.
            sURL += "&Referrer=" + formatString(referrer);
            sURL += "&ReferrerClickTime=" + referrerClickTime;
            sURL += "&AppInstallTime=" + appInstallTime;
            sURL += "&InstantLauncher=" + instantLauncher;
            sURL += "&sig=" + this.signature;

            this.sendLogDebug(actionType, sURL);
        } catch (Exception e) {
            Log.e("GSNTracker 3.8.1", "sendLogInstall Exception " + e.getMessage());
        }
    }

    // The fields that every request carries, from partnerid to SessionStartTime.
    protected String identityQuery(String url) {
        // partnerId, appName and appVersion come from setters in raw form and are encoded here;
        // the other values are appended as stored.
        String sURL = url + "partnerid=" + formatString(this.partnerId);
        sURL += "&appname=" + formatString(this.appName);
        sURL += "&appOS=" + this.appOS;
        sURL += "&appVersion=" + formatString(this.appVersion);
        sURL += "&uniqueid=" + this.uniqueId;
        sURL += "&actiontype=" + this.actionType;
        sURL += "&actiontime=" + this.actionTime;
        sURL += "&SDKVersion=3.8.1";
        sURL += "&IP=" + deviceIP;
        sURL += "&OSVersion=" + osVersion;
        sURL += "&DeviceModel=" + deviceModel;
        sURL += "&NetworkOperator=" + networkOperator;
        sURL += "&NetworkName=" + networkName;
        sURL += "&AAIDorIDFV=" + AAIDorIDFV;
        sURL += "&PackageName=" + packageName;
        sURL += "&SessionStartTime=" + sessionStartTime;
        return sURL;
    }

    @Override
    protected void sendLogCustom(String LogName, String ExtraData) {
        try {


            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = "CUSTOM_LOG";

            // Signs with the same inputs as an install, but with actionType "CUSTOM_LOG" and a
            // fresh actionTime.
            initSignatureDirect();

            String sURL = identityQuery(this.urlDirect);
            sURL += "&LogName=" + formatString(LogName);
            sURL += "&ExtraData=" + formatString(ExtraData);
            sURL += "&sig=" + this.signature;

            this.sendLogDebug(actionType, sURL);
        } catch (Exception e) {
            Log.e("GSNTracker 3.8.1", "sendLogScreenView Exception " + e.getMessage());
        }
    }

    @Override
    protected void sendLogDebug(final String actionType, final String url) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        TrackerServices trackerService = new TrackerServices();
                        trackerService.execute(url, actionType);
                    } catch (Exception e) {
                        Log.i("GSNTracker 3.8.1", "sendLogDebug Thread Exception " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "sendLogDebug Exception " + e.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {

        String _action_time = actionTime;
        if (actionTime.length() > 6) {
            _action_time = actionTime.substring(actionTime.length() - 6,
                    actionTime.length());
        }
        return _action_time;
    }

    /**
     * Removes every FILTER_STRING entry, repeating each one until it no longer occurs, because a
     * removal can create a new match. With filter "ab", "aabb" becomes "ab" and then "". A null
     * input is returned as null, and on an exception the unfiltered input is returned.
     */
    protected static String filterString(String inputString) {
        if (inputString == null)
            return inputString;

        try {
            String filteredString = inputString;

            for (int i = 0; i < GSNTracker.FILTER_STRING.length; i++) {
                String _filter = GSNTracker.FILTER_STRING[i];
                while (filteredString.indexOf(_filter) > -1) {
                    filteredString = filteredString.replace(_filter, "");
                }
            }
            inputString = filteredString;
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "FilterString error !");
        }
        return inputString;
    }

    /**
     * Turns null into "", filters it, then URL-encodes it as UTF-8; for example, "a b&c" becomes
     * "a+b%26c". A failing step prefixes "filter_" or "exception_" to the current text instead.
     */
    protected static String formatString(String _str) {
        String result = _str;
        if (result == null)
            result = "";

        try {
            result = filterString(result);

        } catch (Exception e) {
            result = "filter_" + result;
        }

        try {
            result = URLEncoder.encode(result, "utf-8");
        } catch (Exception e) {
            result = "exception_" + result;
        }

        return result;
    }


    @Override
    protected void onResponseService(final String action, final String response) {
        Log.i("GSNTracker 3.8.1", "onResponseService with action " + action + " : " + response);
    }

    /**
     * Performs one GET per execute call and returns the response body with its lines joined
     * without separators.
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        private String actionType = "";

        @Override
        protected String doInBackground(String... uri) {

            String sURL = "";
            try {
                sURL = uri[0];
            } catch (Exception e) {
            }

            try {
                // A missing second argument leaves actionType as "", so the response is still
                // reported.
                actionType = uri[1];
            } catch (Exception e) {
                actionType = "";
            }

            Log.i("GSNTracker 3.8.1", "TrackerService URL : " + sURL);

            String responseString = "";
            HttpURLConnection connection = null;
            try {

                URL url = new URL(sURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // read response
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                in.close();

                responseString = stringBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Reports through the static instance, which may be a newer one than the instance that
            // started this request.
            GSNTrackerServices._inst.onResponseService(this.actionType, result);
        }

    }
}
