package com.zaltatia.tracker;

import android.util.Log;

/**
 * Base of GSNTrackerServices. The last instance built is the one that the static install call
 * reaches; before initTracker builds one, the call is logged and dropped.
 */
public abstract class GSNTracker {
    static GSNTracker _tracker = null;

    // Removed from every value before it is encoded, so a value stays one query field.
    protected static final String[] FILTER_STRING = {"\r", "\n", "\t"};

    protected boolean _testSDK = false;

    public GSNTracker() {
        _tracker = this;
    }

    public static void install(String referrer, String referrerClickTime, String appInstallTime, String instantLauncher) {
        try {
            _tracker.sendLogInstall(referrer, referrerClickTime, appInstallTime, instantLauncher);
        } catch (Exception e) {
            Log.i("GSNTracker 3.8.1", "install Error");
        }
    }

    protected abstract void clear();

    protected abstract void initSignature();

    protected abstract String generateSignature(String partnerID, String appid);

    protected abstract void initSignatureLog();

    protected abstract void initSignatureDirect();

    protected abstract void sendLogInstall(String referrer, String referrerClickTime, String appInstallTime, String instantLauncher);

    protected abstract void sendLogCustom(String LogName, String ExtraData);

    protected abstract void sendLogDebug(String actionType, String url);

    protected abstract String generateActionTime();

    protected abstract void onResponseService(String action, String response);
}
