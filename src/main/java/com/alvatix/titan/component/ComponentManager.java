/*
 * When started, disables in the package manager every component named by the subclass, then stops
 * itself. init starts it with an implicit intent limited to the app's own package. DONT_KILL_APP
 * keeps the process alive while the components change, and START_NOT_STICKY means the system won't
 * restart the service after killing it.
 */
package com.alvatix.titan.component;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.List;

public abstract class ComponentManager extends Service {

  // The app's own ComponentManager service answers this action in its manifest.
  private static final String ACTION = ComponentManager.class.getName();

  public static void init(Context context) {
    context.startService(new Intent(ACTION).setPackage(context.getPackageName()));
  }

  protected abstract List<String> getComponentNames();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    PackageManager packageManager = getPackageManager();
    for (String name : getComponentNames()) {
      packageManager.setComponentEnabledSetting(new ComponentName(this, name),
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    // Only this start is stopped, so a newer start that is still pending keeps the service alive.
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
