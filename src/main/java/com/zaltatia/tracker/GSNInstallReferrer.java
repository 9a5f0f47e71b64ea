/*
 * Fetches the Play install referrer when the object is constructed and passes it to
 * GSNTracker.install, unless a referrer is already stored. The constructor opens an
 * InstallReferrerClient connection. On an OK setup result, the callback calls
 * onInstallReferrerSuccess, which reads the referrer details into fields, sets isSuccess, saves
 * the referrer in SharedPreferences under KEY_REFERRER, and then reports. getReferrer,
 * isGetReffererSuccess and getKeyReferrerParam read fields that only that callback fills, so they
 * give null, false or an empty string until it has run.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class GSNInstallReferrer {
    Context ct;
    InstallReferrerClient referrerClient;

    String referrerURL;
    String appInstallTime;
    int instantLauncher;
    String refClickTime;

    /**
     * Becomes true only after all four referrer values have been read without an exception.
     */
    boolean isSuccess = false;

    public final static String GSN_TRACKER_PREF = "gsn_tracker_sdk";
    public final static String KEY_REFERRER = "gsn_tracker_sdk_referrer";
    public final static String KEY_INSTANT_LAUNCHER = "gsn_tracker_sdk_instant_launcher";
    public final static String KEY_REFERRER_CLICK_TIME = "gsn_tracker_sdk_referrer_click_time";
    public final static String KEY_APP_INSTALL_TIME = "gsn_tracker_sdk_app_install_time";

    public GSNInstallReferrer(Context context) {
        try {
            ct = context;

            isSuccess = false;
            referrerClient = InstallReferrerClient.newBuilder(ct).build();

            // startConnection returns at once and the listener is called later, so the fields
            // below are still unset when the constructor returns.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::onInstallReferrerSetupFinished " + responseCode);

                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            onInstallReferrerSuccess();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            // API not available on the current Play Store app.
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            // Connection couldn't be established.
                            break;
                    }
                    // Runs for every response code, including codes the switch does not list, so
                    // getInstallReferrer has to be called inside the OK branch before the
                    // connection is closed here.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            // A failure while building or connecting only logs, and leaves isSuccess false.
            e.printStackTrace();
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::init error " + e.getMessage());
        }
    }

    public void onInstallReferrerSuccess() {
        Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::onInstallReferrerSuccess");
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            referrerURL = response.getInstallReferrer();
            refClickTime = String.valueOf(response.getReferrerClickTimestampSeconds());
            appInstallTime = String.valueOf(response.getInstallBeginTimestampSeconds());
            // Stored as 1 or 0, and later sent as the string "1" or "0".
            instantLauncher = response.getGooglePlayInstantParam() ? 1 : 0;

            isSuccess = true;

            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::referrerClickTime " + referrerURL);
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::appInstallTime " + appInstallTime);
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::referrerClickTime " + refClickTime);
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::instantExperienceLaunched " + instantLauncher);
            boolean reportInstall = true;
            SharedPreferences prefs = ct.getSharedPreferences(
                    GSN_TRACKER_PREF, Context.MODE_PRIVATE);
            if (prefs != null) {
                String curReferrer = prefs.getString(KEY_REFERRER, "");
                // A non-empty stored referrer means one was saved on an earlier run, so the report
                // is skipped; equalsIgnoreCase against "" is only an emptiness test.
                if (!curReferrer.equalsIgnoreCase("")) {
                    reportInstall = false;
                } else {
                    Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::SaveInstallReferrer : " + ct.getPackageName() + " : " + referrerURL);
                    // Saved before GSNTracker.install is called, so a later run skips the report
                    // even if that call fails.
                    prefs.edit().putString(KEY_REFERRER, referrerURL).apply();
                }
            }
            // Also true when prefs is null, in which case the install is reported without anything
            // being saved.
            if (reportInstall) {
                GSNTracker.install(referrerURL, refClickTime, appInstallTime, String.valueOf(instantLauncher));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::InstallReferrer error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return isSuccess;
    }

    public String getReferrer() {
        return referrerURL;
    }

    /**
     * Splits the referrer on '&' and then each pair on '=', returning the first value whose key
     * matches exactly. For example, "utm_source=a&utm_medium=b" with key "utm_medium" gives "b". A
     * pair without '=' throws inside the inner try and is skipped. "k=a=b" yields "a". A null
     * referrer is caught by the outer try, giving "".
     */
    public String getKeyReferrerParam(String key) {
        String param_value = "";
        try {

            String[] arrParam = referrerURL.split("&");

            for (int i = 0; i < arrParam.length; i++) {
                try {
                    String[] arrValue = arrParam[i].split("=");

                    String _key = arrValue[0];
                    if (_key.equals(key)) {
                        param_value = arrValue[1];
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("GSNTracker 3.8.1", "GSNInstallReferrer::getKeyReferrerParam " + key + " error " + e.getMessage());
        }
        return param_value;
    }

    /**
     * Returns the piece at index after a regex split, or "" when the index is too large, negative,
     * or refer is null. For example, "a,b,c" with "," and index 1 gives "b". Trailing empty pieces
     * are dropped by String.split, so "a,," has only one piece.
     */
    public String getStringInSplit(String refer, String regex, int index) {
        String ret = "";
        try {
            String[] arr = refer.split(regex);
            if (arr.length > index)
                ret = arr[index];
        } catch (Exception e) {

        }
        return ret;
    }
}
