/*
 * Checks the text report that DebugInfo.buildDebugInfo builds from its arguments and the app's
 * package data. It also checks how formatTime writes a time, and what LicenseAppInfo loads for the
 * test app and prints in toString. The report is checked through substrings, so their order and
 * line breaks matter.
 */
package com.alvatix.titan.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportTellsDeviceFlagsLicenceAndPackages() {
        String report = DebugInfo.buildDebugInfo(app, "support", "udid-1", "true", "false");
        assertTrue(report.contains("from: support\n"));
        // The four arguments after the context appear in order as udid, isFreeTrail and
        // adsEnabled, and hasLicense comes out false.
        assertTrue(report.contains("udid: udid-1\nisFreeTrail: true\nadsEnabled: false\nhasLicense: false\n"));
        assertTrue(report.contains("------license app------\nvn: "));
        // The package carries no signatures under Robolectric, so the signature prints as null.
        assertTrue(report.contains("signature: null\n------main app------\nmain app not installed\n"));

        // Calendar.getInstance uses the default time zone, so this expects formatTime to use the
        // same zone; leftover milliseconds don't show in the format.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.DECEMBER, 18, 15, 4, 5);
        assertEquals("2026-12-18 15:04:05", DebugInfo.formatTime(afternoon.getTimeInMillis()));
    }

    @Test
    public void licenseAppInfoTellsWhatIsKnown() {
        LicenseAppInfo info = LicenseAppInfo.load(app);
        assertEquals("com.alvatix.license", info.packageInfo.packageName);
        assertEquals("com.alvatix.license.LicensingService", info.serviceInfo.name);
        // The installer and the version name are unknown under Robolectric, so they print as null,
        // and the version code prints as 0.
        assertEquals("{ signature: null, installer: null, packageInfo.vn: null, packageInfo.vc: 0,"
                + " licensingServiceInfo.enabled: true, licensingServiceInfo.exported:true }", info.toString());
    }
}
