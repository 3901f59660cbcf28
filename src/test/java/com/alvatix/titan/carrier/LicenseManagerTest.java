/*
 * Tests LicenseManager under Robolectric. A reflective reset gives each test a fresh singleton.
 * With no matching service, neither licence type is granted. A service in another package, with an
 * intent filter for the view action, a named authority and the CARRIER path, grants only the
 * CARRIER licence. Package events for the licence app must reach registered callbacks on the main
 * thread, while other events must not. getSignature is checked for zero, one and two signatures.
 */
package com.alvatix.titan.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.alvatix.titan.LicensingComponent.LicenseType;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> notified = new ArrayList<>();
    /**
     * Each notification records whether it ran on the main looper, so the expected list of one
     * true also proves the thread.
     */
    private final LicenseManager.LicenseCallback callback =
            () -> notified.add(Looper.myLooper() == Looper.getMainLooper());

    // Each test gets the LicenseManager of its own application, as a new process would.
    @Before
    public void newProcess() throws Exception {
        // The singleton is kept in a static field, so without this reset its cached state and
        // callbacks would carry over from earlier tests.
        Field instance = LicenseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void noLicenceOnThisDevice() {
        LicenseManager manager = LicenseManager.getInstance(app);
        assertFalse(manager.hasLicense(LicenseType.CARRIER));
        assertFalse(manager.hasLicense(LicenseType.PAID_LICENSE));
    }

    @Test
    public void carrierServiceGivesCarrierLicence() throws Exception {
        ComponentName carrier = new ComponentName("com.example.carrier", "com.example.carrier.CarrierService");
        IntentFilter filter = new IntentFilter("com.alvatix.action.view");
        filter.addDataScheme("alvatix");
        filter.addDataAuthority("name", null);
        // Path type 0 is a literal match, so only the exact path /CARRIER matches.
        filter.addDataPath("/CARRIER", 0);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(carrier);
        shadowOf(app.getPackageManager()).addIntentFilterForService(carrier, filter);

        LicenseManager manager = LicenseManager.getInstance(app);
        assertTrue(manager.hasLicense(LicenseType.CARRIER));
        assertFalse(manager.hasLicense(LicenseType.PAID_LICENSE));
    }

    // Robolectric registers the manifest's receivers by their actions alone, so the test delivers a
    // package event as the host does: to each receiver whose manifest filter, data scheme too, matches.
    private void deliver(Intent intent) throws Exception {
        // queryBroadcastReceivers applies the full manifest filter, so only receivers that accept
        // the package scheme and action get the intent.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
    }

    @Test
    public void licenceAppPackageEventsNotifyCallbacks() throws Exception {
        LicenseManager.getInstance(app).addCallback(callback);

        // Ignored: another package, another action and no package at all.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Calling onReceive directly skips the filter, so the receiver's own checks of action and
        // data must drop these two events.
        new CarrierReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED, Uri.parse("package:com.alvatix.license")));
        new CarrierReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.alvatix.license")));
        // The refresh runs off the main thread and then posts to it, so the loop idles and sleeps
        // in 10 ms steps, up to 500 times, and stops at the first notification.
        for (int i = 0; i < 500 && notified.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Background refreshes run in order, so those of the ignored events would have come first.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification arrives, so the three ignored events triggered none.
        assertEquals(List.of(true), notified);
    }

    @Test
    public void signatureIsSha1HexOfTheOnlySignature() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        // With no signatures array, there is nothing to hash and the result is null.
        assertNull(LicenseManager.getSignature(packageInfo));
        Signature abc = new Signature("abc".getBytes(StandardCharsets.US_ASCII));
        packageInfo.signatures = new Signature[] {abc};
        // A single signature gives the lowercase hex digest of its bytes.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", LicenseManager.getSignature(packageInfo));
        packageInfo.signatures = new Signature[] {abc, abc};
        // Two signatures give null, even when they are identical.
        assertNull(LicenseManager.getSignature(packageInfo));
    }
}
