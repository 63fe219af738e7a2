/*
 * Runs a Bluetooth link as an Android service: it registers itself with a BluetoothIBridgeAdapter
 * for device and data callbacks and turns each callback into an intent broadcast limited to this
 * app's package. Per-device state lives in a map of sessions keyed by device address: a successful
 * connect adds a session, disconnect removes it, and each write records the time and arms a
 * receive timeout. Receiving data or a write failure cancels that timeout; if it fires first, an
 * exception broadcast is sent instead. Settings from the start intent govern later connects and
 * writes, and bound clients reach the public methods through LocalBinder.
 */
package org.weltario.jmiser.bluetooth.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeAdapter;
import org.weltario.jmiser.bluetooth.ibridge.BluetoothIBridgeDevice;

public class BluetoothService extends Service implements
        BluetoothIBridgeAdapter.DataReceiver,
        BluetoothIBridgeAdapter.EventReceiver {
    static final boolean DEBUG = true;

    private static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * Defaults that hold until an intent reaches onStartCommand; recvTimeout is in seconds because
     * startTimeout multiplies it by 1000, and connectRepeat counts extra tries after the first.
     */
    private boolean connectLast = false;
    private int connectTimeout = 20;
    private int connectRepeat = 0;
    private int recvTimeout = 10;

    private BluetoothIBridgeAdapter adapter;
    /**
     * Keyed by getDeviceAddress(); created in onCreate and read by every session helper below.
     */
    private Map<String, DeviceSession> sessions;

    public static final String ACTION_BONDED =
            "org.weltario.jmiser.bluetooth.ACTION_BONDED";
    public static final String ACTION_CONNECTED =
            "org.weltario.jmiser.bluetooth.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED =
            "org.weltario.jmiser.bluetooth.ACTION_DISCONNECTED";
    public static final String ACTION_RECEIVED =
            "org.weltario.jmiser.bluetooth.ACTION_RECEIVED";
    public static final String ACTION_EXCEPTION =
            "org.weltario.jmiser.bluetooth.ACTION_EXCEPTION";

    public static final String EXTRA_DEVICE =
            "org.weltario.jmiser.bluetooth.EXTRA_DEVICE";
    public static final String EXTRA_LAST_CONNECT =
            "org.weltario.jmiser.bluetooth.EXTRA_LAST_CONNECT";
    public static final String EXTRA_CONNECT_TIMEOUT =
            "org.weltario.jmiser.bluetooth.EXTRA_CONNECT_TIMEOUT";
    public static final String EXTRA_CONNECT_REPEAT =
            "org.weltario.jmiser.bluetooth.EXTRA_CONNECT_REPEAT";
    public static final String EXTRA_RECV_TIMEOUT =
            "org.weltario.jmiser.bluetooth.EXTRA_RECV_TIMEOUT";
    public static final String EXTRA_TIME =
            "org.weltario.jmiser.bluetooth.EXTRA_TIME";
    public static final String EXTRA_RECV_DATA =
            "org.weltario.jmiser.bluetooth.EXTRA_RECV_DATA";
    public static final String EXTRA_RECV_LEN =
            "org.weltario.jmiser.bluetooth.EXTRA_RECV_LEN";
    public static final String EXTRA_EXCEPTION_MESSAGE =
            "org.weltario.jmiser.bluetooth.EXTRA_EXCEPTION_MESSAGE";

    /**
     * Per-device record of the connected flag, the time of last activity and the timer that
     * carries receive timeouts; two sessions are equal when their devices are equal.
     */
    private class DeviceSession {
        private BluetoothIBridgeDevice device;
        private boolean connected = false;
        /**
         * Set at creation and by updateLastTime on write and disconnect; getIdleMillis measures
         * from it.
         */
        private long lastTime;
        private Timer timer;
        public DeviceSession(BluetoothIBridgeDevice device) {
            this.device = device;
            this.lastTime = System.currentTimeMillis();
            this.timer = new Timer();
        }
        public boolean isConnected() {
            return this.connected;
        }
        public void setConnected(boolean connected) {
            this.connected = connected;
        }
        public long getLastTime() {
            return this.lastTime;
        }
        public void setLastTime(long time) {
            this.lastTime = time;
        }
        @Override
        public String toString() {
            return device.getDeviceAddress();
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceSession that = (DeviceSession) o;

            return device.equals(that.device);

        }
        @Override
        public int hashCode() {
            return device.hashCode();
        }
        private TimerTask newTimeoutTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    synchronized (this) {
                        logVerbose("receive timeout");
                        broadcastException(device, "receive timeout");
                    }
                }
            };
        }
        /**
         * Each call schedules one more task without removing earlier ones, so several timeouts can
         * be pending at once. Example: timeout 10 gives a delay of 10000 ms. Timer.schedule throws
         * IllegalStateException on a cancelled timer, which is caught and logged here.
         */
        public synchronized void startTimeout(int timeout) {
            try {
                timer.schedule(newTimeoutTask(), timeout * 1000);
            } catch (IllegalStateException ex) {
                logVerbose("start connect timer is failed: " + ex.getMessage());
            }
        }
        /**
         * Cancels every pending timeout of this session; later writes schedule on a fresh timer.
         */
        public synchronized void cancelTimeout() {
            // A cancelled java.util.Timer drops all its scheduled tasks and can never schedule
            // again, so it must be replaced for the next startTimeout to work.
            timer.cancel();
            timer = new Timer();
        }
    }

    private void updateLastTime(BluetoothIBridgeDevice device) {
        if (device != null) {
            DeviceSession session =
                    sessions.get(device.getDeviceAddress());
            if (session != null) {
                session.setLastTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * Milliseconds since the session's last recorded activity, or 0 when the device is null or has
     * no session. Example: last write at 1000 ms and now 4500 ms gives 3500.
     */
    private long getIdleMillis(BluetoothIBridgeDevice device) {
        if (device != null) {
            DeviceSession session =
                    sessions.get(device.getDeviceAddress());
            if (session != null)  {
                return System.currentTimeMillis() - session.getLastTime();
            }
        }
        return 0;
    }

    private void addSession(BluetoothIBridgeDevice device) {
        if (device != null) {
            DeviceSession session = new DeviceSession(device);
            // Sessions are only created after the adapter reports a successful connect, so they
            // start out connected.
            session.setConnected(true);
            // Sessions are keyed by device address, the same key every lookup uses via
            // getDeviceAddress(). Adding a session for an address already present replaces it with
            // a fresh session whose last time is now, and stops the old one's timer.
            DeviceSession old = sessions.put(session.toString(), session);
            if (old != null) {
                old.timer.cancel();
            }
        }
    }

    /**
     * Keeps the session and clears only the flag, so its last time still feeds the idle time in
     * later broadcasts, and connect will try the adapter again.
     */
    private void setSessionDisconnected(BluetoothIBridgeDevice device) {
        DeviceSession session = (device == null) ? null : sessions.get(device.getDeviceAddress());
        if (session != null) {
            session.setConnected(false);
        }
    }

    /**
     * Returns false for unknown devices as well as for disconnected sessions; connect relies on
     * this to decide whether to call the adapter.
     */
    private boolean isSessionConnected(BluetoothIBridgeDevice device) {
        if (device != null) {
            DeviceSession session =
                    sessions.get(device.getDeviceAddress());
            if (session != null) {
                return session.isConnected();
            }
        }
        return false;
    }

    private void startSessionTimeout(BluetoothIBridgeDevice device, int timeout) {
        if (device != null) {
            DeviceSession session =
                    sessions.get(device.getDeviceAddress());
            if (session != null) {
                session.startTimeout(timeout);
            }
        }
    }

    private void cancelSessionTimeout(BluetoothIBridgeDevice device) {
        if (device != null) {
            DeviceSession session =
                    sessions.get(device.getDeviceAddress());
            if (session != null) {
                session.cancelTimeout();
            }
        }
    }

    /**
     * Includes the thread name so that logs from timer threads can be told apart from callback and
     * client threads.
     */
    static void logVerbose(String msg) {
        if (DEBUG) {
            Log.v(
                    TAG,
                    "+++++++++++++++[" + Thread.currentThread().getName() + "] "
                            + msg
            );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get default BluetoothAdapter
        adapter = BluetoothIBridgeAdapter.getDefaultAdapter(getApplicationContext());
        // Without an adapter no receivers are registered, and connect, disconnect and write return
        // early.
        if (adapter != null) {
            adapter.registerEventReceiver(this);
            adapter.registerDataReceiver(this);
        }
        // Created only once, so sessions survive any further calls into this method.
        if (sessions == null) {
            sessions = new HashMap<>();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets no intent and keeps its settings.
        if (intent == null) {
            return START_STICKY;
        }
        // Every delivered intent resets all settings: an extra that is missing goes back to its
        // default, not to the previous value.
        connectLast = intent.getBooleanExtra(EXTRA_LAST_CONNECT, false);
        connectTimeout = intent.getIntExtra(EXTRA_CONNECT_TIMEOUT, 20);
        connectRepeat = intent.getIntExtra(EXTRA_CONNECT_REPEAT, 0);
        // A negative repeat count is clamped to 0, so connect still makes exactly one attempt.
        connectRepeat = connectRepeat < 0 ? 0: connectRepeat;
        recvTimeout = intent.getIntExtra(EXTRA_RECV_TIMEOUT, 10);
        // Reconnects the adapter's last connected device at start; only success creates a session.
        if (connectLast && (adapter != null)) {
            BluetoothIBridgeDevice lastDevice = adapter.getLastConnectedDevice();
            if (lastDevice != null) {
                if (adapter.connect(lastDevice, connectTimeout)) {
                    addSession(lastDevice);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterEventReceiver(this);
            adapter.unregisterDataReceiver(this);
            adapter.destroy();
        }
        // Stops every session's timer so no receive timeout is broadcast after the service is
        // gone.
        for (DeviceSession session : sessions.values()) {
            session.timer.cancel();
        }

        super.onDestroy();
    }

    private void putDeviceExtra(
            Intent intent,
            BluetoothIBridgeDevice device
    ) {
        Bundle bundle = new Bundle();
        // The device travels as a Parcelable under EXTRA_DEVICE inside a Bundle merged into the
        // intent.
        bundle.putParcelable(EXTRA_DEVICE, device);
        intent.putExtras(bundle);
    }

    private void broadcastDeviceEvent(
            String action,
            BluetoothIBridgeDevice device,
            long time
    ) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps delivery to receivers inside the same app.
        intent.setPackage(getPackageName());
        putDeviceExtra(intent, device);
        intent.putExtra(EXTRA_TIME, time);
        sendBroadcast(intent);
    }

    private void broadcastReceived(
            BluetoothIBridgeDevice device,
            byte[] data,
            int len
    ) {
        Intent intent = new Intent(ACTION_RECEIVED);
        intent.setPackage(getPackageName());
        putDeviceExtra(intent, device);
        // The whole array is attached; EXTRA_RECV_LEN tells receivers how many of its bytes are
        // valid.
        intent.putExtra(EXTRA_RECV_DATA, data);
        intent.putExtra(EXTRA_RECV_LEN, len);
        sendBroadcast(intent);
    }

    private void broadcastException(
            BluetoothIBridgeDevice device,
            String msg
    ) {
        Intent intent = new Intent(ACTION_EXCEPTION);
        intent.setPackage(getPackageName());
        putDeviceExtra(intent, device);
        intent.putExtra(EXTRA_EXCEPTION_MESSAGE, msg);
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can get the service instance from the
         * binder.
         */
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public boolean connect(BluetoothIBridgeDevice device, int timeout) {
        if ((adapter == null) || (device == null)) {
            Log.w(TAG, "BluetoothAdapter not initialized or device is null.");
            return false;
        }
        // One attempt plus the configured number of repeats
        int cnt = 0;
        // The post-increment makes the loop run connectRepeat + 1 times. Example: connectRepeat 2
        // lets cnt pass 0, 1 and 2 against a limit of 3, giving three attempts.
        while (cnt++ < (connectRepeat + 1)) {
            // An already connected session counts as success without calling the adapter again.
            if (isSessionConnected(device)) {
                return true;
            } else {
                if (adapter.connect(device, timeout)) {
                    addSession(device);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean connect(BluetoothIBridgeDevice device) {
        return connect(device, connectTimeout);
    }

    public void disconnect(BluetoothIBridgeDevice device) {
        if ((adapter == null) || (device == null)) {
            Log.w(TAG, "BluetoothAdapter not initialized or device is null.");
            return;
        }
        updateLastTime(device);

        adapter.disconnect(device);
        // The session is removed, and its timer stopped, right after the adapter call. Any device
        // event handled after this point finds no session and reports 0 as EXTRA_TIME.
        DeviceSession session = sessions.remove(device.getDeviceAddress());
        if (session != null) {
            session.timer.cancel();
        }
    }

    public void write(BluetoothIBridgeDevice device, byte[] buf, int len) {
        write(device, buf, len, recvTimeout);
    }

    /**
     * The timeout is in seconds and is armed after the adapter write; it stays pending until
     * onDataReceived or onWriteFailed cancels all of the session's timeouts. With no session for
     * the device, nothing is armed. Example: the default recvTimeout of 10 sends a receive timeout
     * exception if nothing arrives within 10 s.
     */
    public void write(BluetoothIBridgeDevice device, byte[] buf, int len, int timeout) {
        if ((adapter == null) || (device == null)) {
            logVerbose("BluetoothAdapter not initialized or device is null.");
            return;
        }
        updateLastTime(device);

        adapter.write(device, buf, len);
        startSessionTimeout(device, timeout);
    }

    @Override
    public void onDeviceConnected(BluetoothIBridgeDevice device) {
        // EXTRA_TIME carries the idle milliseconds since the last activity, or 0 when the device
        // has no session.
        broadcastDeviceEvent(ACTION_CONNECTED, device, getIdleMillis(device));
    }

    @Override
    public void onDeviceDisconnected(BluetoothIBridgeDevice device, String msg) {
        // The flag is cleared before the broadcast, so the next connect goes back to the adapter.
        // The session is kept, so its idle time can still be reported.
        setSessionDisconnected(device);
        broadcastDeviceEvent(ACTION_DISCONNECTED, device, getIdleMillis(device));
    }

    @Override
    public void onDeviceConnectFailed(BluetoothIBridgeDevice device, String msg) {
        // A failed connect is reported as an exception with the adapter's message, not as a
        // disconnected event.
        setSessionDisconnected(device);
        broadcastException(device, msg);
    }

    @Override
    public void onDeviceBonded(BluetoothIBridgeDevice device) {
        broadcastDeviceEvent(ACTION_BONDED, device, getIdleMillis(device));
    }

    @Override
    public void onWriteFailed(BluetoothIBridgeDevice device, String msg) {
        // Cancelling drops every pending timeout for the device, including ones armed by earlier
        // writes, so only the failure is reported.
        cancelSessionTimeout(device);
        broadcastException(device, msg);
    }

    @Override
    public void onDataReceived(BluetoothIBridgeDevice device, byte[] buf, int len) {
        // Any incoming data cancels all pending timeouts for the device, even when several writes
        // are still waiting for replies.
        cancelSessionTimeout(device);
        broadcastReceived(device, buf, len);
    }
}
