/*
 * Runs the foreground service that VitalsMonitorModule drives by intent actions, each handled in
 * onStartCommand. ACTION_START, or any unknown or missing action, promotes the service to the
 * foreground with the recording notification and then takes a wake lock. ACTION_UPDATE re-posts
 * that notification. ACTION_STOP and onTimeout release the lock, remove the notification and stop
 * the service; onDestroy releases the lock. The channel is created in onCreate before any command
 * arrives.
 */
package com.bravitia.medical.modules.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.bravitia.medical.MainActivity
import com.bravitia.medical.R

/**
 * Foreground ("Recording vitals") notification for live-vitals monitoring.
 *
 * Runs as a `connectedDevice` foreground service and holds a partial wake lock
 * while started. ACTION_UPDATE only replaces the notification text; ACTION_STOP
 * removes the notification and stops the service.
 */
class VitalsMonitorService : Service() {
  /**
   * Null whenever this service holds no lock; acquireWakeLock returns early when it is set, so
   * repeated ACTION_START commands do not stack locks.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onCreate() {
    super.onCreate()
    // On API 26 and later the channel must exist before startForeground posts a notification on
    // it.
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // When the system restarts this sticky service, the intent is null. The null action then falls
    // through to the start branch, which promotes the service again with DEFAULT_STATUS.
    when (intent?.action) {
      ACTION_STOP -> {
        Log.i(TAG, "stop requested")
        releaseWakeLock()
        // STOP_FOREGROUND_REMOVE also dismisses the notification, and START_NOT_STICKY keeps the
        // system from recreating the service after this stop.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_UPDATE -> {
        notify(intent?.getStringExtra(EXTRA_STATUS) ?: DEFAULT_STATUS)
        return START_STICKY
      }
    }

    // ACTION_START (also any other or missing action): promote the service to
    // the foreground. startForeground can be refused when started from the
    // background (ForegroundServiceStartNotAllowedException).
    try {
      // The connectedDevice type constant exists only from API 29 (Q); below that 0 is passed, and
      // ServiceCompat then calls startForeground without a type.
      val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      } else 0
      ServiceCompat.startForeground(
        this, NOTIFICATION_ID,
        buildNotification(intent?.getStringExtra(EXTRA_STATUS) ?: DEFAULT_STATUS),
        type,
      )
    } catch (e: Exception) {
      Log.e(TAG, "startForeground REFUSED: ${e.message}")
      // On refusal the service stops itself before the wake lock is taken, so no lock is left
      // behind.
      stopSelf()
      return START_NOT_STICKY
    }
    // The lock is taken only after the foreground start succeeded.
    acquireWakeLock()
    Log.i(TAG, "foreground started (connectedDevice)")
    return START_STICKY
  }

  override fun onDestroy() {
    // Covers destruction without ACTION_STOP; releaseWakeLock tolerates a null or already released
    // lock, so a second call here is harmless.
    releaseWakeLock()
    Log.i(TAG, "destroyed")
    super.onDestroy()
  }

  /**
   * Runs when the system ends the foreground service's allowed time, and repeats ACTION_STOP's
   * release, remove and stop sequence so nothing stays held.
   */
  override fun onTimeout(startId: Int) {
    Log.e(TAG, "onTimeout fired for a connectedDevice FGS \u2014 the OS has capped monitoring")
    releaseWakeLock()
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Binding is not supported; clients reach the service only through start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Skips creation when the channel already exists, so later onCreate calls do no further work.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.app_name),
      NotificationManager.IMPORTANCE_LOW,
    ).apply { setShowBadge(false) }
    manager.createNotificationChannel(channel)
  }

  private fun buildNotification(status: String): Notification {
    val openApp = Intent(this, MainActivity::class.java).apply {
      // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front through
      // onNewIntent instead of stacking a new instance.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // FLAG_IMMUTABLE is required when targeting API 31 and later. Request code 0 with
    // UPDATE_CURRENT makes every rebuild reuse one PendingIntent.
    val contentIntent = PendingIntent.getActivity(
      this, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(status)
      // Neutral system icon — no new drawable asset, no package dependency.
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(contentIntent)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  /** Replaces the text of the foreground notification by re-posting it under the same id. */
  private fun notify(status: String) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(NOTIFICATION_ID, buildNotification(status))
  }

  /** Acquires a single, non-reference-counted partial wake lock; failures are only logged. */
  private fun acquireWakeLock() {
    if (wakeLock != null) return
    try {
      val powerManager = getSystemService(POWER_SERVICE) as PowerManager
      wakeLock = powerManager
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
        .apply {
          // With reference counting off, one release frees the lock however often acquire ran.
          // acquire without a timeout holds it until releaseWakeLock runs.
          setReferenceCounted(false)
          acquire()
        }
    } catch (e: Exception) {
      Log.e(TAG, "wake lock not acquired: ${e.message}")
    }
  }

  private fun releaseWakeLock() {
    try {
      // The isHeld check keeps release from being called on a lock that is no longer held. The
      // field is cleared afterwards even if release throws, so the next acquire creates a fresh
      // lock.
      wakeLock?.takeIf { it.isHeld }?.release()
    } catch (e: Exception) {
      Log.e(TAG, "wake lock release failed: ${e.message}")
    }
    wakeLock = null
  }

  companion object {
    /**
     * These actions must match the ones VitalsMonitorModule sends, and EXTRA_STATUS carries the
     * notification body text.
     */
    const val ACTION_START = "com.bravitia.medical.VITALS_MONITOR_START"
    const val ACTION_STOP = "com.bravitia.medical.VITALS_MONITOR_STOP"
    const val ACTION_UPDATE = "com.bravitia.medical.VITALS_MONITOR_UPDATE"
    const val EXTRA_STATUS = "status"
    /**
     * Shared with VitalsMonitorModule, so the logs from both classes appear under one tag.
     */
    const val TAG = "VitalsFGS"

    /**
     * Changing this id creates a separate channel instead of updating the existing one.
     */
    private const val CHANNEL_ID = "vitals_recording"
    private const val NOTIFICATION_ID = 4711
    private const val DEFAULT_STATUS = "Recording vitals"
    private const val WAKE_LOCK_TAG = "bravitia:vitals-monitor"
  }
}
