/*
 * Starts BluetoothService with EXTRA_LAST_CONNECT and a receive timeout of 1, then acts as the
 * remote device through the shadows' socket. It reads one PING and answers PONG, then reads a
 * second PING and stays silent, printing each broadcast the service sends along the way. runFor
 * idles the main looper against the wall clock, so posted work and broadcasts are delivered while
 * real threads run. registerReceiver and describe are also used by BluetoothServiceTest to catch
 * and name the same broadcasts.
 */
package org.weltario.jmiser.bluetooth.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeAdapter;
import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeDevice;

/**
 * The start, not a test: BluetoothService as Android starts it, on Robolectric, whose Bluetooth
 * shadows are the radio and the remote device. It prints every broadcast the service sends.
 * Run with: mvn -B test -Dtest=ServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a device extra give null, so the print shows "device null"
                // instead of throwing.
                BluetoothIBridgeDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
                System.out.println("broadcast " + describe(intent) + "  [device "
                        + (device == null ? null : device.getDeviceAddress())
                        + (intent.hasExtra(BluetoothService.EXTRA_TIME)
                                ? ", EXTRA_TIME " + intent.getLongExtra(BluetoothService.EXTRA_TIME, 0) + " ms" : "")
                        + "]");
            }
        });

        String address = "00:11:22:33:44:77";
        BluetoothIBridgeDevice device = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(address);
        // Must be stored before the service starts, since the last-connect start looks it up then.
        BluetoothIBridgeAdapter.getDefaultAdapter(app).setLastConnectedDevice(device);
        Intent intent = new Intent(app, BluetoothService.class)
                .putExtra(BluetoothService.EXTRA_LAST_CONNECT, true)
                .putExtra(BluetoothService.EXTRA_RECV_TIMEOUT, 1);
        ServiceController<BluetoothService> controller =
                Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        BluetoothService service = ((BluetoothService.LocalBinder) controller.get().onBind(intent)).getService();
        // Every client socket of the shadows is this one: the remote device's end.
        ShadowBluetoothSocket remote = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // Gives the service time to connect and the CONNECTED broadcast time to reach the
        // receiver.
        runFor(500);

        service.write(device, "PING".getBytes(), 4);
        byte[] read = new byte[4];
        // Blocks until the service's write reaches the remote end.
        remote.getOutputStreamSink().read(read);
        System.out.println("remote device read " + new String(read) + ", answers PONG");
        remote.getInputStreamFeeder().write("PONG".getBytes());
        remote.getInputStreamFeeder().flush();
        // Lets the PONG be read and broadcast as RECEIVED before the next write starts.
        runFor(500);

        service.write(device, "PING".getBytes(), 4);
        remote.getOutputStreamSink().read(read);
        System.out.println("remote device read " + new String(read) + ", does not answer");
        // Long enough for the unanswered second PING to end in a receive timeout broadcast before
        // the service is destroyed.
        runFor(1500);
        controller.destroy();
    }

    /** Registers the receiver for every broadcast of the service. */
    static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BluetoothService.ACTION_BONDED, BluetoothService.ACTION_CONNECTED,
                BluetoothService.ACTION_DISCONNECTED, BluetoothService.ACTION_RECEIVED, BluetoothService.ACTION_EXCEPTION}) {
            filter.addAction(action);
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside the application,
        // which is where the service sends them.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** A broadcast's action, and its received text, its exception or its device's address. */
    static String describe(Intent intent) {
        String action = intent.getAction();
        // Keeps what follows "ACTION_", so an action ending in "ACTION_CONNECTED" is named
        // "CONNECTED".
        String name = action.substring(action.indexOf("ACTION_") + "ACTION_".length());
        if (BluetoothService.ACTION_RECEIVED.equals(action)) {
            // Decodes only EXTRA_RECV_LEN bytes of the data array, since the array may be longer
            // than what was received.
            return name + " " + new String(intent.getByteArrayExtra(BluetoothService.EXTRA_RECV_DATA), 0,
                    intent.getIntExtra(BluetoothService.EXTRA_RECV_LEN, 0));
        }
        if (BluetoothService.ACTION_EXCEPTION.equals(action)) {
            return name + " " + intent.getStringExtra(BluetoothService.EXTRA_EXCEPTION_MESSAGE);
        }
        BluetoothIBridgeDevice device = intent.getParcelableExtra(BluetoothService.EXTRA_DEVICE);
        // Any other action is named with its device's address, or "null" when the intent carries
        // no device.
        return name + " " + (device == null ? null : device.getDeviceAddress());
    }

    /** Runs what is posted to the main looper for the given time. */
    private static void runFor(long millis) throws InterruptedException {
        // Wall-clock deadline: the loop idles the main looper every 10 ms until the given time has
        // passed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
