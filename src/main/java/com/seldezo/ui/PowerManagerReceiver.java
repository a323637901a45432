/*
 * Forwards each received broadcast intent to TimerManager's alarm handler, but only while Svc
 * reports that it is running.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core2.TimerManager;

public class PowerManagerReceiver extends BroadcastReceiver {
   public final void onReceive(Context context, Intent intent) {
      if (Svc.isRunning()) {
         TimerManager.getInstance().onAlarmReceived(intent);
      }

   }
}
