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
 * Drives the lock registration and sync exchange as a state machine. Each incoming frame is
 * handled according to the current value of state, and frames that do not match that state are
 * ignored.
 */
public class SearchingActivity extends BaseActivity {
	/**
	 * This is static, so it is shared by every instance. Its value is forwarded unchanged to
	 * InformationActivity as EXTRA_LOCKTYPE.
	 */
	public static String lockType = "wu";
	public static SearchingActivity instance;

	private AnimationDrawable animation;// 扫描蓝牙动画
	/**
	 * The Handler binds to the thread that constructs the activity, which is the main thread. All
	 * retry and timeout callbacks therefore run there.
	 */
	private Handler handler = new Handler();

	private BluetoothAdapter bluetoothAdapter;
	private boolean scanning;

	// 与service沟通的服务
	private BluetoothLeService bleService;
	/**
	 * Timeout callbacks compare this value with the step they armed. Moving state on turns a
	 * pending callback into a no-op, because callbacks are never removed. It starts at 0, which is
	 * also the step that waits for parameter 0x51.
	 */
	private int state;// 手机与门锁通信状态
	private byte[] version;// 版本信息
	private byte[] modelNumber;// 型号
	private byte[] serial;// 序列号
	private byte[] startDate;// 设备启用时间
	private byte[] verifyCode;// 激活码
	// 备案信息
	private byte[] registerInfo;// 26字节备案信息
	private byte registerState;// 1字节激活状态（是否激活） 0x01激活;非0x01非激活
	private byte[] registerInfoHead;
	private byte[] openState;// 开关状态1字节

	private List<UserInfoModel> firstUserList;
	private List<UserInfoModel> secondUserList;

