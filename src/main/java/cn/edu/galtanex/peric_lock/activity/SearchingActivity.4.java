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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * 注册过程相关界面
 */
public class SearchingActivity extends BaseActivity {
    private boolean voiceEnabled,remoteOpenEnabled;
    public static SearchingActivity instance;
    public static String lockType = "wu";

    // 协议参数
    private byte[] version;
    private byte[] serial;
    private byte[] startDate;
    private byte[] modelNumber;
    private byte[] openState;

    // 用户记录列表
    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;

    private AnimationDrawable animationDrawable;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private BluetoothLeService bleService;

    // 通讯状态机
    private int state;

    // 定时器变量
    private Handler handler = new Handler();

    //钥匙登记参数
    private byte[] registerInfo;
    private byte registerState;
    private byte[] verifyCode; // 验证码存放数组
    private byte[] registerInfoHead;

    // 本地删除锁
    private boolean deleteLocalLock = false;

    /**
     * Orders log entries by the date string followed by the time string, compared as text. The
     * order is chronological only if both parts are fixed-width with the most significant field
     * first. The Comparator is raw, so any element that is not a LogInfoModel throws
     * ClassCastException.
     */
    static class LogTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            LogInfoModel a = (LogInfoModel) lhs;
            LogInfoModel b = (LogInfoModel) rhs;
            String timeA = a.getDate() + a.getTime();
            String timeB = b.getDate() + b.getTime();
            return timeA.compareTo(timeB);
        }
    }

    /**
     * Closes this screen when the broadcast arrives, releasing resources before finish().
     */
    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            releaseResources();
            finish();
        }
    }

    /**
     * 门锁状态变换流程
     */
    private void displayNewFrame2(BluetoothFrameData data) {

        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);

        // State 1 handles the reply to the status query. 0x01 in a 66-byte frame starts
        // registration, 0x02 starts the time sync and record download, and 0x03 in a 10-byte frame
        // ends with a prompt to register first. Other lengths or parameters are ignored without an
        // acknowledgement.
        if (state == 1) {
            LogUtil.logDebug("SearchingActivity","displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if (data.getOperationCode() == 0x53) //如果接收是门锁信息
            {
                LogUtil.logVerbose("SearchingActivity",
                        "displayNewFrame:  获得的数据是："+data.toString());
                // The copies below read user data up to index 55 (registerInfo at 30 plus 26
                // bytes), so a shorter payload would throw. 66 is those 56 bytes plus the 10 bytes
                // of header, checksum and end marker that every frame built here also carries.
                if (data.getFrameLength() == 66
                        && data.getOperationParam() == 0x01) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    LogUtil.logDebug("SearchingActivity","displayNewFrame:  门锁当前状态为注册状态");

                    // 应答后，进入下一轮
                    state = 2;

                    byte[] data1 = data.getUserData();
                    byte temp = data.getVersion();
                    LogUtil.logDebug("SearchingActivity",
                            "displayNewFrame: 协议版本号 protocolVersion = " + temp);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  数据区信息：data="+Arrays.toString(data1));

                    version = new byte[2];
                    System.arraycopy(data1, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  版本号：version="+Arrays.toString(version));

                    modelNumber = new byte[6];
                    System.arraycopy(data1, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  型号：modelNumber="+Arrays.toString(modelNumber));

                    serial = new byte[12];
                    System.arraycopy(data1, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  序列号：serial="+Arrays.toString(serial));

                    openState = new byte[1];
                    System.arraycopy(data1, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  开关状态：state="+HexUtils.bytesToHexPreview(openState));

                    startDate = new byte[6];
                    System.arraycopy(data1, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  启用时间：startDate="+Arrays.toString(startDate));

                    registerInfo= new byte[26];
                    System.arraycopy(data1, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  26字节备案信息：registerInfo="+Arrays.toString(registerInfo));

                    // The activation flag is the first byte of registerInfo. verifyCode (bytes 31
                    // to 36) and registerInfoHead (bytes 30 to 37) overlap the same block, so all
                    // three are slices of one 26-byte region.
                    registerState = data1[30];
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  1字节激活状态：registerState="+ registerState);

                    verifyCode=new byte[6];
                    System.arraycopy(data1, 31, verifyCode, 0, 6);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  6字节激活码：registerState="+ Arrays.toString(verifyCode));

                    registerInfoHead=new byte[8];
                    System.arraycopy(data1, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  前8字节备案信息：registerInfo8="+ Arrays.toString(registerInfoHead));

                    // temp is a signed byte, so versions 0x80 and above compare as negative and
                    // take the else branch. From 0x21 upward the activation flag is checked first;
                    // lower versions go straight to the session-key request.
                    if(temp >= 0x21){
                        if (registerState != 0x01) { // 未激活，进入激活流程

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame: 进入激活界面");

                            // Byte 3 holds the total frame length: 0x0A for this 10-byte frame,
                            // 0x22 for the 34-byte key request and 0x11 for the 17-byte time
                            // frame. Byte 5 takes a fresh sequence number.
                            final byte[] frame = {
                                    0x3A, 0x51, 0x00, 0x0A, 0x22, BluetoothLeService.nextSequenceNumber(),
                                    0x54, 0x01, 0x00, 0x0D
                            };

                            // Every frame built here uses this checksum. Start at 0xFF, XOR bytes
                            // 4 up to length-3, and store the result in the second-to-last byte.
                            // For this 10-byte frame it covers bytes 4 to 7 and writes byte 8,
                            // leaving the final 0x0D.
                            int bcc2 = 0xFF;
                            for (int i = 4; i < frame.length - 2; i++) {
                                bcc2 ^= frame[i];
                            }
                            frame[frame.length - 2] = (byte)bcc2;

                            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  waitInput :" + HexUtils.bytesToHexPreview(frame));
                            sendCommand(frame);
                            state = 213;

                            // The frame is final, so the retry resends identical bytes with the
                            // same sequence number and checksum. There is one resend after 2 s,
                            // then failure 2 s later, each only if the state is still 213. The
                            // callbacks are never removed; a reply that changes the state is what
                            // makes them do nothing.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 213) {
                                        sendCommand(frame);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == 213) {
                                                    LogUtil.logError("SearchingActivity", "run:  给门锁 发送等待激活 通信超时，请重试");
                                                    finishWithMessage("通信超时，请重试");
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                            }, 2000);
                        } else {
                            final byte[] command = {
                                    0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                                    BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                                    // 第8至31字节由会话密钥覆盖
                                    (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                                    (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                                    0x29, 0x29, 0x29,

                                    0,0,0,0,0,0
                                    ,0x0D
                            };
                            // The key must be exactly 8 bytes because three 8-byte copies fill
                            // bytes 8 to 31. Any other length, or no key, ends registration here.
                            byte[] sessionKey = MainActivity.getSessionKey();
                            if (sessionKey == null || sessionKey.length != 8) {
                                finishWithMessage("无法注册门锁，8A读取失败");
                                return;
                            }
                            // The 8-byte session key is copied three times to fill bytes 8 to 31,
                            // so none of the placeholder bytes in that range is ever sent. Byte 32
                            // stays 0 until the checksum is written, and byte 33 is the 0x0D end
                            // marker.
                            System.arraycopy(sessionKey,0,command,8,8);
                            System.arraycopy(sessionKey,0,command,16,8);
                            System.arraycopy(sessionKey,0,command,24,8);
                            int bcc3 = 0xFF;
                            for (int i = 4; i < command.length - 2; i++) {
                                bcc3 ^= command[i];
                            }
                            command[command.length - 2] = (byte) bcc3;

                            // The retry below resends these same parts, so the lock sees the
                            // original sequence number again.
                            final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                            LogUtil.logVerbose("SearchingActivity",
                                    "displayNewFrame:  发送8A请求");
                            sendFrames(splitCmds);

                            state = 4;
                            // Resend once after 2 s and give up 2 s later, each step only while
                            // the state is still 4.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (state == 4) {
                                        LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                        sendFrames(splitCmds);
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
                    }else{
                        final byte[] command = {
                                0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                                BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                                // 第8至31字节由会话密钥覆盖
                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                                (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                                0x29, 0x29, 0x29,

                                0,0,0,0,0,0
                                ,0x0D
                        };
                        byte[] sessionKey = MainActivity.getSessionKey();
                        if (sessionKey == null || sessionKey.length != 8) {
                            finishWithMessage("无法注册门锁，8A读取失败");
                            return;
                        }
                        System.arraycopy(sessionKey,0,command,8,8);
                        System.arraycopy(sessionKey,0,command,16,8);
                        System.arraycopy(sessionKey,0,command,24,8);
                        int bcc3 = 0xFF;
                        for (int i = 4; i < command.length - 2; i++) {
                            bcc3 ^= command[i];
                        }
                        command[command.length - 2] = (byte) bcc3;

                        final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                        sendFrames(splitCmds);

                        state = 4;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 4) {
                                    LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                    sendFrames(splitCmds);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 4) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }, 2000);
                    }



                } else if (data.getFrameLength() == 66
                        && data.getOperationParam() == 0x02) {
                    // State 3 lasts only until the time frame is sent, when it becomes 10.
                    state = 3;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    byte[] data1 = data.getUserData();
                    version = new byte[2];
                    System.arraycopy(data1, 0, version, 0, 2);
                    modelNumber = new byte[6];
                    System.arraycopy(data1, 2, modelNumber, 0, 6);
                    serial = new byte[12];
                    System.arraycopy(data1, 8, serial, 0, 12);
                    openState = new byte[1];
                    System.arraycopy(data1, 23, openState, 0, 1);//开关状态
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  开关状态：state="+HexUtils.bytesToHexPreview(openState));

                    Calendar c = Calendar.getInstance();
                    // Calendar.MONTH counts from 0, hence the +1. DAY_OF_WEEK runs from 1 (Sunday)
                    // to 7 (Saturday), so subtracting 1 sends Sunday as 0 and Saturday as 6. The
                    // year is taken modulo 100 to keep it within two decimal digits.
                    byte[] userData = new byte[]{

                            /* 年 */ByteUtils.toBcdByte(c.get(Calendar.YEAR)%100), /* 月 */ByteUtils
                            .toBcdByte(c.get(Calendar.MONTH) + 1), /* 日 */ByteUtils.toBcdByte(c.get(Calendar.DAY_OF_MONTH)), /*时*/ByteUtils.toBcdByte(c.get(Calendar.HOUR_OF_DAY))
                            , /*分*/ByteUtils.toBcdByte(c.get(Calendar.MINUTE)),/*秒*/ByteUtils.toBcdByte(c.get(Calendar.SECOND)),
                            // 星期
                            (byte) (c.get(Calendar.DAY_OF_WEEK) - 1)
                    };
                    // 8 header bytes, 7 time bytes, checksum and 0x0D make 17, which matches 0x11
                    // in byte 3.
                    byte[] command1 = new byte[17];
                    command1[0] = 0x3A;
                    command1[1] = 0x51;
                    command1[2] = 0x00;
                    command1[3] = 0x11;
                    command1[4] = 0x20;
                    command1[5] = BluetoothLeService.nextSequenceNumber();
                    command1[6] = 0x53;
                    command1[7] = 0x40;
                    System.arraycopy(userData, 0, command1, 8,userData.length);
                    int bcc4 = 0xFF;
                    for (int i = 4; i < command1.length - 2; i++) {
                        bcc4 ^= command1[i];
                    }
                    command1[command1.length - 2] = (byte) bcc4;
                    command1[command1.length - 1] = 0x0D;

                    final byte[] frame = command1;
                    sendCommand(frame);
                    // **进入状态等待下位机回复**
                    state = 10;
                    // The first resend comes after 2 s but the final wait is 5 s, so this exchange
                    // gets about 7 s before failing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 10) {
                                sendCommand(frame);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 10)
                                            finishWithMessage("通信超时，请重试");
                                    }
                                }, 5000);
                            }
                        }
                    }, 2000);
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x03) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    finishWithMessage("请先注册");
                }
            }
        } else if (state == 212 || state == 213) {
            // 0x11 means the activation code was accepted, 0x13 opens the activation screen and
            // 0x12 means activation failed. Any other 0x54 reply also closes this screen.
            if (data.getOperationCode() == 0x54) {
                if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x11) {

                    // 收到正确激活码
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    LogUtil.logDebug("SearchingActivity",
                            "displayNewFrame:  门锁当前状态为收到正确激活码");
                    state = 2;

                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  数据区信息：data="+Arrays.toString(data.getUserData()));
                    final byte[] command = {
                            0x3A,0x51,0x00,0x22,0x20,								// 帧头开始

                            BluetoothLeService.nextSequenceNumber(), 0x53,0x20,	//流水号

                            // 第8至31字节由会话密钥覆盖
                            (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39, (byte) 0x90,

                            (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92, (byte) 0x9F,

                            0x29, 0x29, 0x29,

                            0,0,0,0,0,0
                            ,0x0D
                    };
                    byte[] sessionKey = MainActivity.getSessionKey();
                    if (sessionKey == null || sessionKey.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }
                    System.arraycopy(sessionKey,0,command,8,8);
                    System.arraycopy(sessionKey,0,command,16,8);
                    System.arraycopy(sessionKey,0,command,24,8);
                    int bcc3 = 0xFF;
                    for (int i = 4; i < command.length - 2; i++) {
                        bcc3 ^= command[i];
                    }
                    command[command.length - 2] = (byte) bcc3;

                    final byte[][] splitCmds = BluetoothFrameData.splitData(command);

                    LogUtil.logVerbose("SearchingActivity",
                            "displayNewFrame:  发送8A请求");
                    // The key request is sent only when the 2 s toast is dismissed. That is why
                    // the first retry here is armed at 4 s instead of 2 s.
                    ToastBuilder.with(SearchingActivity.this)
                            .setType(4).setPosition(0).setBackgroundColor(0xff000000).setDuration(2000
                    ).setDismissListener(new ToastBuilder.ToastDismissListener() {
                        @Override
                        public void onDismiss(ToastBuilder toastBuilder) {
                            sendFrames(splitCmds);
                        }
                    }).show();

                    // The state becomes 4 before the toast ends, so the reply is accepted as soon
                    // as the request goes out.
                    state = 4;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                                sendFrames(splitCmds);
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


                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x13) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    // State 214 waits for the ActivateActivity result with request code 5. The
                    // serial, verifyCode and startDate passed on were parsed from the status frame
                    // in state 1.
                    state = 214;
                    // 启动激活界面
                    Intent intent = new Intent(SearchingActivity.this, ActivateActivity.class);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
                    intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
                    startActivityForResult(intent, 5);
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x12) {
                    finishWithMessage("门锁激活失败，请退出后重试");
                } else {
                    //收到其他状态码
                    finishWithMessage("激活失败，请重试");
                }
            }
        } else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "当前状态是：" + "STEP3_CHECKING_8A");
            if (data.getFrameLength() == 10
                    && data.getOperationCode() == 0x53) {
                if (data.getOperationParam() == 0x21) {
                    state = 5;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    LockDal lockDal=new LockDal(this);
                    // The lock reports this phone's key as deleted, so the matching local record,
                    // keyed by the BLE device address, is removed and the database file backed up.
                    // A failed backup is ignored.
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                    if (lockDal.delete(bleService.getDeviceAddress())) {
                        if (FileManager.dbFileOperation(this,"backup")<0) {
                            // 备份失败时不作处理
                        }
                    }}
                    // 通知上位机，钥匙已删除
                    Intent intent = new Intent(this, PhoneKeyDeletedActivity.class);
                    startActivity(intent);
                    releaseResources();
                    finish();
                }
            } else if (data.getFrameLength() == 12
                    && data.getOperationCode() == 0x53) {
                // Any 12-byte 0x53 frame moves the state to 29, whatever its parameter. Only 0x22
                // is acknowledged and shows the code.
                state = 29;
                LogUtil.logError("SearchingActivity", "收到验证码");
                if (data.getOperationParam() == 0x22) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    // This local shadows the verifyCode field. Two bytes are read and each is cut
                    // to its low hex digit: 0x35 and 0x0A display as "5 a", in lowercase from
                    // Integer.toHexString.
                    byte[] verifyCode = data.getUserData();
                    if (verifyCode != null && verifyCode.length != 0) {
                        String str = Integer.toHexString(verifyCode[0] & 0xF)
                                + " " + Integer.toHexString(verifyCode[1] & 0xF);
                        startSecurityCodeActivity(str);
                    }
                }
            }
        } else if (state == 29) {
            if (data.getFrameLength() == 12
                    && data.getOperationCode() == 0x53) {
                if (data.getOperationParam() == 0x23) {
                    //用户确认了验证码了
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    Intent i1 = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS");
                    sendBroadcast(i1);

                    Intent intent = new Intent(this, SetPasswordActivity.class);

                    // State 6 waits for the SetPasswordActivity result, which comes back with
                    // request code 1.
                    startActivityForResult(intent, 1);
                    state = 6;

                } else if (data.getOperationParam() == 0x24) {
                    //用户取消了验证码
                    sendInitCommand(data.getOperationId(), data.getOperationCode());

                    Intent i = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    i.putExtra("info", "退出验证");
                    sendBroadcast(i);
                    releaseResources();
                    finish();
                }
            }
        } else if (state == 8) {
            // State 8 waits for the reply to key registration: 0x31 in a 43-byte frame returns the
            // key data, and 0x32 in a 10-byte frame means the lock refused.
            if (data.getOperationCode() == 0x53) {
                if (data.getFrameLength() == 43
                        && data.getOperationParam() == 0x31) {
                    state = 9;
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    byte[] desKey = new byte[16];
                    byte[] phoneNum = new byte[16];
                    byte[] flag = new byte[1];

                    // This frame's user data holds 33 bytes: a 16-byte key, a 16-byte phone number
                    // field and 1 flag byte, which fits 43 = 10 + 33.
                    byte[] data1 = data.getUserData();
                    System.arraycopy(data1, 0, desKey, 0, 16);
                    System.arraycopy(data1, 16, phoneNum, 0, 16);
                    System.arraycopy(data1, 32, flag, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   " + HexUtils.bytesToHexPreview(flag));

                    String partnerId = bleService.getDeviceAddress();
                    Calendar.getInstance();
                    String keyName = DeviceInfoUtil.getDeviceName();
                    // The stored name is the model bytes read as ASCII, then "门锁", then the device
                    // name in parentheses. For example, model bytes spelling ABC123 on a device
                    // named X give "ABC123门锁(X)".
                    String keyName1 = ByteUtils.bytesToAscii(modelNumber);
                    keyName1 += "门锁";
                    keyName1 += "(" + keyName + ")";
                    // The record is keyed by the BLE device address, the same key used when a
                    // deleted key is cleaned up.
                    if (new LockDal(this).insertForH300(new LockModel(partnerId, desKey, phoneNum,
                            keyName1, flag, serial, modelNumber, version))) {
                        LogUtil.logDebug("SearchingActivity", "存储成功了");
                        if (FileManager.dbFileOperation(this,"backup")<0) {
                            // 备份失败时不作处理
                        }

                        Intent intent = new Intent(this, RegisterResultActivity.class);
                        intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        intent.putExtra("EXTRA_RESULT", 1);
                        startActivity(intent);
                        releaseResources();
                        finish();


                    } else {
                        LogUtil.logError("SearchingActivity", "存储失败");

                        sendInitCommand(data.getOperationId(), data.getOperationCode());
                        finishWithMessage("注册失败，请重试");
                    }
                } else if (data.getFrameLength() == 10
                        && data.getOperationParam() == 0x32) {
                    sendInitCommand(data.getOperationId(), data.getOperationCode());
                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }
        } else if (state == 10) {
            //已激活设备详情
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x41) {
                // The device records arrive in a fixed order: 0x41 to 0x44 go into firstUserList,
                // 0x51 and 0x52 into secondUserList, and 0x61 and 0x62 are parsed as log records.
                // Each step acknowledges the frame and arms a 10 s timeout that fires only if the
                // next block has not advanced the state.
                state = 11;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x41,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());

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
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x42) {
                state = 12;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x42,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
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

            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x43) {
                state = 13;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x43,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 13) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 13) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x44) {
                // Here state 0 means waiting for the 0x51 block.
                state = 0;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x44,data1,firstUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 0) {
                            finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000);
            }
        } else if (state == 0) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x51) {
                state = 14;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x51,data1,secondUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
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
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x52) {
                state = 24;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseUserRecords((byte) 0x52,data1,secondUserList);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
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
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x61) {
                state = 15;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseLogRecords(data1);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());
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
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x62) {
                // The last block arms no timeout; control passes to InformationActivity with
                // request code 2.
                state = 16;
                byte[] data1 = data.getUserData();
                if (data1 != null) {
                    parseLogRecords(data1);
                }
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                Intent i2 = new Intent(this, InformationActivity.class);

                LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + openState[0]);
                // openState[0] packs two flags: bit 0 is remote open and bit 1 is voice, so 0
                // means both off and 3 means both on. Any other value leaves the stored
                // preferences as they were. The byte was read from offset 23 of the status frame.
                if (0 == openState[0]) {
                    voiceEnabled = false;
                    remoteOpenEnabled = false;

                    SpUtils.putBoolean2(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity","两个全关");
                } else if (1 == openState[0]) {
                    voiceEnabled = false;
                    remoteOpenEnabled = true;

                    SpUtils.putBoolean2(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了密码");
                } else if (2 == openState[0]) {
                    voiceEnabled=true;
                    remoteOpenEnabled=false;

                    SpUtils.putBoolean2(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了声音");
                } else if (3 == openState[0]) {
                    voiceEnabled=true;
                    remoteOpenEnabled=true;

                    SpUtils.putBoolean2(getApplicationContext(),"voice_set", voiceEnabled);
                    SpUtils.putBoolean2(getApplicationContext(),"remoteOpen_set", remoteOpenEnabled);

                    LogUtil.logDebug("SearchingActivity", "打开了两个");
                }

                i2.putExtra("EXTRA_VERSION", version);
                i2.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                i2.putExtra("EXTRA_SERIAL", serial);
                i2.putExtra("EXTRA_LOCKTYPE", lockType);
                startActivityForResult(i2, 2);

            }
        } else if (state == 18) {
            // States 18 and 21 wait for the lock's answer to a key change or key deletion: 0x11
            // means success and 0x10 failure. In both cases the management screens are closed
            // through their static instances.
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x11) {
                state = 20;
                showToast("钥匙信息修改成功！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //成功之后，返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.pushToInformation();
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.pushToInformation();
                    ManageCardForGJActivity.instance.finish();
                }

            } else if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x10) {
                state=19;
                showToast("钥匙信息修改失败！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.finish();
                }
            }
        } else if (state == 21) {
            if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x11) {
                state = 23;
                showToast("删除钥匙成功！");
                sendInitCommand(data.getOperationId(), data.getOperationCode());
                // The local record is removed only when deleteLocalLock is set; otherwise it stays
                // in the database.
                if (deleteLocalLock) {
                    LockDal lockDal = new LockDal(this);
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                        if (lockDal.delete(bleService.getDeviceAddress())) {
                            if (FileManager.dbFileOperation(this, "backup") < 0) {
                            }
                        }
                    }
                }
                //成功之后，返回到记录列表界面
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.notifyInformation();
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.notifyInformation();
                    ManageCardForGJActivity.instance.finish();
                }

            } else if (data.getOperationCode() == 0x53
                    && data.getOperationParam() == 0x10) {
                state = 22;
                sendInitCommand(data.getOperationId(), data.getOperationCode());

                //返回到记录列表界面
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
