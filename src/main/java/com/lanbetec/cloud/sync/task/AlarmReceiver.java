package com.lanbetec.cloud.sync.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Receives broadcasts and reschedules the AutoSyncService alarm. Actions other than a new camera
 * picture still fall through to rescheduling, with no forced run.
 */
public class AlarmReceiver extends BroadcastReceiver {

  /**
   * Log tag.
   */
  private static final String DEBUG_TAG = "AlarmReceiver";


  /*
   * (non-Javadoc)
   * 
   * @see
   * android.content.BroadcastReceiver#onReceive(android.content.Context,
   * android.content.Intent)
   */
  @Override
  public void onReceive(final Context context, Intent intent) {
    final String action = intent.getAction();

    boolean forceAlarm = false;

    if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      // put a wait during supplicant state changed to give it a little time to connect
      final PendingResult pendingResult = goAsync();
      // Schedules 10 s later, without blocking the main thread, so that the wifi state read in
      // setRepeatingAlarm has time to reach CONNECTING or CONNECTED.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        public void run() {
          scheduleAlarms(context, false);
          pendingResult.finish();
        }
      }, 10000);
      return;
    } else if (action.equals(Camera.ACTION_NEW_PICTURE)) {
      // only check for camera auto sync if the preference is set
      final SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(context);
      boolean autoSyncCamera = prefs.getBoolean("cameraAutoSync", false);

      // When camera auto sync is off, returning here leaves any existing alarm untouched.
      if (!autoSyncCamera) {
        return;
      }

      // set forced alarm to kick off immediately after the photo is taken
      forceAlarm = true;

      // let the sync task know this run was forced by a new photo
      AutoSyncTask.photoForce = true;
    }

    scheduleAlarms(context, forceAlarm);
  }

  /**
   * Schedule the next repeating alarm based on our shared preferences.
   * 
   * @param context
   */
  public static void
      scheduleAlarms(Context context, boolean force) {
    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);

    Intent i = new Intent(context, AutoSyncService.class);
    // The intent and request code 0 are the same on every call, so this is the same PendingIntent
    // each time. Scheduling replaces the previous alarm, and cancel removes it.
    PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

    // Get the next time we need to run the alarm
    String nextRun = prefs.getString("sync_interval", "1800000");
    // A value that does not parse keeps the default of 30 minutes.
    long next = AlarmManager.INTERVAL_HALF_HOUR;
    try {
      next = Long.parseLong(nextRun);
    } catch (Exception e) {
    }

    // An interval of 0 means a daily run. A forced run replaces that daily alarm with a 30-minute
    // repeat that starts now.
    if (next == 0 && !force) {
      // add scheduled sync
      setScheduledAlarm(context, pi);
    } else if (next == 0) {
      // forced run with a daily schedule: use the default interval
      setRepeatingAlarm(context, pi, AlarmManager.INTERVAL_HALF_HOUR);
    } else {
      // add interval sync
      setRepeatingAlarm(context, pi, next);
    }
  }

  /**
   * Set a repeating alarm that starts now, or cancel it when auto sync is not allowed.
   * 
   * @param next the amount of time to wait between repeating alarms
   */
  private static void
      setRepeatingAlarm(Context context, PendingIntent pi, long next) {
    AlarmManager mgr =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(context);

    boolean autoSync = true;
    boolean manualSync = prefs.getBoolean("manualSync", false);

    if (manualSync) {
      autoSync = false;
    }

    boolean wifiOnly = prefs.getBoolean("wifiOnly", false);
    boolean wifiConnected = false;

    ConnectivityManager connManager =
        (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifiInfo =
        connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();

    if (wifiState == NetworkInfo.State.CONNECTED
        || wifiState == NetworkInfo.State.CONNECTING) {
      wifiConnected = true;
    }

    // The first trigger is the current time, so an allowed alarm fires immediately and then every
    // `next` ms.
    if (autoSync && ((wifiOnly && wifiConnected) || !wifiOnly)) {
      // sync at the given interval
      mgr.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime(),
          next, pi);
    } else {
      mgr.cancel(pi);
    }
  }

  /**
   * Set a daily scheduled alarm that repeats every day at a certain time.
   */
  private static void
      setScheduledAlarm(Context context, PendingIntent pi) {
    Calendar date = Calendar.getInstance();

    // start from the current time
    date.setTimeInMillis(System.currentTimeMillis());

    // This resolves to 00:00:01 of the following day. For example, a call at 15:20 yields 00:00:01
    // tomorrow.
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 1);
    date.set(Calendar.MILLISECOND, 0);

    // set the alarm to kick off tomorrow
    date.add(Calendar.DATE, 1);

    AlarmManager mgr =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The daily alarm is set without the manualSync or wifi checks, and its delivery time may
    // drift.
    mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
        date.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
  }

}
