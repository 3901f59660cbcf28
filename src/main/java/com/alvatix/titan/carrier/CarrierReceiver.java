/*
 * Watches package add, remove, replace and change broadcasts and, only when they name the one
 * package matched below, starts an asynchronous refresh on the shared LicenseManager.
 */
package com.alvatix.titan.carrier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class CarrierReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }

    if (TextUtils.isEmpty(intent.getAction())) {
      return;
    }

    // Only these four package actions go on; every other action ends here.
    if (!(TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)
        || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)
        || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)
        || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_CHANGED))) {
      return;
    }

    // The package name is the scheme-specific part of the data URI, so a missing URI or a
    // non-package scheme is dropped before it is read.
    if (intent.getData() == null
        || !TextUtils.equals(intent.getData().getScheme(), "package")) {
      return;
    }

    if (!TextUtils.equals(intent.getData().getSchemeSpecificPart(), "com.alvatix.license")) {
      return;
    }

    LicenseManager.getInstance(context).refreshAsync();
  }
}
