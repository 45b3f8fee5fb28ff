/*
 * Checks BandDfuModule's start, progress events and abort through the app host. start is expected
 * to validate the package file and band address, then start BandDfuService with the address and a
 * plain file path. The Nordic library's progress, completion, abort and error callbacks must each
 * become one BandDfuProgress event to JS carrying state, percent and address, plus an error text
 * for failures. A real service run shows the library's own error reaching JS, and abort must go
 * out as a local broadcast to the service.
 */
package com.bravitia.medical.modules.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravitia.medical.host.AppHost;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BandDfuModuleTest {
    /**
     * Mixed case, so the assertions show the address reaches the service intent and the events
     * exactly as given.
     */
    private static final String BAND = "AA:bb:CC:dd:EE:ff";
    private AppHost host;
    private BandDfuModule dfu;

    @Before
    public void setUp() {
        host = new AppHost();
        dfu = host.module("BandDfu");
    }

    private Object start(String address, String path) {
        AppHost.Result result = new AppHost.Result();
        dfu.start(address, path, result.promise());
        // Gives the rejection code when start rejects, otherwise the value it resolved with.
        return result.outcome();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        // In each emit call, the first argument is the event name and the second is its payload
        // map.
        for (var call : host.js.calls("RCTDeviceEventEmitter", "emit")) {
            ReadableMap payload = (ReadableMap) call.args.get(1);
            // Flattens one event to name, state, whole percent and address, plus the error text
            // when present, so whole sequences compare as lists of strings.
            events.add(call.args.get(0) + " " + payload.getString("state") + " " + (int) payload.getDouble("percent") + " "
                + payload.getString("address") + (payload.hasKey("error") ? " " + payload.getString("error") : ""));
        }
        return events;
    }

    @Test
    public void startRunsTheLibraryInBandDfuServiceAndItsProgressReachesJs() throws Exception {
        File zip = File.createTempFile("band", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}".getBytes());
            // 4096 bytes from a fixed seed keep the firmware identical on every run.
            byte[] firmware = new byte[4096];
            new Random(1).nextBytes(firmware);
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(firmware);
            out.putNextEntry(new ZipEntry("app.dat"));
            out.write(new byte[32]);
        }
        assertEquals(true, start(BAND, "file://" + zip.getPath()));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(BandDfuService.class.getName(), intent.getComponent().getClassName());
        assertEquals(BAND, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getPath(), intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // The library reads the package, then needs the band: Robolectric's Bluetooth is off.
        Robolectric.buildService(BandDfuService.class, intent).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms each, about five seconds in all, and idles the main
        // looper each time so the library's broadcasts reach the module, until the first event
        // arrives.
        for (int i = 0; i < 100 && events().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // With Bluetooth off, the error text is the code and type joined by a slash, then the
        // library's message, and the percent is -1.
        assertEquals(List.of("BandDfuProgress error -1 " + BAND + " 4106/0 BLUETOOTH ADAPTER DISABLED"), events());
    }

    @Test
    public void runningTransferProgressReachesJsOnceInTheDocumentedForm() throws Exception {
        File zip = File.createTempFile("band", ".zip");
        Files.write(zip.toPath(), new byte[1024]);
        // Starting twice must still give one event per broadcast below, not one per start.
        start(BAND, zip.getPath());
        start(BAND, zip.getPath());
        Intent uploading = new Intent(DfuBaseService.BROADCAST_PROGRESS)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, BAND).putExtra(DfuBaseService.EXTRA_DATA, 42);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(uploading);
        ShadowLooper.idleMainLooper();

        // The listener is private; reflection lets the test drive its callbacks without a band.
        Field field = BandDfuModule.class.getDeclaredField("listener");
        field.setAccessible(true);
        DfuProgressListener listener = (DfuProgressListener) field.get(dfu);
        listener.onDfuCompleted(BAND);
        listener.onDfuAborted(BAND);
        // A null message leaves just code/type; a non-null message is appended after a space.
        listener.onError(BAND, 7, 1, null);
        listener.onError(BAND, 133, 1, "GATT ERROR");
        // A null address is expected to arrive with no address text.
        listener.onDeviceDisconnecting(null);
        assertEquals(List.of(
            "BandDfuProgress uploading 42 " + BAND,
            "BandDfuProgress completed 100 " + BAND,
            "BandDfuProgress aborted -1 " + BAND + " aborted",
            "BandDfuProgress error -1 " + BAND + " 7/1",
            "BandDfuProgress error -1 " + BAND + " 133/1 GATT ERROR",
            "BandDfuProgress disconnecting -1 "), events());
    }

    @Test
    public void badPackageOrAddressIsRejectedWithoutStartingAndAbortReachesTheService() throws Exception {
        File small = File.createTempFile("band", ".zip");
        // 1023 bytes is rejected, while the 1024-byte file is accepted, so 1024 bytes is the
        // smallest package that start accepts.
        Files.write(small.toPath(), new byte[1023]);
        File good = File.createTempFile("band", ".zip");
        Files.write(good.toPath(), new byte[1024]);
        assertEquals("E_NO_PACKAGE", start(BAND, "/nonexistent/band.zip"));
        // A directory fails the same check as a missing file.
        assertEquals("E_NO_PACKAGE", start(BAND, small.getParent()));
        assertEquals("E_NO_PACKAGE", start(BAND, small.getPath()));
        // Only five groups, or a non-hex digit, are each enough for an E_BAD_ADDRESS rejection.
        assertEquals("E_BAD_ADDRESS", start("AA:BB:CC:DD:EE", good.getPath()));
        assertEquals("E_BAD_ADDRESS", start("AA:BB:CC:DD:EE:FG", good.getPath()));
        // No rejected start may leave a started service intent behind.
        assertNull(shadowOf(host.app).getNextStartedService());

        List<Integer> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        AppHost.Result aborted = new AppHost.Result();
        dfu.abort(aborted.promise());
        // value() idles the main looper, which also delivers the local broadcast, so actions is
        // filled before it is checked.
        assertEquals(true, aborted.value());
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);
    }
}
