/*
 * Checks install referrer reading against PlayStoreReferrerService and the local TrackingServer
 * under Robolectric. setUp builds the tracker and points its install endpoint at the local server.
 * Each test then builds a GSNInstallReferrer and idles the main looper, so the construction's
 * queued work has finished before anything is checked. The tests cover one install report per
 * install, the case with no Play Store, and the empty fallbacks of the param and split helpers.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zaltatia.stubs.PlayStoreReferrerService;
import com.zaltatia.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSNInstallReferrerTest {
    /**
     * The plain '=' and '&' here let the install test see them URL-encoded as %3D and %26 in the
     * Referrer field.
     */
    static final String REFERRER = "utm_source=news&utm_medium=email&utm_campaign=spring";

    Application app;
    TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackingServer();
        GSNTrackerServices.initTracker(app);
        GSNTrackerServices.setPartnerID("P42");
        GSNTrackerServices.setAppInfo("DemoApp", "1.2");
        // This must follow initTracker, which builds the tracker that tracker() returns; the
        // install log then goes to the local server instead of the network.
        GSNTrackerServicesTest.tracker().urlRequest = server.url("log_directclient.php");
    }

    @After
    public void tearDown() {
        // Frees the server's port between tests.
        server.stop();
    }

    private GSNInstallReferrer readReferrer() {
        GSNInstallReferrer referrer = new GSNInstallReferrer(app);
        // Runs what the construction queued on the main looper, so callers check results only
        // after that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        return referrer;
    }

    @Test
    public void reportsTheInstallOnceWithThePlayReferrer() throws Exception {
        PlayStoreReferrerService.install(app, REFERRER, 1700000000L, 1700000100L, false);

        GSNInstallReferrer referrer = readReferrer();
        assertTrue(referrer.isGetReffererSuccess());
        assertEquals(REFERRER, referrer.getReferrer());
        assertEquals(REFERRER, app.getSharedPreferences(GSNInstallReferrer.GSN_TRACKER_PREF, Context.MODE_PRIVATE)
                .getString(GSNInstallReferrer.KEY_REFERRER, null));

        TrackingServer.Request request = server.take(5000);
        assertNotNull(request);
        assertEquals("/TrackClickInstall/log_directclient.php", request.path);
        assertEquals("INSTALL", request.field("actiontype"));
        assertEquals("utm_source%3Dnews%26utm_medium%3Demail%26utm_campaign%3Dspring", request.field("Referrer"));
        assertEquals("1700000000", request.field("ReferrerClickTime"));
        assertEquals("1700000100", request.field("AppInstallTime"));
        assertEquals("0", request.field("InstantLauncher"));
        assertTrue(request.field("DeviceInfo").startsWith("%7B%22IP%22"));
        // Waits until the server's "OK" has come back through onResponseService, which also shows
        // the install request was signed correctly.
        GSNTrackerServicesTest.awaitResponses("INSTALL : OK", 1);

        // A second read still succeeds, yet no second request arrives within 500 ms, so the
        // install is reported only once.
        assertTrue(readReferrer().isGetReffererSuccess());
        assertNull(server.take(500));
    }

    @Test
    public void withoutThePlayStoreNothingIsRead() throws Exception {
        GSNInstallReferrer referrer = readReferrer();
        assertFalse(referrer.isGetReffererSuccess());
        assertEquals("", referrer.getKeyReferrerParam("utm_source"));
        assertNull(server.take(500));
    }

    @Test
    public void referrerParamsAndSplitsFallBackToEmpty() {
        GSNInstallReferrer referrer = readReferrer();
        referrer.referrerURL = "utm_source=news&broken&utm_medium=email";
        assertEquals("email", referrer.getKeyReferrerParam("utm_medium"));
        // "broken" has no '=', so it yields "" just like the absent utm_term; index 3 is past the
        // three pieces of "a-b-c".
        assertEquals("", referrer.getKeyReferrerParam("broken"));
        assertEquals("", referrer.getKeyReferrerParam("utm_term"));
        assertEquals("b", referrer.getStringInSplit("a-b-c", "-", 1));
        assertEquals("", referrer.getStringInSplit("a-b-c", "-", 3));
    }
}
