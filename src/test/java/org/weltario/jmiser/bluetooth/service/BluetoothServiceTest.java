/*
 * Tests BluetoothService as Android would run it. A ServiceController creates and starts the
 * service, LocalBinder gives the test the service object, and a receiver records every service
 * broadcast on a queue. next() runs the main looper, turns the next broadcast into text with
 * ServiceExample.describe, and keeps the intent in last so tests can check its extras. setUp
 * clears DeviceManager's static instance first, so devices from earlier tests are forgotten.
 * tearDown destroys the service only while controller is still set.
 */
package org.weltario.jmiser.bluetooth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeAdapter;
import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeDevice;

/**
 * The service as Android runs it: started by a ServiceController, used through LocalBinder, heard
 * through its broadcasts; the shadows' shared socket is the remote device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<Intent>();
    private Application app;
    private ServiceController<BluetoothService> controller;
    private BluetoothIBridgeDevice device;
    /**
     * The intent behind the string next() returned most recently, kept so tests can check extras
     * such as EXTRA_TIME.
     */
    private Intent last;

    @Before
    public void setUp() throws ClassNotFoundException {
        // Each test is a new process: no devices are known yet.
        ReflectionHelpers.setStaticField(
                Class.forName("org.weltario.jmiser.bluetooth.ibridge.DeviceManager"), "instance", null);
        app = RuntimeEnvironment.getApplication();
        ServiceExample.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
        device = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(ADDRESS);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startConnectsLastDeviceAndStickyRestartTakesNoIntent() {
        // The last connected device is stored before the start, so EXTRA_LAST_CONNECT has a device
        // to connect.
        BluetoothIBridgeAdapter.getDefaultAdapter(app).setLastConnectedDevice(device);
        start(new Intent().putExtra(BluetoothService.EXTRA_LAST_CONNECT, true));
        assertEquals("CONNECTED " + ADDRESS, next());
        // A sticky restart delivers a null intent. This call shows the service accepts one and
        // asks to stay sticky.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
    }

    @Test
    public void boundClientConnectsDisconnectsAndHearsBonding() {
        BluetoothService service = start(new Intent());
        // connect returns true when the attempt starts, even for an attempt that later fails, as
        // in the second connect below.
        assertTrue(service.connect(device));
        assertEquals("CONNECTED " + ADDRESS, next());
        assertTrue(last.hasExtra(BluetoothService.EXTRA_TIME));
        service.disconnect(device);
        assertEquals("DISCONNECTED " + ADDRESS, next());
        assertTrue(last.hasExtra(BluetoothService.EXTRA_TIME));

        // The remote device has closed the shared socket for good: connecting again fails.
        assertTrue(service.connect(device));
        // The failure arrives as an EXCEPTION broadcast carrying the socket's message, not as a
        // false return.
        assertEquals("EXCEPTION socket closed", next());

        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // The platform bond broadcast is relayed as the service's own BONDED broadcast for that
        // address.
        assertEquals("BONDED " + ADDRESS, next());
    }

    @Test
    public void connectsAgainAfterDroppedLinkAndFailedConnect() throws IOException {
        BluetoothService service = start(new Intent());
        service.connect(device);
        assertEquals("CONNECTED " + ADDRESS, next());
        // Closing the feeder ends the service's read stream, which it reports as DISCONNECTED.
        shadowOf(sharedSocket()).getInputStreamFeeder().close();
        assertEquals("DISCONNECTED " + ADDRESS, next());

        service.connect(device);
        assertEquals("EXCEPTION socket closed", next());
        // The remote device is back, with a fresh socket.
        ShadowBluetoothDevice.reset();
        service.connect(device);
        assertEquals("CONNECTED " + ADDRESS, next());
    }

    @Test
    public void writeAndReply() throws IOException {
        // A receive timeout of 1 is short enough that the second, unanswered write below yields
        // "receive timeout".
        BluetoothService service = start(new Intent().putExtra(BluetoothService.EXTRA_RECV_TIMEOUT, 1));
        service.connect(device);
        assertEquals("CONNECTED " + ADDRESS, next());
        service.write(device, "AT\r".getBytes(), 3);
        byte[] sent = new byte[3];
        assertEquals(3, shadowOf(sharedSocket()).getOutputStreamSink().read(sent));
        assertEquals("AT\r", new String(sent));
        reply("OK");
        assertEquals("RECEIVED OK", next());

        service.write(device, "AT\r".getBytes(), 3);
        assertEquals("EXCEPTION receive timeout", next());
    }

    @Test
    public void replyCancelsTimeoutAndFailedWriteIsReported() throws IOException {
        BluetoothService service = start(new Intent().putExtra(BluetoothService.EXTRA_RECV_TIMEOUT, 1));
        service.connect(device);
        assertEquals("CONNECTED " + ADDRESS, next());
        service.write(device, "AT\r".getBytes(), 3);
        reply("OK");
        assertEquals("RECEIVED OK", next());
        // 1500 ms is 150 polls of 10 ms, long enough that a timeout left running after the reply
        // would have broadcast by now.
        assertEquals("nothing", next(1500));

        shadowOf(sharedSocket()).getOutputStreamSink().close();
        service.write(device, "AT\r".getBytes(), 3);
        // "Pipe closed" is the IOException message of the piped stream whose reading end was
        // closed, passed through as the exception text.
        assertEquals("EXCEPTION Pipe closed", next());
    }

    @Test
    public void stopReleasesAdapter() {
        BluetoothIBridgeAdapter adapter = BluetoothIBridgeAdapter.getDefaultAdapter(app);
        start(new Intent()).connect(device);
        assertEquals("CONNECTED " + ADDRESS, next());
        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        assertFalse(sharedSocket().isConnected());
        assertNotSame(adapter, BluetoothIBridgeAdapter.getDefaultAdapter(app));
        // The new default adapter is not owned by any service, so the test destroys it itself.
        BluetoothIBridgeAdapter.getDefaultAdapter(app).destroy();
    }

    private BluetoothService start(Intent intent) {
        intent.setClass(app, BluetoothService.class);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        controller = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        return ((BluetoothService.LocalBinder) controller.get().onBind(intent)).getService();
    }

    /** The remote device answers; the flush wakes the reading side at once. */
    private static void reply(String text) throws IOException {
        PipedOutputStream feeder = shadowOf(sharedSocket()).getInputStreamFeeder();
        feeder.write(text.getBytes());
        feeder.flush();
    }

    private static BluetoothSocket sharedSocket() {
        try {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private String next() {
        return next(5000);
    }

    /** The next broadcast, as action and device, data or exception text; "nothing" after the wait. */
    private String next(int millis) {
        try {
            // The wait is split into 10 ms polls, so 5000 ms means up to 500 tries.
            for (int i = 0; i < millis / 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                last = broadcasts.poll(10, TimeUnit.MILLISECONDS);
                if (last != null) {
                    return ServiceExample.describe(last);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "nothing";
    }
}
