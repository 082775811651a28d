package cn.edu.galtanex.peric_lock.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import cn.edu.galtanex.peric_lock.util.ByteUtils;
import cn.edu.galtanex.peric_lock.util.DeviceInfoUtil;
import cn.edu.galtanex.peric_lock.util.LogUtil;
import cn.edu.galtanex.peric_lock.models.BluetoothFrameData;
import cn.edu.galtanex.peric_lock.models.UserInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Drives the lock search and registration flow over BLE. Incoming frames are routed by lockType,
 * and for the H200 type they are interpreted by the protocol step held in state.
 */
public class SearchingActivity extends BaseActivity {
    public static SearchingActivity instance = null;
    /**
     * The default "wu" matches no branch in dispatchFrame, so every frame is dropped until
     * lockType is set to one of the handled model strings.
     */
    public static String lockType = "wu";
    private AnimationDrawable searchAnimation;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeService bleService;
    private boolean scanning;
    private Handler handler = new Handler();

    private boolean deleteLocalLock = false;

    /**
     * Current protocol step. 0 is both the initial value and the wait for phone key pack one after
     * card pack four. Delayed callbacks compare against this value to decide whether a reply
     * arrived in time.
     */
    private int state = 0;

    private byte[] registerInfo;

    private String serialText = "";

    private byte[] registerInfoHead;
    private byte[] version;
    private byte[] modelNumber;
    private byte[] serial;
    private byte[] startDate;

    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;

