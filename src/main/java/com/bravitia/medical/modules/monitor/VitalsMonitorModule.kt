/*
 * Exposes a React Native module that drives VitalsMonitorService through intents carrying an
 * action and an optional status extra, and pairs that service with a headless JS task. start sends
 * ACTION_START through startForegroundService, then starts the headless task on the UI thread and
 * resolves the promise. stop finishes the task first and then sends ACTION_STOP. updateStatus
 * sends ACTION_UPDATE and returns no result. The nullable taskId is the only state: start sets it,
 * stop clears it, and isRunning reports whether it is set.
 */
package com.bravitia.medical.modules.monitor

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

/**
 * Native control surface for live-vitals monitoring: the foreground
 * [VitalsMonitorService] plus a headless keep-alive task.
 */
class VitalsMonitorModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript looks the module up in NativeModules by this string, so every JS caller depends on
   * it staying the same.
   */
  override fun getName(): String = "VitalsMonitor"

  /**
   * Set only by startHeadlessTask and cleared only by finishHeadlessTask, both of which run on the
   * UI thread; a non-null value also blocks a second task from starting.
   */
  private var taskId: Int? = null

  /**
   * Start (or refresh) the recording notification AND the headless keep-alive
   * task. The foreground service is started first; the headless task is only
   * started on the UI thread once that call succeeded.
   *
   * Starting the FGS can be refused (e.g. ForegroundServiceStartNotAllowedException);
   * the headless task then never starts because it's chained onto the success path.
   */
  @ReactMethod
  fun start(status: String?, promise: Promise) {
    try {
      // The status may be null; the service then falls back to its default text.
      val intent = Intent(reactContext, VitalsMonitorService::class.java).apply {
        action = VitalsMonitorService.ACTION_START
        putExtra(VitalsMonitorService.EXTRA_STATUS, status)
      }
      // On API 26 and later this obliges the service to call startForeground promptly, which it
      // does for ACTION_START. An exception thrown synchronously here reaches the outer catch,
      // rejects with E_FGS_START and skips the headless task.
      ContextCompat.startForegroundService(reactContext, intent)

      // The promise is settled exactly once inside this block: resolved after the task starts, or
      // rejected with E_HEADLESS_TASK.
      UiThreadUtil.runOnUiThread {
        try {
          startHeadlessTask()
          promise.resolve(true)
        } catch (e: Exception) {
          Log.e(VitalsMonitorService.TAG, "headless task not started: ${e.message}")
          promise.reject("E_HEADLESS_TASK", e.message, e)
        }
      }
    } catch (e: Exception) {
      Log.e(VitalsMonitorService.TAG, "service not started: ${e.message}")
      promise.reject("E_FGS_START", e.message, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Both start and stop post to the UI thread in call order, so a start followed by stop
    // finishes the task that start created.
    UiThreadUtil.runOnUiThread {
      // finishHeadlessTask clears taskId even when finishing fails, so isRunning reports false
      // afterwards.
      finishHeadlessTask()

      // A plain startService delivers ACTION_STOP; onStartCommand then stops
      // the foreground state and the service itself.
      try {
        val intent = Intent(reactContext, VitalsMonitorService::class.java).apply {
          action = VitalsMonitorService.ACTION_STOP
        }
        reactContext.startService(intent)
      } catch (e: Exception) {
        Log.e(VitalsMonitorService.TAG, "stop failed: ${e.message}")
      }

      // Resolves true whether or not the stop intent was delivered; a failure appears only in the
      // log.
      promise.resolve(true)
    }
  }

  /**
   * Update the existing notification body text in place — NO startForegroundService
   * call. Posting a notification with the same id as the original FGS
   * notification updates it in place.
   */
  @ReactMethod
  fun updateStatus(status: String) {
    Log.i(VitalsMonitorService.TAG, "tick $status")
    try {
      val intent = Intent(reactContext, VitalsMonitorService::class.java).apply {
        action = VitalsMonitorService.ACTION_UPDATE
        putExtra(VitalsMonitorService.EXTRA_STATUS, status)
      }
      // There is no promise, so the caller gets no signal when this fails.
      reactContext.startService(intent)
    } catch (e: Exception) {
      Log.e(VitalsMonitorService.TAG, "status update failed: ${e.message}")
    }
  }

  /** True while a live-vitals session owns a running headless task. */
  @ReactMethod
  fun isRunning(promise: Promise) {
    // Reflects only the headless task id, not whether the service is in the foreground.
    promise.resolve(taskId != null)
  }

  /** Whether the system battery optimizer already exempts this app; false on error. */
  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    try {
      val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
      promise.resolve(powerManager.isIgnoringBatteryOptimizations(reactContext.packageName))
    } catch (e: Exception) {
      Log.e(VitalsMonitorService.TAG, "battery optimisation check failed: ${e.message}")
      promise.resolve(false)
    }
  }

  // Any exception thrown here is caught by the caller's try/catch in start()
  // and reported as a rejected promise.
  private fun startHeadlessTask() {
    if (taskId != null) return // already running; startTask would duplicate it
    val taskManager = HeadlessJsTaskContext.getInstance(reactContext)
    // Arguments are the task name the JS side registers, an empty data map, a timeout of 0 (which
    // HeadlessJsTaskContext treats as no timeout), and true so the task may run while the app is
    // in the foreground.
    taskId = taskManager.startTask(
      HeadlessJsTaskConfig(HEADLESS_TASK_NAME, Arguments.createMap(), 0, true)
    )
    Log.i(VitalsMonitorService.TAG, "headless keep-alive task started (id=$taskId)")
  }

  private fun finishHeadlessTask() {
    // The id is cleared before the finish attempt, so a throwing finishTask cannot leave a stale
    // id that would block the next start.
    val id = taskId ?: return
    taskId = null
    try {
      val taskManager = HeadlessJsTaskContext.getInstance(reactContext)
      // finishTask is called only for a task the context still reports as running; a task that has
      // already ended is simply forgotten.
      if (taskManager.isTaskRunning(id)) {
        taskManager.finishTask(id)
      }
      Log.i(VitalsMonitorService.TAG, "headless keep-alive task finished (id=$id)")
    } catch (e: Exception) {
      Log.e(VitalsMonitorService.TAG, "finishTask failed: ${e.message}")
    }
  }

  companion object {
    /**
     * Must equal the name under which the JavaScript side registers its headless task.
     */
    const val HEADLESS_TASK_NAME = "VitalsKeepAlive"
  }
}
