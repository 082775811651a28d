/*
 * Keeps one GATT client to a lock's address and turns its callbacks into broadcasts for the rest
 * of the app. Components bind through LocalBinder, call initialize to fetch the adapter, then
 * connect. Once connected, the callback moves connectionState and starts service discovery. After
 * the services-discovered broadcast, callers take services from getSupportedGattServices, enable
 * notifications and write characteristics. Read or notified values come back as
 * ACTION_DATA_AVAILABLE with the bytes in an extra, and writes report success or failure as
 * separate actions.
 */
package cn.edu.galtanex.peric_lock.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.edu.galtanex.peric_lock.util.LogUtil;

import java.util.Arrays;
import java.util.List;

public class BluetoothLeService extends Service {

    /**
     * Fetched once by initialize and reused on later calls.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Null until initialize succeeds; connect, disconnect, setCharacteristicNotification and
     * writeCharacteristic all refuse to act while it is null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Last address passed to connect for a device that was found; the next connect compares
     * against it to decide whether the existing GATT can simply reconnect.
     */
    private String deviceAddress;
    /**
     * Single client shared by every method and by gattCallback; null before the first connect and
     * after closeGatt.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Written by connect as CONNECTING and by gattCallback as CONNECTED or DISCONNECTED.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;


    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Static, so the count carries over between service instances for as long as the process
     * lives.
     */
    private static int sequenceNumber = 0;// 达到255后从1重新计数

