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

/**
 * @描述: 备案业务
 */
public class SearchingActivity extends BaseActivity {

    public static SearchingActivity instance; // 单例

    // 当前锁类型
    public static String lockType = "wu";
    private byte[] registerInfoHead;
    private List<UserInfoModel> firstUserList;
    private List<UserInfoModel> secondUserList;
    private List<UserInfoModel> thirdUserList;
    private boolean voiceEnabled;
    private boolean remoteOpenEnabled;
    private AnimationDrawable animation;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private BluetoothLeService bleService;
    // 当前状态
    private int state;
    private byte[] version;
    private byte[] modelNumber;
    private byte[] serial;
    private byte[] startDate;
    private byte[] openState;
    private byte[] registerInfo;
    private byte registerState;
    private byte[] verifyCode;
    private Handler handler = new Handler();
    /**
     * This stays "" until the parameter-2 path decodes the serial.
     */
    private String serialText = "";
    /**
     * This is read only when a delete succeeds in state 21, to decide whether the local lock
     * record goes too.
     */
    private boolean deleteLocalLock = false;

    /**
     * This orders logs by the string date + time, which is chronological only if both fields are
     * fixed-width with the largest unit first. For example, "240105" + "0930" sorts before
     * "240105" + "1015". A null field concatenates as "null", and a non-LogInfoModel argument
     * throws ClassCastException.
     */
    static class LogTimeComparator implements Comparator {

