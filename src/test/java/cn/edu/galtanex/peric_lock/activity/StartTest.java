/*
 * Checks what MainActivity does with stored data on startup: restoring the database from its
 * backup file on first run, and replacing a session key of the wrong length. `storeLock` writes
 * one H300 row plus a session key of the caller's choice. Database files are deleted and restored
 * through FileManager to show which state was backed up.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.sqllite.FileManager;
import cn.edu.galtanex.peric_lock.sqllite.MySqliteHelper;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context app;
    /**
     * An 8-byte key, the length the second test shows MainActivity writes itself.
     */
    private final byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};

    @Before
    public void setUp() {
        app = AndroidHost.prepare();
    }

    private void storeLock(byte[] sessionKey) {
        LockDal dal = new LockDal(app);
        dal.insertForH300(new LockModel("00:11:22:33:44:51", new byte[16], new byte[16], "H300门锁(phone)",
                new byte[]{1}, "SN0000000051".getBytes(), "H-300 ".getBytes(), new byte[]{2, 1}));
        dal.insert8A(sessionKey);
    }

    @Test
    public void firstRunRestoresTheBackup() {
        storeLock(key);
        // Backup returns 0 here and restore returns 1 below.
        assertEquals(0, FileManager.dbFileOperation(app, "backup"));
        assertTrue(app.deleteDatabase(MySqliteHelper.DBNAME));
        // No "isFirstRun" flag is written in this test, so startup takes the first-run path that
        // restores the deleted database.
        MainActivity keypad = AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        assertFalse(keypad.isFinishing());
        assertEquals(1, new LockDal(app).findAll().size());
        assertArrayEquals(key, MainActivity.getSessionKey());
    }

    @Test
    public void badSessionKeyIsReplacedAndBackedUp() {
        storeLock(new byte[]{1, 2, 3, 4});
        // Setting "isFirstRun" to false in the "share" preferences skips the restore, so startup
        // deals with the 4-byte key directly.
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
        AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        LockDal dal = new LockDal(app);
        // A bad key clears the stored locks and stores a new 8-byte key that matches
        // MainActivity's.
        assertTrue(dal.findAll().isEmpty());
        assertArrayEquals(MainActivity.getSessionKey(), dal.find8A());
        assertEquals(8, dal.find8A().length);
        assertTrue(app.deleteDatabase(MySqliteHelper.DBNAME));
        // After the database is deleted, restore brings back the new key, so replacing it also
        // refreshed the backup.
        assertEquals(1, FileManager.dbFileOperation(app, "restore"));
        assertArrayEquals(MainActivity.getSessionKey(), new LockDal(app).find8A());
    }
}
