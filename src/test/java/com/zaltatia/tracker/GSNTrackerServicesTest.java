/*
 * Checks GSNTrackerServices under Robolectric: what initTracker reads from the device, how
 * logCustom encodes and signs events, which endpoints and test flag changeLocalURL sets, and how
 * formatString cleans values. Requests go to a local TrackingServer that answers "OK" only for a
 * matching signature, and awaitResponses watches the SDK's log for those answers. The helpers are
 * static so that GSNInstallReferrerTest uses them too.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.zaltatia.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerServicesTest {
    TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main looper until onResponseService has logged this answer the given times. */
    static void awaitResponses(String actionAndAnswer, int count) throws InterruptedException {
        String expected = "onResponseService with action " + actionAndAnswer;
        // Polls up to 500 rounds of looper idle plus a 20 ms sleep, about ten seconds. The count
        // must match exactly, so a third matching log when two are expected keeps it looping until
        // it fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSNTracker 3.8.1"))
                if (item.msg.equals(expected))
                    seen++;
            if (seen == count)
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + count + " times: " + expected);
    }

    static GSNTrackerServices tracker() {
        // GSNTracker's constructor stores each new instance in _tracker, so this is the instance
        // the last initTracker built.
        return (GSNTrackerServices) GSNTracker._tracker;
    }

    @Test
    public void initTrackerReadsTheDeviceAndPicksTheMainEndpoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID and the Wi-Fi address are set before initTracker, because the fields checked
        // below are filled in during that call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.2.15"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        GSNTrackerServices.initTracker(app);
        GSNTrackerServices tracker = tracker();
        assertEquals("a1b2c3", tracker.uniqueId);
        assertEquals("10.0.2.15", tracker.deviceIP);
        assertEquals("org.robolectric.default", tracker.packageName);
        // deviceInfo is kept URL-encoded, so it is decoded before checking that its JSON starts
        // with the IP.
        assertTrue(URLDecoder.decode(tracker.deviceInfo, "utf-8").startsWith("{\"IP\":\"10.0.2.15\",\"DeviceModel\":\""));
        assertEquals("https://tracking.tracker.example/TrackClickInstall/log_directstep.php?", tracker.urlDirect);
    }

    @Test
    public void logCustomSendsSignedEventsToTheDirectEndpoint() throws Exception {
        GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
        // The spaces and '&' test encoding: "P 42" arrives as "P+42" and "Demo & Co" as
        // "Demo+%26+Co".
        GSNTrackerServices.setPartnerID("P 42");
        GSNTrackerServices.setAppInfo("Demo & Co", "1.2 beta");
        tracker().urlDirect = server.url("log_directstep.php");

        GSNTrackerServices.logCustom("Level Up", "{\"level\":3}");
        GSNTrackerServices.logCustom("Quit", null);

        // The two sends may arrive in either order, so requests are keyed by their still-encoded
        // LogName.
        Map<String, TrackingServer.Request> byName = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            TrackingServer.Request request = server.take(5000);
            assertNotNull(request);
            byName.put(request.field("LogName"), request);
        }
        TrackingServer.Request levelUp = byName.get("Level+Up");
        assertEquals("/TrackClickInstall/log_directstep.php", levelUp.path);
        assertEquals("P+42", levelUp.field("partnerid"));
        assertEquals("Demo+%26+Co", levelUp.field("appname"));
        assertEquals("1.2+beta", levelUp.field("appVersion"));
        assertEquals("CUSTOM_LOG", levelUp.field("actiontype"));
        assertEquals("%7B%22level%22%3A3%7D", levelUp.field("ExtraData"));
        // A null ExtraData is sent as an empty field, as formatString(null) gives "".
        assertEquals("", byName.get("Quit").field("ExtraData"));
        // Two OK answers show the signature matched both events despite encoded characters in its
        // fields.
        awaitResponses("CUSTOM_LOG : OK", 2);
    }

    @Test
    public void changeLocalUrlPicksTheEndpointsAndTheTestFlag() {
        GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
        GSNTrackerServices tracker = tracker();

        GSNTrackerServices.changeLocalURL(2);
        assertFalse(tracker._testSDK);
        assertEquals("https://trackingsea.tracker.example/TrackClickInstall/log_directclient.php?", tracker.urlRequest);
        assertEquals("https://trackingsea.tracker.example/TrackClickInstall/log_directstep.php?", tracker.urlDirect);

        // Case 0 turns the test flag on; only urlDirect is checked here.
        GSNTrackerServices.changeLocalURL(0);
        assertTrue(tracker._testSDK);
        assertEquals("https://203.0.113.10/TrackClickInstall/log_directstep.php?", tracker.urlDirect);

        // 5 clears the flag again and points both URLs at the address host.
        GSNTrackerServices.changeLocalURL(5);
        assertFalse(tracker._testSDK);
        assertEquals("https://203.0.113.10/TrackClickInstall/log_directclient.php?", tracker.urlRequest);
        assertEquals("https://203.0.113.10/TrackClickInstall/log_directstep.php?", tracker.urlDirect);
    }

    @Test
    public void formatStringEmptiesNullDropsLineBreaksAndEncodes() {
        assertEquals("", GSNTrackerServices.formatString(null));
        // "\r", "\n" and "\t" are removed before encoding, so "a\r\nb\tc" becomes "abc" rather
        // than carrying %0D%0A and %09.
        assertEquals("abc", GSNTrackerServices.formatString("a\r\nb\tc"));
        assertEquals("A+B%26C", GSNTrackerServices.formatString("A B&C"));
    }
}
