/*
 * Binds one connected Bluetooth socket to one device. A loop on this thread reads up to 1024 bytes
 * at a time, stores each chunk on the device and hands it to every registered receiver. write()
 * pushes caller data out through the same socket in chunks. When the stream fails, the socket is
 * closed unless cancel() already closed it, the device is marked disconnected, and the handler
 * gets the exception text. The receiver list is shared with the code that builds this thread, and
 * both sides lock the list itself around every access.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Owns one socket: run() reads until the stream fails, then reports the loss to the handler as
 * MESSAGE_DEVICE_DISCONNECTED.
 */
class ConnectedThread extends Thread {
    private static final String TAG = "IBridgeConnectedThread";
    private static final int READ_BUFFER_SIZE = 1024;
    private static final int WRITE_BUFFER_SIZE = 1024 * 64;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final BluetoothIBridgeDevice device;
    private final BluetoothIBridgeAdapter.MessageHandler handler;

    /**
     * Shared by reference with the creator, not copied. Every access synchronizes on the list
     * object, so additions and removals made elsewhere show up at the next read.
     */
    private ArrayList<BluetoothIBridgeAdapter.DataReceiver> receivers;
    /**
     * One staging array per connection, allocated once and reused by every write() call instead of
     * allocating per write.
     */
    private byte[] writeBuffer;

	/**
	 * Set by cancel() before it closes the socket, so that onConnectionLost() skips closing the
	 * already closed socket a second time.
	 */
	private boolean cancelled = false;

    public ConnectedThread(BluetoothSocket socket, BluetoothIBridgeDevice device,
            BluetoothIBridgeAdapter.MessageHandler handler,ArrayList<BluetoothIBridgeAdapter.DataReceiver> receivers) {
        Log.d(TAG, "create ConnectedThread: " + device.getDeviceName());
        this.socket = socket;
        this.device = device;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.handler = handler;
        this.receivers = receivers;
        this.writeBuffer = new byte[WRITE_BUFFER_SIZE];
        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        // When the socket cannot supply its streams, the exception is only logged and the matching
        // field stays null.
        inputStream = tmpIn;
        outputStream = tmpOut;
        this.cancelled = false;
    }

    @Override
    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        int byteRead;
        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // Read from the InputStream
                byteRead = inputStream.read(buffer);
                if (byteRead < 0) {
                    throw new IOException("end of stream");
                }
                // broadcast the data
                this.device.receivedData = buffer;
                this.device.receivedLength = byteRead;
                if(receivers != null){
                	// Iterates a snapshot, taken under the list's lock, so receivers added or removed
                	// on another thread during delivery do not disturb this loop.
                	ArrayList<BluetoothIBridgeAdapter.DataReceiver> snapshot;
                	synchronized (receivers) {
                		snapshot = (ArrayList<BluetoothIBridgeAdapter.DataReceiver>)receivers.clone();
                	}
                	int size = snapshot.size();
                	for(int i=0;i<size;i++){
                		BluetoothIBridgeAdapter.DataReceiver  receiver = snapshot.get(i);
                		// Checked again for each receiver, so once the device is marked
                		// disconnected the receivers not yet called miss this chunk.
                		if(device.isConnected()){
                			if(receiver != null){
                				receiver.onDataReceived(device,device.receivedData,device.receivedLength);
                			}
                		}
                	}
                }
            } catch (IOException e) {
                Log.i(TAG, "disconnected", e);
                // Reached both when the link drops and after cancel() closes the socket under a
                // blocked read.
                onConnectionLost(e.getMessage());
                return;
            }
        }
    }

    private void onConnectionLost(String msg) {
		if(!cancelled){
			closeSocket(this.socket);
		}
		if(device != null){
			device.setConnected(false);
			device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_DISCONNECTED);
		}
		// Receivers of MESSAGE_DEVICE_DISCONNECTED find the device in obj and the exception text
		// under KEY_EXCEPTION. The text can be null when the exception carried no message.
		Message message = handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_DEVICE_DISCONNECTED);
		message.obj = device;
		// Send a failure message to the handler
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothIBridgeAdapter.MessageHandler.KEY_EXCEPTION, msg);
		message.setData(bundle);
		handler.sendMessage(message);
	}

    /**
     * write to OutputStream
     *
     * @param data
     * @param byteCount
     */
    public void write(byte[] data, int byteCount) {
        try {

            BluetoothIBridgeAdapter.log("write data in Connections's ConnectionThread:" + byteCount);
            // Sends the data in pieces of at most 64 KiB.
            for (int offset = 0; offset < byteCount; offset += WRITE_BUFFER_SIZE) {
                int limit = Math.min(byteCount - offset, WRITE_BUFFER_SIZE);
                System.arraycopy(data, offset, writeBuffer, 0, limit);
                outputStream.write(writeBuffer, 0, limit);
            }
            // Runs once after all chunks, so buffered bytes leave together. Any failure here is
            // reported through the same message as a chunk failure.
            outputStream.flush();
        } catch (IOException e) {
            // Write failures are reported as MESSAGE_WRITE_FAILED rather than thrown.
            Message message = handler.obtainMessage(BluetoothIBridgeAdapter.MESSAGE_WRITE_FAILED);
            message.obj = device;
            Bundle bundle = new Bundle();
            bundle.putString(BluetoothIBridgeAdapter.MessageHandler.KEY_EXCEPTION, e.getMessage());
            message.setData(bundle);
            handler.sendMessage(message);
            BluetoothIBridgeAdapter.log("Exception during write");
            Log.e(TAG, "Exception during write", e);
        }
    }

    public void cancel() {
		// The flag is set before closing so the read loop, woken by the close, sees it in
		// onConnectionLost().
		this.cancelled  = true;
		closeSocket(this.socket);
		// Closing does not wake a read blocked on every stream; an interrupt does.
		interrupt();
    }
    
    @Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}
		if(!(o instanceof ConnectedThread)){
			return false;
		}
		
		ConnectedThread r = (ConnectedThread)o;
		return r.device.equals(this.device);
	}
    
	public BluetoothIBridgeDevice getDevice() {
		return device;
	}
	
	/**
	 * Closes the input stream, the output stream and the socket, each in its own try, so a failure
	 * on one still lets the others close. A null socket is ignored, which lets callers pass a
	 * socket that was never created.
	 */
	static void closeSocket(BluetoothSocket socket) {
		if (null != socket) {
			try {
				InputStream in = socket.getInputStream();
				if (null != in) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				OutputStream out = socket.getOutputStream();
				if (null != out) {
					out.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