    /**
     * Closes this screen on broadcast. Resources are released before finish() so the BLE service
     * and handler are not left running.
     */
    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            releaseResources();
            finish();
        }

    }

    /**
     * Routes a received frame to the handler for the current lockType. Frames for an unrecognised
     * type are ignored without any reply.
     */
    private void dispatchFrame(BluetoothFrameData frame) {
        // Feedback frames are only logged and never reach the state machine, so they cannot
        // advance state.
        if (frame.isFeedBack()) {
            LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  接收到的是反馈信息");
            return;
        }
        if ("H200".equals(lockType)) {
            handleH200Frame(frame);
        } else if ("H200s".equals(lockType)) {
            displayNewFrame(frame);
        } else if ("H300".equals(lockType)) {
            displayNewFrame2(frame);

        } else if ("H400".equals(lockType)) {
            displayNewFrame3(frame);

        } else if ("H200Z".equals(lockType)) {
            displayNewFrame4(frame);

        } else if ("H300Z".equals(lockType)) {
            handleFrame(frame);
        }
    }

    /**
     * State machine for H200 locks. Each branch accepts only the frame shape expected at that
     * step. Any other frame is ignored and state stays unchanged. Every accepted frame is
     * acknowledged with sendInitCommand, echoing its operation id and code.
     */
    private void handleH200Frame(final BluetoothFrameData frame) {
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  lockType：" + lockType);
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  当前手机状态情况=" + state);
        // State 1 expects the answer to the lock status query. A 66-byte frame with param 1 means
        // registration mode, and param 2 means management mode.
        if (state == 1) {
            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  通讯状态commState：刚发送完门锁状态查询");
            if (frame.getOperationCode() == 83) {
                LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  获得的数据是：" + frame.toString());
                if (frame.getFrameLength() == 66
                        && frame.getOperationParam() == 1) {
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  门锁当前状态为注册状态");

                    // Short-lived: overwritten with 4 once the request below is sent. It stays 2
                    // only if the key check fails.
                    state = 2;
                    byte[] data = frame.getUserData();
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "数据区信息：data=" + Arrays.toString(data));
                    // User data layout: version 0..1, model 2..7, serial 8..19, start date 24..29,
                    // record info 30..55. Bytes 20..23 are not read, and the data must hold at
                    // least 56 bytes.
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "版本号：version=" + Arrays.toString(version));

                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "型号：modelNumber=" + Arrays.toString(modelNumber));

                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "序列号：serial=" + Arrays.toString(serial));

                    startDate = new byte[6];
                    System.arraycopy(data, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "启用时间：startDate=" + Arrays.toString(startDate));

                    registerInfo = new byte[26];
                    System.arraycopy(data, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "26字节备案信息：registerInfo="
                            + Arrays.toString(registerInfo));

                    // Same offset as registerInfo, so registerInfoHead is always the first 8 of
                    // those 26 bytes.
                    registerInfoHead = new byte[8];
                    System.arraycopy(data, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  "
                            + "前8字节备案信息：registerInfo8="
                            + Arrays.toString(registerInfoHead));

                    // 34-byte request. The literal values at 8..31 are never sent because the key
                    // copies below overwrite them. Byte 32 is a checksum placeholder and byte 33
                    // is the 0x0D terminator. A new sequence number is taken each time this array
                    // is built.
                    final byte[] codeSender = new byte[] { 0x3A, 0x51, 0x00,
                            0x22, 0x20, BluetoothLeService.nextSequenceNumber(),
                            0x53, 0x20, (byte) 0x95, (byte) 0x7E, (byte) 0x96,
                            0x63, 0x16, (byte) 0x87, 0x70, 0x7E, 0x39,
                            (byte) 0x90, (byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92,
                            (byte) 0x9F, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x0D };
                    byte[] pubKeyHandler = MainActivity.getSessionKey();
                    // The key must be exactly 8 bytes so three copies fill the 24 bytes 8..31.
                    // Otherwise the screen closes before anything is sent.
                    if (pubKeyHandler == null || pubKeyHandler.length != 8) {
                        finishWithMessage("无法注册门锁，8A读取失败");
                        return;
                    }

                    // the 8-byte key fills bytes 8..31 three times
                    System.arraycopy(pubKeyHandler, 0, codeSender, 8, 8);
                    System.arraycopy(pubKeyHandler, 0, codeSender, 16, 8);
                    System.arraycopy(pubKeyHandler, 0, codeSender, 24, 8);

                    // XOR checksum over bytes 4..31
                    int sz = 0xFF;
                    // Must run after the key copies, since the checksum covers them. Sign
                    // extension of negative bytes only sets bits above the low 8, which the cast
                    // drops. For example, if bytes 4..31 were all 0x00, byte 32 would be 0xFF.
                    for (int i = 4; i < 32; i++) {
                        sz = sz ^ codeSender[i];
                    }
                    codeSender[32] = (byte) sz;
                    final byte[][] frames = BluetoothFrameData
                            .splitData(codeSender);

                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  发送8A请求="
                            + Arrays.toString(codeSender));
                    sendFrames(frames);

                    // Moves to state 4 only after sending, so replies are handled by the state 4
                    // branch.
                    state = 4;

                    // The same split frames are resent once after 2 s. After another 2 s (4 s in
                    // all) the screen closes. The callbacks are never removed; any state change
                    // turns them into no-ops.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 4) {
                                LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");

                                sendFrames(frames);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (state == 4) {
                                            LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                            finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 2000L);
                            }

                        }
                    }, 2000L);
                } else if (frame.getFrameLength() == 66
                        && frame.getOperationParam() == 2) {
                    // Management mode: reads the lock identity, then sends the current time, but
                    // only to a lock already stored locally.
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  进入管理状态");
                    state = 3;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] data = frame.getUserData();
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);

                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);

                    serial = new byte[12];
                    System.arraycopy(data, 8, serial, 0, 12);
                    try {
                        // If decoding fails, serialText keeps its previous value ("" on first
                        // use).
                        serialText = new String(serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity", "initDatas:  serial:  "
                                + serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity", "initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }

                    // 17-byte time frame. Bytes 8..14 are filled below, byte 15 holds the checksum
                    // and byte 16 the 0x0D terminator.
                    byte[] codeSender = new byte[] { 0x3A, 0x51, 0x00, 0x11,
                            0x20, BluetoothLeService.nextSequenceNumber(),
                            0x53, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00 };
                    Calendar calendar = Calendar.getInstance();

                    // current time in BCD, followed by the day of the week
                    codeSender[8] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.YEAR) % 100);
                    // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3.
                    codeSender[9] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.MONTH) + 1);
                    codeSender[10] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.DAY_OF_MONTH));

                    codeSender[11] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.HOUR_OF_DAY));
                    codeSender[12] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.MINUTE));
                    codeSender[13] = ByteUtils.toBcdByte(calendar
                            .get(Calendar.SECOND));
                    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this sends 0 for Sunday
                    // through 6 for Saturday.
                    codeSender[14] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);

                    int sz = 0xFF;
                    // Same 0xFF-seeded XOR as the request above, here over bytes 4..14.
                    for (int i = 4; i < 15; i++) {
                        sz = sz ^ codeSender[i];
                    }
                    codeSender[15] = (byte) sz;
                    codeSender[16] = 0x0D;

                    // The lookup is by BLE device address. Locks missing from the local database
                    // are refused here and the time is never sent.
                    if (new LockDal(this).exists(bleService
                            .getDeviceAddress())) {
                        sendCommand(codeSender);
                        state = 10;

                        // One resend after 2 s, then failure 5 s later (7 s in all) if the card
                        // pack has not moved state past 10.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (state == 10) {
                                    sendCommand(codeSender);

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (state == 10) {
                                                finishWithMessage("通信超时，请重试");
                                            }
                                        }
                                    }, 5000L);
                                }
                            }
                        }, 2000L);
                    } else {
                        finishWithMessage("请先注册");
                    }
                }
            }
        } else if (state == 4) {
            // State 4 waits for the reply to the key request. A 10-byte frame means the lock has
            // deleted this phone key. A 12-byte frame carries a verification code.
            LogUtil.logDebug("SearchingActivity", "状态是查询8A");

            if (frame.getFrameLength() == 10
                    && frame.getOperationCode() == 0x53) {
                if (frame.getOperationParam() == 0x21) {
                    LogUtil.logDebug("SearchingActivity", "收到8A已删除消息");

                    state = 5;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    LogUtil.logDebug("SearchingActivity", "收到8A已删除消息,查看手机数据库内是否有8A:  "
                            + new LockDal(this).exists(bleService
                            .getDeviceAddress()));
                    if (new LockDal(this).exists(bleService
                            .getDeviceAddress())) {
                        LogUtil.logDebug("SearchingActivity", "删除手机内对应的门锁被");

                        boolean delFlag = new LockDal(this)
                                .delete(bleService.getDeviceAddress());
                        // The database file is backed up only when the delete reported success.
                        if (delFlag) {
                            FileManager.dbFileOperation(
                                    SearchingActivity.this, "backup");
                        }
                    }

                    // The deleted screen opens whether or not a local record existed.
                    startActivity(new Intent(this,
                            PhoneKeyDeletedActivity.class));
                    releaseResources();
                    finish();

                }
            } else if (frame.getFrameLength() == 12
                    && frame.getOperationCode() == 0x53) {
                // Set for any 12-byte 0x53 frame before the param is checked. This also disarms
                // the 4 s retry callbacks, which test for state 4.
                state = 29;

                if (frame.getOperationParam() == 0x22) {

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] codeByte = frame.getUserData();
                    if (codeByte != null && codeByte.length != 0) {
                        LogUtil.logDebug("SearchingActivity", "收到门锁反馈的验证码");
                        String code = "";
                        // Only the low nibble of each of the first two bytes is used. For example,
                        // 0x37 and 0x5A give the code "7 a".
                        String e = Integer.toHexString(0x0F & codeByte[0]);
                        String e1 = Integer.toHexString(0x0F & codeByte[1]);
                        code = e + " " + e1;
                        if (!TextUtils.isEmpty(e1)) {
                            startSecurityCodeActivity(code);
                        } else {
                            finishWithMessage("验证码获取失败，请重试");
                        }
                    }

                }
            }
        } else if (state == 29) {
            if (frame.getFrameLength() == 12
                    && frame.getOperationCode() == 0x53) {
                if (frame.getOperationParam() == 0x23) {
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    // On a match, other screens are notified by broadcast first. Password setting
                    // then opens with request code 1, and state 6 stops further 0x23/0x24 handling
                    // here.
                    sendBroadcast(new Intent(
                            "cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));

                    startActivityForResult(new Intent(this,
                            SetPasswordActivity.class), 1);

                    state = 6;

                } else if (frame.getOperationParam() == 0x24) {
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    // On a break, the listeners receive an "info" extra and this screen closes.
                    Intent intent = new Intent(
                            "cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    intent.putExtra("info", "退出验证");
                    sendBroadcast(intent);

                    releaseResources();
                    finish();

                }
            }

        } else if (state == 8) {

            // Reply to key registration. Success is a 42-byte frame with param 0x31, and refusal
            // is a 10-byte frame with param 0x32.
            if (frame.getOperationCode() == 83) {
                if (frame.getFrameLength() == 42
                        && frame.getOperationParam() == 0x31) {
                    state = 9;
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    byte[] pubLeft = new byte[16];
                    byte[] priLeft = new byte[16];

                    byte[] data = frame.getUserData();
                    // User data must hold at least 32 bytes: two 16-byte halves stored with the
                    // lock record.
                    System.arraycopy(data, 0, pubLeft, 0, 16);
                    System.arraycopy(data, 16, priLeft, 0, 16);

                    String did = bleService.getDeviceAddress();

                    String simpleId = DeviceInfoUtil.getDeviceName();
                    // modelNumber, serial and version are set only by the 66-byte status frames
                    // above, so this step relies on that frame having been handled by this same
                    // instance. For example, the label comes out as nickName + "(" + simpleId +
                    // ")".
                    String nickName = ByteUtils.bytesToAscii(modelNumber)
                            + "门锁";
                    String smsString = nickName + "(" + simpleId + ")";

                    LockModel lock = new LockModel(did, pubLeft, priLeft,
                            smsString, serial, modelNumber, version);

                    // The database is backed up and the result screen shown only if the insert
                    // succeeded.
                    boolean insertLockOK = new LockDal(this).insertForNewBLE(lock);

                    if (insertLockOK) {
                        FileManager.dbFileOperation(
                                SearchingActivity.this, "backup");

                        Intent intent = new Intent(this,
                                RegisterResultActivity.class);
                        intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        intent.putExtra("EXTRA_RESULT", 1);
                        startActivity(intent);
                        releaseResources();
                        finish();

                    } else {
                        sendInitCommand(frame.getOperationId(),
                                frame.getOperationCode());

                        finishWithMessage("注册失败，请重试");

                    }

                } else if ((frame.getFrameLength() == 10)
                        && (frame.getOperationParam() == 0x32)) {
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }

        } else if (state == 10) {
            // Download sequence in management mode. Card packs 65..68 go into firstUserList, phone
            // packs 81..82 into secondUserList, then log packs 97..98. The state steps
            // 10→11→12→13→0→14→24→15→16.
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 65) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包一");

                    // State advances before parsing, so the timeout armed below tests for the next
                    // pack's state.
                    state = 11;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 65,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    // Each pack allows 10 s for the next one before the screen closes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 11) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);

                }
            }
        } else if (state == 11) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 66) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包二");

                    state = 12;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 66,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 12) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);

                }
            }
        } else if (state == 12) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 67) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包三");

                    state = 13;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 67,
                                data, firstUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 13) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 13) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 68) {
                    LogUtil.logDebug("SearchingActivity", "卡钥匙包四");

                    // Returns to 0, which is the wait for phone key pack one, so the timeout below
                    // checks for 0.
                    state = 0;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 68,
                                data, firstUserList);

                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 0) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 0) {
            // Because 0 is also the initial value, a matching phone pack frame is accepted here
            // even with no prior query.
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 81) {
                    LogUtil.logDebug("SearchingActivity", "手机钥匙包一");
                    state = 14;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 81, data,
                                secondUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 14) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }

            }

        } else if (state == 14) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 82) {
                    LogUtil.logDebug("SearchingActivity", "手机钥匙包二");
                    state = 24;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseUserRecords((byte) 82, data,
                                secondUserList);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 24) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 24) {
            if (frame.getOperationCode() == 83) {
                // Log packs are parsed without a target list, unlike the key packs.
                if (frame.getOperationParam() == 97) {
                    LogUtil.logDebug("SearchingActivity", "日志包一");

                    state = 15;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseLogRecords(data);
                    }

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state == 15) {
                                finishWithMessage("通信超时，请重试");
                            }
                        }
                    }, 10000L);
                }
            }
        } else if (state == 15) {
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 98) {
                    LogUtil.logDebug("SearchingActivity", "日志包二");
                    state = 16;

                    byte[] data = frame.getUserData();
                    if (data != null) {
                        parseLogRecords(data);
                    }
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());

                    // The last pack arms no timeout. Lock identity and type go to the information
                    // screen, whose result comes back under request code 2.
                    Intent intent = new Intent(this, InformationActivity.class);
                    intent.putExtra("EXTRA_VERSION", version);
                    intent.putExtra("EXTRA_MODEL_NUMBER",
                            modelNumber);
                    intent.putExtra("EXTRA_SERIAL", serial);
                    intent.putExtra("EXTRA_LOCKTYPE",
                            lockType);

                    startActivityForResult(intent, 2);
                }
            }
        } else if (state == 18) {
            // Result of a key change: 17 means success (state 20), 16 means failure (state 19).
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 17) {
                    state = 20;
                    showToast("钥匙信息修改成功！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    // Either management screen may be the open one. Each is reached through its
                    // static instance and is skipped when null.
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.pushToInformation();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.pushToInformation();
                        ManageCardForGJActivity.instance.finish();
                    }

                } else if (frame.getOperationParam() == 16) {
                    state = 19;
                    showToast("钥匙信息修改失败！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        } else if (state == 21) {
            // Result of a key delete: 17 means success (state 23), 16 means failure (state 22).
            if (frame.getOperationCode() == 83) {
                if (frame.getOperationParam() == 17) {
                    state = 23;
                    showToast("删除钥匙成功！");
                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
                    // The local lock record is removed only when deleteLocalLock is set. The
                    // backup runs only after a successful delete.
                    if (deleteLocalLock) {
                        if (new LockDal(this).exists(bleService
                                .getDeviceAddress())) {
                            boolean delFlag = new LockDal(this)
                                    .delete(bleService.getDeviceAddress());
                            if (delFlag) {
                                FileManager.dbFileOperation(
                                        SearchingActivity.this, "backup");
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
                } else if (frame.getOperationParam() == 16) {
                    state = 22;

                    sendInitCommand(frame.getOperationId(),
                            frame.getOperationCode());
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
