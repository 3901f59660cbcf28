/*
 * Binds to the given service, sends it one check request that carries a reply Messenger, and turns
 * the reply into listener calls on the main thread. checkLicense starts the bind;
 * onServiceConnected, or onNullBinding with no binder, sends MSG_CHECK_LICENSE; onAnswer unbinds
 * and reports a retry, a refusal or a change of licence. The bound flag makes further checks
 * no-ops until an answer or an error unbinds. setCallback must come before checkLicense, as every
 * path calls the listener without a null check.
 */
package com.alvatix.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

// Asks the licensing service, through a Messenger each way, whether this install is licensed.
public class LicenseChecker implements ServiceConnection {
  // Request to the service; its reply's what is one of the answers below.
  public static final int MSG_CHECK_LICENSE = 1;

  // Answers of the service. Any other answer is the service's own "not licensed" code.
  public static final int LICENSED = 0;
  public static final int NOT_LICENSED = 1;
  public static final int RETRY = 2;

  // The checker's own error codes.
  public static final int ERROR_BIND_FAILED = 101;
  public static final int ERROR_NO_BINDER = 102;
  public static final int ERROR_REMOTE = 103;

  private final Context context;
  private final ComponentName service;
  /**
   * The handler runs on the main looper, so onAnswer runs on the main thread whichever thread the
   * service replies from.
   */
  private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this::onAnswer));
  private LicenseListener listener;
  private boolean bound;
  /**
   * Volatile so that isLicensed sees, from any thread, the value onAnswer sets on the main thread.
   * It starts false, so a first refusal reports no change, while a first LICENSED answer reports
   * onLicenseChanged(true).
   */
  private volatile boolean licensed;

  public LicenseChecker(Context context, ComponentName service) {
    this.context = context;
    this.service = service;
  }

  public void setCallback(LicenseListener listener) {
    this.listener = listener;
  }

  public boolean isLicensed() {
    return licensed;
  }

  // Doesn't block: the answer reaches the listener on the main thread.
  public synchronized void checkLicense() {
    // While a check waits for its answer, later calls do nothing and that pending answer goes to
    // the listener.
    if (bound) {
      return;
    }
    try {
      bound = context.bindService(new Intent().setComponent(service), this, Context.BIND_AUTO_CREATE);
      if (!bound) {
        listener.onLocalError(ERROR_BIND_FAILED, null);
      }
    } catch (RuntimeException e) {
      // If bindService throws, bound keeps its old value of false, so a later call tries to bind
      // again.
      listener.onLocalError(ERROR_BIND_FAILED, e);
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    if (binder == null) {
      // The checker unbinds before reporting, so a listener that calls checkLicense again binds
      // afresh rather than being ignored.
      unbind();
      listener.onLocalError(ERROR_NO_BINDER, null);
      return;
    }
    Message request = Message.obtain(null, MSG_CHECK_LICENSE);
    request.replyTo = replyTo;
    try {
      new Messenger(binder).send(request);
    } catch (RemoteException | RuntimeException e) {
      unbind();
      listener.onLocalError(ERROR_REMOTE, e);
    }
  }

  @Override
  public void onNullBinding(ComponentName name) {
    onServiceConnected(name, null);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }

  private boolean onAnswer(Message answer) {
    unbind();
    // A retry answer leaves licensed unchanged and only asks the listener to try again.
    if (answer.what == RETRY) {
      listener.onNeedRetry();
      return true;
    }
    // For example, answer 1 (NOT_LICENSED) after an earlier LICENSED gives onRemoteError(1), then
    // onLicenseChanged(false).
    boolean isLicensed = answer.what == LICENSED;
    if (!isLicensed) {
      listener.onRemoteError(answer.what);
    }
    if (isLicensed != licensed) {
      licensed = isLicensed;
      listener.onLicenseChanged(isLicensed);
    }
    return true;
  }

  /**
   * Synchronized with checkLicense so the flag and the unbindService call stay paired: each
   * successful bind is released once.
   */
  private synchronized void unbind() {
    if (bound) {
      bound = false;
      context.unbindService(this);
    }
  }

  public interface LicenseListener {
    void onNeedRetry();

    void onRemoteError(int errorCode);

    void onLocalError(int errorCode, Throwable e);

    void onLicenseChanged(boolean isLicensed);
  }
}
