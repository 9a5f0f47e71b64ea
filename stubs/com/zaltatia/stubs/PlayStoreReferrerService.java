package com.zaltatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Play Store's install referrer service under Robolectric, for tests. It makes
 * the Play Store present and binds its referrer service to a binder that answers the values given
 * here, so that the real InstallReferrerClient runs unchanged.
 */
public class PlayStoreReferrerService {
    public static void install(Application app, final String referrer, final long clickTimeSeconds,
                               final long installTimeSeconds, final boolean instant) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(playStore);

        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));

        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                answer.putLong("referrer_click_timestamp_seconds", clickTimeSeconds);
                answer.putLong("install_begin_timestamp_seconds", installTimeSeconds);
                answer.putBoolean("google_play_instant", instant);
                return answer;
            }
        });
    }
}
