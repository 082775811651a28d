package cn.edu.galtanex.peric_lock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.DeviceInfoUtil;
import cn.edu.galtanex.peric_lock.util.HexUtils;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.util.SpUtils;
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

    private AnimationDrawable animation;
    private BluetoothAdapter bluetoothAdapter;// 蓝牙操作适配器
    private boolean scanning;
    private Handler handler = new Handler();
    public static String lockType = "wu";
    private BluetoothLeService bleService;
    // 当前通信步骤
    private int state;
    /**
     * version, modelNumber and serial are filled from the state-1 status frame. They are later
     * passed to InformationActivity and stored in LockModel.
     */
    private byte[] version;
    private byte[] modelNumber;

    private byte[] serial;
    private byte[] openState;
    private byte[] startDate;

    private byte[] registerInfo;
    private byte[] verifyCode;
    private byte registerState;
    private byte[] registerInfoHead;
    private String serialText = "";

    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;
    private List<UserInfoModel> thirdUserList;

    /**
     * 两个开关状态
     */
    private boolean voiceEnabled;
    private boolean remoteOpenEnabled;
    /**
     * Read by the state-21 success branch, which deletes the local record for this lock only when
     * this is true.
     */
    private boolean deleteLocalLock = false;

    /**
     * This is a raw Comparator, so every element passed in must be a LogInfoModel or the casts
     * throw ClassCastException.
     */
    static class LogTimeComparator implements Comparator {

        @Override
        public int compare(Object obj1, Object obj2) {
            LogInfoModel log1 = (LogInfoModel) obj1;
            LogInfoModel log2 = (LogInfoModel) obj2;
            // Entries are ordered by the date string followed by the time string, compared as
            // text. The order is chronological only when both use fixed-width fields: an unpadded
            // "9:05" sorts after "10:00".
            return (log1.getDate() + log1.getTime()).compareTo(log2.getDate() + log2.getTime());
        }
    }

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // releaseResources runs before finish on every close broadcast, whatever the intent
            // contains.
            releaseResources();
            finish();
        }
    }


    // Handles an incoming Bluetooth frame: reads its operation code and parameter, moves the
    // communication state machine forward, and updates the stored lock data or shows a result.
    private void displayNewFrame(BluetoothFrameData frame) {
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  H200Z");
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  lockType：" + lockType);
        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);


        // Each state accepts only the frames listed in its branch. A frame that matches none of
        // them is dropped without feedback.
        if (state == 1) {
            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if (frame.getOperationCode() == 0x53) {
                LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  获得的数据是：" + frame.toString());
                // A 0x42-long 0x53 frame carries the status data. Parameter 0x01 leads to
                // activation or registration, and 0x02 leads to the time command and the record
                // download. A 0x0A-long frame with 0x03 ends the activity.
                if (frame.getFrameLength() == 0x42 && frame.getOperationParam() == (byte) 0x01) {

                    state = 2;
                    // The status frame is acknowledged with its own id and code before any command
                    // is sent.
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为注册状态");
                    // 注册状态
                    byte[] data = frame.getUserData();

                    /*
                       解析出门锁硬件通信协议
                     */
                    byte lockPtotocolVersion = frame.getVersion();
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame: 协议版本号 protocolVersion = " + lockPtotocolVersion);

                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  数据区信息：data=" + Arrays.toString(data));


                    // The reads below go up to index 55, so the user data must hold at least 56
                    // bytes or arraycopy throws. Bytes 20 to 22 are not read.
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  版本号：version=" + Arrays.toString(version));
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  型号：modelNumber="
                            + Arrays.toString(modelNumber));
                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  序列号：serial=" + Arrays.toString(serial));
                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  开关状态：state=" + HexUtils
                            .bytesToHexPreview(openState));
                    startDate = new byte[6];
                    System.arraycopy(data, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  启用时间：startDate=" + Arrays.toString(startDate));
                    registerInfo = new byte[26];
                    System.arraycopy(data, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  26字节备案信息：registerInfo="
                            + Arrays.toString(registerInfo));
                    // registerState, verifyCode and registerInfoHead are all slices of
                    // registerInfo. registerState is its first byte (30), verifyCode is the next
                    // six bytes (31 to 36), and registerInfoHead is its first eight bytes (30 to
                    // 37).
                    registerState = data[30];
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  1字节激活状态：registerState="
                            + registerState);
                    verifyCode = new byte[6];
                    System.arraycopy(data, 31, verifyCode, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  6字节激活码：registerState="
                            + Arrays.toString(verifyCode));


                    registerInfoHead = new byte[8];
                    System.arraycopy(data, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  前8字节备案信息：registerInfo8="
                            + Arrays.toString(registerInfoHead));


                    // getVersion() returns a signed byte, so values from 0x80 up compare as
                    // negative and take the older branch. Versions from 0x21 up check the
                    // activation byte first. Older ones go straight to the registration request.
                    if (lockPtotocolVersion >= 0x21) {
                        //进入是否等待激活界面
                        if (registerState != 0x01) {
                            LogUtil.logDebug("SearchingActivity", "displayNewFrame: 进入激活界面");


                            byte[] waitInput = new byte[10];
                            // This is a ten-byte command. It has the fixed bytes 0x3A 0x51, a
                            // two-byte length (high byte first) equal to the array length, four
                            // command bytes, the checksum at 8 and 0x0D at 9.
                            waitInput[0] = (byte) 0x3A;
                            waitInput[1] = (byte) 0x51;
                            waitInput[2] = 0;
                            waitInput[3] = 10;

                            waitInput[4] = (byte) 0x22;
                            // The sequence number is taken once, when the array is built. The
                            // resend below reuses the same array, so it carries the same sequence
                            // number.
                            waitInput[5] = BluetoothLeService.nextSequenceNumber();
                            waitInput[6] = (byte) 0x54;
                            waitInput[7] = 0x01;

                            waitInput[8] = 0x00;
                            waitInput[9] = 0x0D;

                            int crc = 0xFF;

                            // Every outgoing command uses the same checksum rule: start at 0xFF
                            // and XOR each byte from index 4 up to the byte before the checksum.
                            // With a sequence number of 0x00 this gives 0xFF^0x22=0xDD,
                            // ^0x00=0xDD, ^0x54=0x89, ^0x01=0x88.
                            for (int i = 4; i < 8; i++) {
                                crc = crc ^ waitInput[i];
                            }

                            waitInput[8] = (byte) crc;

                            final byte[] command = waitInput;

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  waitInput :" + HexUtils
                                    .bytesToHexPreview(waitInput));
                            sendCommand(command);

                            state = 213;
                            // This retry pattern is used throughout. Each runnable checks that
                            // state is still 213, so any reply that moves the state on leaves both
                            // runnables doing nothing; they are never removed from the handler. It
                            // resends once at 2 s and fails 2 s later, 4 s in all.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(command);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity",
                                                            "run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);


                        } else {


                            // 注册状态
                            byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                                    (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                                    (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                                    (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                                    (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                                    (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                                    (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                    (byte) 0x0D};

                            byte[] sessionKey = MainActivity.getSessionKey();
                            // Registration needs an eight-byte session key. A null key or any
                            // other length ends the activity with a message before anything is
                            // sent.
                            if (sessionKey == null || sessionKey.length != 8) {
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }
                            // Exactly eight key bytes are copied three times, filling bytes 8
                            // through 31. Every literal value in that range is overwritten, and
                            // byte 32 is then replaced by the checksum, so only bytes 0 to 7 and
                            // the 0x0D end byte of the literal reach the lock.
                            System.arraycopy(sessionKey, 0, step1, 8, 8);
                            System.arraycopy(sessionKey, 0, step1, 16, 8);
                            System.arraycopy(sessionKey, 0, step1, 24, 8);

                            /*
                              计算校验码
                            */
                            int crc = 0xFF;

                            // The checksum starts at 0xFF and is XORed with bytes 4 through 31,
                            // the span between the four-byte header and the checksum slot at 32.
                            // Negative bytes are sign-extended in the int, but the cast below
                            // keeps only the low eight bits, so the result equals an unsigned XOR.
                            for (int i = 4; i < 32; i++) {
                                crc = crc ^ step1[i];
                            }

                            step1[32] = (byte) crc;


                            // The 34-byte request goes out as the pieces splitData returns. A
                            // retry resends the same pieces, sequence number included.
                            final byte[][] framesData = BluetoothFrameData.splitData(step1);
                            LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));
                            sendFrames(framesData);


                            // State 4 routes the next 0x53 reply to the 8A-check branch and keeps
                            // the timers below armed. Any change of state turns both timers into
                            // no-ops.
                            state = 4;
                            // 发送完之后，2s未收到回应则重发一次
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The request is resent once at 2 s, and the activity fails 2
                                    // s later if state is still 4.
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                        sendFrames(framesData);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (state == 4) {
                                                    LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);

                                    }

                                }
                            }, 2000);
                        }
                    } else {

                        // 注册状态
                        byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                                (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                                (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                                (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                                (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                                (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                                (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                                (byte) 0x0D};

                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length != 8) {
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }
                        System.arraycopy(sessionKey, 0, step1, 8, 8);
                        System.arraycopy(sessionKey, 0, step1, 16, 8);
                        System.arraycopy(sessionKey, 0, step1, 24, 8);

                        /*
                          计算校验码
                        */
                        int crc = 0xFF;

                        for (int i = 4; i < 32; i++) {
                            crc = crc ^ step1[i];
                        }

                        step1[32] = (byte) crc;


                        final byte[][] framesData = BluetoothFrameData.splitData(step1);
                        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));
                        sendFrames(framesData);


                        state = 4;
                        // 发送完之后，2s未收到回应则重发一次
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This is the same two-step timeout as the newer-protocol branch:
                                // resend at 2 s, fail at 4 s.
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                    sendFrames(framesData);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (state == 4) {
                                                LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);

                                }

                            }
                        }, 2000);
                    }
                } else if (frame.getFrameLength() == (byte) 0x42 && frame.getOperationParam() == (byte) 0x02) {
                    // 未注册状态
                    state = 3;
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    byte[] data = frame.getUserData(); // 数据区

                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    try {
                        // If the charset is rejected, the exception is only logged and serialText
                        // keeps its previous value.
                        serialText = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity", "initDatas:  serial:  " + serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity", "initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }
                    // Offset 23 is the same switch byte read in the other branch, so the data must
                    // hold at least 24 bytes.
                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  开关状态：state=" + HexUtils.bytesToHexPreview(openState));


                    // This is a seventeen-byte command carrying the phone's current time. It has
                    // the header with length 17, four command bytes, seven time bytes at 8 to 14,
                    // the checksum over 4 to 14 at 15, and 0x0D at 16.
                    byte[] step = new byte[17];
                    step[0] = (byte) 0x3A;
                    step[1] = (byte) 0x51;
                    step[2] = 0;
                    step[3] = 17;

                    step[4] = (byte) 0x20;
                    step[5] = BluetoothLeService.nextSequenceNumber();
                    step[6] = (byte) 0x53;
                    step[7] = (byte) 0x40;

                    final Calendar rightNow = Calendar.getInstance();
                    // Each field is sent as BCD after the year is cut to two digits; minute 59,
                    // for example, goes out as 0x59. Calendar months start at 0, hence the +1.
                    step[8] = ByteUtils.toBcdByte(rightNow.get(rightNow.YEAR) % 100);
                    step[9] = ByteUtils.toBcdByte(rightNow.get(rightNow.MONTH) + 1);
                    step[10] = ByteUtils.toBcdByte(rightNow.get(rightNow.DAY_OF_MONTH));
                    step[11] = ByteUtils.toBcdByte(rightNow.get(rightNow.HOUR_OF_DAY));
                    step[12] = ByteUtils.toBcdByte(rightNow.get(rightNow.MINUTE));
                    step[13] = ByteUtils.toBcdByte(rightNow.get(rightNow.SECOND));
                    // DAY_OF_WEEK runs from 1 to 7, so the byte ranges from 0 to 6.
                    step[14] = (byte) (rightNow.get(rightNow.DAY_OF_WEEK) - 1); // 使用周日为 0


                    int crc = 0xFF;
                    for (int i = 4; i < 15; i++) {
                        crc = crc ^ step[i];
                    }
                    step[15] = (byte) crc;
                    step[16] = 0x0D;
                    final byte[] command = step;

                    sendCommand(command);

                    state = 10;
                    // Here the resend comes at 2 s, but the failure waits another 5 s. The first
                    // 0x41 record frame therefore has 7 s in all to arrive.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(command);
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
                } else if (frame.getFrameLength() == (byte) 0x0A && frame.getOperationParam() == (byte) 0x03) {
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    finishWithMessage("请先注册");
                }
            }
        } else if (state == 213 || state == 212) {

            // In states 212 and 213 only code 0x54 frames are handled. Anything else is ignored,
            // and the pending timers keep running.
            if (frame.getOperationCode() == (byte) 0x54) {
                if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x11) {
                    // 门锁当前状态为收到正确的激活码
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为收到正确激活码");
                    // Moving to 2 at once makes the pending state-213 resend and timeout do
                    // nothing.
                    state = 2;
                    byte[] data = frame.getUserData(); // 数据区

                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  数据区信息：data=" + Arrays.toString(data));

                    // 发送注册请求
                    byte[] step1 = {(byte) 0x3A, (byte) 0x51, (byte) 0x00, (byte) 0x22,
                            (byte) 0x20, BluetoothLeService.nextSequenceNumber(), (byte) 0x53,
                            (byte) 0x20, (byte) 0x95, (byte) 0x7e,
                            (byte) 0x96, (byte) 0x63, (byte) 0x16, (byte) 0x87, (byte) 0x70,
                            (byte) 0x7e, (byte) 0x39, (byte) 0x90,
                            (byte) 0xe5, (byte) 0x29, (byte) 0x00, (byte) 0x14, (byte) 0x92,
                            (byte) 0x9f, (byte) 0x29, (byte) 0x29, (byte) 0x29, (byte) 0x00,
                            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                            (byte) 0x0D};

                    byte[] sessionKey = MainActivity.getSessionKey();
                    if (sessionKey == null || sessionKey.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }
                    System.arraycopy(sessionKey, 0, step1, 8, 8);
                    System.arraycopy(sessionKey, 0, step1, 16, 8);
                    System.arraycopy(sessionKey, 0, step1, 24, 8);

                    /*
                      计算校验码
                    */
                    int crc = 0xFF;

                    for (int i = 4; i < 32; i++) {
                        crc = crc ^ step1[i];
                    }

                    step1[32] = (byte) crc;

                    // This is the same 34-byte request as in the status branch, built again with a
                    // fresh sequence number.
                    final byte[][] framesData = BluetoothFrameData.splitData(step1);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  发送8A请求=" + Arrays.toString(step1));


                    // 提示消失后再发送注册请求
                    ToastBuilder.with(this).setType(4).setPosition(0).setBackgroundColor(-16777216).setDuration(2000).setDismissListener(new ToastBuilder.ToastDismissListener() {
                        @Override
                        public void onDismiss(ToastBuilder toastBuilder) {
                            LogUtil.logError("SearchingActivity", "onDisappear: 触发toast消失");
                            sendFrames(framesData);
                        }
                    }).show();
                    // The request only goes out when the toast, set to 2000 ms, is dismissed, so
                    // state 4 is set before the frames leave. That is why the first check waits 4
                    // s, about 2 s after the send, and the failure follows 2 s later.
                    state = 4;


                    // 4s未收到回应则重发一次
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                sendFrames(framesData);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (state == 4) {
                                            LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 2000);

                            }

                        }
                    }, 4000);


                } else if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x13) {
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // State 214 has no branch here, so the pending 213 timers stop and further
                    // frames are ignored by this method.
                    state = 214;

                    Intent activateIntent = new Intent(this, ActivateActivity.class);
                    // The activation screen gets serial, verifyCode and startDate from the status
                    // frame. Its result returns with request code 5.
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                    activateIntent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                    startActivityForResult(activateIntent,
                            5);

                } else if (frame.getFrameLength() == 10 && frame.getOperationParam() == (byte) 0x12) {
                    finishWithMessage("门锁激活失败，请退出后重试");
                } else {
                    // Any other 0x54 parameter also ends the activity.
                    finishWithMessage("激活失败，请重试");
                }

            }
        } else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "当前状态是：STEP3_CHECKING_8A");

            // In state 4 only 0x53 frames of length 0x0A or 0x0C count. Other frames are dropped
            // without feedback, and the 8A timers keep running.
            if (frame.getFrameLength() == 0x0A && frame.getOperationCode() == (byte) 0x53) {
                if (frame.getOperationParam() == (byte) 0x21) {
                    // On 0x21 the local record for this lock address is deleted and the
                    // deleted-key screen opens. State 5 stops the 8A timers.
                    state = 5;
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());

                    // 清除数据库
                    LockDal lockDal = new LockDal(this);
                    // The backup runs only when a record existed and the delete returned true.
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                        if (lockDal.delete(bleService.getDeviceAddress())) {
                            if (FileManager.dbFileOperation(this, "backup") < 0) {
                            }
                        }

                    }
                    Intent resultIntent = new Intent(this, PhoneKeyDeletedActivity.class);
                    startActivity(resultIntent);
                    releaseResources();
                    finish();
                }
            } else if (frame.getFrameLength() == (byte) 0x0C && frame.getOperationCode() == (byte) 0x53) {

                // State becomes 29 for any 0x0C-long 0x53 frame, even when the parameter is not
                // 0x22. This also disarms the 8A timers.
                state = 29;
                if (frame.getOperationParam() == (byte) 0x22) {
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // 欲修改密码
                    byte[] data = frame.getUserData();
                    if (data != null && data.length != 0) {
                        // Only the low nibble of each of the first two data bytes is shown, as
                        // lowercase hex: bytes 0x37 and 0x2A give "7 a".
                        startSecurityCodeActivity(
                                Integer.toHexString(data[0] & 0x0F)
                                        + " " + Integer.toHexString(data[1] & 0x0F));
                    }
                }


            }


            /*
            安全验证
             */
        } else if (state == 29) {
            if (frame.getFrameLength() == 0x0C && frame.getOperationCode() == (byte) 0x53) {
                if (frame.getOperationParam() == (byte) 0x23) {
                    // 密码比较成功
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // The success broadcast goes out before SetPasswordActivity starts. That
                    // screen's result returns with request code 1, and state 6 keeps further
                    // frames out of this branch.
                    sendBroadcast(new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));
                    startActivityForResult(new Intent(this,
                                    SetPasswordActivity.class),
                            1);
                    state = 6;
                } else if (frame.getOperationParam() == (byte) 0x24) {
                    // 密码比较失败，终止重输过程
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // Listeners get the break broadcast with an info extra before this activity
                    // closes.
                    Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    intent.putExtra("info", "退出验证");
                    sendBroadcast(intent);
                    releaseResources();
                    finish();
                }
            }
        } else if (state == 8) {
            if (frame.getOperationCode() == (byte) 0x53) {
                if (frame.getFrameLength() == (byte) 0x2b && frame.getOperationParam() == (byte) 0x31) {
                    // 上传钥匙信息
                    state = 9;
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // The frame data holds 16 bytes at 0, 16 bytes at 16 and one index byte at 32,
                    // so at least 33 bytes are needed.
                    byte[] key8A = new byte[16];
                    byte[] key8B = new byte[16];

                    byte[] index = new byte[1];
                    byte[] data = frame.getUserData();
                    System.arraycopy(data, 0, key8A, 0, 16);
                    System.arraycopy(data, 16, key8B, 0, 16);
                    System.arraycopy(data, 32, index, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(index));


                    String lockAddress = bleService.getDeviceAddress();
                    Calendar.getInstance();


                    String deviceName = DeviceInfoUtil.getDeviceName();

                    // The stored name is the ASCII model number plus 门锁, followed by the phone's
                    // device name in parentheses. modelNumber, serial and version come from the
                    // state-1 status frame.
                    String modelNumberString = ByteUtils.bytesToAscii(modelNumber) + "门锁";
                    String productSerial = modelNumberString + "(" + deviceName + ")";


                    LockModel model = new LockModel(lockAddress, key8A, key8B, productSerial, index, serial, modelNumber, version);
                    LockDal dal = new LockDal(this);
                    // The database is backed up and the result screen opened only when
                    // insertForH300 reports success.
                    if (dal.insertForH300(model)) {
                        LogUtil.logDebug("SearchingActivity", "存储成功了");
                        if (FileManager.dbFileOperation(this, "backup") < 0) {
                        }
                        //  跳转注册结果界面
                        Intent resultIntent = new Intent(this, RegisterResultActivity.class);
                        resultIntent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        resultIntent.putExtra("EXTRA_RESULT",
                                1);
                        startActivity(resultIntent);

                        releaseResources();
                        finish();
                    } else {
                        LogUtil.logError("SearchingActivity", "存储失败");
                        sendFeedback(frame.getOperationId(), frame.getOperationCode());
                        finishWithMessage("注册失败，请重试");
                    }


                } else if (frame.getFrameLength() == 0x0A && frame.getOperationParam() == (byte) 0x32) {
                    // 钥匙添加失败
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }
        } else if (state == 10) {
            // Records are read in a fixed order, one parameter per state: 0x41 and 0x42 into
            // firstUserList, then 0x57 and 0x58 into thirdUserList, then 0x51 and 0x52 into
            // secondUserList, then logs 0x61 and 0x62. A frame with any other parameter is dropped
            // without feedback.
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x41) {
                state = 11;


                byte[] data = frame.getUserData();
                // A frame without data still advances the state and is acknowledged.
                if (data != null) {
                    parseUserRecords((byte) 0x41, data, firstUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());

                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // These steps have no resend. The activity ends only if state is still 11
                        // after 10 s.
                        if (state == 11) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 11) {
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x42) {
                state = 12;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x42, data, firstUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x57) {
                state = 41;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x57, data, thirdUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x58) {
                state = 42;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x58, data, thirdUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x51) {
                state = 14;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x51, data, secondUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x52) {
                state = 24;
                byte[] data = frame.getUserData();
                if (data != null) {
                    parseUserRecords((byte) 0x52, data, secondUserList);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());
                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x61) {
                state = 15;
                byte[] data = frame.getUserData();
                if (data != null) {
                    // 解析开锁日志
                    parseLogRecords(data);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());

                // 需要一个超时定时器
                // 延时10s，若未收到，则提醒通信超时重试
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
            if (frame.getOperationCode() == 0x53 && frame.getOperationParam() == 0x62) {
                // The last record step posts no timer, and the information screen opens right
                // away.
                state = 16;
                byte[] data = frame.getUserData();
                if (data != null) {
                    // 解析开锁日志
                    parseLogRecords(data);
                }
                sendFeedback(frame.getOperationId(), frame.getOperationCode());

                // 进入操作界面
                Intent informationIntent = new Intent(this, InformationActivity.class);

                //设置两个开关的状态
                LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + openState[0]);


                // openState[0] acts as two bits: bit 0 turns remote open on and bit 1 turns voice
                // on, so 3 enables both. Values above 3 leave both flags and the stored
                // preferences unchanged.
                if (0 == openState[0]) {
                    this.voiceEnabled = false;
                    this.remoteOpenEnabled = false;

                    SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "两个全关");
                } else if (1 == openState[0]) {
                    this.voiceEnabled = false;
                    this.remoteOpenEnabled = true;

                    SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了密码");

                } else if (2 == openState[0]) {
                    this.voiceEnabled = true;
                    this.remoteOpenEnabled = false;

                    SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了声音");
                } else if (3 == openState[0]) {
                    this.voiceEnabled = true;
                    this.remoteOpenEnabled = true;

                    SpUtils.putBoolean2(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了两个");
                }


                // The extras carry data parsed from the state-1 status frame. The screen's result
                // returns with request code 2.
                informationIntent.putExtra("EXTRA_VERSION", version);
                informationIntent.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                informationIntent.putExtra("EXTRA_SERIAL", serial);
                informationIntent.putExtra("EXTRA_LOCKTYPE", lockType);
                startActivityForResult(informationIntent, 2);
            }
        } else if (state == 18) {
            if (frame.getOperationCode() == 0x53) {
                // In state 18, 0x11 means success and 0x10 means failure. Either one moves the
                // state on, so a repeated frame is not handled twice.
                if (frame.getOperationParam() == 0x11) {
                    // 修改密码成功
                    state = 20;
                    showToast("钥匙信息修改成功！");
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // Either management screen may be open. Each static instance is checked for
                    // null, and every one present is finished.
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.pushToInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.pushToInformation();
                        ManageCardForGJActivity.instance.finish();
                    }

                } else if (frame.getOperationParam() == 0x10) {
                    // 修改密码失败
                    state = 19;
                    showToast("钥匙信息修改失败！");
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        } else if (state == 21) {
            if (frame.getOperationCode() == 0x53) {
                if (frame.getOperationParam() == 0x11) {
                    // 清空密码成功
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    // 本地数据库中删除密码
                    if (deleteLocalLock) {
                        LockDal dal = new LockDal(this);
                        if (dal.exists(bleService.getDeviceAddress())) {

                            if (dal.delete(bleService.getDeviceAddress())) {
                                if (FileManager.dbFileOperation(this, "backup") < 0) {
                                }
                            }
                        }
                    }
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.notifyInformation();
                        ManageCardActivity.instance.finish();
                    }

                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.notifyInformation();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frame.getOperationParam() == 0x10) {
                    state = 22;
                    sendFeedback(frame.getOperationId(), frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        }
    }
}
