/*
 * Wraps the platform Bluetooth adapter in a lazily created singleton that switches the radio on,
 * scans for devices and hands connection work to a ConnectionManager built around a
 * MessageHandler. Events reach listeners by two routes: system broadcasts caught by
 * broadcastReceiver, and messages that the ConnectionManager posts to the handler. Both routes end
 * in dispatchEvent, which sends scan results to the single DiscoveryReceiver and connection
 * results to the EventReceiver list, while data listeners are kept on the ConnectionManager
 * itself. The last connected device and the smart connect modes share one SharedPreferences file;
 * the modes are loaded when a manager is built and saved by destroy.
 */
package org.weltario.jmiser.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * iBridge蓝牙连接管理器<br/>
 * 负责处理蓝牙协议原始数据，以及蓝牙外部设备的查询及连接管理
 */
public class BluetoothIBridgeAdapter {

    /**
     * 版本号
     **/
    static final String VERSION = "Bluetooth_iBridge_1.0.0_2016.03.15";
    /**
     * 调试开关
     **/
    static final boolean DEBUG = true;
    /**
     * 默认日志TAG
     **/
    static final String TAG = BluetoothIBridgeAdapter.class.getSimpleName();
    /**
     * 上次连接的蓝牙设备持久化名称
     **/
    static final String PREFS_NAME = "org.weltario.jmiser.bluetooth.last_connected_device";
    /**
     * 持久化名称 - 蓝牙设备的名称
     **/
    static final String KEY_DEVICE_NAME = "org.weltario.jmiser.bluetooth.last_connected_device_name";
    /**
     * 持久化名称 - 蓝牙设备的地址
     **/
    static final String KEY_DEVICE_ADDRESS = "org.weltario.jmiser.bluetooth.last_connected_device_address";
    /**
     * 持久化名称 - 快速连接设备的方式
     **/
    static final String KEY_SMART_MODES = "org.weltario.jmiser.bluetooth.last_connected_device_smart";

    /**
     * 发现设备消息
     **/
    static final int MESSAGE_DEVICE_FOUND = 0;
    /**
     * 完成设备搜索消息
     **/
    static final int MESSAGE_DISCOVERY_FINISHED = 1;
    /**
     * 设配和设备绑定消息
     **/
    static final int MESSAGE_DEVICE_BONDED = 2;
    /**
     * 设备连接消息
     **/
    static final int MESSAGE_DEVICE_CONNECTED = 3;
    /**
     * 设备断开连接消息
     **/
    static final int MESSAGE_DEVICE_DISCONNECTED = 4;
    /**
     * 连接失败消息
     **/
    static final int MESSAGE_DEVICE_CONNECT_FAILED = 5;
    /**
     * 发送数据失败消息
     **/
    static final int MESSAGE_WRITE_FAILED = 6;

    /**
     * 当前设备的蓝牙管理器
     **/
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * iBridge蓝牙连接管理器实例
     **/
    private static BluetoothIBridgeAdapter defaultInstance = null;
    /**
     * 是否仅查询已绑定的设备
     **/
    private boolean onlyBondedDiscovery = false;
    /**
     * 当前上下文
     **/
    private Context context = null;
    /**
     * 消息事件处理器
     **/
    private MessageHandler handler = null;
    /**
     * 是否开启蓝牙
     **/
    private boolean enabled = false;
    /**
     * 是否自动带红PIN码
     **/
    private boolean autoWritePincode = true;
    /**
     * 设备过滤
     **/
    private String devicePattern = ".*";
    /**
     * iBridge连接管理器
     **/
    private ConnectionManager connectionManager = null;
    /**
     * 设备查询接收器
     **/
    private DiscoveryReceiver discoveryReceiver = null;
    /**
     * 设备事件消息接收器
     **/
    private ArrayList<EventReceiver> eventReceivers;


    /**
     * 发现设备回调接口<br/>
     * 当接收到该接口的消息时，表示查询发现设备，或者查询已经完结<br/>
     */
    public interface DiscoveryReceiver {
        /**
         * Called from dispatchEvent for each found device whose address matched devicePattern and,
         * when a bonded-only scan was requested, that is already bonded; it is never called with a
         * null device.
         */
        void onDeviceFound(BluetoothIBridgeDevice device);

        /**
         * Called once for each end-of-scan broadcast that arrives while this receiver is
         * registered.
         */
        void onDiscoveryFinished();
    }

