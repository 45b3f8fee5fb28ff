/*
 * Drives VitalsMonitorModule and VitalsMonitorService together: each module call is expected to
 * send a start intent, which the test hands to a Robolectric service as the system would. Start
 * must put the service in the foreground with the given or default text, hold one wake lock and
 * start the VitalsKeepAlive headless task. Updates change the text under the same notification.
 * Stop ends the task and, on the next intent, the service stops itself, removes its notification
 * and releases the lock. Restarts without an intent, timeouts and the battery optimisation query
 * are also covered.
 */
package com.bravitia.medical.modules.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import com.bravitia.medical.host.AppHost;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VitalsMonitorModuleTest {
    private AppHost host;
    private VitalsMonitorModule monitor;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        host = new AppHost();
        monitor = host.module("VitalsMonitor");
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    /**
     * Gives isRunning's resolved value after idling the main looper.
     */
    private Object isRunning() {
        AppHost.Result result = new AppHost.Result();
        monitor.isRunning(result.promise());
        return result.value();
    }

    /**
     * Joins title and text as "title: text", the form the assertions spell out.
     */
    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The Android host's part: runs the intent the app started through the service. */
    private Intent nextStartedService() {
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void startUpdateAndStopDriveTheServiceAndTheHeadlessTask() {
        AppHost.Result started = new AppHost.Result();
        monitor.start("Recording - 2 devices", started.promise());
        assertEquals(true, started.value());
        ServiceController<VitalsMonitorService> service =
            Robolectric.buildService(VitalsMonitorService.class, nextStartedService()).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("vitals_recording", foreground.getChannelId());
        assertEquals("Bravitia: Recording - 2 devices", text(foreground));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("bravitia:vitals-monitor", shadowOf(lock).getTag());
        // In the headless task call, the second argument is the task name and the first is the
        // task id checked after stop.
        var task = host.js.calls("AppRegistry", "startHeadlessTask");
        assertEquals(1, task.size());
        assertEquals("VitalsKeepAlive", task.get(0).args.get(1));
        assertEquals(true, isRunning());

        monitor.updateStatus("HR 72");
        // updateStatus reaches the service only as another intent, so that intent must run before
        // the notification is checked.
        service.withIntent(nextStartedService()).startCommand(0, 2);
        int id = shadowOf(service.get()).getLastForegroundNotificationId();
        assertEquals("Bravitia: HR 72", text(shadowOf(notifications).getNotification(id)));
        // The foreground notification object is unchanged, so the new text is expected to reach
        // the notification manager under the same id.
        assertSame(foreground, shadowOf(service.get()).getLastForegroundNotification());

        AppHost.Result stopped = new AppHost.Result();
        monitor.stop(stopped.promise());
        assertEquals(true, stopped.value());
        int taskId = ((Number) task.get(0).args.get(0)).intValue();
        // stop ends the headless task at once, before the service has run its stop intent.
        assertFalse(HeadlessJsTaskContext.getInstance(host.context).isTaskRunning(taskId));
        // The service stops itself, cancels its notification and releases the lock only when it
        // runs this intent.
        service.withIntent(nextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(lock.isHeld());
        assertEquals(false, isRunning());

        // A second stop with nothing running still resolves true.
        AppHost.Result again = new AppHost.Result();
        monitor.stop(again.promise());
        assertEquals(true, again.value());
    }

    @Test
    public void batteryOptimisationCheckReportsWhatTheSystemSays() {
        PowerManager power = host.app.getSystemService(PowerManager.class);
        for (boolean ignoring : new boolean[] {true, false}) {
            // The shadow answers for this app's package, set to each value in turn.
            shadowOf(power).setIgnoringBatteryOptimizations(host.app.getPackageName(), ignoring);
            AppHost.Result result = new AppHost.Result();
            monitor.isIgnoringBatteryOptimizations(result.promise());
            assertEquals(ignoring, result.value());
        }
    }

    @Test
    public void serviceRestartsWithDefaultTextHoldsOneLockAndStopsOnTimeout() {
        AppHost.Result started = new AppHost.Result();
        monitor.start(null, started.promise());
        // Called only for the looper idling inside value(); the result is not checked.
        started.value();
        Intent start = nextStartedService();
        ServiceController<VitalsMonitorService> controller = Robolectric.buildService(VitalsMonitorService.class).create();
        VitalsMonitorService service = controller.get();
        // Calling onStartCommand directly shows that it returns START_STICKY, which lets the
        // system restart the service.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1));
        assertEquals("Bravitia: Recording vitals", text(shadowOf(service).getLastForegroundNotification()));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.onStartCommand(start, 0, 2);
        // A repeated start reuses the same lock and acquires it only once, not once per start.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(lock).getTimesHeld());

        // Restarted by the system: no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_REDELIVERY, 3));
        // A null intent carries no text, so the default text comes back, and the lock stays held.
        assertEquals("Bravitia: Recording vitals", text(shadowOf(service).getLastForegroundNotification()));
        assertTrue(lock.isHeld());

        // onTimeout must release the lock and leave the foreground as well as stop the service.
        service.onTimeout(3);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
