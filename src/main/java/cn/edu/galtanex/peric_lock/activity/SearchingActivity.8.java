package cn.edu.galtanex.peric_lock.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索页面，搜索蓝牙设备并与其建立连接。
 */
public class SearchingActivity extends BaseActivity {
    private static final String TAG = "SearchingActivity";
    public static String lockType = "wu";
    // 当前实例，释放资源时置空
    public static SearchingActivity instance = null;

    /**
     * 动画控制变量
     */
    private AnimationDrawable animation;
    /**
     * 基本配置项
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Timeout callbacks compare against this value, so assigning any other value cancels their
     * retry or failure step. Values used here are 7, 8, 18, 19, 21, 22, 211, 212 and -4.
     */
    private int state, connectState;
    private byte[] serial, frameBufferY;
    private boolean scanning;
    private BluetoothLeService bleService;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Handler和Runnable管理
     */
    private Handler handler = new Handler();
    private Runnable scanTimeoutTask;
    private Runnable connectTimeoutTask;
    /**
     * 各种广播接受器和监听器
     */
    private BroadcastReceiver gattReceiver;
    private ServiceConnection serviceConnection;
    private CloseReceiver closeReceiver;
    private boolean deleteLocalLock = false;
    /**
     * 用户列表，解析开锁记录时根据用户ID查找姓名
     */
    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;
    private List<UserInfoModel> thirdUserList;
    // 开锁记录列表
    private List<LogInfoModel> logList;


