package com.alvatix.license;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part, run by the README's start command (-Dtest=AppStart): opens the launcher
// entry, boots the app and runs the service that this started.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager packageManager = app.getPackageManager();
    Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    System.out.println("shown: " + activity.getComponentName().getClassName());

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
    runStartedService(app);
    System.out.println(launch.getComponent().getClassName() + " enabled state: "
        + packageManager.getComponentEnabledSetting(launch.getComponent()));
  }

  // Delivers what is pending on the main thread, then runs the service it asked to start.
  static Service runStartedService(Application app) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    String name = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
    return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started)
        .create().startCommand(0, 1).get();
  }
}