	// 按日期和时间比较日志
	static class LogTimeComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			LogInfoModel log1 = (LogInfoModel) obj1;
			LogInfoModel log2 = (LogInfoModel) obj2;
			String a = log1.getDate() + log1.getTime();
			String b = log2.getDate() + log2.getTime();
			return a.compareTo(b);
		}
	}

	private boolean voiceEnabled;
	private boolean remoteOpenEnabled;

	private boolean deleteLocalLock = false;

	/**
	 * Every accepted frame is acknowledged through sendInitCommand using its own operation id and
	 * code. Most branches send the acknowledgement before they act on the payload.
	 */
	private void displayNewFrame(final BluetoothFrameData result) {
		LogUtil.logVerbose("SearchingActivity",
				"displayNewFrame:  当前手机状态情况=" + state);
		if (state == 1) {// 手机主动发出注册流程
			LogUtil.logDebug(
					"SearchingActivity",
					"displayNewFrame:  通讯状态commState："
							+ "刚发送完门锁状态查询");

			if (result.getOperationCode() == 83) {
				LogUtil.logVerbose("SearchingActivity",
						"displayNewFrame:  获得的数据是：" + result.toString());
				// The copies below read data up to index 55, so the user data of a 66-byte frame
				// must hold at least 56 bytes.
				if (result.getFrameLength() == 66
						&& result.getOperationParam() == 1) {// 门锁的当前状态是不是注册状态
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  门锁当前状态为注册状态");
					state = 2;
					byte[] data = result.getUserData();
					byte protocolVersion = result.getVersion();
					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame: 协议版本号 protocolVersion = " + protocolVersion);
					LogUtil.logVerbose(
							"SearchingActivity",
							"displayNewFrame:  数据区信息：data="
									+ Arrays.toString(data));

					// 第一、二字节：版本号
					version = new byte[2];
					System.arraycopy(data, 0, version, 0, 2);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  版本号：version="
									+ Arrays.toString(version));

					// 第三—八字节：型号
					modelNumber = new byte[6];
					System.arraycopy(data, 2, modelNumber, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  型号：modelNumber="
									+ Arrays.toString(modelNumber));

					// 第九——二十字节：序列号
					serial = new byte[12];
					System.arraycopy(data, 8, serial, 0, 12);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  序列号：serial="
									+ Arrays.toString(serial));

					// 二十四字节：开关状态
					openState = new byte[1];
					System.arraycopy(data, 23, openState, 0, 1);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  开关状态：state="
									+ HexUtils.bytesToHexPreview(openState));

					// 二十五——三十字节启用时间
					startDate = new byte[6];
					System.arraycopy(data, 24, startDate, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  启用时间：startDate="
									+ Arrays.toString(startDate));

					// 26字节备案信息
					registerInfo = new byte[26];
					System.arraycopy(data, 30, registerInfo, 0, 26);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  26字节备案信息：registerInfo="
									+ Arrays.toString(registerInfo));

					// 1字节激活状态
					registerState = data[30];
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  1字节激活状态：registerState="
									+ registerState);

					// 6字节激活码
					verifyCode = new byte[6];
					System.arraycopy(data, 31, verifyCode, 0, 6);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  6字节激活码：registerState="
									+ Arrays.toString(verifyCode));

					// 前8字节备案信息
					registerInfoHead = new byte[8];
					System.arraycopy(data, 30, registerInfoHead, 0, 8);
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  前8字节备案信息：registerInfo8="
									+ Arrays.toString(registerInfoHead));
					// On newer protocols an inactive lock must first pass activation through state
					// 213. Older protocols skip the check and send 8A straight away.
					if (protocolVersion >= 0x21) {// protocolVersion>=33
						if (registerState == 0x01) {
							// 发送8A请求
							// 添加会话密钥
							final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0,
									0x22, 0x20, BluetoothLeService.nextSequenceNumber(), 0x53,
									0x20, (byte) 0x95, (byte) 0x7E,
									(byte) 0x96, 0x63, 0x16, (byte) 0x87, 0x70,
									(byte) 0x7E, 0x39, (byte) 0x90,
									(byte) 0xE5, 0x29, 0x00, 0x14,
									(byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29,
									0, 0, 0, 0, 0, 0, 13 };
							// 将会话密钥写入8A
							byte[] sessionKey = MainActivity.getSessionKey();
							// The key must be exactly 8 bytes. It fills three 8-byte slots at
							// offsets 8, 16 and 24, overwriting bytes 8–31 of the template.
							if (sessionKey == null || sessionKey.length != 8) {
								finishWithMessage("无法注册门锁，8A读取失败");
								return;
							}
							System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
							System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
							System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
							// 写入异或校验和
							int checkSum8A = 0xFF;
							for (int i = 4; i < DATA_8A.length - 2; i++) {
								checkSum8A = checkSum8A ^ DATA_8A[i];
							}
							DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
							byte[][] data8A = BluetoothFrameData
									.splitData(DATA_8A);
							// 日志中不输出会话密钥
							LogUtil.logVerbose("SearchingActivity",
									"displayNewFrame:  发送8A请求，长度="
											+ DATA_8A.length);
							// 先拆，再发送
							sendFrames(data8A);

							state = 4;// 手机状态：已发送8A请求
							// Resends once after 2 s if there is still no reply, then gives up
							// after another 2 s. A reply that changes state silences both
							// callbacks.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (state == 4) {// 未收到门锁的回复
										LogUtil.logVerbose("SearchingActivity",
												"未收到回应，重新发送8A请求！");
										sendFrames(data8A);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												if (state == 4) {
													LogUtil.logDebug(
															"SearchingActivity",
															"发送8A请求失败");
													finishWithMessage("通信超时，请重试");
												}
											}
										}, 2000);
									}
								}
							}, 2000);
						} else {
							LogUtil.logDebug("SearchingActivity",
									"displayNewFrame: 未激活的门锁");
							// 发送等待激活命令
							final byte[] frame = { 0x3A, 0x51, 0, 10, 0x22,
									BluetoothLeService.nextSequenceNumber(), 0x54, 1, 0, 13 };
							int checksum = 0xFF;
							for (int i = 4; i < frame.length - 2; i++) {
								checksum = checksum ^ frame[i];
							}
							frame[frame.length - 2] = (byte) checksum;
							LogUtil.logDebug("SearchingActivity",
									"displayNewFrame:  waitInput :"
											+ HexUtils
													.bytesToHexPreview(frame));
							sendCommand(frame);
							// The branch for 212/213 below waits for the lock's answer with
							// operation code 84.
							state = 213;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (state == 213) {// 未收到门锁的激活回复
										sendCommand(frame);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												// 通信超时
												if (state == 213) {
													LogUtil.logError(
															"SearchingActivity",
															"run:  给门锁 发送等待激活 通信超时，请重试");
													finishWithMessage("通信超时，请重试");
												}
											}
										}, 2000);
									}

								}
							}, 2000);
						}
					} else {// protocolVersion<33
						// 添加会话密钥
						final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0,
								0x22, 0x20, BluetoothLeService.nextSequenceNumber(), 0x53, 0x20,
								(byte) 0x95, (byte) 0x7E, (byte) 0x96, 0x63,
								0x16, (byte) 0x87, 0x70, (byte) 0x7E, 0x39,
								(byte) 0x90, (byte) 0xE5, 0x29, 0x00, 0x14,
								(byte) 0x92, (byte) 0x9F, 0x29, 0x29, 0x29, 0,
								0, 0, 0, 0, 0, 13 };
						// 将会话密钥写入8A
						byte[] sessionKey = MainActivity.getSessionKey();
						if (sessionKey == null || sessionKey.length != 8) {
							finishWithMessage("无法注册门锁，8A读取失败");
							return;
						}
						System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
						System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
						System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
						// 写入异或校验和
						int checkSum8A = 0xFF;
						for (int i = 4; i < DATA_8A.length - 2; i++) {
							checkSum8A = checkSum8A ^ DATA_8A[i];
						}
						DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
						final byte[][] data8A = BluetoothFrameData
								.splitData(DATA_8A);
						// 日志中不输出会话密钥
						LogUtil.logVerbose("SearchingActivity",
								"displayNewFrame:  发送8A请求，长度="
										+ DATA_8A.length);
						sendFrames(data8A);

						state = 4;// 手机状态：已发送8A请求
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (state == 4) {// 未收到门锁的回复
									LogUtil.logVerbose("SearchingActivity",
											"未收到回应，重新发送8A请求！");
									sendFrames(data8A);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (state == 4) {
												LogUtil.logDebug(
														"SearchingActivity",
														"发送8A请求失败");
												finishWithMessage("通信超时，请重试");
											}
										}
									}, 2000);
								}
							}
						}, 2000);
					}

				} else if (result.getFrameLength() == 66
						&& result.getOperationParam() == 2) {

					// State 3 is set before the acknowledgement and then replaced by 10 once the
					// 83 time frame is sent.
					state = 3;

					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					byte[] data = result.getUserData();

					// 第一、二字节：版本号
					version = new byte[2];
					System.arraycopy(data, 0, version, 0, 2);

					// 第三—八字节：型号
					modelNumber = new byte[6];
					System.arraycopy(data, 2, modelNumber, 0, 6);

					// 第九——二十字节：序列号
					serial = new byte[12];
					System.arraycopy(data, 8, serial, 0, 12);

					// 二十四字节：开关状态
					openState = new byte[1];
					System.arraycopy(data, 23, openState, 0, 1);
					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  开关状态：state="
									+ HexUtils.bytesToHexPreview(openState));

					// 17 bytes, matching the length in byte 3. Bytes 8–14 are overwritten with the
					// time below. Index 16 stays 0 until the terminator is written.
					byte[] DATA_83 = new byte[] { 0x3A, 0x51, 0, 17, 32,
							BluetoothLeService.nextSequenceNumber(), 0x53, 0x40, 0, 0, 0x22, 0,
							17, 0, 13, 0, 0 };

					// 将当前时间写入83数据中
					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH is zero based, hence +1. YEAR % 100 keeps two digits in the
					// range 0–99.
					DATA_83[8] = ByteUtils.toBcdByte(cal.get(Calendar.YEAR) % 100);
					DATA_83[9] = ByteUtils.toBcdByte(cal.get(Calendar.MONTH) + 1);
					DATA_83[10] = ByteUtils.toBcdByte(cal.get(Calendar.DAY_OF_MONTH));
					DATA_83[11] = ByteUtils.toBcdByte(cal.get(Calendar.HOUR_OF_DAY));
					DATA_83[12] = ByteUtils.toBcdByte(cal.get(Calendar.MINUTE));
					DATA_83[13] = ByteUtils.toBcdByte(cal.get(Calendar.SECOND));
					// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this sends
					// Sunday as 0 and Saturday as 6. It also overwrites the 13 that the template
					// held at index 14.
					DATA_83[14] = (byte) (cal.get(Calendar.DAY_OF_WEEK) - 1);// 注意

					// 写入异或校验和
					int xorValue = 0xFF;
					// The time has to be written before this step, since the checksum covers bytes
					// 4–14.
					for (int i = 4; i < DATA_83.length - 2; i++) {
						xorValue = xorValue ^ DATA_83[i];
					}
					DATA_83[DATA_83.length - 2] = (byte) (0xFF & xorValue);

					// 写入帧尾
					DATA_83[DATA_83.length - 1] = 13;
					sendCommand(DATA_83);
					state = 10;
					final byte[] frame=DATA_83;
					// Resends once after 2 s. It fails only if there is still no answer 5 s after
					// the resend.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state == 10) {// 未收到门锁的回复
								sendCommand(frame);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// 通信超时
										if (state == 10) {
											finishWithMessage("通信超时，请重试");

										}
									}
								}, 5000);
							}

						}
					}, 2000);

				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 3) {
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					finishWithMessage("请先注册");
				}
			}
		} else if (state == 212 || state == 213) {
			if (result.getOperationCode() == 84) {
				if (result.getFrameLength() == 10
						&& result.getOperationParam() == 17) {// 远程激活成功
					// The acknowledgement is sent before the lock's reply to 8A, so the waiting
					// toast does not delay it.
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					LogUtil.logDebug("SearchingActivity",
							"displayNewFrame:  门锁当前状态为收到正确激活码");
					state = 2;

					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  数据区信息：data="
									+ Arrays.toString(result.getUserData()));

					// 添加会话密钥
					final byte[] DATA_8A = new byte[] { 0x3A, 0x51, 0, 0x22,
							0x20, BluetoothLeService.nextSequenceNumber(), 0x53, 0x20,
							(byte) 0x95, (byte) 0x7E, (byte) 0x96, 0x63, 0x16,
							(byte) 0x87, 0x70, (byte) 0x7E, 0x39, (byte) 0x90,
							(byte) 0xE5, 0x29, 0x00, 0x14, (byte) 0x92,
							(byte) 0x9F, 0x29, 0x29, 0x29, 0, 0, 0, 0, 0, 0,
							13 };
					// 将会话密钥写入8A
					byte[] sessionKey = MainActivity.getSessionKey();
					if (sessionKey == null || sessionKey.length != 8) {
						finishWithMessage("无法注册门锁，8A读取失败");
						return;
					}
					System.arraycopy(sessionKey, 0, DATA_8A, 8, 8);
					System.arraycopy(sessionKey, 0, DATA_8A, 16, 8);
					System.arraycopy(sessionKey, 0, DATA_8A, 24, 8);
					// 写入异或校验和
					int checkSum8A = 0xFF;
					for (int i = 4; i < DATA_8A.length - 2; i++) {
						checkSum8A = checkSum8A ^ DATA_8A[i];
					}
					DATA_8A[DATA_8A.length - 2] = (byte) (0xFF & checkSum8A);
					final byte[][] data8A = BluetoothFrameData.splitData(DATA_8A);
					// 日志中不输出会话密钥
					LogUtil.logVerbose("SearchingActivity",
							"displayNewFrame:  发送8A请求，长度="
									+ DATA_8A.length);

					// 提示结束后再发送
					ToastBuilder.with(this)
							.setType(4)
							.setPosition(0)
							.setBackgroundColor(-16777216)
							.setDuration(2000)
							.setDismissListener(new ToastBuilder.ToastDismissListener() {
								@Override
								public void onDismiss(ToastBuilder toast) {
									sendFrames(data8A);
								}
							}).show();

					// state becomes 4 immediately, before 8A has actually been sent by the toast
					// dismissal.
					state = 4;// 手机状态：已发送8A请求
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (state == 4) {// 未收到门锁的回复
								LogUtil.logVerbose("SearchingActivity",
										"未收到回应，重新发送8A请求！");
								sendFrames(data8A);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (state == 4) {
											LogUtil.logDebug(
													"SearchingActivity",
													"发送8A请求失败");
											finishWithMessage("通信超时，请重试");
										}
									}
								}, 2000);
							}
						}
					}, 4000);
				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 18) {// 激活码错误
					finishWithMessage("门锁激活失败，请退出后重试");

				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 19) {
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					state = 214;
					// serial, verifyCode and startDate come from the earlier 66-byte frame.
					// Request code 5 identifies the result when it comes back.
					Intent intent = new Intent(SearchingActivity.this,
							ActivateActivity.class);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_SERIAL", serial);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.VERIFY_CODE", verifyCode);
					intent.putExtra("cn.edu.galtanex.peric_lock.activity.ActivateActivity.LOCK_INIT_TIME", startDate);

					startActivityForResult(intent, 5);
				} else {
					finishWithMessage("激活失败，请重试");
				}
			}

		} else if (state == 4) {// 已发送8A请求
			LogUtil.logDebug("SearchingActivity", "当前状态是：STEP3_CHECKING_8A");
			if (result.getFrameLength() == 10
					&& result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x21) {
					state = 5;
					// 删除门锁命令已执行成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// 数据库操作
					LockDal lockDal = new LockDal(this);
					// The local record is removed only if it exists. A failed backup is ignored,
					// and the flow continues either way.
					if (lockDal.exists(bleService.getDeviceAddress())) {
						if (lockDal.delete(bleService.getDeviceAddress())) {
							// 删除成功，备份数据库
							if (FileManager.dbFileOperation(this, "backup") < 0) {
								// 备份失败时不做处理
							}
						}
					}
					startActivity(new Intent(SearchingActivity.this,
							PhoneKeyDeletedActivity.class));
					releaseResources();
					finish();
				}

			} else if (result.getFrameLength() == 12
					&& result.getOperationCode() == 83) {
				// 输入门锁的验证码
				state = 29;
				LogUtil.logError("SearchingActivity", "收到验证码");
				if (result.getOperationParam() == 0x22) {
					// 收到验证码
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					byte[] verification = result.getUserData();
					if (verification != null && verification.length != 0) {
						// Shows the low nibble of bytes 0 and 1 in hex, separated by a space. For
						// example, bytes 0x3A and 0x05 produce "a 5".
						startSecurityCodeActivity(Integer
								.toHexString(verification[0] & 0xF)
								+ " "
								+ Integer.toHexString(verification[1] & 0xF));
					}
				}
			}
		} else if (state == 29) {
			if (result.getFrameLength() == 12
					&& result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x23) {// 验证码比对成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					sendBroadcast(new Intent(
							"cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_SUCCESS"));
					// 跳转到密码设置页面
					Intent iii = new Intent(SearchingActivity.this,
							SetPasswordActivity.class);
					startActivityForResult(iii, 1);
					state = 6;
				} else if (result.getOperationParam() == 0x24) {// 退出验证流程
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					Intent intent = new Intent(
							"cn.edu.galtanex.peric_lock.activity.SearchingActivity.COMPARISON_RESULT_BREAK");
					intent.putExtra("info", "退出验证");
					sendBroadcast(intent);
					releaseResources();
					// 关闭当前页面
					finish();
				}
			}
		} else if (state == 8) {
			if (result.getOperationCode() == 83) {
				if (result.getFrameLength() == 43
						&& result.getOperationParam() == 0x31) {
					// 读取门锁中的手机号码
					state = 9;
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// User data layout: bytes 0–15 go to DBC, 16–31 to BDC, and byte 32 to
					// PHONECODE. That requires at least 33 bytes.
					byte[] DBC = new byte[16];
					byte[] BDC = new byte[16];
					byte[] PHONECODE = new byte[1];
					byte[] MAC = result.getUserData();
					System.arraycopy(MAC, 0, DBC, 0, 16);
					System.arraycopy(MAC, 16, BDC, 0, 16);
					System.arraycopy(MAC, 32, PHONECODE, 0, 1);
					LogUtil.logDebug("SearchingActivity",
							"手机在门锁中存储的号码是：   "
									+ HexUtils.bytesToHexPreview(PHONECODE));
					String mac = bleService.getDeviceAddress();
					String phoneCode = DeviceInfoUtil.getDeviceName();
					// modelNumber is still the value parsed from the 66-byte frame earlier in this
					// flow.
					String name = ByteUtils.bytesToAscii(modelNumber) + "门锁";
					String realName = name + "(" + phoneCode + ")";

					if (new LockDal(SearchingActivity.this)
							.insertForH300(new LockModel(mac, DBC, BDC,
									realName, PHONECODE, serial, modelNumber,
									version))) {
						// 备份数据库
						if (FileManager.dbFileOperation(this, "backup") < 0) {
							// 备份失败时不做处理
						}
						Intent iii = new Intent(SearchingActivity.this,
								RegisterResultActivity.class);
						iii.putExtra("info",
								"手机钥匙注册成功\n提示：门锁退出设置模式后，请重启APP");
						iii.putExtra("EXTRA_RESULT", 1);
						startActivity(iii);
						releaseResources();
						finish();
					} else {
						// 注册失败写入数据库出错
						sendInitCommand(result.getOperationId(),
								result.getOperationCode());
						finishWithMessage("注册失败，请重试");
					}
				} else if (result.getFrameLength() == 10
						&& result.getOperationParam() == 0x32) {
					// 通知传输密钥失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					finishWithMessage("注册失败，钥匙数量已达上限或其他原因。请重试");

				}
			}
		} else if (state == 10) {
			// The sync chain is 10→11→12→13→0→14→24→15→16. Parameters 0x41–0x44 fill
			// firstUserList, 0x51–0x52 fill secondUserList, and 0x61–0x62 carry log records.
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x41) {
				state = 11;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();

				if (userData != null) {
					parseUserRecords((byte) 0x41, userData, firstUserList);
				}
				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				// Each sync step arms a 10 s timeout. It finishes the activity only if the next
				// expected parameter has not arrived by then.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 11) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 11) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x42) {
				state = 12;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x42, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 12) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 12) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x43) {
				state = 13;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x43, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 13) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 13) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x44) {
				// Going back to 0 here is a deliberate step that waits for 0x51. It does not reset
				// the flow.
				state = 0;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x44, userData, firstUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 0) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 0) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x51) {
				state = 14;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x51, userData, secondUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 14) {
							// 通信超时
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 14) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x52) {
				state = 24;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseUserRecords((byte) 0x52, userData, secondUserList);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 24) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 24) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x61) {
				state = 15;
				// 收到返回数据，转入同步操作
				byte[] userData = result.getUserData();
				if (userData != null) {

					parseLogRecords(userData);
				}

				sendInitCommand(result.getOperationId(),
						result.getOperationCode());

				// 通信超时处理
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == 15) {
							finishWithMessage("通信超时，请重试");
						}
					}
				}, 10 * 1000);
			}
		} else if (state == 15) {
			if (result.getOperationCode() == 83
					&& result.getOperationParam() == 0x62) {
				// 收到返回数据，转入同步操作
				state = 16;
				byte[] userData = result.getUserData();
				if (userData != null) {
					parseLogRecords(userData);
				}
				sendInitCommand(result.getOperationId(),
						result.getOperationCode());

				final Intent intent = new Intent(SearchingActivity.this,
						InformationActivity.class);
				// 获取voiceOrRemotOpenState
				LogUtil.logDebug("SearchingActivity",
						"------------voiceOrRemotOpenState：   "
								+ openState[0]);

				// 根据开关状态保存声音与远程开门设置
				if (0 == openState[0]) {// 两个全关
					voiceEnabled = false;
					remoteOpenEnabled = false;
					SpUtils.putBoolean2(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean2(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "两个全关");
				} else if (1 == openState[0]) {// 0001
					voiceEnabled = false;
					remoteOpenEnabled = true;
					SpUtils.putBoolean2(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean2(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "打开了密码");
				} else if (2 == openState[0]) {// 0010
					voiceEnabled = true;
					remoteOpenEnabled = false;
					SpUtils.putBoolean2(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean2(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity", "打开了声音");
				} else if (3 == openState[0]) {// 0011
					voiceEnabled = true;
					remoteOpenEnabled = true;
					SpUtils.putBoolean2(getApplicationContext(),
							"voice_set", voiceEnabled);
					SpUtils.putBoolean2(getApplicationContext(),
							"remoteOpen_set", remoteOpenEnabled);
					LogUtil.logDebug("SearchingActivity",
							"远程密码开启和门锁声音全部打开了");
				}

				intent.putExtra("EXTRA_VERSION", version);
				intent.putExtra("EXTRA_MODEL_NUMBER",
						modelNumber);
				intent.putExtra("EXTRA_SERIAL", serial);

				intent.putExtra("EXTRA_LOCKTYPE", lockType);
				// No timeout is armed at state 16. The flow continues through request code 2
				// instead.
				startActivityForResult(intent, 2);

			}
		} else if (state == 18) {
			// 编辑钥匙信息
			if (result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x11) {// 编辑钥匙信息修改成功
					state = 20;
					showToast("钥匙信息修改成功！");
					// 发送83，应答修改成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// Edit and delete results are pushed to whichever card screen is open, either
					// one or both, through its static instance before that screen is closed.
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.pushToInformation();
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.pushToInformation();
						ManageCardForGJActivity.instance.finish();
					}

				} else if (result.getOperationParam() == 0x10) {// 编辑钥匙信息修改失败
					state = 19;
					showToast("钥匙信息修改失败！");
					// 发送83，应答修改失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
					// 修改钥匙信息界面消失
					if (ManageCardActivity.instance != null) {
						ManageCardActivity.instance.finish();
					}
					if (ManageCardForGJActivity.instance != null) {
						ManageCardForGJActivity.instance.finish();
					}
				}
			}
		} else if (state == 21) {
			// 删除钥匙
			if (result.getOperationCode() == 83) {
				if (result.getOperationParam() == 0x11) {// 删除钥匙成功
					state = 23;
					showToast("删除钥匙成功！");
					// 发送83，应答删除成功
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());

					// The local lock record is removed only when this flag is true. The key
					// deletion on the lock happens regardless.
					if (deleteLocalLock) {
						LockDal lockDal = new LockDal(SearchingActivity.this);
						if (lockDal.exists(bleService.getDeviceAddress())) {
							if (lockDal.delete(bleService.getDeviceAddress())) {
								// 删除成功，备份数据库
								if (FileManager.dbFileOperation(this, "backup") < 0) {
									// 备份失败时不做处理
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
				} else if (result.getOperationParam() == 0x10) {// 删除钥匙失败
					state = 22;
					// 发送83，应答删除失败
					sendInitCommand(result.getOperationId(),
							result.getOperationCode());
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

	/**
	 * Any broadcast this receiver is registered for releases resources and closes the activity,
	 * whatever the current state.
	 */
	class CloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			releaseResources();
			finish();
		}

	}
}