    /**
     * 在三个用户列表中按用户ID查找姓名，找不到时返回null
     */
    public String getUserNameById(byte[] user_id_bytes) {
        // The lists are searched in order: first, second, third. The first matching ID wins. All
        // three lists must be non-null.
        for (UserInfoModel userInfo : firstUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        for (UserInfoModel userInfo : secondUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        for (UserInfoModel userInfo : thirdUserList) {
            if (Arrays.equals(user_id_bytes, userInfo.getUserId())) {
                return userInfo.getName();
            }
        }
        return null;
    }

    /**
     * 解析开锁记录，首字节为记录条数，每条记录16字节
     * @param body
     */
    private void parseLogRecords(byte[] body) {
        if (body != null) {
            int logCount = body[0] & 0xFF;
            // The count must match the body size, using integer division. For example, a 33-byte
            // body holds 1 + 2×16 bytes, so it must start with count 2. A 34-byte body also passes
            // with count 2, and its extra trailing byte is never read.
            if (logCount > 0 && logCount == (body.length - 1) / 16) {
                byte[] logRecord = new byte[16], logDate = new byte[5], user_id_bytes = new byte[8];
                byte log_status;
                String strEvent;
                String strLog_date;
                String strUserName = null;// 开锁用户姓名
                for (int i = 0; i < logCount; i++) {
                    // Record i starts at offset 1 + 16·i, because the count byte comes first.
                    System.arraycopy(body, 1 + i * 16, logRecord, 0,
                            16);
                    log_status = logRecord[0];
                    // Record layout as read here: byte 0 is the status, bytes 2–6 are the time,
                    // and bytes 7–14 are the user ID. Bytes 1 and 15 are not read.
                    System.arraycopy(logRecord, 2, logDate, 0, 5);
                    System.arraycopy(logRecord, 7, user_id_bytes, 0, 8);
                    // A record is kept only when its user ID is found in one of the lists and its
                    // status maps to an event string. Any other record is dropped without notice.
                    strUserName = getUserNameById(user_id_bytes);
                    LogUtil.logDebug(TAG, "strUserName:  " + strUserName);
                    if (strUserName != null) {
                        strEvent = LogInfoModel
                                .getStrEventFromCode(log_status);
                        LogUtil.logDebug(TAG, "strEvent:  " + strEvent);
                        if (strEvent != null) {
                            // Each time byte gives two digits, the high nibble and then the low
                            // nibble. Bytes 0–2 form the "20yy-mm-dd" date and bytes 3–4 form
                            // "hh:mm".
                            strLog_date = "20"
                                    + ByteUtils.highNibble(logDate[0])
                                    + ByteUtils.lowNibble(logDate[0])
                                    + "-"
                                    + ByteUtils.highNibble(logDate[1])
                                    + ByteUtils.lowNibble(logDate[1])
                                    + "-"
                                    + ByteUtils.highNibble(logDate[2])
                                    + ByteUtils.lowNibble(logDate[2]);
                            String strStartDay = String.valueOf(ByteUtils
                                    .highNibble(logDate[3]))
                                    + ByteUtils.lowNibble(logDate[3])
                                    + ":"
                                    + ByteUtils.highNibble(logDate[4])
                                    + ByteUtils.lowNibble(logDate[4]);
                            LogInfoModel loginfo = new LogInfoModel(
                                    strLog_date, strStartDay, strUserName,
                                    strEvent);
                            // logList must already be initialized, because every kept record is
                            // appended to it.
                            logList.add(loginfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析用户信息，每条记录32字节
     * @param packageId
     * @param body
     * @param userList
     */
    private void parseUserRecords(byte packageId, byte[] body, List<UserInfoModel> userList){
        int size = 32;
        if (body != null) {
            // A body whose length is not a multiple of 32 ends the whole activity with an error
            // page. An empty body adds no users.
            if (body.length % size != 0) {
                finishWithMessage("通信错误，蓝牙门锁管理界面打开失败，请重试");
                return;
            }
            int userCount = body.length / size;
            if (userCount == 0) {
                return;
            }
            else {
                byte[] userRecord = new byte[size];
                for (int i = 0; i < userCount; i++) {
                    System.arraycopy(body, i * size, userRecord, 0, size);
                    // New field arrays are allocated for every record. This way no two models
                    // share a buffer, even if the constructor keeps the references.
                    byte[] user_name_bytes = new byte[14], user_id_bytes = new byte[8],
                            user_password_bytes = new byte[5],
                            // 授权时间
                            authorization_bytes = new byte[5];
                    // Record layout: name in bytes 0–13, ID in 14–21, password in 22–26 and
                    // authorization time in 27–31, for 32 bytes in total.
                    System.arraycopy(userRecord, 0, user_name_bytes, 0, 14);
                    System.arraycopy(userRecord, 14, user_id_bytes, 0, 8);
                    System.arraycopy(userRecord, 22, user_password_bytes, 0, 5);
                    System.arraycopy(userRecord, 27, authorization_bytes, 0, 5);
                    userList.add(new UserInfoModel(
                            packageId, user_name_bytes, user_id_bytes,
                            user_password_bytes, authorization_bytes));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 请求码==1
        if (requestCode == 1) {
            // 结果码==3(并输入密码确定)
            if (resultCode == 3) {
                state = 7;
                // Frame layout: bytes 2–3 hold the total length 0x0022 = 34. Bytes 8–15 hold the
                // 8-byte session key and bytes 16–18 the packed password. Byte 32 is the checksum
                // and byte 33 the 0x0D terminator.
                byte[] command = new byte[34];
                command[0] = 0x3A;
                command[1] = 0x51;
                command[2] = 0x00; // 总长度为34
                command[3] = 0x22;
                command[4] = 0x20;
                command[5] = BluetoothLeService.nextSequenceNumber();// 指令ID
                command[6] = 0x53;
                command[7] = 0x30;
                command[33] = 0x0D;
                // 手机唯一ID
                byte[] my8AID = MainActivity.getSessionKey();
                // This check runs before anything is sent. A key that is not exactly 8 bytes would
                // not fill bytes 8–15.
                if (my8AID == null || my8AID.length != 8) {
                    finishWithMessage("无法注册门锁，8A读取失败");
                    return;
                }
                System.arraycopy(my8AID, 0, command, 8, 8);
                // 写入密码
                String password = data.getStringExtra("EXTRA_PASSWORD");
                // Only a 6-digit password is accepted. Just the first 3 bytes returned by
                // packDigits are copied into the frame.
                if (password != null && password.length() == 6) {
                    byte[] pw8 = ByteUtils.packDigits(password);
                    System.arraycopy(pw8, 0, command, 16, 3);
                    // The checksum starts at 0xFF and XORs bytes 4–31, so the header bytes 0–3 are
                    // excluded.
                    int nVerify = 0xFF;
                    for (int i = 4; i < 32; i++) {
                        nVerify ^= command[i];
                    }
                    command[32] = (byte) nVerify;
                    // 拆包
                    final byte[][] frames = BluetoothFrameData.splitData(command);
                    // 发送密码
                    sendFrames(frames);
                    // state is set to 8 only after the frames are sent. The timeout below relies
                    // on a reply handler moving state away from 8.
                    state = 8;
                    // 设置超时
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 8) {
                                sendFrames(frames);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 8)
                                            finishWithMessage("密码注册通信超时，请重试");
                                    }
                                }, 2000);
                            }
                        }
                    }, 2000);
                } else {
                    finishWithMessage("密码传输出错，请重试");
                }
            } else if (resultCode == 2) {
                finishWithMessage("注册过程被终止");
            } else if (resultCode == 4) {
                finishWithMessage("密码输入超时，请重试");
            }
        } else if (requestCode == 2) {
            if (resultCode == 1) {
                finishWithMessage("管理超时");
            }
        } else if(requestCode == 5){
            LogUtil.logInfo(TAG, "onActivityResult: 接收到激活界面传回来的反馈了");
            if(resultCode == 1){
                // 发送激活码
                state = 211;
                // Only the first 6 bytes of the code's getBytes() result are copied, into bytes
                // 8–13. A code shorter than 6 bytes makes the arraycopy throw.
                String activateCodeStr = data.getStringExtra("cn.edu.galtanex.peric_lock.activity.SearchingActivity.ACTIVATE_CODE_FROM_SERVER");
                LogUtil.logDebug(TAG, "onActivityResult: 传递过来的激活码是： " + activateCodeStr);
                // 把激活码转成byte[]
                byte[] activateCode = activateCodeStr.getBytes();

                LogUtil.logDebug(TAG, "onActivityResult: activateCodeBytes " + HexUtils.bytesToHex(activateCode));
                // 激活命令
                final byte[] sendActivateCode = new byte[]{
                        //  0   1   2   3   4   5   6   7   8   9  10  11  12  13  14 15
                        (byte) 0x3A, (byte) 0x51, (byte) 0x00,
                        (byte) 0x10, (byte) 0x20, BluetoothLeService.nextSequenceNumber(),
                        (byte) 0x54, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x0D};

                // 把激活码插入进去
                System.arraycopy(activateCode, 0, sendActivateCode, 8, 6);

                // 校验位
                int nVerify = 0xFF;
                // The loop also reads byte 14, but that byte is still 0 here, so the XOR
                // effectively covers bytes 4–13. The result goes into byte 14, and byte 15 stays
                // 0x0D.
                for (int i = 4; i < sendActivateCode.length - 1; i++) {
                    nVerify ^= sendActivateCode[i];
                }
                sendActivateCode[14] = (byte) nVerify;
                final byte[] activateCodeFinal = sendActivateCode;
                LogUtil.logDebug(TAG, "onActivityResult: sendActivateCode :" + HexUtils.bytesToHexPreview(activateCodeFinal));

                LogUtil.logDebug(TAG, "onActivityResult: activateCodeFinal :" + HexUtils.bytesToHexPreview(activateCodeFinal));

                sendCommand(sendActivateCode);

                // 设置超时
                state = 212;
                // Same retry pattern as registration: one resend at 2 s while state is 212, then
                // failure at 4 s.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(state == 212){
                            sendCommand(activateCodeFinal);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(state == 212){
                                        finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 2000);
                        }
                    }
                }, 2000);
            }
            else if(resultCode == 6){
                finishWithMessage("门锁激活失败，请重试！");
            }
        }

    }

