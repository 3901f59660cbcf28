/*
 * Tests LicenseChecker against Robolectric's bindService shadow. check installs a listener that
 * records each callback as a string, starts a check and idles the main looper so that the bind,
 * request and reply all run before the events are read. The events list is shared by both tests
 * and cleared by each check.
 */
package com.alvatix.license;

import static com.alvatix.titan.LicensingComponent.LICENSING_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();

  private List<String> check(LicenseChecker checker) {
    events.clear();
    checker.setCallback(new LicenseChecker.LicenseListener() {
      @Override
      public void onNeedRetry() {
        events.add("retry");
      }

      @Override
      public void onRemoteError(int errorCode) {
        events.add("remote error " + errorCode);
      }

      @Override
      public void onLocalError(int errorCode, Throwable e) {
        events.add("error " + errorCode);
      }

      @Override
      public void onLicenseChanged(boolean isLicensed) {
        events.add("changed " + isLicensed);
      }
    });
    checker.checkLicense();
    // Idling delivers the connection, the request to the service's main-looper handler and the
    // reply to onAnswer; without it the list would still be empty.
    shadowOf(Looper.getMainLooper()).idle();
    return events;
  }

  @Test
  public void licensingServiceRefuses() {
    LicensingService service = Robolectric.setupService(LicensingService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(LICENSING_SERVICE, service.onBind(null));
    LicenseChecker checker = new LicenseChecker(app, LICENSING_SERVICE);

    // There is no "changed false" event, because licensed starts false and a refusal keeps it
    // false.
    assertEquals(List.of("remote error " + LicenseChecker.NOT_LICENSED), check(checker));
    assertFalse(checker.isLicensed());
    // The checker unbinds itself in onAnswer before reporting, so its connection appears among the
    // released ones.
    assertTrue(shadowOf(app).getUnboundServiceConnections().contains(checker));
  }

  @Test
  public void unboundServiceOrMissingBinderIsAnError() {
    // With the component unbindable, bindService returns false, and ERROR_BIND_FAILED is reported
    // at once, before any looper work.
    shadowOf(app).declareComponentUnbindable(LICENSING_SERVICE);
    assertEquals(List.of("error " + LicenseChecker.ERROR_BIND_FAILED),
        check(new LicenseChecker(app, LICENSING_SERVICE)));

    ComponentName silent = new ComponentName(app, "com.alvatix.license.SilentService");
    // A null binder reaches the checker either as onServiceConnected with null or as
    // onNullBinding; both report ERROR_NO_BINDER.
    shadowOf(app).setComponentNameAndServiceForBindService(silent, null);
    assertEquals(List.of("error " + LicenseChecker.ERROR_NO_BINDER), check(new LicenseChecker(app, silent)));
  }
}