    /**
     * Yields 0, 1, ..., 254 on the first pass. Once the counter reaches 255, that call returns 1
     * and the counter goes on from 2, so the returned byte never carries 255, which would read as
     * -1.
     */
    public static byte nextSequenceNumber() {
        byte sn;
        if (sequenceNumber >= 255) {
            sequenceNumber = 1;
        }
        sn = (byte) sequenceNumber;
        sequenceNumber++;
        return sn;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Disconnects before closing the client, then drops the reference so a later connect cannot
     * take the reconnect branch and opens a new GATT instead. Any exception from these calls is
     * logged and swallowed, so callers get no failure result.
     */
    public void closeGatt() {
        try {
            if (bluetoothGatt != null) {
                this.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
                // Runs after the field is cleared, so the logged value is always null.
                LogUtil.logInfo(TAG, "closeGatt: "
                        + " mBluetoothGatt= " + bluetoothGatt);
            }
        } catch (Exception e) {
            LogUtil.logError(TAG, "关闭蓝牙服务出错");
        }
    }


    /**
     * Returns false when initialize has produced no adapter, the address is null, a reconnect on
     * the existing GATT is refused, or the device is not found. A true result only means an
     * attempt was started; the real outcome arrives later as a gattCallback broadcast.
     */
    public boolean connect(final String address) {
        boolean flag = true;
        if (bluetoothAdapter == null || address == null) {
            LogUtil.logInfo(TAG, "蓝牙设备未启动或蓝牙地址错误.");
            flag = false;
        } else {
            // Same address with a live GATT reuses it through BluetoothGatt.connect instead of
            // opening a second client. For example, connect(A) followed by connect(A) takes this
            // branch, while connect(B) falls to the else branch and closes A's client.
            if (deviceAddress != null && address.equals(deviceAddress)
                    && bluetoothGatt != null) {
                LogUtil.logInfo(TAG, "connect: " + " 尝试使用已经存在的BluetoothGATT连接.");
                if (bluetoothGatt.connect()) {
                    connectionState = STATE_CONNECTING;
                } else {
                    flag = false;
                }
            } else {
                LogUtil.logInfo(TAG, "connect: " + " 目标设备.");
                final BluetoothDevice device = bluetoothAdapter
                        .getRemoteDevice(address);
                if (device == null) {
                    LogUtil.logInfo(TAG, "connect: " + " 目标设备未找到.");
                    flag = false;
                } else {
                    // A GATT still open to another address is closed before it is replaced.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                    // autoConnect is false, so the stack makes a direct connection attempt instead
                    // of waiting in the background for the device to appear.
                    bluetoothGatt = device.connectGatt(this, false, gattCallback);
                    LogUtil.logInfo(TAG, "connect: " + " mBluetoothGatt："
                            + bluetoothGatt);
                    LogUtil.logInfo(TAG, "connect: " + " 正在建立连接.");
                    // Recorded only after connectGatt, so a failed device lookup leaves the
                    // previous address in place.
                    deviceAddress = address;
                    connectionState = STATE_CONNECTING;
                    LogUtil.logInfo(TAG, "connect: "
                            + " device.getBondState==" + device.getBondState());
                }
            }
        }
        return flag;
    }


    /**
     * Only asks the stack to drop the link; the GATT stays open for a later reconnect, and the
     * result reaches onConnectionStateChange.
     */
    public void disconnect() {
        if (!(bluetoothAdapter != null && bluetoothGatt != null)) {
            LogUtil.logVerbose(TAG,
                    "BluetoothAdapter未初始化，disconnect方法执行失败");
        } else {
            if (bluetoothGatt != null) {
                LogUtil.logVerbose(TAG, "this.mBluetoothGatt != null");
                bluetoothGatt.disconnect();
            }
        }
    }

    /**
     * Action strings the callback broadcasts; receivers must register for these exact values.
     */
    private static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Called by the Bluetooth stack for the client opened in connect, not on the caller's thread;
     * each handler either logs or turns the event into a broadcast.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                sendBroadcastAction(ACTION_GATT_CONNECTED);
                LogUtil.logInfo(TAG, "蓝牙连接成功！");
                // Pauses the callback thread 100 ms after the connected broadcast, then starts
                // discovery on the shared client; the discovery result arrives later in
                // onServicesDiscovered.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                boolean flag = bluetoothGatt.discoverServices();
                if(flag){
                    LogUtil.logInfo(TAG, "开启服务发现功能成功！");
                }else {
                    Log.e(TAG, "开启服务发现功能失败！");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                sendBroadcastAction(ACTION_GATT_DISCONNECTED);
                LogUtil.logInfo(TAG, "蓝牙连接已断开！");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtil.logInfo(TAG, "n=" + status);
            // Only a successful discovery is broadcast; on failure the status is just logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
                LogUtil.logDebug(TAG, "######--onServicesDiscovered called--");
            } else {
                LogUtil.logInfo(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // A failed read sends no broadcast, so listeners only ever see values from successful
            // reads.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            } else {
                LogUtil.logInfo(TAG, "--onCharacteristicRead called--");
            }
            // Reads and notifications share ACTION_DATA_AVAILABLE, so a receiver cannot tell them
            // apart from the intent.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.logInfo(TAG, "--onCharacteristicWrite called--: " + status);
            // Outcome of the write queued by writeCharacteristic, reported as two distinct actions
            // instead of a status extra.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcastAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_SUCCESS");
            } else {
                sendBroadcastAction("cn.edu.galtanex.peric_lock.ACTION_GATT_CHARACTER_WRITE_FAIL");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            LogUtil.logInfo(TAG, "--onCharacteristicChanged called--");
            LogUtil.logInfo(TAG, "--接收到数据--");
            // Fired for notifications that setCharacteristicNotification has enabled locally.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            LogUtil.logInfo(TAG, "----onDescriptorRead status: " + status);
            byte[] value = descriptor.getValue();
            LogUtil.logInfo(TAG, "value值=" + value);
            if (value != null) {
                // Decodes the bytes with the platform default charset, for logging only.
                LogUtil.logInfo(TAG, "----onDescriptorRead value: "
                        + new String(value));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            LogUtil.logInfo(TAG, "--onDescriptorWrite--: " + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            LogUtil.logInfo(TAG, "--onReliableWriteCompleted--: " + status);
        }

    };

    /**
     * Carries only the action, with no extras and no target package.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Copies the characteristic's value as it stands at callback time into the extra; a null value
     * is sent as a null extra.
     */
    public void broadcastUpdate(final String action,
                                final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data);
        // Lock data reaches this app's receivers only.
        intent.setPackage(getPackageName());
        LogUtil.logDebug(TAG, "接收到新数据:" + Arrays.toString(data));
        sendBroadcast(intent);
    }

    /**
     * Returns null when no client exists. Otherwise it returns the client's discovered services, a
     * list that stays empty until discovery completes, so it belongs after
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        LogUtil.logVerbose(TAG, "getSupportedGattServices: " + " mBluetoothGatt="
                + bluetoothGatt);
        try {
            // Short pauses on the caller's thread before and after the null check.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (bluetoothGatt == null) {
            LogUtil.logInfo(TAG, "getSupportedGattServices: "
                    + " .mBluetoothGatt == null");
            return null;
        } else {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getSupportedGattServices: " + " return:"
                    + bluetoothGatt.getServices());
            return bluetoothGatt.getServices();
        }
    }

    /**
     * Handed out by onBind so components in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * One binder shared by every component that binds.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Only changes the local routing of this characteristic's notifications into
     * onCharacteristicChanged; does nothing while initialize or connect has not run.
     */
    @SuppressLint("NewApi")
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.logInfo(TAG, "BluetoothAdapter not initialized");
        } else {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Returns true only when the stack accepted the write for sending; the final result comes
     * later as the write success or fail broadcast. The caller must set the characteristic's value
     * beforehand.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean flag = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.logInfo(TAG, "BluetoothAdapter not initialized");
        } else {
            if (characteristic != null) {
                flag = bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
        return flag;
    }

    /**
     * Must run before connect. Returns false when the system yields no manager or no adapter; the
     * manager is cached, but the adapter is re-read on every call.
     */
    public boolean initialize() {
        boolean flag = true;
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "蓝牙初始化失败，无法获取BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙初始化失败，无法获取BluetoothAdapter.");
            flag = false;
        }
        return flag;
    }
}
