/*
 * Keeps the Bluetooth connections to remote devices. An outgoing connect runs on a ConnectThread
 * that tries the remembered modes, then the configured mode, under a timer. Incoming links come
 * from an accept thread on the SPP service record. Either way a connected socket reaches
 * manageConnectedSocket(), which starts a ConnectedThread, puts it in the pool with one entry per
 * device, marks the device connected and posts MESSAGE_DEVICE_CONNECTED. Data receivers live in
 * one list shared with every ConnectedThread and guarded by its own monitor. The connection list
 * is guarded by the pool's private lock, and the server socket and accept thread by this object's
 * monitor.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages all the connections and receivers that Bluetooth I-Bridge built.
 * 
 */
final class ConnectionManager {
	/** The serial port profile (SPP) service. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String SERVICE_NAME = "BluetoothIBridge";
	private BluetoothIBridgeAdapter.MessageHandler handler;
	/**
	 * Handed by reference to each ConnectedThread. Every reader and writer synchronizes on the
	 * list itself.
	 */
	final ArrayList<BluetoothIBridgeAdapter.DataReceiver> receivers = new ArrayList<BluetoothIBridgeAdapter.DataReceiver>();
	private ConnectionPool connections;
	/**
	 * Always tried last by a connect, unless it is already among the remembered modes.
	 */
	private BluetoothIBridgeDevice.ConnectMode connectMode = BluetoothIBridgeDevice.ConnectMode.MODE_SERVICE_RECORD;
	/** The modes that opened a socket before, newest first. */
	private final List<BluetoothIBridgeDevice.ConnectMode> smartConnectModes = new CopyOnWriteArrayList<BluetoothIBridgeDevice.ConnectMode>();
	/**
	 * Volatile because connect and accept threads read it. true selects the secure socket calls
	 * and false the insecure ones.
	 */
	private volatile boolean linkKeyNeedAuthenticated = true;
	private volatile boolean autoBond = false;
	private String pincode;
	/**
	 * Both this field and acceptThread are read and changed only under this object's monitor, in
	 * listen() and closeAll().
	 */
	private BluetoothServerSocket serverSocket;
	private Thread acceptThread;
	
	public ConnectionManager(BluetoothIBridgeAdapter.MessageHandler handler){
		this.handler = handler;
		this.connections = new ConnectionPool();
	}
	
