/*
 * Robolectric tests that drive BluetoothIBridgeAdapter through its public calls, with the
 * Bluetooth shadows as radio and remote device. Recorder receives every callback and turns it into
 * a short string on a blocking queue. next() runs the main looper and polls that queue, so each
 * assertion compares strings such as "connected 00:11:22:33:44:55". setUp clears DeviceManager's
 * static instance and takes a fresh default adapter, and tearDown destroys whatever adapter the
 * field holds last. A few tests reach private adapter fields by reflection, or read the saved
 * connect modes from SharedPreferences after destroying the adapter.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadows are the radio and the remote device: every client socket is ShadowBluetoothDevice's
 * one shared socket, whose feeder is what the remote sends and whose sink is what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothIBridgeAdapterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Callbacks may come from adapter threads as well as the main looper, so a thread-safe queue
     * with timed poll carries them to the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final Recorder recorder = new Recorder();
    private Application app;
    private BluetoothIBridgeAdapter adapter;

    @Before
    public void setUp() {
        // Each test is a new process: no devices are known yet.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothIBridgeAdapter.getDefaultAdapter(app);
        // Only event callbacks are recorded by default. Discovery and data callbacks appear only
        // in tests that register Recorder for them.
        adapter.registerEventReceiver(recorder);
    }

    @After
    public void tearDown() {
        adapter.destroy();
    }

    @Test
    public void openAndClose() {
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The adapter has registered exactly one broadcast receiver on the application, and
        // destroy must remove it.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(adapter.reEnabled());
        assertTrue(adapter.isEnabled());
        adapter.reset();
        assertEquals(Collections.emptyList(), adapter.getCurrentConnectedDevice());
        assertTrue(adapter.setEnabled(false));
        // With Bluetooth switched off, connect refuses at once and returns false.
        assertFalse(adapter.connect(device()));

        adapter.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Arguments are evaluated left to right, so the old adapter is compared with the new one,
        // and the field now holds the new adapter for the code below and for tearDown.
        assertNotSame(adapter, adapter = BluetoothIBridgeAdapter.getDefaultAdapter(app));

        // No adapter while Bluetooth cannot be switched on; the next call tries again.
        adapter.destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(BluetoothIBridgeAdapter.getDefaultAdapter(app));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        adapter = BluetoothIBridgeAdapter.getDefaultAdapter(app);
        // Nothing was ever stored as the last connected device, so this is null.
        assertNull(adapter.getLastConnectedDevice());
    }

    @Test
    public void discovery() {
        adapter.registerDiscoveryReceiver(recorder);
        adapter.startDiscovery(false);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(ADDRESS);
        // Sent after the found broadcast, so the receiver should see found first and finished
        // second.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("found " + ADDRESS, next());
        assertEquals("finished", next());
        adapter.stopDiscovery();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void discoveryKeepsDevicesOfThePatternAndBondedWhenAsked() {
        adapter.registerDiscoveryReceiver(recorder);
        adapter.setDevicePattern("00:11:.*");
        // With the pattern "00:11:.*" and true, only 00:11:00:00:00:01 is reported.
        // AA:11:00:00:00:01 is bonded but misses the pattern, and 00:11:00:00:00:02 matches but is
        // not bonded.
        adapter.startDiscovery(true);
        // Bond states are set before the found broadcasts so the adapter sees them when it
        // filters.
        shadowOf(remote("00:11:00:00:00:01")).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(remote("AA:11:00:00:00:01")).setBondState(BluetoothDevice.BOND_BONDED);
        found("AA:11:00:00:00:01");
        found("00:11:00:00:00:02");
        found("00:11:00:00:00:01");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("found 00:11:00:00:00:01", next());
        assertEquals("finished", next());
    }

    @Test
    public void bondedDevices() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(remote(ADDRESS)));
        // Equality by address lets the returned wrapper match device() without being the same
        // object.
        assertEquals(Collections.singleton(device()), adapter.getBondedDevices());
    }

    @Test
    public void connectAsClient() {
        // Lets createBond succeed, so with auto bonding on, the connect below bonds first and
        // isBonded is true afterwards.
        shadowOf(remote(ADDRESS)).setCreatedBond(true);
        adapter.setAutoBondBeforConnect(true);
        adapter.setConnectMode(BluetoothIBridgeDevice.ConnectMode.MODE_SERVICE_RECORD);
        assertTrue(adapter.connect(device(), 5));
        assertEquals("connected " + ADDRESS, next());
        assertTrue(device().isBonded());
        // sharedSocket() returns the socket the adapter connected through, so its state shows the
        // adapter's connect really happened.
        assertTrue(sharedSocket().isConnected());
        assertEquals(Collections.singletonList(device()), adapter.getCurrentConnectedDevice());
    }

    @Test
    public void connectFailures() throws IOException {
        // A null device is rejected synchronously, with no callback to wait for.
        assertFalse(adapter.connect(null));
        BluetoothSocket shared = sharedSocket();
        // blockConnect makes connect hang, so with a limit of 1 the adapter gives up and reports
        // "connect timeout".
        shadowOf(shared).blockConnect();
        adapter.connect(device(), 1);
        assertEquals("connectFailed connect timeout", next());

        // The exception's message reaches onDeviceConnectFailed unchanged.
        shadowOf(shared).setConnectException(new IOException("refused"));
        adapter.connect(device(), 5);
        assertEquals("connectFailed refused", next());

        // No setCreatedBond here, so createBond fails and the attempt stops at "bond failed".
        // After all three failures no device counts as connected.
        adapter.setAutoBondBeforConnect(true);
        adapter.connect(device(), 1);
        assertEquals("connectFailed bond failed", next());
        assertEquals(Collections.emptyList(), adapter.getCurrentConnectedDevice());
    }

    @Test
    public void linkKeyNotNeededUsesInsecureSocket() throws IOException {
        // With the shared socket already closed, a "connected" event can only come from the socket
        // the insecure path opens.
        sharedSocket().close();
        adapter.setLinkKeyNeedAuthenticated(false);
        adapter.connect(device(), 5);
        assertEquals("connected " + ADDRESS, next());
    }

    @Test
    public void listenAcceptsRemoteDevice() {
        assertTrue(adapter.listen());
        // Private field names read by reflection; renaming connectionManager or serverSocket in
        // the production code breaks this test.
        ConnectionManager manager = ReflectionHelpers.getField(adapter, "connectionManager");
        BluetoothServerSocket server = ReflectionHelpers.getField(manager, "serverSocket");
        // Simulates the remote device connecting to the listening server socket, which the adapter
        // must report as a connection.
        shadowOf(server).deviceConnected(remote(ADDRESS));
        assertEquals("connected " + ADDRESS, next());
    }

    @Test
    public void writeReachesRemote() throws IOException {
        BluetoothSocket socket = connect();
        adapter.write(device(), "AT\r".getBytes(), 3);
        byte[] sent = new byte[3];
        // The sink is the remote device's read side of the socket, so these three bytes are
        // exactly what write sent.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("AT\r", new String(sent));

        // Closing the sink makes the next write fail, which must surface as onWriteFailed for this
        // device.
        shadowOf(socket).getOutputStreamSink().close();
        adapter.write(device(), "AT\r".getBytes(), 3);
        assertEquals("writeFailed " + ADDRESS, next());
    }

    @Test
    public void receiveReachesDataReceiverRegisteredAfterConnectAndKeptByReset() throws IOException {
        BluetoothSocket socket = connect();
        // Registered only after the link is up, yet it must still get data from the running
        // connection.
        adapter.registerDataReceiver(recorder);
        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        assertEquals("data OK", next());

        // reset drops the link but keeps the data receiver: the second "data OK" arrives without
        // registering again.
        adapter.reset();
        assertEquals("disconnected " + ADDRESS, next());
        // The remote device is back, with a fresh socket.
        ShadowBluetoothDevice.reset();
        // After ShadowBluetoothDevice.reset the helper's sharedSocket() returns the fresh socket,
        // which is the one fed below.
        socket = connect();
        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        assertEquals("data OK", next());
    }

    @Test
    public void disconnect() {
        connect();
        adapter.disconnect(device());
        assertEquals("disconnected " + ADDRESS, next());
        assertEquals(Collections.emptyList(), adapter.getCurrentConnectedDevice());
    }

    @Test
    public void remoteClosingItsEndDropsTheLink() throws IOException {
        // Closing the feeder ends the adapter's read stream, which it must treat as the link
        // dropping.
        shadowOf(connect()).getInputStreamFeeder().close();
        assertEquals("disconnected " + ADDRESS, next());
    }

    @Test
    public void lastConnectedDevice() {
        assertNull(adapter.getLastConnectedDevice());
        adapter.setLastConnectedDevice(device());
        assertEquals(device(), adapter.getLastConnectedDevice());
        adapter.clearLastConnectedDevice();
        assertNull(adapter.getLastConnectedDevice());
    }

    @Test
    public void smartConnectModesAreSavedAndLoaded() {
        connect();
        // savedModes destroys the adapter before reading, so this is what is left in the
        // preferences once the adapter is gone.
        assertEquals("MODE_SERVICE_RECORD", savedModes());
        // A fresh adapter loads the saved list, and destroying it again must write the same value
        // back.
        adapter = BluetoothIBridgeAdapter.getDefaultAdapter(app);
        assertEquals("MODE_SERVICE_RECORD", savedModes());
    }

    @Test
    public void modeThatOpensMovesToFrontAndFailedOneDoesNot() throws IOException {
        // Seeds the saved list as "MODE_SERVICE_RECORD". With the shared socket closed, only the
        // channel mode opens, and it moves to the front to give
        // "MODE_RFCOMM_CHANNEL,MODE_SERVICE_RECORD".
        app.getSharedPreferences(BluetoothIBridgeAdapter.PREFS_NAME, 0).edit()
                .putString(BluetoothIBridgeAdapter.KEY_SMART_MODES, "MODE_SERVICE_RECORD").commit();
        adapter.reset();
        sharedSocket().close();
        adapter.setConnectMode(BluetoothIBridgeDevice.ConnectMode.MODE_RFCOMM_CHANNEL);
        adapter.connect(device(), 5);
        assertEquals("connected " + ADDRESS, next());
        assertEquals("MODE_RFCOMM_CHANNEL,MODE_SERVICE_RECORD", savedModes());
    }

    @Test
    public void pairing() {
        BluetoothDevice remote = remote(ADDRESS);
        shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // A bond state broadcast for a bonded device becomes onDeviceBonded.
        assertEquals("bonded", next());

        adapter.setPincode("1234");
        pairingRequest(remote, BluetoothDevice.PAIRING_VARIANT_PIN);
        // With a pincode set, a PIN request is answered by writing that pincode's bytes to the
        // device.
        assertArrayEquals("1234".getBytes(), shadowOf(remote).getPin());
    }

    @Test
    public void pairingRequestsFollowVariantAndAutoWrite() {
        BluetoothDevice remote = remote(ADDRESS);
        pairingRequest(remote, BluetoothDevice.PAIRING_VARIANT_PIN);
        // No pincode set yet, so a PIN request writes nothing.
        assertNull(shadowOf(remote).getPin());
        pairingRequest(remote, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        // A passkey confirmation request is confirmed with true whether or not a pincode is set.
        assertEquals(Boolean.TRUE, shadowOf(remote).getPairingConfirmation());

        adapter.setPincode("1234");
        adapter.setAutoWritePincode(false);
        pairingRequest(remote, BluetoothDevice.PAIRING_VARIANT_PIN);
        // setAutoWritePincode(false) stops the write even though a pincode is now set.
        assertNull(shadowOf(remote).getPin());
    }

    @Test
    public void localNameDiscoverableAndVersion() {
        assertTrue(adapter.setLocalName("Scale"));
        assertEquals("Scale", adapter.getLocalName());
        adapter.setDiscoverable(true);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // The discoverable request asks for 120 seconds.
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(BluetoothIBridgeAdapter.getVersion().startsWith("Bluetooth_iBridge"));
    }

    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static BluetoothIBridgeDevice device() {
        return BluetoothIBridgeDevice.createBluetoothIBridgeDevice(ADDRESS);
    }

    private static BluetoothSocket sharedSocket() {
        try {
            return remote(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            // Turns the checked IOException into a test failure so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private BluetoothSocket connect() {
        assertTrue(adapter.connect(device()));
        assertEquals("connected " + ADDRESS, next());
        return sharedSocket();
    }

    private void found(String address) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote(address)));
    }

    private void pairingRequest(BluetoothDevice remote, int variant) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant));
        // Runs the main looper so the adapter's pairing handling has finished before the caller
        // inspects the device.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedModes() {
        adapter.destroy();
        return app.getSharedPreferences(BluetoothIBridgeAdapter.PREFS_NAME, 0)
                .getString(BluetoothIBridgeAdapter.KEY_SMART_MODES, null);
    }

    /** The next event, waiting up to five seconds while the main looper runs what is posted. */
    private String next() {
        try {
            // Idles before each poll because callbacks posted to the main looper run only when it
            // is idled. Returning "nothing" makes a missing event fail assertEquals with a
            // readable message.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String event = events.poll(10, TimeUnit.MILLISECONDS);
                if (event != null) {
                    return event;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "nothing";
    }

    private class Recorder implements BluetoothIBridgeAdapter.EventReceiver,
            BluetoothIBridgeAdapter.DiscoveryReceiver, BluetoothIBridgeAdapter.DataReceiver {
        @Override
        public void onDeviceFound(BluetoothIBridgeDevice device) {
            events.add("found " + device.getDeviceAddress());
        }

        @Override
        public void onDiscoveryFinished() {
            events.add("finished");
        }

        @Override
        public void onDeviceBonded(BluetoothIBridgeDevice device) {
            events.add("bonded");
        }

        @Override
        public void onDeviceConnected(BluetoothIBridgeDevice device) {
            events.add("connected " + device.getDeviceAddress());
        }

        @Override
        public void onDeviceDisconnected(BluetoothIBridgeDevice device, String exception) {
            events.add("disconnected " + device.getDeviceAddress());
        }

        @Override
        public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exception) {
            // Records the failure text, not the address, so tests can assert why a connect failed.
            events.add("connectFailed " + exception);
        }

        @Override
        public void onWriteFailed(BluetoothIBridgeDevice device, String exception) {
            events.add("writeFailed " + device.getDeviceAddress());
        }

        @Override
        public void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len) {
            // Only the first len bytes are meaningful, so the string is cut to them.
            events.add("data " + new String(data, 0, len));
        }
    }
}