    /**
     * 生命周期方法，结束当前界面一切有关操作
     */
    @Override
    protected void onDestroy() {
        if (scanning)
            setTranslucentStatus(false);
        // releaseResources may already have run from finishWithMessage or CloseReceiver. Each item
        // is set to null once released, so later calls skip it.
        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        scanning = true;
        setTranslucentStatus(false);
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        if (scanTimeoutTask != null) {
            handler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        if (bleService != null) {
            // The GATT connection is closed while bleService is still held. Only after that are
            // the receiver unregistered and the service unbound.
            bleService.closeGatt();
            bleService = null;
        }
        if (gattReceiver != null) {
            unregisterReceiver(gattReceiver);
            gattReceiver = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        // The static instance is cleared here so other screens stop reaching this activity after
        // release.
        instance = null;
    }

    /**
     * 广播接收器，用于结束本界面
     */
    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver releases everything, including unregistering itself, before it finishes
            // the activity.
            releaseResources();
            finish();
        }
    }

    /**
     * 点击返回操作，回到主界面并释放必要资源
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        // Setting state to -4 turns any pending retry or timeout callback into a no-op.
        state = -4;
        connectState = -4;
        releaseResources();
        finish();
    }

    /**
     * 结束界面，并打开结果界面显示失败信息
     *
     * @param msg
     */
    private void finishWithMessage(String msg) {
        // Setting state to -4 first stops pending timeout callbacks from sending again or calling
        // this method a second time.
        state = -4;
        connectState = -4;
        Intent registerActivity = new Intent(this, RegisterResultActivity.class);
        registerActivity.putExtra("info", msg);
        registerActivity.putExtra("EXTRA_RESULT", 2);
        startActivity(registerActivity);
        releaseResources();
        this.finish();
    }

