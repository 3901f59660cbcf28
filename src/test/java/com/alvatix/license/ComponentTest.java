/*
 * Runs under Robolectric and checks that the launch intent opens LicenseActivity. It also checks
 * that a boot broadcast leads to a ComponentService being started, which disables LicenseActivity
 * and stops itself.
 */
package com.alvatix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final PackageManager packageManager = app.getPackageManager();

  @Test
  public void launcherOpensLicenseActivity() {
    Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
    assertEquals(new ComponentName(app, LicenseActivity.class), launch.getComponent());
    assertFalse(Robolectric.buildActivity(LicenseActivity.class, launch).setup().get().isFinishing());
  }

  @Test
  public void anyBroadcastHidesTheLauncherEntry() throws Exception {
    // The broadcast only queues a service start; runStartedService idles the main looper and runs
    // that start through onStartCommand.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    Service service = AppStart.runStartedService(app);
    assertTrue(service instanceof ComponentService);
    // isStoppedBySelf shows the service called stopSelf rather than staying alive.
    assertTrue(shadowOf(service).isStoppedBySelf());

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        packageManager.getComponentEnabledSetting(new ComponentName(app, LicenseActivity.class)));
    // An empty launcher query confirms the disabled activity no longer appears as a launcher
    // entry.
    assertTrue(packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).isEmpty());
  }
}
