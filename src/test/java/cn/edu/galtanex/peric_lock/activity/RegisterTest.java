/*
 * Takes the phone-key registration flow through Flows against LockStandIn locks and checks what
 * ends up in the LockDal table and on the result screens. Success is tested for each lock type in
 * turn in one database, so the row count grows by one per loop. The failure cases come from
 * changing the lock or the conditions: a key limit of zero, a phone key the lock has deleted, no
 * session key, no lock in range, mismatched passwords, and a lock that powers off partway through.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    private LockStandIn lock(String type) {
        // The lock is activated and powered here, so tests only change what they need, such as
        // keyLimit.
        LockStandIn lock = new LockStandIn(type, "00:11:22:33:44:01", "SN0000000001");
        lock.activated = true;
        lock.powerOn();
        return lock;
    }

    @Test
    public void registersWithEveryLockType() {
        String[] types = {"H200", "H200s", "H300", "H400", "H200Z", "H300Z"};
        for (int i = 0; i < types.length; i++) {
            // The loop index makes each address and serial unique; this works only while there are
            // fewer than ten types.
            LockStandIn lock = new LockStandIn(types[i], "00:11:22:33:44:0" + i, "SN000000000" + i);
            lock.activated = true;
            lock.powerOn();
            // Each lock is switched off after it registers so the next search finds only the next
            // type.
            assertTrue(types[i], Flows.register(lock, "123456", "123456").startsWith("手机钥匙注册成功"));
            lock.powerOff();
            List<LockModel> locks = new LockDal(RuntimeEnvironment.getApplication()).findAll();
            assertEquals(i + 1, locks.size());
            LockModel stored = null;
            for (LockModel model : locks) {
                if (model.getMac().equals(lock.address)) {
                    stored = model;
                }
            }
            assertNotNull(types[i], stored);
            // Whatever the lock type, the stored K1 must be 16 bytes, the name must start with the
            // type, and the serial must match the lock's.
            assertEquals(types[i], 16, stored.getK1().length);
            assertTrue(stored.getLockName(), stored.getLockName().startsWith(types[i]));
            assertArrayEquals(lock.serial, stored.getSerial());
        }
    }

    @Test
    public void lockAtItsKeyLimitRefuses() {
        LockStandIn lock = lock("H300");
        // With no free key slots, registration must fail and write nothing.
        lock.keyLimit = 0;
        assertEquals("注册失败，钥匙数量已达上限或其他原因。请重试", Flows.register(lock, "111111", "111111"));
        assertTrue(new LockDal(RuntimeEnvironment.getApplication()).findAll().isEmpty());
    }

    @Test
    public void phoneKeyDeletedOnTheLockIsReported() {
        LockStandIn lock = lock("H400");
        Flows.register(lock, "123456", "123456");
        // The lock marks this phone's key, in hex, as deleted; the next search must lead to
        // PhoneKeyDeletedActivity and an empty lock table.
        lock.deletedPhones.add(LockStandIn.hex(MainActivity.getSessionKey()));
        Flows.search();
        AndroidHost.open(PhoneKeyDeletedActivity.class);
        assertTrue(new LockDal(RuntimeEnvironment.getApplication()).findAll().isEmpty());
    }

    @Test
    public void searchWithoutTheSessionKeyEndsWithAMessage() {
        lock("H400");
        // SearchingActivity is opened without MainActivity first and must finish within 2000 ms,
        // passing the failure message to the result screen.
        SearchingActivity searching = AndroidHost.open(SearchingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchingActivity.class));
        AndroidHost.run(2000);
        assertTrue(searching.isFinishing());
        assertEquals("无法注册门锁，标识读取失败", Flows.info(AndroidHost.open(RegisterResultActivity.class)));
    }

    @Test
    public void noLockWithinTenSeconds() {
        // No lock is powered in this test, so the search runs to its timeout.
        Flows.search();
        assertEquals("未搜索到设置状态下\n的智能门锁，请重试", Flows.info(AndroidHost.open(RegisterResultActivity.class)));
    }

    @Test
    public void mismatchedPasswordsAreShown() {
        LockStandIn lock = lock("H200");
        SetPasswordActivity password = Flows.passwordScreen(lock);
        Flows.type(password, "123456");
        Flows.type(password, "654321");
        SetPasswordInfoActivity info = AndroidHost.open(SetPasswordInfoActivity.class);
        assertTrue(Flows.info(info).startsWith("两次密码不一致"));
        // The mismatch screen must not offer a cancel button.
        assertFalse(AndroidHost.texts(info).contains("取消"));
    }

    @Test
    public void droppedLinkEndsTheFlow() {
        LockStandIn lock = lock("H200Z");
        SetPasswordActivity password = Flows.passwordScreen(lock);
        // Switching the lock off on the password screen must show the link-lost toast, finish the
        // screen and start MainActivity.
        lock.powerOff();
        AndroidHost.run(100);
        assertEquals("蓝牙中断，请重新连接", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(password.isFinishing());
        AndroidHost.open(MainActivity.class);
    }
}