	void addDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver){//The dataReceivers should register if need received data.
		synchronized (receivers) {
			// The contains check keeps each receiver in the list once, so each receiver is called
			// once per chunk.
			if(!receivers.contains(receiver)){
				receivers.add(receiver);
			}
		}
	}
	
	void removeDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver){
		synchronized (receivers) {
			receivers.remove(receiver);
		}
	}
	
	void releaseConnection(BluetoothIBridgeDevice device){

		ConnectedThread t = this.connections.findConnection(device);
		BluetoothIBridgeAdapter.log("try to release connection:" + t);
		if(t != null){
			if(device != null){
				// The status is set before cancel() so that it is already in place when the read
				// loop ends. The pool entry stays, but getDevices() skips it once the device is
				// marked disconnected.
				device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_DISCONNECTTING);
			}
			t.cancel();
		}else{
			BluetoothIBridgeAdapter.log("The device[" + device+"] may has been closed.");
		}
	}
	
	void write(BluetoothIBridgeDevice destination, byte[] data, int count) {
		this.connections.write(destination, data, count);
	}
	
	List<BluetoothIBridgeDevice> getConnectedDevices(){
		return this.connections.getDevices();
	}
	
	void manageConnectedSocket(BluetoothSocket socket,
			BluetoothIBridgeDevice device){
		BluetoothIBridgeAdapter.log("connected:" + device+"socket:"+ socket);
		// The thread is started before it enters the pool and before the device is marked
		// connected.
		ConnectedThread connectedThread = new ConnectedThread(socket, device, this.handler,this.receivers);
		connectedThread.start();
		this.connections.addConnection(connectedThread);
		if(device != null){
			device.setConnected(true);
			device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED);
		}
		Message msg = handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_CONNECTED);
		msg.obj = device;
		handler.sendMessage(msg);
		BluetoothIBridgeAdapter.log("connected, after send message." );
	}
	
	private class ConnectionPool {
		private List<ConnectedThread> connectedThreads = new ArrayList<ConnectedThread>();
		private byte[] lock = new byte[0];

		/**
		 * Invalid requests are dropped without any message: a null device, null data or a count of
		 * zero or less. The write itself runs on the caller's thread, outside the lock, and blocks
		 * until sent.
		 */
		public void write(BluetoothIBridgeDevice device, byte[] data, int count) {
			BluetoothIBridgeAdapter.log("write data in Connections:"+count);
			if (null == device || null == data || count <= 0) {
				return;
			}
			ConnectedThread thread = findConnection(device);
			if (null != thread) {
				thread.write(data, count);
			}
		}

		/**
		 * Keeps at most one thread per device. An older entry is dropped from the list without
		 * being cancelled. Breaking right after remove() ends the iteration before it can detect
		 * the change to the list.
		 */
		public void addConnection(ConnectedThread t) {
			synchronized (lock) {
				BluetoothIBridgeDevice device = t.getDevice();
				for (ConnectedThread existing : connectedThreads) {
					if (device.equals(existing.getDevice())) {
						connectedThreads.remove(existing);
						break;
					}
				}
				connectedThreads.add(t);
			}
		}

		/**
		 * device must not be null, because equals is called on it.
		 */
		private ConnectedThread findConnection(BluetoothIBridgeDevice device) {
			ConnectedThread found = null;
			synchronized (lock) {
				for (ConnectedThread t : connectedThreads) {
					if (device.equals(t.getDevice())) {
						found = t;
						break;
					}
				}
			}
			return found;
		}

		public void clear() {
			synchronized (lock) {
				connectedThreads.clear();
			}
		}
		
		/**
		 * Lists each device once, only while it is marked connected, and fills a new list so
		 * callers never touch the pool's own list.
		 */
		public List<BluetoothIBridgeDevice> getDevices(){
			List<BluetoothIBridgeDevice> devices = new ArrayList<BluetoothIBridgeDevice>();
			synchronized (lock) {
				for (ConnectedThread t : connectedThreads) {
					BluetoothIBridgeDevice device = t.getDevice();
					if(device == null || !device.isConnected()){
						continue;
					}
					if (!devices.contains(device)) {
						devices.add(device);
					}
				}
			}
			return devices;
		}
		
		public void cancelAll() {
			synchronized (lock) {
				// Each thread is cancelled under the lock, then the list is emptied.
				for (ConnectedThread t : connectedThreads) {
					if (t != null) {
						t.cancel();
					}
				}
				connectedThreads.clear();
			}
		}
	}
	
	void closeAll(){
		// Connections are cancelled first. Closing the server socket makes the blocked accept()
		// throw, which ends the accept loop. Clearing both fields lets a later listen() start
		// over.
		this.connections.cancelAll();
		synchronized (this) {
			if (acceptThread != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					BluetoothIBridgeAdapter.log("close server socket failed: " + e.getMessage());
				}
				acceptThread.interrupt();
				acceptThread = null;
				serverSocket = null;
			}
		}
	}

	void setConnectMode(BluetoothIBridgeDevice.ConnectMode mode) {
		this.connectMode = mode;
	}

	void setLinkKeyNeedAuthenticated(boolean needed) {
		this.linkKeyNeedAuthenticated = needed;
	}

	void setAutoBond(boolean auto) {
		this.autoBond = auto;
	}

	List<BluetoothIBridgeDevice.ConnectMode> getSmartConnectModes() {
		return smartConnectModes;
	}

	void setPincode(String pincode) {
		this.pincode = pincode;
	}

	void onPairingRequest(BluetoothIBridgeDevice device, int variant, int pin) {
		BluetoothIBridgeAdapter.log("pairing request:" + device + " variant:" + variant + " pin:" + pin);
		// A PIN request gets the configured PIN through String.getBytes() in the platform default
		// charset, or nothing when none is set. A passkey confirmation is always accepted. Other
		// variants are only logged.
		if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
			if (pincode != null) {
				device.device.setPin(pincode.getBytes());
			}
		} else if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
			device.device.setPairingConfirmation(true);
		}
	}

	/**
	 * Accepts incoming connections on the SPP service until closeAll; a second call does nothing.
	 */
	synchronized void listen() {
		if (acceptThread != null) {
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothServerSocket server;
		try {
			// The choice between the secure and insecure call is made once here, at listen time.
			server = linkKeyNeedAuthenticated
					? adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
					: adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
		} catch (IOException e) {
			BluetoothIBridgeAdapter.log("listen failed: " + e.getMessage());
			return;
		}
		serverSocket = server;
		acceptThread = new Thread("IBridgeAcceptThread") {
			@Override
			public void run() {
				try {
					while (true) {
						BluetoothSocket socket = server.accept();
						// Each accepted socket is wired up on the accept thread. The device comes
						// from the DeviceManager singleton, so it is the same object that other
						// lookups return. The first IOException, including one caused by
						// closeAll(), ends the loop.
						manageConnectedSocket(socket, DeviceManager.getInstance().getOrCreateDevice(socket.getRemoteDevice()));
					}
				} catch (IOException e) {
					BluetoothIBridgeAdapter.log("listen ended: " + e.getMessage());
				}
			}
		};
		acceptThread.start();
	}

	/**
	 * Connects in a thread of its own; the result comes as MESSAGE_DEVICE_CONNECTED, or
	 * MESSAGE_DEVICE_CONNECT_FAILED when every mode failed or the timeout (in seconds) passed.
	 */
	void connect(BluetoothIBridgeDevice device, int timeout) {
		new ConnectThread(device, timeout).start();
	}

	private BluetoothSocket createSocket(BluetoothDevice device, BluetoothIBridgeDevice.ConnectMode mode) throws IOException {
		// Service-record mode finds the port by the SPP UUID. Every other mode reflectively calls
		// the channel-1 method chosen by the authentication setting. Reflection errors are wrapped
		// as IOException so that open() treats them like a failed connect and moves on to the next
		// mode.
		if (mode == BluetoothIBridgeDevice.ConnectMode.MODE_SERVICE_RECORD) {
			return linkKeyNeedAuthenticated ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		}
		try {
			// Channel 1 through BluetoothDevice's hidden methods.
			return (BluetoothSocket) BluetoothDevice.class.getMethod(
					linkKeyNeedAuthenticated ? "createRfcommSocket" : "createInsecureRfcommSocket", int.class)
					.invoke(device, 1);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Runs one connect attempt. The timer and the connecting code race to call end(), and only the
	 * winner acts.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothIBridgeDevice device;
		private final int timeout;
		private BluetoothSocket socket;
		/** Set, under this thread's lock, by a successful connect or by the timeout. */
		private volatile boolean ended = false;

		ConnectThread(BluetoothIBridgeDevice device, int timeout) {
			super("IBridgeConnectThread");
			this.device = device;
			this.timeout = timeout;
		}

		/**
		 * Returns true for exactly one caller. Later callers get false.
		 */
		private synchronized boolean end() {
			if (ended) {
				return false;
			}
			ended = true;
			return true;
		}

		@Override
		public void run() {
			// A daemon timer, so it never keeps the process alive. The timeout is in seconds: 10
			// becomes 10000 ms. The time spent bonding counts against it.
			Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Holding the ConnectThread's lock keeps the timer from acting between the
					// ended check and socket creation in open(). Closing the current socket makes
					// a blocked connect() throw.
					synchronized (ConnectThread.this) {
						if (end()) {
							ConnectedThread.closeSocket(socket);
						}
					}
				}
			}, timeout * 1000L);
			String failure = open();
			timer.cancel();
			// On success, manageConnectedSocket() has already posted MESSAGE_DEVICE_CONNECTED, so
			// only failures are reported here.
			if (failure != null) {
				BluetoothIBridgeAdapter.log("connect failed:" + device + " " + failure);
				Message msg = handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_CONNECT_FAILED);
				msg.obj = device;
				Bundle bundle = new Bundle();
				bundle.putString(BluetoothIBridgeAdapter.MessageHandler.KEY_EXCEPTION, failure);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}

		/** Tries the smart modes, then the set mode; returns null once connected, else the failure. */
		private String open() {
			// Polls every 100 ms until the device is bonded or the timer fires. An interrupt ends
			// the wait and returns its own failure text.
			if (autoBond && !device.isBonded()) {
				device.device.createBond();
				while (!device.isBonded() && !ended) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return "interrupted";
					}
				}
				if (!device.isBonded()) {
					return "bond failed";
				}
			}
			// For example, with remembered modes [B, A] and configured mode A, the order is B then
			// A. With configured mode C, it is B, A, C.
			List<BluetoothIBridgeDevice.ConnectMode> modes = new ArrayList<BluetoothIBridgeDevice.ConnectMode>(smartConnectModes);
			if (!modes.contains(connectMode)) {
				modes.add(connectMode);
			}
			String failure = "connect timeout";
			for (BluetoothIBridgeDevice.ConnectMode mode : modes) {
				BluetoothSocket s;
				try {
					synchronized (this) {
						if (ended) {
							break;
						}
						s = socket = createSocket(device.device, mode);
					}
					s.connect();
				} catch (IOException e) {
					failure = e.getMessage();
					// socket is the socket just created for this mode. It is closed before the
					// next mode is tried.
					ConnectedThread.closeSocket(socket);
					continue;
				}
				// Losing the race here means the timer has already closed this socket, so the
				// attempt ends as a timeout.
				if (!end()) {
					break;
				}
				// Moves the working mode to the front, so the next connect tries it first.
				smartConnectModes.remove(mode);
				smartConnectModes.add(0, mode);
				manageConnectedSocket(s, device);
				return null;
			}
			// Once the timer has fired, the result always reads as a timeout. Otherwise it is the
			// message from the last mode's failure.
			return ended ? "connect timeout" : failure;
		}
	}
}
