/*
 * Wraps one platform BluetoothDevice together with the library's view of it: a cached bond status,
 * a connected flag, a connect status and the buffer of the last read. Identity is the address
 * alone. equals and hashCode use only the address. Parceling writes only the address, and reading
 * it back goes through the same DeviceManager lookup as createBluetoothIBridgeDevice.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One remote Bluetooth device as the library sees it; DeviceManager hands out one per address.
 */
public class BluetoothIBridgeDevice implements Parcelable {

    public enum BondStatus {
        STATE_NONE, STATE_BONDING, STATE_BONDED
    }

    public enum ConnectStatus {
        STATUS_CONNECTED, STATUS_DISCONNECTTING, STATUS_DISCONNECTED
    }

    /**
     * How the client socket is opened: by the serial port service record, or straight on RFCOMM
     * channel 1.
     */
    public enum ConnectMode {
        MODE_SERVICE_RECORD, MODE_RFCOMM_CHANNEL
    }

    /**
     * Every accessor dereferences this without a check; isValidDevice is the only method that
     * tests it for null.
     */
    final BluetoothDevice device;
    /**
     * Read from the platform in the constructor and again only when updateBondStatus runs, while
     * isBonded asks the platform each time, so the two can disagree until a refresh.
     */
    private BondStatus bondStatus;
    /**
     * Kept apart from connectStatus: setConnected does not touch connectStatus, and
     * setConnectStatus does not touch this flag.
     */
    private boolean connected = false;
    private ConnectStatus connectStatus = ConnectStatus.STATUS_DISCONNECTED;
    /**
     * The last read of ConnectedThread; only the first receivedLength bytes are valid.
     */
    byte[] receivedData;
    int receivedLength;

    BluetoothIBridgeDevice(BluetoothDevice device) {
        this.device = device;
        // Fills bondStatus at once, so getBondStatus is never null for a constructed device.
        updateBondStatus();
    }

    public static BluetoothIBridgeDevice createBluetoothIBridgeDevice(String address) {
        return DeviceManager.getInstance().getDeviceByAddress(address);
    }

    public String getDeviceName() {
        return device.getName();
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public boolean isValidDevice() {
        // checkBluetoothAddress wants six colon-separated pairs of uppercase hex, so
        // "00:11:22:33:44:55" passes and a lowercase form such as "aa:11:22:33:44:55" fails.
        return device != null && BluetoothAdapter.checkBluetoothAddress(device.getAddress());
    }

    boolean matches(BluetoothDevice other) {
        // Compares addresses with String.equals, so case matters and a null other gives false
        // rather than throwing.
        return other != null && device.getAddress().equals(other.getAddress());
    }

    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public void updateBondStatus() {
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                bondStatus = BondStatus.STATE_BONDED;
                break;
            case BluetoothDevice.BOND_BONDING:
                bondStatus = BondStatus.STATE_BONDING;
                break;
            // Any state other than bonded or bonding, BOND_NONE included, maps to STATE_NONE.
            default:
                bondStatus = BondStatus.STATE_NONE;
        }
    }

    public BondStatus getBondStatus() {
        return bondStatus;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnectStatus(ConnectStatus status) {
        this.connectStatus = status;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers around different platform objects are equal when their address strings
        // match, and hashCode hashes that same string, so sets and maps treat them as one device.
        return o instanceof BluetoothIBridgeDevice
                && getDeviceAddress().equals(((BluetoothIBridgeDevice) o).getDeviceAddress());
    }

    @Override
    public int hashCode() {
        return getDeviceAddress().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the address crosses the parcel. Bond status, connection flags and received data are
        // not written.
        dest.writeString(getDeviceAddress());
    }

    public static final Creator<BluetoothIBridgeDevice> CREATOR = new Creator<BluetoothIBridgeDevice>() {
        @Override
        public BluetoothIBridgeDevice createFromParcel(Parcel source) {
            return DeviceManager.getInstance().getDeviceByAddress(source.readString());
        }

        @Override
        public BluetoothIBridgeDevice[] newArray(int size) {
            return new BluetoothIBridgeDevice[size];
        }
    };
}
