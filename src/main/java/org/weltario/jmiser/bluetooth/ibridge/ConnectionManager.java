package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages all the connections and receivers that Bluetooth I-Bridge built.
 * 
 */
final class ConnectionManager {
	/**
	 * Receivers list is created lazily; connections started before the first addDataReceiver get
	 * null and deliver nothing.
	 */
	private BluetoothIBridgeAdapter.MessageHandler handler;
	private ArrayList<BluetoothIBridgeAdapter.DataReceiver> receivers;
	private ConnectionPool connections;
	
	public ConnectionManager(BluetoothIBridgeAdapter.MessageHandler handler){
		this.handler = handler;
		this.connections = new ConnectionPool();
	}
	
	/**
	 * Duplicates are ignored, so a receiver is called once per read.
	 */
	void addDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver){//The dataReceivers should register if need received data.
		if(null == receivers){
			receivers = new ArrayList<BluetoothIBridgeAdapter.DataReceiver>();
		}
		if(!receivers.contains(receiver)){
			receivers.add(receiver);
		}
	}
	
	void removeDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver){
		if(null == receivers){
			return;
		}
		receivers.remove(receiver);
	}
	
	void releaseConnection(BluetoothIBridgeDevice device){

		ConnectedThread t = this.connections.findConnection(device);
		BluetoothIBridgeAdapter.log("try to release connection:" + t);
		if(t != null){
			if(device != null){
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
		// Passes the live list, not a copy, so later registrations reach already running threads.
		ConnectedThread connectedThread = new ConnectedThread(socket, device, this.handler,this.receivers);
		connectedThread.start();
		// Adding replaces any earlier thread for the same device without cancelling it.
		this.connections.addConnection(connectedThread);
		if(device != null){
			device.setConnected(true);
			device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTED);
		}
		Message msg = handler.obtainMessage(3);
		msg.obj = device;
		handler.sendMessage(msg);
		BluetoothIBridgeAdapter.log("connected, after send message." );
	}
	
	/**
	 * All list access goes through the lock except write(), which only looks up the connection
	 * under it.
	 */
	private class ConnectionPool {
		private List<ConnectedThread> connectedThreads = new ArrayList<ConnectedThread>();
		private byte[] lock = new byte[0];

		public void write(BluetoothIBridgeDevice controller, byte[] data, int count) {
			BluetoothIBridgeAdapter.log("write data in Connections:"+count);
			// Null device, null data or a non-positive count is ignored without error.
			if (null == controller || null == data || count <= 0) {
				return;
			}
			ConnectedThread r = findConnection(controller);
			if (null != r) {
				r.write(data, count);
			}
		}

		public void addConnection(ConnectedThread t) {
			synchronized (lock) {
				BluetoothIBridgeDevice address = t.getDevice();
				for (ConnectedThread _t : connectedThreads) {
					// Removal followed by break keeps the for-each loop from hitting a concurrent
					// modification.
					if (address.equals(_t.getDevice())) {
						connectedThreads.remove(_t);
						break;
					}
				}
				connectedThreads.add(t);
			}
		}

		private ConnectedThread findConnection(BluetoothIBridgeDevice c) {
			ConnectedThread r = null;
			synchronized (lock) {
				for (ConnectedThread t : connectedThreads) {
					// Throws if the device is null; releaseConnection relies on this before its
					// own null check.
					if (c.equals(t.getDevice())) {
						r = t;
						break;
					}
				}
			}
			return r;
		}

		public void clear() {
			synchronized (lock) {
				connectedThreads.clear();
			}
		}
		
		public List<BluetoothIBridgeDevice> getDevices(){
			List<BluetoothIBridgeDevice> cs = new ArrayList<BluetoothIBridgeDevice>();
			synchronized (lock) {
				for (ConnectedThread t : connectedThreads) {
					BluetoothIBridgeDevice c = t.getDevice();
					if(c == null){
						continue;
					}
					// Devices are de-duplicated by equals, so one device appears once even with
					// several threads.
					if (!cs.contains(c)) {
						cs.add(c);
					}
				}
			}
			return cs;
		}
		
		public void cancelAll() {
			synchronized (lock) {
				for (ConnectedThread t : connectedThreads) {
					if (t != null) {
						// Threads are cancelled but not joined; each still sends its disconnect
						// message afterwards.
						t.cancel();
					}
				}
				connectedThreads.clear();
			}
		}
	}
	
	void closeAll(){
		this.connections.cancelAll();
	}
}