        @Override
        public int compare(Object arg0, Object arg1) {
            LogInfoModel s1 = (LogInfoModel) arg0;
            LogInfoModel s2 = (LogInfoModel) arg1;
            String dateS1 = s1.getDate();
            String timeS1 = s1.getTime();
            String dateS2 = s2.getDate();
            String timeS2 = s2.getTime();
            String A = dateS1 + timeS1;
            String B = dateS2 + timeS2;
            return A.compareTo(B);
        }

    }

    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // releaseResources always runs before finish() when the finish broadcast arrives.
            SearchingActivity.this.releaseResources();
            SearchingActivity.this.finish();
        }
    }

    /**
     * @描述：接收数据接口，按照当前状态进行分支处理，获得数据但不满足期望值时直接丢弃
     *
     * @param frameData
     */
    private void displayNewFrame(BluetoothFrameData frameData) {
        // In the registration path the state runs 1, then 213 if activation is needed, then 4, 29
        // and 6. In the information path it runs 1, 3, 10, 11, 12, 41, 42, 14, 24, 15 and 16. A
        // frame that does not match the current state is dropped.
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "H200Z");
        LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "lockType" + "：" + SearchingActivity.lockType);
        LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "当前手机状态情况=" + state);
        if (state == 1) {
            LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "通讯状态commState：刚发送完门锁状态查询");
            if (frameData.getOperationCode() == 83) {
                LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "获得的数据是："
                        + frameData.toString());
                // For this path the user data must reach index 55, because registerInfo copies
                // bytes 30 to 55. A shorter array makes arraycopy throw.
                if (frameData.getFrameLength() == 66 && frameData.getOperationParam() == 1) {
                    state = 2;
                    // 收到数据，发送回应指令
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "门锁当前状态为注册状态");
                    byte[] data = frameData.getUserData(); // 用户数据

                    byte protocolVersion = frameData.getVersion(); // 获取协议版本号
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame: 协议版本号" + " protocolVersion = " + (int) protocolVersion);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "数据区信息：" + "data="
                            + Arrays.toString(data));
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "版本号：" + "version="
                            + Arrays.toString(version));
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "型号："
                            + "modelNumber=" + Arrays.toString(modelNumber));

                    this.serial = new byte[12];
                    System.arraycopy(data, 8, this.serial, 0, 12);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "序列号：" + "serial="
                            + Arrays.toString(this.serial));

                    // Bytes 20 to 22 are never read. openState is byte 23 and startDate is bytes
                    // 24 to 29.
                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "开关状态：" + "state="
                    		+ HexUtils.bytesToHexPreview(openState));

                    startDate = new byte[6];
                    System.arraycopy(data, 24, startDate, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "启用时间：" + "startDate=" + Arrays.toString(startDate));
                    //注册信息
                    registerInfo = new byte[26];
                    System.arraycopy(data, 30, registerInfo, 0, 26);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "26字节备案信息："+ "registerInfo="+ Arrays.toString(registerInfo));
                    //激活状态
                    registerState = data[30];
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "1字节激活状态："+ "registerState="+ (int) registerState);
                    //激活码
                    verifyCode = new byte[6];
                    System.arraycopy(data, 31, verifyCode, 0, 6);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "6字节激活码："+ "registerState="+ Arrays.toString(verifyCode));

                    registerInfoHead = new byte[8];
                    System.arraycopy(data, 30, registerInfoHead, 0, 8);
                    LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "前8字节备案信息："+ "registerInfo8=" + Arrays.toString(registerInfoHead));
                    // This compares signed bytes. Versions 0x21 to 0x7F take this path, while 0x80
                    // and above read as negative and take the else branch.
                    if (protocolVersion >= 0x21) {
                    	// registerState is also the first byte of registerInfoHead. A value of
                    	// 0x01 skips activation and goes straight to the 8A request.
                    	if (registerState != 0x01) {
                    		LogUtil.logDebug("SearchingActivity", "displayNewFrame: 进入激活界面");
                    		final byte[] waitInput = new byte[]{
                            		0x3A, 0x51, 0x00, 0x0A, 0x22,
                                    BluetoothLeService.nextSequenceNumber(),
                                    0x54,
                                    0x01, // 参数
                                    0x00, 0x0D};
                    		 // This checksum covers bytes 4 to 7 and is stored at index 8; byte 3
                    		 // (0x0A) is the total length of 10. Worked example: 0xFF ^ 0x22 ^
                    		 // 0x54 ^ 0x01 = 0x88, then XOR the sequence number, so sequence 0x05
                    		 // gives 0x8D. Negative bytes sign-extend only above the low 8 bits,
                    		 // which the cast drops.
                    		 int key = 0xFF;
                             for (int i = 4; i < 8; i++) {
                                 key = key ^ waitInput[i];
                             }
                             waitInput[8] = (byte) key;
                             LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "waitInput :"+HexUtils.bytesToHexPreview(waitInput));
                             sendCommand(waitInput);
                             // The timers below check for state 213. Any reply in the 212/213
                             // branch that changes the state therefore stops both the resend and
                             // the timeout.
                             state = 213;
                             // The message is resent once after 2 s if the state is still 213, and
                             // the activity gives up 2 s later. These callbacks stay queued on the
                             // handler; only the state check disarms them.
                             handler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (SearchingActivity.this.state == 213) {
                                         SearchingActivity.this.sendCommand(waitInput);
                                         SearchingActivity.this.handler.postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 if (SearchingActivity.this.state == 213) {
                                                     LogUtil.logError("SearchingActivity",
                                                             "run:  " + "给门锁 发送等待激活 通信超时，请重试");
                                                     SearchingActivity.this.finishWithMessage("通信超时，请重试");
                                                 }
                                             }
                                         }, 2000L);
                                     }
                                 }
                             }, 2000L);
						}else{
							// This template is 34 bytes long, which matches the length byte 0x22
							// at index 3. Indices 8 to 31 are overwritten with the session key
							// just below, and index 32 becomes the checksum. So only the first
							// eight bytes and the final 0x0D go out exactly as written here.
							byte[] dataApply = new byte[]{0x3A, 0x51, 0x00, 0x22, 0x20,
		                                BluetoothLeService.nextSequenceNumber(),
		                                0x53,
		                                0x20, // 参数
		                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E,
		                                0x39, (byte) 0x90, (byte) 0xE5, 0x29,
		                                0x00, 0x14, (byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29,
		                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0D };
		                        byte[] sessinoKeyTemp = MainActivity.getSessionKey();
		               // The session key must be exactly 8 bytes because it fills three
		               // consecutive 8-byte slots. A null key or any other length ends the
		               // activity before anything is sent.
		               if (sessinoKeyTemp == null || sessinoKeyTemp.length != 8) {
		                   finishWithMessage("无法注册门锁，8A读取失败");
		                   return;
		               }
		               // 会话密钥填入三段
		               System.arraycopy(sessinoKeyTemp, 0, dataApply, 8, 8);
		               System.arraycopy(sessinoKeyTemp, 0, dataApply, 16, 8);
		               System.arraycopy(sessinoKeyTemp, 0, dataApply, 24, 8);
		               // The checksum is 0xFF XORed with bytes 4 to 31 and stored at index 32,
		               // just before the 0x0D terminator. The first four bytes (start byte, 0x51
		               // and the two length bytes) are not covered.
		               int key = 0xFF;
		               for (int i = 4; i < 32; i++) {
		                   key = key ^ dataApply[i];
		               }
		               dataApply[32] = (byte) key;
		               // Every retry resends this same sub array, so a resend reuses the sequence
		               // number already taken.
		               final byte[][] sub = BluetoothFrameData.splitData(dataApply);
		               LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "发送8A请求=" + Arrays.toString(dataApply));
		               sendFrames(sub);
		               // State 4 waits for the 8A reply. The first resend happens at 2 s and the
		               // timeout at 4 s in total.
		               state = 4;
		               handler.postDelayed(new Runnable() {
		                   @Override
		                   public void run() {
		                       // 重试两次
		                       if (SearchingActivity.this.state == 4) {
		                           LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
		                           SearchingActivity.this.sendFrames(sub);
		                           SearchingActivity.this.handler.postDelayed(new Runnable() {
		                               @Override
		                               public void run() {
		                                   if (SearchingActivity.this.state == 4) {
		                                       LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
		                                       SearchingActivity.this.finishWithMessage("通信超时，请重试");
		                                   }
		                               }
		                           }, 2000L);
		                       }
		                   }
		               }, 2000L);
						}
					}
                    else{
                    	// This uses the same 34-byte layout, session-key slots and checksum as the
                    	// request built above for protocol 0x21 and later.
                    	byte[] data8A = new byte[] {
                    			0x3A, 0x51, 0x00, 0x22, 0x20,
                                BluetoothLeService.nextSequenceNumber(),
                                0x53,
                                0x20, // 参数
                                (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E,
                                0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                0x00, 0x14, (byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0D };
                        byte[] sessinoKeyTemp = MainActivity.getSessionKey();
               if (sessinoKeyTemp == null || sessinoKeyTemp.length != 8) {
                   finishWithMessage("无法注册门锁，8A读取失败");
                   return;
               }
               // 会话密钥填入三段
               System.arraycopy(sessinoKeyTemp, 0, data8A, 8, 8);
               System.arraycopy(sessinoKeyTemp, 0, data8A, 16, 8);
               System.arraycopy(sessinoKeyTemp, 0, data8A, 24, 8);
               int key = 0xFF;
               for (int i = 4; i < 32; i++) {
                   key = key ^ data8A[i];
               }
               data8A[32] = (byte) key;
               final byte[][] sub = BluetoothFrameData.splitData(data8A);
               LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "发送8A请求=" + Arrays.toString(data8A));
               sendFrames(sub);
               state = 4;
               handler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       // 重试两次
                       if (SearchingActivity.this.state == 4) {
                           LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
                           SearchingActivity.this.sendFrames(sub);
                           SearchingActivity.this.handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   if (SearchingActivity.this.state == 4) {
                                       LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
                                       SearchingActivity.this.finishWithMessage("通信超时，请重试");
                                   }
                               }
                           }, 2000L);
                       }
                   }
               }, 2000L);
					}
                } else if (frameData.getFrameLength() == 66 && frameData.getOperationParam() == 2) {
                    // 设置状态
                    state = 3;
                    // 收到数据，发送回应指令
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    byte[] data = frameData.getUserData(); // 用户数据
                    version = new byte[2];
                    System.arraycopy(data, 0, version, 0, 2);
                    modelNumber = new byte[6];
                    System.arraycopy(data, 2, modelNumber, 0, 6);

                    this.serial = new byte[12];
                    System.arraycopy(data, 8, this.serial, 0, 12);

                    try {
                        // serialText stays "" if this fails. ASCII is a charset every Java
                        // platform supports.
                        serialText = new String(this.serial, "ASCII");
                        LogUtil.logDebug("SearchingActivity", "initDatas:  serial:  " + serialText);
                    } catch (UnsupportedEncodingException e) {
                        LogUtil.logError("SearchingActivity", "initDatas:  serial类型转换失败 ");
                        e.printStackTrace();
                    }

                    openState = new byte[1];
                    System.arraycopy(data, 23, openState, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "开关状态：" + "state="
                    		+ HexUtils.bytesToHexPreview(openState));
                    final byte[] phoneKey = new byte[17];
                    int i = 0;
                    phoneKey[i++] = 0x3A;
                    phoneKey[i++] = 0x51;
                    phoneKey[i++] = 0x00;
                    phoneKey[i++] = (byte) (17);
                    phoneKey[i++] = 0x20;
                    phoneKey[i++] = BluetoothLeService.nextSequenceNumber();
                    phoneKey[i++] = 0x53; // 门锁设置时间功能
                    phoneKey[i++] = 0x40; /* 参数 */
                    Calendar cLocal = Calendar.getInstance();
                    // The year is sent as two digits, so 2031 becomes 31 before toBcdByte. The
                    // month needs +1 because Calendar.MONTH is 0-based, with January as 0.
                    byte year = ByteUtils.toBcdByte(cLocal.get(Calendar.YEAR) % 100);
                    byte month = ByteUtils.toBcdByte(cLocal.get(Calendar.MONTH) + 1);
                    byte day = ByteUtils.toBcdByte(cLocal.get(Calendar.DAY_OF_MONTH));
                    byte hh = ByteUtils.toBcdByte(cLocal.get(Calendar.HOUR_OF_DAY));
                    byte min = ByteUtils.toBcdByte(cLocal.get(Calendar.MINUTE));
                    byte ss = ByteUtils.toBcdByte(cLocal.get(Calendar.SECOND));
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this sends 0 for Sunday
                    // through 6 for Saturday. It is a plain value and does not go through
                    // toBcdByte.
                    byte week = (byte) (cLocal.get(Calendar.DAY_OF_WEEK) - 1);
                    phoneKey[i++] = year;
                    phoneKey[i++] = month;
                    phoneKey[i++] = day;
                    phoneKey[i++] = hh;
                    phoneKey[i++] = min;
                    phoneKey[i++] = ss;
                    phoneKey[i++] = week;
                    // This checksum covers indices 4 to 14: 0x20, the sequence number, 0x53, 0x40
                    // and the seven time bytes. It is stored at 15 and 0x0D at 16, which fills the
                    // array exactly and matches the length 17 in byte 3.
                    int key = 0xFF;
                    for (int j = 4; j < 15; j++) {
                        key = key ^ phoneKey[j];
                    }
                    phoneKey[i++] = (byte) key;
                    phoneKey[i++] = 0x0D;
                    sendCommand(phoneKey);
                    // State 10 waits for the first record frame. The command is resent after 2 s,
                    // and the activity times out 5 s later, 7 s in total.
                    state = 10;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SearchingActivity.this.state == 10) {
                                SearchingActivity.this.sendCommand(phoneKey);
                                SearchingActivity.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (SearchingActivity.this.state == 10) {
                                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                                        }
                                    }
                                }, 5000L);
                            }
                        }
                    }, 2000L);
                }
                // 收到门锁发送的无备案信息并返回消息
                else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 3) {
                    // 收到数据，发送回应指令
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());

                    finishWithMessage("请先注册");
                }
            }
        } else if (state == 212 || state == 213) {
        	 // Inside this branch, a code-84 frame whose length and parameter match none of 17, 19
        	 // or 18 ends the activity. Frames with other codes are ignored.
        	 if (frameData.getOperationCode() == 84) {
        		 if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 17) {
        			// 成功激活
        			 sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
        			 LogUtil.logDebug("SearchingActivity", "displayNewFrame:  " + "门锁当前状态为收到正确激活码");
        			 state = 2;
        			 LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "数据区信息：" + "data="
                             + Arrays.toString(frameData.getUserData()));
        			 // This is the same 34-byte 8A layout and checksum as in the state-1 branch.
        			 byte[] data8A = new byte[] {
                     			0x3A, 0x51, 0x00, 0x22, 0x20,
                                 BluetoothLeService.nextSequenceNumber(),
                                 0x53,
                                 0x20, // 参数
                                 (byte) 0x95, 0x7E, (byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70, 0x7E,
                                 0x39, (byte) 0x90, (byte) 0xE5, 0x29,
                                 0x00, 0x14, (byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29,
                                 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0D };
                         byte[] sessinoKeyTemp = MainActivity.getSessionKey();
				   if (sessinoKeyTemp == null || sessinoKeyTemp.length != 8) {
				       finishWithMessage("无法注册门锁，8A读取失败");
				       return;
				   }
				   // 会话密钥填入三段
				   System.arraycopy(sessinoKeyTemp, 0, data8A, 8, 8);
				   System.arraycopy(sessinoKeyTemp, 0, data8A, 16, 8);
				   System.arraycopy(sessinoKeyTemp, 0, data8A, 24, 8);
				   int key = 0xFF;
				   for (int i = 4; i < 32; i++) {
				       key = key ^ data8A[i];
				   }
				   data8A[32] = (byte) key;
				   final byte[][] sub = BluetoothFrameData.splitData(data8A);
				   LogUtil.logVerbose("SearchingActivity", "displayNewFrame:  " + "发送8A请求=" + Arrays.toString(data8A));
				   // 提示消失后再发送8A请求
				   ToastBuilder.with(this).setType(4).setPosition(0).setBackgroundColor(-16777216).setDuration(2000)
				           .setDismissListener(new ToastBuilder.ToastDismissListener() {
				       @Override
				       public void onDismiss(ToastBuilder toast) {
				           LogUtil.logError("SearchingActivity", "onDisappear: 触发toast消失");
				           SearchingActivity.this.sendFrames(sub);
				       }
				   }).show();
				   state = 4;
				   handler.postDelayed(new Runnable() {
				       @Override
				       public void run() {
				           // 重试两次
				           if (SearchingActivity.this.state == 4) {
				               LogUtil.logVerbose("SearchingActivity", "未收到回应，重新发送8A请求！");
				               SearchingActivity.this.sendFrames(sub);
				               SearchingActivity.this.handler.postDelayed(new Runnable() {
				                   @Override
				                   public void run() {
				                       if (SearchingActivity.this.state == 4) {
				                           LogUtil.logDebug("SearchingActivity", "发送8A请求失败");
				                           SearchingActivity.this.finishWithMessage("通信超时，请重试");
				                       }
				                   }
				               }, 2000L);
				           }
				       }
				   }, 4000L);
        		 } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 19) {
        			 // State 214 leaves the 212/213 branch, so later code-84 frames and the
        			 // pending 2 s timers no longer act. The activation screen returns its result
        			 // with request code 5.
        			 sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
        			 state = 214;
        			 Intent intent = new Intent(this, ActivateActivity.class);
        			 intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", this.serial);
        			 intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
        			 intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);
        			 startActivityForResult(intent, 5);
        		 } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 18) {
        			 finishWithMessage("门锁激活失败，请退出后重试");
        		 } else {
	                 finishWithMessage("激活失败，请重试");
	             }
        	 }
         }

        // 检测8A操作的响应
        else if (state == 4) {
            LogUtil.logDebug("SearchingActivity", "当前状态是：STEP3_CHECKING_8A");
            // In state 4, a 10-byte frame with a parameter other than 33 is ignored.
            if (frameData.getFrameLength() == 10 && frameData.getOperationCode() == 83) {
                if (frameData.getOperationParam() == 33) {
                    state = 5;
                    sendFeedback(frameData.getOperationId(),
                            frameData.getOperationCode());
                    LockDal lockDal = new LockDal(this);
                    // The local record for this address is removed only if it exists, and the
                    // database is backed up only when that delete succeeds.
                    if (lockDal.exists(bleService.getDeviceAddress())) {
                        if (lockDal.delete(bleService.getDeviceAddress())) {
                            int result = FileManager.dbFileOperation(this,
                                    "backup");
                            if (result < 0) {
                            }
                        }
                    }
                    Intent intent = new Intent(SearchingActivity.this,
                            PhoneKeyDeletedActivity.class);
                    startActivity(intent);
                    releaseResources();
                    finish();
                }
            } else if (frameData.getFrameLength() == 12 && frameData.getOperationCode() == 83) {
                // State 29 is set for any 12-byte code-83 frame, before the parameter is checked.
                // This also stops the 8A retry timers.
                state = 29;
                if (frameData.getOperationParam() == 34) {
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    byte[] userData = frameData.getUserData(); // 用户数据
                    if (userData != null && userData.length != 0) {
                        // Only the low nibble of the first two user-data bytes is shown, in
                        // lowercase hex. For example, 0x37 and 0x5A give "7 a".
                        showComparisonCode(Integer.toHexString(userData[0] & 0xf) + " "
                                + Integer.toHexString(userData[1] & 0xf));
                    }
                }
            }
        } else if (state == 29) {
            if (frameData.getFrameLength() == 12 && frameData.getOperationCode() == 83) {
                if (frameData.getOperationParam() == 35) {
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    // Parameter 35 tells listeners that the comparison matched, and password setup
                    // returns with request code 1. Parameter 36 means the comparison was
                    // abandoned.
                    sendBroadcast(new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));
                    startActivityForResult(new Intent(this, SetPasswordActivity.class), 1);
                    state = 6;
                } else if (frameData.getOperationParam() == 36) {
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    Intent intent = new Intent("cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
                    intent.putExtra("info", "退出验证");
                    sendBroadcast(intent);
                    releaseResources();
                    finish();
                }
            }
        } else if (state == 8) {
            if (frameData.getOperationCode() == 83) {
                // The user data of this frame holds two 16-byte keys (bytes 0 to 15 and 16 to 31),
                // followed by a 1-byte slot index at byte 32.
                if (frameData.getFrameLength() == 43 && frameData.getOperationParam() == 49) {
                    state = 9;
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    byte[] keyFirst = new byte[16];
                    byte[] keySecond = new byte[16];
                    byte[] phoneIndex = new byte[1];
                    byte[] userData = frameData.getUserData();
                    System.arraycopy(userData, 0, keyFirst, 0, 16);
                    System.arraycopy(userData, 16, keySecond, 0, 16);
                    System.arraycopy(userData, 32, phoneIndex, 0, 1);
                    LogUtil.logDebug("SearchingActivity", "手机在门锁中存储的号码是：   "
                            + HexUtils.bytesToHexPreview(phoneIndex));
                    String deviceAddress = bleService.getDeviceAddress();
                    String deviceName = DeviceInfoUtil.getDeviceName();
                    // Every "Z" in the model text becomes "S+", so "AZ1" becomes "AS+1门锁". The
                    // phone's device name is then appended in parentheses.
                    String lockName = ByteUtils.bytesToAscii(modelNumber).replace("Z", "S+") + "门锁";
                    String fullName = lockName + "(" + deviceName + ")";
                    if (new LockDal(this).insertForH300(new LockModel(deviceAddress, keyFirst, keySecond, fullName,
                            phoneIndex, this.serial, modelNumber, version))) {
                        LogUtil.logDebug("SearchingActivity", "存储成功了");
                        if (FileManager.dbFileOperation(this, "backup") < 0) {
                        }
                        Intent intent = new Intent(this, RegisterResultActivity.class);
                        intent.putExtra("info", "手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
                        intent.putExtra("EXTRA_RESULT", 1);
                        startActivity(intent);
                        releaseResources();
                        finish();
                    } else {
                        LogUtil.logError("SearchingActivity", "存储失败");
                        sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                        finishWithMessage("注册失败，请重试");
                    }
                } else if (frameData.getFrameLength() == 10 && frameData.getOperationParam() == 50) {
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");
                }
            }
        } else if (state == 10) {
            // The record frames must arrive in a fixed order: 65 and 66 fill firstUserList, 87 and
            // 88 fill thirdUserList, 81 and 82 fill secondUserList, then 97 and 98 carry logs.
            // Each state accepts only its one expected parameter, so out-of-order frames are
            // ignored.
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 65) {
                state = 11;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 65, userData, firstUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                // Each step arms a 10 s timeout tied to the new state. The next expected frame
                // moves the state on and so disarms it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 11) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 11) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 66) {
                state = 12;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 66, userData, firstUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 12) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 12) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 87) {
                state = 41;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 87, userData, thirdUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 41) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 41) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 88) {
                state = 42;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 88, userData, thirdUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 42) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 42) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 81) {
                state = 14;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 81, userData, secondUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 14) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 14) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 82) {
                state = 24;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseUserRecords((byte) 82, userData, secondUserList);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 24) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 24) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 97) {
                state = 15;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseLogRecords(userData);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchingActivity.this.state == 15) {
                            SearchingActivity.this.finishWithMessage("通信超时，请重试");
                        }
                    }
                }, 10000L);
            }
        } else if (state == 15) {
            if (frameData.getOperationCode() == 83 && frameData.getOperationParam() == 98) {
                state = 16;
                byte[] userData = frameData.getUserData();
                if (userData != null) {
                    parseLogRecords(userData);
                }
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                Intent intent = new Intent(this, InformationActivity.class);
                LogUtil.logDebug("SearchingActivity", "------------voiceOrRemotOpenState：   " + (int) openState[0]);
                // In openState, bit 0 drives remote open and bit 1 drives voice: 0 means none, 1
                // remote only, 2 voice only, 3 both. Any other value leaves both fields and both
                // stored preferences unchanged.
                if (openState[0] == 0) {
                    voiceEnabled = false;
                    remoteOpenEnabled = false;
                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                    LogUtil.logDebug("SearchingActivity", "两个全关");
                } else if (1 == openState[0]) {
                    voiceEnabled = false;
                    remoteOpenEnabled = true;
                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                    LogUtil.logDebug("SearchingActivity", "打开了密码");
                } else if (2 == openState[0]) {
                    voiceEnabled = true;
                    remoteOpenEnabled = false;
                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                    LogUtil.logDebug("SearchingActivity", "打开了声音");
                } else if (3 == openState[0]) {
                    voiceEnabled = true;
                    remoteOpenEnabled = true;
                    SpUtils.putBoolean(getApplicationContext(), "voice_set", voiceEnabled);
                    SpUtils.putBoolean(getApplicationContext(), "remoteOpen_set", remoteOpenEnabled);
                    LogUtil.logDebug("SearchingActivity", "打开了两个");
                }
                intent.putExtra("EXTRA_VERSION", version);
                intent.putExtra("EXTRA_MODEL_NUMBER", modelNumber);
                intent.putExtra("EXTRA_SERIAL", this.serial);
                intent.putExtra("EXTRA_LOCKTYPE", SearchingActivity.lockType);
                startActivityForResult(intent, 2);
            }
        } else if (state == 18) {
            if (frameData.getOperationCode() == 83) {
                // Parameter 17 means success and 16 means failure. Only success calls
                // onKeyModified before the card-management screens close.
                if (frameData.getOperationParam() == 17) {
                    state = 20;
                    showToast("钥匙信息修改成功！");
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.onKeyModified();
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.onKeyModified();
                        ManageCardForGJActivity.instance.finish();
                    }
                } else if (frameData.getOperationParam() == 16) {
                    state = 19;
                    showToast("钥匙信息修改失败！");
                    sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                    if (ManageCardActivity.instance != null) {
                        ManageCardActivity.instance.finish();
                    }
                    if (ManageCardForGJActivity.instance != null) {
                        ManageCardForGJActivity.instance.finish();
                    }
                }
            }
        } else if (state == 21 && frameData.getOperationCode() == 83) {
            // Parameter 17 means success and 16 means failure. Both close any open card-management
            // screen, but only success calls onKeyDeleted first.
            if (frameData.getOperationParam() == 17) {
                state = 23;
                showToast("删除钥匙成功！");
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
                // This chain short-circuits: the lock is looked up only if deleteLocalLock is set,
                // deleted only if found, and backed up only after a successful delete.
                if (deleteLocalLock && new LockDal(this).exists(bleService.getDeviceAddress())
                        && new LockDal(this).delete(bleService.getDeviceAddress())
                        && FileManager.dbFileOperation(this, "backup") < 0) {
                }
                if (ManageCardActivity.instance != null) {
                    ManageCardActivity.instance.onKeyDeleted();
                    ManageCardActivity.instance.finish();
                }
                if (ManageCardForGJActivity.instance != null) {
                    ManageCardForGJActivity.instance.onKeyDeleted();
                    ManageCardForGJActivity.instance.finish();
                }
            } else if (frameData.getOperationParam() == 16) {
                state = 22;
                sendFeedback(frameData.getOperationId(), frameData.getOperationCode());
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
