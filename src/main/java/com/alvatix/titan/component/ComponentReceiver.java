/*
 * Runs ComponentManager initialization whenever any broadcast reaches this receiver.
 */
package com.alvatix.titan.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ComponentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent's action and extras are never read.
    ComponentManager.init(context);
  }
}
