package cn.edu.galtanex.peric_lock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;
import cn.edu.galtanex.peric_lock.util.DeviceInfoUtil;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;
import cn.edu.galtanex.peric_lock.view.ToastBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class SearchingActivity extends BaseActivity {

    public static SearchingActivity instance;

    // 门锁类型
    public static String lockType = "wu";

    // 当前操作状态
    private int state;

    /**
     * Built with the no-argument constructor, so all timeouts run on the thread that constructed
     * the activity.
     */
    private Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private BluetoothLeService bleService;


    private byte[] version;    // 版本号信息
    private byte[] modelNumber; // 型号
    private byte[] serial; // 序列号
    private byte[] verifyCode; // 6字节激活码
    private byte[] startDate; // 启用时间
    private byte[] openState; // 开关状态
    private boolean voiceSet;
    private boolean remoteOpenSet;
    private byte[] registerInfo; // 26字节备案信息
    private byte[] registerInfo8; // 前8字节备案信息
    private byte registerState; // 1字节激活状态
    private String serialStr = "";

    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;
    private List<UserInfoModel> thirdUserList;

    private AnimationDrawable animation;
    /**
     * Read only when a key-delete reply with param 17 arrives in state 21.
     */
    private boolean deleteLocalLock = false; //进行 删除锁 操作时，是否删除本地数据

    /**
     * 开门记录按日期和时间排序（比较器）
     */
    static class LogTimeComparator implements Comparator {

        /**
         * Date and time are joined and compared as plain strings, so the order is right only when
         * both fields are fixed-width, zero-padded and most-significant first. For example, time
         * "9:05" sorts after "10:00" because '9' > '1'. A null date or time does not throw; the
         * concatenation turns it into the text "null". An element that is not a LogInfoModel
         * throws ClassCastException.
         */
        @Override
        public int compare(Object o1, Object o2) {
            LogInfoModel a = (LogInfoModel) o1;
            LogInfoModel b = (LogInfoModel) o2;
            // 比较日期和时间
            String aDate = a.getDate();
            String aTime = a.getTime();
            aDate += aTime;
            String bDate = b.getDate();
            String bTime = b.getTime();
            bDate += bTime;
            return aDate.compareTo(bDate);
        }
    }

    /**
     * 关闭界面广播接收器
     */
    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Resources are released before finish.
            releaseResources();
            finish();
        }
    }

    /**
     * Handles one frame from the lock according to state: 1 is status query sent, 4 is waiting for
     * the 8A answer, 29 is the password check, 8 is key registration, 10 through 16 are the record
     * reads, 18 and 21 are key changes, and 212/213 are activation.
     */
    private void displayNewFrame3(BluetoothFrameData frameData){   //指纹二代锁
        LogUtil.logDebug("SearchingActivity","displayNewFrame:  FingerPrint H400");
        LogUtil.logDebug("SearchingActivity","displayNewFrame:  lockType："+SearchingActivity.lockType);
        LogUtil.logVerbose("SearchingActivity","displayNewFrame:  当前手机状态情况="+state);
        // In state 1 only opcode 83 is accepted. A frame matching none of the length and param
        // pairs below is ignored, and state stays 1.
        if(state==1){
            LogUtil.logDebug("SearchingActivity","displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if(frameData.getOperationCode() == 83){
                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  获得的数据是："+frameData.toString());

                // 查询门锁状态回复
                if(frameData.getFrameLength()==66 && frameData.getOperationParam() == 1){
                    state = 2;
                    // Every accepted frame is answered with sendInitCommand for its own id and
                    // code before anything else is sent.
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为注册状态");
                    final byte[] userData = frameData.getUserData();
                    byte protocolVersion = frameData.getVersion();
                    LogUtil.logDebug("SearchingActivity","displayNewFrame: 协议版本号 protocolVersion = "+(int) protocolVersion);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  数据区信息：data="+Arrays.toString(userData));

                    //版本号
                    version = new byte[2];
                    System.arraycopy(userData, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  版本号："+"version="+Arrays.toString(version));

                    // 型号
                    modelNumber = new byte[6];
                    System.arraycopy(userData, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  型号："+"modelNumber="+Arrays.toString(modelNumber));

                    // 序列号
                    serial = new byte[12];
                    System.arraycopy(userData, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  序列号："+"serial="+Arrays.toString(serial));

                    // 开关状态
                    openState = new byte[1];
                    System.arraycopy(userData, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  开关状态："+"state="+ HexUtils.bytesToHexPreview(openState));

                    // 启用时间
                    startDate = new byte[6];
                    System.arraycopy(userData, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  启用时间："+"startDate="+Arrays.toString(startDate));

                    // 备案信息
                    registerInfo = new byte[26];
                    System.arraycopy(userData, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  26字节备案信息："+"registerInfo="+Arrays.toString(registerInfo));

                    //备案信息的状态
                    registerState = userData[30];
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  1字节激活状态："+"registerState="+(int) registerState);

                    //备案信息的激活码 6字节
                    verifyCode = new byte[6];
                    System.arraycopy(userData, 31 , verifyCode, 0 , 6);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  6字节激活码："+"registerState="+Arrays.toString(verifyCode));

                    //备案信息的前8字节
                    registerInfo8 = new byte[8];
                    System.arraycopy(userData, 30, registerInfo8, 0, 8);
                    LogUtil.logVerbose("SearchingActivity","displayNewFrame:  前8字节备案信息："+"registerInfo8="+Arrays.toString(registerInfo8));
                    //这里有区分 根据版本号
                    if (protocolVersion>=33){//包含显示激活界面
                        //有激活状态 registerState==1 已激活  registerState!=1 没激活
                        if(registerState!=1){//没激活
                            LogUtil.logDebug("SearchingActivity","displayNewFrame: 进入激活界面");
                            // The sequence number is taken once, when the array is built. The
                            // retry below resends this same array, so the resent frame carries the
                            // same sequence number and checksum.
                            final byte[] frame = {
                                    0x3A,
                                    0x51,
                                    0x00,
                                    0x0A,
                                    0x22,
                                    BluetoothLeService.nextSequenceNumber(),
                                    0x54,
                                    0x01,
                                    0x00,
                                    0x0D,
                            };
                            // The checksum is 0xFF XORed with bytes 4 through 7 and is stored at
                            // byte 8, before the 0x0D terminator at byte 9. Byte 3 holds the total
                            // length, 0x0A for these 10 bytes. With sequence number 0x00 the
                            // result is 0xFF ^ 0x22 ^ 0x00 ^ 0x54 ^ 0x01 = 0x88.
                            int verify = 0xFF;
                            for (int i = 4; i < 8; i++) {
                                verify ^= frame[i];
                            }
                            frame[8] = (byte) verify;
                            LogUtil.logDebug("SearchingActivity","displayNewFrame:  waitInput :"+HexUtils.bytesToHexPreview(frame));
                            sendCommand(frame);
                            // state is set after sending, and both timers compare it with 213. A
                            // reply that moves the state on makes them do nothing, though they
                            // stay posted. Without a reply there is one resend after 2000 ms and
                            // the activity closes 2000 ms after that, 4000 ms in total.
                            state = 213;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(frame);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity","run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);

                        }else {//已激活
                            // 发送8A请求
                            final byte[] frame = {
                                    0x3A,
                                    0x51,
                                    0x00,
                                    0x22,
                                    0x20,
                                    BluetoothLeService.nextSequenceNumber(),
                                    0x53,
                                    0x20,
                                    (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                                    0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                    0x00, 0x14, (byte) 0x92, (byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                                    0x00, 0x00,
                                    0x0D,
                            };
                            byte[] sessionKey = MainActivity.getSessionKey();
                            // The three copies below read exactly 8 bytes. A missing key or any
                            // other length ends the activity here instead of sending a frame.
                            if (sessionKey == null || sessionKey.length!=8){
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }

                            // The 8-byte session key is written three times, over bytes 8-15,
                            // 16-23 and 24-31. This replaces every placeholder value from byte 8
                            // to byte 31 of the literal, and byte 32 is overwritten by the
                            // checksum. Only the eight header bytes and the 0x0D terminator at
                            // byte 33 are kept from the literal.
                            System.arraycopy(sessionKey,0,frame,8,8);
                            System.arraycopy(sessionKey,0,frame,16,8);
                            System.arraycopy(sessionKey,0,frame,24,8);

                            // The checksum is 0xFF XORed with bytes 4 through 31 and is stored at
                            // byte 32. It must run after the three key copies, or it would cover
                            // the placeholder bytes instead of the key. Negative bytes sign-extend
                            // in the int XOR, but the cast to byte keeps only the low 8 bits, so
                            // the result is unaffected.
                            int verify = 0xFF;
                            for (int i = 4; i < 32; i++) {
                                verify ^= frame[i];
                            }
                            frame[32] = (byte) verify;

                            final byte[][] frames = BluetoothFrameData.splitData(frame);

                            LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                            //发送8A
                            sendFrames(frames);
                            // Same retry rule as the activation request: after 2000 ms still in
                            // state 4 means one resend, and still 4 after another 2000 ms closes
                            // with a timeout message.
                            state = 4; //检查8A
                            // 2000ms超时等待检查
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity","未收到回应，重新发送8A请求！");
                                        sendFrames(frames);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 4) {
                                                    LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);
                        }
                    }else {
                        // 发送8A请求
                        final byte[] frame = {
                                0x3A,
                                0x51,
                                0x00,
                                0x22,
                                0x20,
                                BluetoothLeService.nextSequenceNumber(),
                                0x53,
                                0x20,
                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                                0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                0x00, 0x14, (byte) 0x92, (byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00,
                                0x0D,
                        };
                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length!=8){
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }

                        System.arraycopy(sessionKey,0,frame,8,8);
                        System.arraycopy(sessionKey,0,frame,16,8);
                        System.arraycopy(sessionKey,0,frame,24,8);

                        int verify = 0xFF;
                        for (int i = 4; i < 32; i++) {
                            verify ^= frame[i];
                        }
                        frame[32] = (byte) verify;

                        final byte[][] frames = BluetoothFrameData.splitData(frame);

                        LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                        //发送8A
                        sendFrames(frames);
                        state = 4; //检查8A
                        // 2000ms超时等待检查
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity","未收到回应，重新发送8A请求！");
                                    sendFrames(frames);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 4) {
                                                LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    }
                }else if (frameData.getFrameLength()==66 && frameData.getOperationParam() == 2){
                    // Param 2: the lock is already registered, so the basic fields are read and
                    // then the phone's clock is written to the lock.
                    state = 3;
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    final byte[] userData = frameData.getUserData();

                    // 版本号
                    version = new byte[2];
                    System.arraycopy(userData, 0, version, 0, 2);

                    // 型号
                    modelNumber = new byte[6];
                    System.arraycopy(userData, 2, modelNumber, 0, 6);

                    // 序列号
                    serial = new byte[12];
                    System.arraycopy(userData, 8, serial, 0, 12);
                    // serial转string
                    try {
                        serialStr = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity","initDatas:  serial:  "+serialStr);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity","initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }

                    // 开关状态
                    openState = new byte[1];
                    System.arraycopy(userData, 23, openState, 0, 1);
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  开关状态："+"state="+ HexUtils.bytesToHexPreview(openState));

                    // 写入门锁系统时间
                    final byte[] frame = new byte[17];
                    frame[0] = 0x3A;
                    frame[1] = 0x51;
                    frame[2] = 0x00;
                    frame[3] = 0x11;
                    frame[4] = 0x20;
                    frame[5] = BluetoothLeService.nextSequenceNumber();
                    frame[6] = 0x53;
                    frame[7] = 0x40;
                    // 系统时间 8-14 年 月 日 时 分 秒 星期
                    Calendar cal = Calendar.getInstance();
                    // Only the last two digits of the year are sent; a year ending in 07 becomes 7
                    // before BCD encoding.
                    int year = cal.get(Calendar.YEAR) % 100;

                    // BCD编码年
                    frame[8] = ByteUtils.toBcdByte(year);
                    // Calendar.MONTH is zero-based (January is 0), so adding 1 gives 1-12 before
                    // encoding.
                    int month = cal.get(Calendar.MONTH) + 1;

                    // BCD编码月
                    frame[9] = ByteUtils.toBcdByte(month);

                    // BCD编码日
                    frame[10] = ByteUtils.toBcdByte(cal.get(Calendar.DATE));

                    // BCD编码时
                    frame[11] = ByteUtils.toBcdByte(cal.get(Calendar.HOUR_OF_DAY));

                    // BCD编码分
                    frame[12] = ByteUtils.toBcdByte(cal.get(Calendar.MINUTE));
                    // BCD编码秒
                    frame[13] = ByteUtils.toBcdByte(cal.get(Calendar.SECOND));

                    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 sends 0
                    // for Sunday through 6 for Saturday. This byte is not passed through
                    // toBcdByte; for 0-6 the binary and BCD forms are the same anyway.
                    frame[14] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1); // 对应设备的星期值

                    // The checksum covers bytes 4 through 14 and goes into byte 15. Byte 3 is
                    // 0x11, the 17-byte total.
                    int verify = 0xFF;
                    for (int i = 4; i < 15; i++) {
                        verify ^= frame[i];
                    }

                    frame[15] = (byte) verify;
                    frame[16] = 0x0D;

                    sendCommand(frame);
                    state = 10;

                    // The time write is resent once after 2000 ms. The activity closes only if
                    // state is still 10 another 5000 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(frame);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 10) {
                                            finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 5000);
                        }
                    }
                }, 2000);

                }else if(frameData.getFrameLength()==10 && frameData.getOperationParam() ==3){
                    sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                    finishWithMessage("请先注册");

                }

            }

        } else if (state != 212 && state != 213) {
            if (state == 4) { // 检查8A
                LogUtil.logDebug("SearchingActivity","当前状态是：STEP3_CHECKING_8A");
                // 查询8A回复
                if(frameData.getFrameLength()==10 && frameData.getOperationCode()==83) {
                    if(frameData.getOperationParam() == 33){
                        state = 5;
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        LockDal lockDal = new LockDal(SearchingActivity.this);
                        // The local record for this address is removed only if it exists, and the
                        // backup runs only when the delete returns true.
                        if(lockDal.exists(bleService.getDeviceAddress())){
                            boolean bResult = lockDal.delete(bleService.getDeviceAddress());
                            if(bResult){
                                // 备份数据库，失败不处理
                                FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            }
                        }

                        Intent intent = new Intent(SearchingActivity.this, PhoneKeyDeletedActivity.class);
                        startActivity(intent);
                        releaseResources();
                        finish();

                    }
                }else if (frameData.getFrameLength()==12 && frameData.getOperationCode()==83){
                    // State 29 is set for every 12-byte opcode-83 reply, before the param is
                    // checked. A 12-byte reply with a param other than 34 still ends the 8A wait
                    // and disarms its timers.
                    state = 29;
                    if (frameData.getOperationParam() == 34) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        final byte[] userData = frameData.getUserData();
                        if (userData != null && userData.length != 0) {
                            // Only the low nibble of each of the first two bytes is shown, as one
                            // hex digit each; bytes 0x3A and 0x07 give "a 7". userData needs at
                            // least two bytes here.
                            String info = Integer.toHexString(userData[0] & 0x0f) + " " + Integer.toHexString(userData[1] & 0x0f);
                            startSecurityCodeActivity(info);
                        }
                    }
                }

            } else if (state == 29) {
                // 超级管理员密码比较结果
                if (frameData.getFrameLength() == 12 && frameData.getOperationCode() == 83) {
                    if (frameData.getOperationParam() == 35) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        // Success is broadcast before the password screen opens under request code
                        // 1. State 6 matches no branch, so frames are ignored until that result.
                        Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS");
                        sendBroadcast(intent);

                        intent = new Intent(SearchingActivity.this, SetPasswordActivity.class);
                        startActivityForResult(intent, 1);
                        state = 6;
                    } else if (frameData.getOperationParam() == 36) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                        intent.putExtra("info","退出验证");
                        sendBroadcast(intent);
                        releaseResources();
                        finish();
                    }
                }

            } else if (state == 8) {
                if (frameData.getOperationCode() == 83) {
                    // A 43-byte reply with param 49 carries 33 bytes of user data: two 16-byte
                    // blocks at offsets 0 and 16, and a one-byte phone index at 32.
                    if (frameData.getFrameLength() == 43 && frameData.getOperationParam() == 49) {
                        state = 9;
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        byte[] firstBlock = new byte[16];
                        byte[] secondBlock = new byte[16];
                        byte[] phoneIndex = new byte[1];
                        byte[] userData = frameData.getUserData();
                        System.arraycopy(userData, 0, firstBlock, 0, 16);
                        System.arraycopy(userData, 16, secondBlock, 0, 16);
                        System.arraycopy(userData, 32, phoneIndex, 0, 1);
                        LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(phoneIndex));
                        String address = bleService.getDeviceAddress();
                        Calendar.getInstance();
                        String timeStr = DeviceInfoUtil.getCurrentTime();
                        // modelNumber, serial and version come from the status reply handled in
                        // state 1. This path therefore relies on that reply having been processed
                        // in this same activity.
                        String lockName = ByteUtils.bytesToAscii(modelNumber) + "门锁";
                        String lockTitle = lockName + "(" + timeStr + ")";
                        // The database is backed up only after a successful insert. On failure the
                        // frame is answered again and the activity closes.
                        if (new LockDal(SearchingActivity.this).insertForH300(
                                new LockModel(address, firstBlock, secondBlock, lockTitle, phoneIndex, serial, modelNumber, version))) {
                            LogUtil.logDebug("SearchingActivity", "存储成功了");
                            // 备份数据库，失败不处理
                            FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            Intent intent = new Intent(SearchingActivity.this, RegisterResultActivity.class);
                            intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                            intent.putExtra("EXTRA_RESULT", 1);
                            startActivity(intent);
                            releaseResources();
                            finish();
                        } else {
                            LogUtil.logError("SearchingActivity", "存储失败");
                            sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                            finishWithMessage("注册失败，请重试");
                        }
                    } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 50) {
                        sendInitCommand(frameData.getOperationId(), frameData.getOperationCode());
                        finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                    }
                }

            } else if (state == 10) {
                // Records are read as a fixed chain: 65→11, 66→12, 87→41, 88→42, 81→14, 82→24,
                // 97→15, 98→16. Each state accepts only its one param. Any other frame is ignored,
                // and the previous step's 10000 ms timer keeps running. 65/66 fill firstUserList,
                // 87/88 fill thirdUserList and 81/82 fill secondUserList, so the list order
                // differs from the reading order.
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 65) {
                    state = 11;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 65, userData, firstUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    // Each page must arrive within 10000 ms of the previous one, or the activity
                    // closes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 11) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);

                }

            } else if (state == 11) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 66) {
                    state = 12;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 66, userData, firstUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 12) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 12) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 87) {
                    state = 41;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 87, userData, thirdUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 41) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 41) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 88) {
                    state = 42;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 88, userData, thirdUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 42) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 42) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 81) {
                    state = 14;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 81, userData, secondUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 14) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 14) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 82) {
                    state = 24;

                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseUserRecords((byte) 82, userData, secondUserList);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 24) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }
            } else if (state == 24) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 97) {
                    state = 15;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseLogRecords(userData);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 15) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000);
                }

            } else if (state == 15) {
                if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 98) {
                    state = 16;
                    final byte[] userData = frameData.getUserData();
                    if (userData != null) {
                        parseLogRecords(userData);
                    }
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    Intent intent = new Intent(SearchingActivity.this, InformationActivity.class);

                    // openState works as two bits: bit 0 is remote open and bit 1 is voice, giving
                    // 0 to 3. A value above 3 leaves voiceSet, remoteOpenSet and the stored
                    // preferences unchanged. openState is null unless the status reply in state 1
                    // set it.
                    LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + (int) openState[0]);
                    if (openState[0] == 0) {
                        voiceSet = false;
                        remoteOpenSet = false;
                        //将值保存到sp里面
                        SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceSet);
                        SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenSet);
                        LogUtil.logDebug("SearchingActivity", "两个全关");
                    } else if (1 == openState[0]) {
                        voiceSet = false;
                        remoteOpenSet = true;
                        //将值保存到sp里面
                        SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceSet);
                        SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenSet);
                        LogUtil.logDebug("SearchingActivity", "打开了密码");
                    } else if (2 == openState[0]) {
                        voiceSet = true;
                        remoteOpenSet = false;
                        //将值保存到sp里面
                        SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceSet);
                        SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenSet);
                        LogUtil.logDebug("SearchingActivity", "打开了声音");
                    } else if (3 == openState[0]) {
                        voiceSet = true;
                        remoteOpenSet = true;
                        //将值保存到sp里面
                        SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceSet);
                        SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenSet);
                        LogUtil.logDebug("SearchingActivity", "打开了两个");
                    }


                    intent.putExtra("EXTRA_VERSION", version);
                    intent.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                    intent.putExtra("EXTRA_SERIAL", serial);
                    intent.putExtra("EXTRA_LOCKTYPE",SearchingActivity.lockType);
                    // The InformationActivity result comes back under request code 2.
                    startActivityForResult(intent, 2);
                }

            } else if (state == 18) {
                // 修改钥匙信息回复
                if (frameData.getOperationCode() == 83) {
                    // Param 17 means success and param 16 means failure. The same two codes are
                    // used for key deletion in state 21. Both outcomes close the card screens that
                    // are open.
                    if (frameData.getOperationParam() == 17) {
                        state = 20;
                        showToast("钥匙信息修改成功！");
                        sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                        if(ManageCardActivity.instance != null){
                            ManageCardActivity.instance.pushToInformation();
                            ManageCardActivity.instance.finish();
                        }
                        if(ManageCardForGJActivity.instance != null){
                            ManageCardForGJActivity.instance.pushToInformation();
                            ManageCardForGJActivity.instance.finish();
                        }
                    } else if (frameData.getOperationParam() == 16) {
                        state = 19;
                        showToast("钥匙信息修改失败！");
                        sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                        if(ManageCardActivity.instance != null){
                            ManageCardActivity.instance.finish();
                        }
                        if(ManageCardForGJActivity.instance != null){
                            ManageCardForGJActivity.instance.finish();
                        }
                    }
                }

            } else if (state == 21 && frameData.getOperationCode() == 83) {
                // 删除钥匙回复
                if (frameData.getOperationParam() == 17) {
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());

                    // deleteLocalLock decides whether the local record is removed as well. The
                    // backup runs only when the delete returns true.
                    if(deleteLocalLock){ // 删除本地数据
                        LockDal lockDal = new LockDal(SearchingActivity.this);
                        if (lockDal.exists(bleService.getDeviceAddress())) {
                            boolean bResult = lockDal.delete(bleService.getDeviceAddress());
                            if (bResult) {
                                // 数据库备份，失败不处理
                                FileManager.dbFileOperation(SearchingActivity.this, "backup");
                            }
                        }
                    }
                    if(ManageCardActivity.instance != null){
                        ManageCardActivity.instance.notifyInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if(ManageCardForGJActivity.instance != null){
                        ManageCardForGJActivity.instance.notifyInformation();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frameData.getOperationParam() == 16) {
                    state = 22;
                    sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                    if(ManageCardActivity.instance != null){
                        ManageCardActivity.instance.finish();
                    }
                    if(ManageCardForGJActivity.instance != null){
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }

        } else if (frameData.getOperationCode() == 84) { // 等待激活的回复
            if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 17) {
                sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为收到正确激活码");
                state = 2;
                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  数据区信息：data="+Arrays.toString(frameData.getUserData()));
                // 发送8A请求
                final byte[] frame = {
                        0x3A,
                        0x51,
                        0x00,
                        0x22,
                        0x20,
                        BluetoothLeService.nextSequenceNumber(),
                        0x53,
                        0x20,
                        (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87,
                        0x70, 0x7E, 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                        0x00, 0x14, (byte) 0x92,(byte) 0x9f, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,0x00,0x00,
                        0x0D,
                };
                byte[] sessionKey = MainActivity.getSessionKey();
                if (sessionKey == null || sessionKey.length!=8){
                    finishWithMessage("无法注册门锁，8A读取失败");
                    return;
                }
                System.arraycopy(sessionKey,0,frame,8,8);
                System.arraycopy(sessionKey,0,frame,16,8);
                System.arraycopy(sessionKey,0,frame,24,8);

                int verify = 0xFF;
                for (int i = 4; i < 32; i++) {
                    verify ^= frame[i];
                }
                frame[32] = (byte) verify;

                final byte[][] frames = BluetoothFrameData.splitData(frame);

                LogUtil.logVerbose("SearchingActivity","displayNewFrame:  发送8A请求="+Arrays.toString(frame));
                // 弹出toast，消失后发送8A
                ToastBuilder.with(this)
                        .setPosition(4)
                        .setBackgroundColor(Color.BLACK)
                        .setDuration(2000)
                        .setDismissListener(new ToastBuilder.ToastDismissListener() {
                            @Override
                            public void onDismiss(ToastBuilder toast) {
                                LogUtil.logError("SearchingActivity", "onDisappear: 触发toast消失");
                                sendFrames(frames);
                            }
                        })
                        .show();
                // state becomes 4 before the toast sends anything. The first check waits 4000 ms
                // so it falls after the toast-driven send. It is followed by one resend and a last
                // check 2000 ms later.
                state = 4; //检查8A
                // 4000ms超时等待检查
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 4) {
                            LogUtil.logError("SearchingActivity","未收到回应，重新发送8A请求！");
                            sendFrames(frames);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logDebug("SearchingActivity","发送8A请求失败");
                                        finishWithMessage("通信超时，请重试");
                                    }
                                }
                            }, 2000);
                        }
                    }
                }, 4000);

            } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 19) {
                sendInitCommand(frameData.getOperationId(),frameData.getOperationCode());
                state = 214;
                Intent intent = new Intent(SearchingActivity.this, ActivateActivity.class);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                startActivityForResult(intent, 5);
            } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 18) {
                finishWithMessage("门锁激活失败，请退出后重试");
            }else {
                finishWithMessage("激活失败，请重试");
            }
        }

    }
}
