/*
 * Keeps one process-wide list that hands out a single wrapper object per platform Bluetooth
 * device, creating it on first request. Connection state set through one lookup is therefore seen
 * by every other.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

final class DeviceManager {
	
	private static DeviceManager instance = null;

	/**
	 * Only grows; nothing in this class removes an entry.
	 */
	private List<BluetoothIBridgeDevice> devices;
	
	private DeviceManager() {
		devices = new ArrayList<BluetoothIBridgeDevice>();
	}
	
	public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }
	
	/**
	 * A linear search using matches(). A null device gives null and creates nothing.
	 */
	public BluetoothIBridgeDevice getOrCreateDevice(BluetoothDevice device){
		if(null != device){
			for(BluetoothIBridgeDevice d : devices){
				if(d != null){
					if(d.matches(device)){
						return d;
					}
				}
			}
			BluetoothIBridgeDevice d = new BluetoothIBridgeDevice(device);
			devices.add(d);
			return d;
		}
		return null;
	}
	
	/**
	 * Returns null when the platform has no Bluetooth adapter. Otherwise the address is resolved
	 * and then looked up or added like any other device.
	 */
	public BluetoothIBridgeDevice getDeviceByAddress(String address){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null){
		    BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
		    return this.getOrCreateDevice(remoteDevice);
		}
		return null;
	}
	
}