    /**
     * 事件消息回调接口<br/>
     * 当接收到该接口的消息时，表示连接成功，失败，以及写数据环节失败时会触发
     */
    public interface EventReceiver {
        /**
         * Raised only when a bond state broadcast leaves the device in STATE_BONDED; other bond
         * transitions are not passed on.
         */
        void onDeviceBonded(BluetoothIBridgeDevice device);

        void onDeviceConnected(BluetoothIBridgeDevice device);

        /**
         * exception is read from the message Bundle under KEY_EXCEPTION and is null when the
         * sender stored none.
         */
        void onDeviceDisconnected(BluetoothIBridgeDevice device, String exception);

        void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exception);

        /**
         * Only failures that the connection manager reports arrive here; calls that the guards in
         * write drop raise nothing.
         */
        void onWriteFailed(BluetoothIBridgeDevice device, String exception);
    }

    /**
     * 数据接收器回调接口<br/>
     * 当接收到该接口的消息时，表示收到外部设备发过来的数据
     */
    public interface DataReceiver {
        void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len);
    }

    /**
     * 注册发现设备消息接收器<br/>
     */
    public void registerDiscoveryReceiver(DiscoveryReceiver receiver) {
        // Only one discovery receiver is kept, so registering another replaces it; while none is
        // set, found and finished events are dropped.
        discoveryReceiver = receiver;
    }

    /**
     * 取消注册设备查询的消息接收器<br/>
     */
    public void unregisterDiscoveryReceiver() {
        discoveryReceiver = null;
    }

    /**
     * 注册连接事件的消息接收器<br/>
     */
    public void registerEventReceiver(EventReceiver receiver) {
        // The list is created on the first registration. A receiver already in it, judged by
        // equals, is not added twice, so each receiver is called once per event.
        if (eventReceivers == null) {
            eventReceivers = new ArrayList<EventReceiver>();
        }
        if (eventReceivers.contains(receiver)) {
            return;
        }
        eventReceivers.add(receiver);
    }

    /**
     * 取消注册连接事件的消息接收器<br/>
     */
    public void unregisterEventReceiver(EventReceiver receiver) {
        // Before any registration the list is still null, so there is nothing to remove.
        if (eventReceivers == null) {
            return;
        }
        eventReceivers.remove(receiver);
    }

    /**
     * 注册数据接收监听器<br/>
     * 用于接收外部设备发送的数据
     */
    public void registerDataReceiver(DataReceiver receiver) {
        // Data receivers live on the ConnectionManager, so a registration made while it is null,
        // after destroy or a failed construction, is dropped without notice.
        if (connectionManager == null) {
            return;
        }
        connectionManager.addDataReceiver(receiver);
    }


    /**
     * 取消注册数据接收监听器<br/>
     */
    public void unregisterDataReceiver(DataReceiver receiver) {
        if (connectionManager == null) {
            return;
        }
        connectionManager.removeDataReceiver(receiver);
    }

    /**
     * 用于创建或获取默认BluetoothIBridgeAdapter，并且当连接成功后，可以往外部设备写数据
     *
     * @param context 当前上下文，不能为空
     * @return 管理器的实例
     */
    public synchronized static BluetoothIBridgeAdapter getDefaultAdapter(Context context) {
        // Lazy singleton; the context of the first call is the one kept, later contexts are
        // ignored until destroy clears the instance. The constructor sets the instance only once
        // Bluetooth is on, so this returns null until then.
        if (defaultInstance == null) {
            // The constructor publishes itself into defaultInstance, so the new object is not
            // assigned here.
            new BluetoothIBridgeAdapter(context);
        }
        return defaultInstance;
    }

    /**
     * 构造管理器
     *
     * @param context 不能为空
     */
    private BluetoothIBridgeAdapter(Context context) {
        // Any existing instance is torn down first, so its broadcast receiver is unregistered and
        // its connections are closed before a new adapter replaces it.
        if (defaultInstance != null) {
            defaultInstance.destroy();
            defaultInstance = null;
        }

        // This is null on hardware without Bluetooth; setEnabled then fails and construction
        // stops.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth cannot be switched on, construction stops here, leaving context, handler
        // and connectionManager null; defaultInstance stays unset, so getDefaultAdapter returns
        // null and its next call tries again.
        if (!this.setEnabled(true)) {
            return;
        }

        this.context = context;
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);         //接收到搜索到设备的notify
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //接收到搜索结束
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //蓝牙开关状态变化
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //设备绑定状态变化
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); //请求配对
        filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL"); //取消配对（解绑）
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED); //设备建立连接成功
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); //设备断开连接
        // Registered with the kept context; destroy unregisters it from that same context, so the
        // two calls must stay paired.
        this.context.registerReceiver(broadcastReceiver, filter);

        // The handler is made before the ConnectionManager because the manager is constructed with
        // it.
        this.handler = new MessageHandler(this);
        this.connectionManager = new ConnectionManager(handler);
        // Runs after connectionManager is set, because loadSmartConnectModes returns early without
        // one.
        loadSmartConnectModes();
        // Published last, only once every field is ready.
        defaultInstance = this;
    }

    /**
     * 获取当前已经绑定的设备<br/>
     *
     * @return 配对好的蓝牙设备列表
     */
    public Set<BluetoothIBridgeDevice> getBondedDevices() {
        // Returns null rather than an empty set while Bluetooth is off or absent; otherwise each
        // bonded platform device is wrapped through DeviceManager.
        Set<BluetoothIBridgeDevice> deviceList = null;
        if (isEnabled() && bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            deviceList = new HashSet<BluetoothIBridgeDevice>(bondedDevices.size());
            for (BluetoothDevice device : bondedDevices) {
                deviceList.add(DeviceManager.getInstance()
                        .getOrCreateDevice(device)
                );
            }
        }
        return deviceList;
    }

    /**
     * 启动查询设备<br/>
     *
     * @param onlyBonded 是否只查询配对设备
     */
    public void startDiscovery(boolean onlyBonded) {
        if (!isEnabled() || bluetoothAdapter == null) {
            return;
        }
        // Stored before the scan starts, and dispatchEvent reads it for every found device, so a
        // later call also changes the filtering of results that are still arriving.
        onlyBondedDiscovery = onlyBonded;
        // A running scan is cancelled so that the new one starts fresh under the new setting.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    public void startDiscovery() {
        startDiscovery(false);
    }

    /**
     * 停止查找设备<br/>
     */
    public void stopDiscovery() {
        if (!isEnabled() || bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.cancelDiscovery();
    }


    /**
     * 判断当前手机的蓝牙是否开启<br/>
     *
     * @return true:开启，false：未开启
     */
    public boolean isEnabled() {
        // enabled records the requested state, not the radio's, so when it is false the radio is
        // not checked at all. When it is true and the radio is off, enable() is requested, and its
        // return value, whether the request was accepted, becomes the new flag.
        if (enabled) {
            if (bluetoothAdapter == null) {
                enabled = false;
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    enabled = bluetoothAdapter.enable();
                }
            }
        }
        return enabled;

    }

    public boolean setEnabled(boolean enabled) {
        // setEnabled(false) only clears the flag and always returns true, because isEnabled then
        // returns false without touching the radio. setEnabled(true) reports failure when there is
        // no adapter, or when the radio is off and enable() is refused.
        this.enabled = enabled;
        if (isEnabled() != enabled) {
            log("Enable local Bluetooth device is failed!");
            return false;
        }
        return true;
    }

    public boolean reEnabled() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                // The radio is switched off and at once asked to switch on again. Both calls are
                // asynchronous and the radio still reports on meanwhile, so enable is requested
                // here rather than left to setEnabled, which would see the radio on.
                bluetoothAdapter.disable();
                bluetoothAdapter.enable();
            }
            // If the radio was already off, the switch-on request is left to this call; without an
            // adapter false is returned above.
            return this.setEnabled(true);
        }
        return false;
    }

    /**
     * 获取所有已连接的设备<br/>
     */
    public List<BluetoothIBridgeDevice> getCurrentConnectedDevice() {
        // Null while no ConnectionManager exists.
        List<BluetoothIBridgeDevice> devices = null;
        if (this.connectionManager != null) {
            devices = this.connectionManager.getConnectedDevices();
        }
        return devices;
    }

    /**
     * 获取本地保存好的上次连接的设备<br/>
     *
     * @return 返回上次连接的设备，没有为null
     */
    public BluetoothIBridgeDevice getLastConnectedDevice() {
        BluetoothIBridgeDevice device = null;
        // context is null after destroy or a failed constructor, so this would throw then.
        SharedPreferences lastConnectedDevice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lastConnectedDevice != null) {
            String deviceAddr = lastConnectedDevice.getString(KEY_DEVICE_ADDRESS, "");
            // An empty or whitespace-only address means nothing was saved, so null is returned;
            // only the address is read back and the saved name is ignored.
            if (!deviceAddr.trim().equals("")) {
                device = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(deviceAddr);
            }
        }
        return device;
    }

    /**
     * 设置本地保存上次连接的设备地址<br/>
     *
     * @param device 不能为null
     */
    public void setLastConnectedDevice(BluetoothIBridgeDevice device) {
        // Like the other preference methods this needs a non-null context; name and address are
        // written together in one synchronous commit.
        SharedPreferences lastConnectedDevice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lastConnectedDevice == null || device == null) {
            return;
        }
        lastConnectedDevice.edit()
                .putString(KEY_DEVICE_NAME, device.getDeviceName())
                .putString(KEY_DEVICE_ADDRESS, device.getDeviceAddress())
                .commit();
    }

    /**
     * 清除本地保存的上次连接的设备<br/>
     */
    public void clearLastConnectedDevice() {
        SharedPreferences lastConnectedDevice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lastConnectedDevice == null) {
            return;
        }
        // Clears the whole preferences file, which also holds the smart connect modes under
        // KEY_SMART_MODES, so those are gone until destroy saves them again.
        lastConnectedDevice.edit().clear().commit();
    }

    /**
     * 启动本机作为蓝牙服务器端，等待设备连接<br/>
     *
     * @return true:成功启动，false:失败
     */
    public boolean listen() {
        // false only when Bluetooth is off or no manager exists; true means the listen request was
        // handed over, not that any device has connected.
        if (!isEnabled() || connectionManager == null) {
            return false;
        }
        connectionManager.listen();
        return true;
    }

    /**
     * 按照当前默认的连接方式连接设备<br/>
     *
     * @param device 待连接的蓝牙设备，不能为null<br/>
     * @return true:可以连接， false：不执行连接动作<br/>
     * 连接结果请通过EventReceiver查看<br/>
     */
    public boolean connect(BluetoothIBridgeDevice device) {
        // Uses 20 as the timeout, in whatever unit ConnectionManager.connect takes.
        return connect(device, 20);
    }

    /**
     * 连接设备<br/>
     *
     * @param device  待连接的蓝牙设备，不能为null<br/>
     * @param timeout 连接超时时间<br/>
     * @return true:可以连接， false：不执行连接动作<br/>
     * 连接结果请通过EventReceiver查看<br/>
     */
    public boolean connect(BluetoothIBridgeDevice device, int timeout) {
        if (!isEnabled() || device == null || connectionManager == null) {
            return false;
        }
        if (!device.isValidDevice()) {
            log("Connect to [" + Thread.currentThread().getName() + "] Unknown device!");
            return false;
        }
        // true only means the request was passed to the connection manager; the outcome reaches
        // the EventReceivers later.
        connectionManager.connect(device, timeout);
        return true;
    }

    /**
     * 断开一个设备的连接
     *
     * @param device 待断开连接的设备
     **/
    public void disconnect(BluetoothIBridgeDevice device) {
        if (!isEnabled() || device == null || connectionManager == null) {
            return;
        }
        // Does nothing while Bluetooth is off, so a connection cannot be released through this
        // call in that state.
        connectionManager.releaseConnection(device);
    }

    /**
     * 写数据<br/>
     *
     * @param device 待写入数据的设备地址，不能为null
     * @param buffer 待写入的数据
     * @param count  待写入的数据长度
     **/
    public void write(BluetoothIBridgeDevice device, byte[] buffer, int count) {
        // Writes with Bluetooth off, no manager or a null buffer are dropped without any
        // write-failed event; count is passed on as given and is not compared with buffer.length
        // here.
        if (!isEnabled() || device == null || connectionManager == null || buffer == null) {
            return;
        }
        connectionManager.write(device, buffer, count);
    }

    /**
     * 重置管理器<br/>
     */
    public void reset() {
        // Registered data receivers carry over to the new connection manager.
        ConnectionManager oldManager = connectionManager;
        // The old manager's connections are closed before it is replaced, while the reference in
        // oldManager still supplies its receivers below.
        if (connectionManager != null) {
            connectionManager.closeAll();
            connectionManager = null;
        }

        // handler is null only when construction stopped early, so a half-built adapter is left
        // without a manager.
        if ((bluetoothAdapter != null) && (handler != null)) {
            this.reEnabled();
            connectionManager = new ConnectionManager(handler);
            if (oldManager != null) {
                connectionManager.receivers.addAll(oldManager.receivers);
            }
            // The new manager gets the modes last saved to preferences; reset does not save the
            // old manager's modes first.
            loadSmartConnectModes();
        }
    }

    /**
     * 销毁管理器<br/>
     */
    public void destroy() {
        if (connectionManager != null) {
            // Saved before the manager is closed and nulled and before context is cleared, since
            // saveSmartConnectModes needs both.
            saveSmartConnectModes();
            connectionManager.closeAll();
            connectionManager = null;
        }
        if (context != null) {
            context.unregisterReceiver(broadcastReceiver);
            context = null;
        }
        // Cleared even when destroy runs on an instance other than the published one, so the next
        // getDefaultAdapter builds a new adapter.
        defaultInstance = null;
    }

    /**
     * 获取蓝牙名称<br/>
     *
     * @return 蓝牙名称
     */
    public String getLocalName() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getName();
        }
        return null;
    }


    /**
     * 设置蓝牙名称<br/>
     */
    public boolean setLocalName(String name) {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.setName(name);
        }
        return false;
    }

    /**
     * 设置是否强制认证Link Key<br/>
     *
     * @param needed true:强制认证，false:不强制
     **/
    public void setLinkKeyNeedAuthenticated(boolean needed) {
        // Like the setters below, this passes the setting only to the current manager; reset
        // builds a new manager without passing any of these settings to it.
        if (connectionManager != null) {
            connectionManager.setLinkKeyNeedAuthenticated(needed);
        }
    }

    /**
     * 设置连接设备的方式<br/>
     *
     * @param mode 连接方式
     **/
    public void setConnectMode(BluetoothIBridgeDevice.ConnectMode mode) {
        if (connectionManager != null) {
            connectionManager.setConnectMode(mode);
        }
    }

    /**
     * 设置连接设备之前，先进行绑定动作<br/>
     *
     * @param isAuto true:绑定，false:不绑定
     **/
    public void setAutoBondBeforConnect(boolean isAuto) {
        if (connectionManager != null) {
            connectionManager.setAutoBond(isAuto);
        }
    }

    /**
     * 请求设备设置可被发现<br/>
     *
     * @param bDiscoverable true:请求可被发现，false:请求不可被发现<br/>
     *                      请求后，设备会弹出授权开启对话框
     **/
    public void setDiscoverable(boolean bDiscoverable) {
        if (isEnabled()) {
            // false does not switch discoverability off; it asks for a window of 1 second instead
            // of 120, so any window that is granted is very short.
            int duration = bDiscoverable ? 120 : 1;
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            // The context may be the application's, which starts activities only in a new task.
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(discoverableIntent);
        }
    }

    /**
     * 接收底层的消息<br/>
     */
    static class MessageHandler extends Handler {
        static final String KEY_EXCEPTION = "exception";
        /**
         * Held weakly so that a pending message does not keep a discarded adapter alive; once the
         * adapter is collected, messages are logged and dropped.
         */
        private final WeakReference<BluetoothIBridgeAdapter> adapterRef;

        public MessageHandler(BluetoothIBridgeAdapter adapter) {
            this.adapterRef = new WeakReference<BluetoothIBridgeAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            String exception = null;
            Bundle data = msg.getData();
            if (data != null) {
                // exception stays null unless the sender stored one under KEY_EXCEPTION.
                exception = data.getString(KEY_EXCEPTION);
            }

            BluetoothIBridgeAdapter adapter = adapterRef.get();

            log("receive message:" + messageName(msg.what));
            // obj is cast without a check, so every sender must place a BluetoothIBridgeDevice or
            // null there.
            BluetoothIBridgeDevice device = (BluetoothIBridgeDevice) msg.obj;

            if (adapter != null) {
                // The handler was built with the no-argument constructor, so this runs on the
                // Looper of the thread that constructed the adapter.
                adapter.dispatchEvent(msg.what, device, exception);
            }

            super.handleMessage(msg);
        }

    }

    /**
     * Used only to name message codes in the log; an unknown code is logged as MESSAGE.
     */
    private static String messageName(int what) {
        switch (what) {
            case MESSAGE_DEVICE_FOUND:
                return "MESSAGE_DEVICE_FOUND";
            case MESSAGE_DISCOVERY_FINISHED:
                return "MESSAGE_DISCOVERY_FINISHED";
            case MESSAGE_DEVICE_BONDED:
                return "MESSAGE_DEVICE_BONDED";
            case MESSAGE_DEVICE_CONNECTED:
                return "MESSAGE_DEVICE_CONNECTED";
            case MESSAGE_DEVICE_DISCONNECTED:
                return "MESSAGE_DEVICE_DISCONNECTED";
            case MESSAGE_DEVICE_CONNECT_FAILED:
                return "MESSAGE_DEVICE_CONNECT_FAILED";
            case MESSAGE_WRITE_FAILED:
                return "MESSAGE_WRITE_FAILED";
            default:
                return "MESSAGE";
        }
    }

    /**
     * 消息分发，统一用事件回调分发<br/>
     */
    @SuppressWarnings("unchecked")
    private void dispatchEvent(int what, BluetoothIBridgeDevice device, String exception) {
        log("onEventReceived(" + what + ")");
        // Found and finished events go only to the discovery receiver and return. When no
        // discovery receiver is set they fall through to the loop below, where no case matches, so
        // they are dropped.
        if (discoveryReceiver != null) {
            switch (what) {
                case MESSAGE_DEVICE_FOUND: {
                    boolean report = device != null;
                    // Example: after startDiscovery(true), an unbonded device found in the scan is
                    // skipped and a bonded one is reported.
                    if (this.onlyBondedDiscovery && report) {
                        report = device.isBonded();
                    }
                    if (report) {
                        discoveryReceiver.onDeviceFound(device);
                    }
                }
                return;
                case MESSAGE_DISCOVERY_FINISHED:
                    discoveryReceiver.onDiscoveryFinished();
                    return;
            }
        }
        if (eventReceivers != null) {
            // A copy is iterated so that a receiver may register or unregister during its callback
            // without disturbing this loop; such changes take effect from the next event.
            ArrayList<EventReceiver> receivers = (ArrayList<EventReceiver>) eventReceivers.clone();
            int size = receivers.size();
            for (int i = 0; i < size; i++) {
                EventReceiver receiver = receivers.get(i);
                // Receivers are called in registration order; codes with no case here, such as the
                // discovery ones, do nothing.
                switch (what) {
                    case MESSAGE_DEVICE_BONDED:
                        receiver.onDeviceBonded(device);
                        break;
                    case MESSAGE_DEVICE_CONNECTED:
                        receiver.onDeviceConnected(device);
                        break;
                    case MESSAGE_WRITE_FAILED:
                        receiver.onWriteFailed(device, exception);
                        break;
                    case MESSAGE_DEVICE_CONNECT_FAILED:
                        receiver.onDeviceConnectFailed(device, exception);
                        break;
                    case MESSAGE_DEVICE_DISCONNECTED:
                        receiver.onDeviceDisconnected(device, exception);
                        break;
                }
            }
        }
    }

    /**
     * 获取版本<br/>
     *
     * @return 版本号<br/>
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * 接收系统蓝牙广播
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String exception = null;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The same exception key is read from the broadcast extras and stays null when the
                // extras lack it.
                exception = extras.getString("exception");
            }
            BluetoothIBridgeDevice device;

            //Find the one device
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // String.matches needs the whole address to match. With pattern 00:11:.* the
                // address 00:11:22:33:44:55 is reported and AA:11:22:33:44:55 is not, while the
                // default .* lets every device through.
                boolean patterned = btDevice.getAddress().matches(devicePattern);

                //We just search the specific pattern device.
                if (patterned) {
                    device = DeviceManager.getInstance().getOrCreateDevice(btDevice);
                    dispatchEvent(MESSAGE_DEVICE_FOUND, device, exception);
                }
            }

            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                dispatchEvent(MESSAGE_DISCOVERY_FINISHED, null, exception);
            }

            //OnOff the local Bluetooth adapter.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The adapter on/off state change is only logged; the enabled flag is not updated
                // from it.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                    log("Bluetooth device turn on.");
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                    log("Bluetooth device turn off.");
            }

            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device = DeviceManager.getInstance().getOrCreateDevice(btDevice);
                //Update the state of the device.
                if (device != null) {
                    device.updateBondStatus();
                }
                boolean isBonded = (device.getBondStatus() == BluetoothIBridgeDevice.BondStatus.STATE_BONDED);
                if (isBonded) {
                    dispatchEvent(MESSAGE_DEVICE_BONDED, device, exception);
                }
            }

            if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device = DeviceManager.getInstance().getOrCreateDevice(btDevice);
                // Integer.MIN_VALUE marks a request whose variant extra is absent; it matches none
                // of the listed variants, so pin becomes 0.
                int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
                int pin;
                // These variants carry a pairing key in the intent
                if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
                        || pairingVariant == BluetoothDevice.PAIRING_VARIANT_DISPLAY_PASSKEY
                        || pairingVariant == BluetoothDevice.PAIRING_VARIANT_DISPLAY_PIN) {
                    // For these variants the key comes from the intent; if that extra is missing,
                    // pin is Integer.MIN_VALUE.
                    pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
                } else {
                    pin = 0;
                }
                //Response
                if (autoWritePincode && connectionManager != null) {
                    // With autoWritePincode off or no manager, nothing answers the pairing request
                    // here.
                    connectionManager.onPairingRequest(device, pairingVariant, pin);
                }
            }

            // The action string is used directly rather than a BluetoothDevice constant; this
            // action and the two ACL actions below are only logged.
            if (action.equals("android.bluetooth.device.action.PAIRING_CANCEL")) {
                log("Bluetooth device remove bonded.");
            }

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                log("Bluetooth device ACL connected.");
            }

            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                log("Bluetooth device ACL disconnected.");
            }

        }
    };

    /**
     * 设置过滤设备，过滤时，是过滤MAC地址字符串<br/>
     *
     * @param pattern
     */
    public void setDevicePattern(String pattern) {
        // Read for every ACTION_FOUND broadcast, so a change applies to a running scan from the
        // next device found; it must not be null, because matches is called with it.
        this.devicePattern = pattern;
    }

    /**
     * 设置连接时，自动写入的PIN<br/>
     *
     * @param pincode PIN码<br/>
     */
    public void setPincode(String pincode) {
        if (this.connectionManager != null) {
            this.connectionManager.setPincode(pincode);
        }
    }

    public void setAutoWritePincode(boolean auto) {
        // Checked at each pairing request; unlike the PIN, this flag lives on the adapter itself,
        // so it survives reset.
        autoWritePincode = auto;
    }

    /**
     * 保存快速连接设备的方式<br/>
     */
    private void saveSmartConnectModes() {
        SharedPreferences lastConnectedDevice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lastConnectedDevice == null || connectionManager == null) {
            return;
        }
        // Modes are joined by commas in list order. For example, two modes A and B give "A,B", and
        // an empty list gives an empty string, which loadSmartConnectModes treats as nothing
        // saved.
        List<BluetoothIBridgeDevice.ConnectMode> list = connectionManager.getSmartConnectModes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            BluetoothIBridgeDevice.ConnectMode m = list.get(i);
            sb.append(m.toString());
            if (i != list.size() - 1) {
                //最后一个元素之后不需要逗号
                sb.append(",");
            }
        }

        lastConnectedDevice.edit()
                .putString(KEY_SMART_MODES, sb.toString())
                .commit();
    }

    /**
     * 获取快速连接设备的方式<br/>
     */
    private void loadSmartConnectModes() {
        SharedPreferences lastConnectedDevice = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lastConnectedDevice == null) {
            return;
        }
        String smartConnectModes = lastConnectedDevice.getString(KEY_SMART_MODES, "");
        // A blank value means nothing was saved, and without a manager there is no list to fill.
        if (smartConnectModes.trim().equals("") || connectionManager == null) {
            return;
        }
        List<BluetoothIBridgeDevice.ConnectMode> list = connectionManager.getSmartConnectModes();
        // Each comma-separated name is parsed with valueOf and appended to the list returned by
        // getSmartConnectModes, so "A,B" appends A and then B. Spaces are not trimmed, and a name
        // that ConnectMode lacks makes valueOf throw IllegalArgumentException.
        String[] items = smartConnectModes.split(",");
        for (String item : items) {
            list.add(BluetoothIBridgeDevice.ConnectMode.valueOf(item));
        }
    }

    static void log(String s) {
        if (DEBUG) {
            // Logged at verbose level with the calling thread's name as a prefix; with DEBUG false
            // nothing is logged.
            Log.v(TAG, "+++++++++++++++[" + Thread.currentThread().getName() + "] " + s);
        }
    }
}