    /**
     * 开启安全码界面，随后把收到的信息广播给它
     *
     * @param fingerId 要广播的信息
     */
    private void startSecurityCodeActivity(final String fingerId) {
        final Intent intent = new Intent(this, SecurityCodeActivity.class);
        startActivity(intent);
        this.connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.GOT_SECURITY_CODE");
                LogUtil.logDebug(TAG, "reciveSecurityCodeinfo:  " + fingerId);
                i.putExtra("info", fingerId);
                sendBroadcast(i);
            }
        };
        // The broadcast goes out 100 ms after startActivity, giving SecurityCodeActivity time to
        // register for it. A broadcast sent with no registered receiver is lost.
        this.handler.postDelayed(this.connectTimeoutTask, 100);
    }

    /**
     * 发送修改、删除钥匙的命令，三帧之间各间隔20ms
     * @param frames 命令数组
     * @param cool 未使用
     */
    private void sendKeyFrames(final byte[][] frames, final int cool) {
        try {
            // This blocks the calling thread for 50 ms before the first write.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // At least three frames are required, because frames[2] is read unconditionally.
        characteristic.setValue(frames[0]);
        LogUtil.logVerbose(TAG, "数据显示0=" + Arrays.toString(frames[0]));
        // Frames 1 and 2 follow at 20 ms and 40 ms only if the first write is accepted. The
        // results of the later two writes are ignored.
        if (this.bleService.writeCharacteristic(this.characteristic)) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(frames[1]);
                    LogUtil.logVerbose(TAG, "数据显示1=" + Arrays.toString(frames[1]));
                    bleService.writeCharacteristic(characteristic);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(frames[2]);
                            bleService.writeCharacteristic(characteristic);
                            LogUtil.logVerbose(TAG, "数据显示2=" + Arrays.toString(frames[2]));
                        }
                    }, 20);
                }
            }, 20);
        }
    }

    /**
     * 修改钥匙：发送修改命令，超时未应答时重发一次
     * @param userInfoModel
     * @return 不支持的钥匙类型返回false
     */
    public boolean updateKey(final UserInfoModel userInfoModel) {
        // Two ID groups use different frame bytes. 0x41–0x44, 0x51 and 0x52 use byte 4 = 0x20,
        // while 0x57 and 0x58 use 0x21. Any other ID sends nothing and returns false.
        byte packageId = userInfoModel.getPackageId();
        if (packageId == 0x52 || packageId == 0x51
                || packageId == 0x41
                || packageId == 0x42
                || packageId == 0x43
                || packageId == 0x44) {
            // Bytes 2–3 hold 0x002B = 43, the array length. The ID is in byte 8, name in 9–22,
            // user ID in 23–30, password in 31–35 and authorization time in 36–40. The checksum
            // over bytes 4–40 is in byte 41. Each getter must supply at least that many bytes.
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x20;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            LogUtil.logVerbose(TAG, "updateKey: 指令ID=" + command[5]);

            command[6] = 0x53;
            if (packageId == 0x51) {
                command[7] = 0x73;
            } else {
                command[7] = 0x71;
            }

            command[8] = packageId;

            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 3);
            // Returning true only means the first frames were queued. Success depends on a reply
            // moving state away from 18. After two unanswered 2 s waits, state becomes 19 and the
            // card screens are closed.
            state = 18;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 18) {
                        sendKeyFrames(frames, 3);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 18) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 19;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else if (packageId == 0x57
                || packageId == 0x58) {
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x21;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            LogUtil.logVerbose(TAG, "updateKey: 指令ID=" + command[5]);

            command[6] = 0x53;
            command[7] = 0x75;

            command[8] = packageId;

            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 3);
            state = 18;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 18) {
                        sendKeyFrames(frames, 3);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 18) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 19;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 删除钥匙：发送删除命令，超时未应答时重发一次
     * @param userInfoModel
     * @return 不支持的钥匙类型返回false
     */
    public boolean deleteKey(final UserInfoModel userInfoModel) {
        byte packageId = userInfoModel.getPackageId();
        if (packageId == 0x52 || packageId == 0x51
                || packageId == 0x41
                || packageId == 0x42
                || packageId == 0x43
                || packageId == 0x44) {
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x20;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            command[6] = 0x53;
            // 0x51 and 0x52 use 0x74, and 0x41–0x44 use 0x72.
            if (packageId != 0x51 && packageId != 0x52) {
                command[7] = 0x72;
            } else {
                command[7] = 0x74;
            }
            command[8] = packageId;
            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);

            frameBufferY = userInfoModel.getUserId();
            LogUtil.logDebug(TAG, "deleteKey: phoeid  = " + HexUtils.bytesToHexPreview(frameBufferY));
            LogUtil.logDebug(TAG, "deleteKey: 8A  = " + HexUtils.bytesToHexPreview(MainActivity.getSessionKey()));
            // 删除的是本机用户时做标记
            if (MainActivity.getSessionKey() != null && Arrays.equals(MainActivity.getSessionKey(), frameBufferY)) {
                LogUtil.logDebug(TAG, "deleteKey: 删除的是自己");
                deleteLocalLock = true;
            }
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 4);
            // Same retry pattern as updateKey. State 21 waits for a reply, and 22 marks failure
            // after 4 s.
            state = 21;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 21) {
                        sendKeyFrames(frames, 4);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 21) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 22;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else if (packageId == 0x57
                || packageId == 0x58) {
            byte[] command = new byte[43];
            command[0] = 0x3A;
            command[1] = 0x51;
            command[2] = 0; // 数据体长度为36
            command[3] = 0x2B;
            command[4] = 0x21;
            //指令ID
            command[5] = BluetoothLeService.nextSequenceNumber();
            command[6] = 0x53;
            command[7] = 0x76;
            command[8] = packageId;
            System.arraycopy(userInfoModel.getUserName(), 0, command, 9, 14);
            System.arraycopy(userInfoModel.getUserId(), 0, command, 23, 8);
            System.arraycopy(userInfoModel.getUserPassword(), 0, command, 31, 5);
            System.arraycopy(userInfoModel.getUserAuthorizationTime(), 0, command, 36, 5);
            int nVerify = 0xFF;
            for (int i = 4; i < 41; i++) {
                nVerify ^= command[i];
            }
            command[41] = (byte) nVerify;
            command[42] = 0x0D;
            // 拆包
            final byte[][] frames = BluetoothFrameData.splitData(command);
            sendKeyFrames(frames, 4);
            LogUtil.logDebug(TAG, "删除指纹钥匙");
            state = 21;
            // 设置超时
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 21) {
                        sendKeyFrames(frames, 4);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 21) {
                                    if (ManageCardActivity.instance != null) {
                                        ManageCardActivity.instance.finish();
                                    }
                                    if (ManageCardForGJActivity.instance != null) {
                                        ManageCardForGJActivity.instance.finish();
                                    }
                                    showToast("钥匙信息修改失败！");
                                    state = 22;
                                }
                            }
                        }, 2000);
                    }
                }
            }, 2000);
        } else {
            return false;
        }
        return true;
    }


    /**
     * 修改门锁的状态---主要是语音提示、远程开锁等状态。
     *
     * @return
     */
    public boolean updateVoiceAndRemoteOpenState(byte[] command) {
        boolean send_success = true;
        byte[] buf = new byte[11];
        buf[0] = 0x3A;
        buf[1] = 0x51;
        buf[2] = 0;
        buf[3] = 0x0B;
        buf[4] = 0x21;
        buf[5] = BluetoothLeService.nextSequenceNumber();
        buf[6] = 0x53;
        buf[7] = 0x77;
        // Only command[0] is used, and it must have at least one byte.
        buf[8] = command[0];
        int nVerify = 0xFF;
        // The checksum starts at 0xFF and XORs bytes 4–8. It goes into byte 9, followed by the
        // 0x0D terminator in byte 10.
        for (int i = 4; i < 9; i++) {
            nVerify ^= buf[i];
        }
        buf[9] = (byte) nVerify;
        buf[10] = 0x0D;
        // 不分包，直接发送
        try {
            // The 11-byte frame is sent as one write after a blocking 200 ms pause.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        characteristic.setValue(buf);
        if (bleService.writeCharacteristic(characteristic)) {
            LogUtil.logVerbose(TAG, "updateVoiceAndRemoteOpenState:  修改状态成功！");
        } else {
            LogUtil.logVerbose(TAG, "updateVoiceAndRemoteOpenState:  修改状态失败！");
            send_success = false;
        }

        // The return value reflects only whether the write was accepted. No reply from the lock is
        // awaited.
        return send_success;
    }

}
