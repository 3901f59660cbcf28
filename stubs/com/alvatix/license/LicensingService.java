// Stand-in for the licence app's licensing service. The real one asks the store's licence
// server, which can't be had here; this one refuses every request with NOT_LICENSED.
package com.alvatix.license;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class LicensingService extends Service {
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), request -> {
    if (request.what == LicenseChecker.MSG_CHECK_LICENSE && request.replyTo != null) {
      try {
        request.replyTo.send(Message.obtain(null, LicenseChecker.NOT_LICENSED));
      } catch (RemoteException e) {
        // The checker is gone: nobody to answer.
      }
    }
    return true;
  }));

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
