/*
 * Tests managing a registered lock from InformationActivity, whose ViewPager pages list keys and
 * logs, for lock types H200, H300, H300Z and H400. Each test registers this phone with a lock,
 * switches the lock to manage mode, gives it keys, and searches again so the information screen
 * opens. Helpers find a page, read its list rows and open a key's editor. The tests then check
 * both the lock's packs and what the lists show after edits, deletes, switch changes and a dropped
 * link.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.util.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private LockStandIn lock;
    private InformationActivity info;

    private void open(String type) {
        // No key is added to the 0x52 pack.
        open(type, null);
    }

    /** Manages a lock that also holds a phone key, of the given name, in its second phone pack (0x52) if one is given. */
    private void open(String type, String secondPackPhone) {
        AndroidHost.prepare();
        lock = new LockStandIn(type, "00:11:22:33:44:09", "SN0000000009");
        lock.activated = true;
        lock.powerOn();
        Flows.register(lock, "123456", "123456");
        // Manage mode is set after registration, so the search that follows leads to the
        // information screen.
        lock.mode = LockStandIn.Mode.MANAGE;
        lock.addUser(0x41, "张三");
        if (secondPackPhone != null) {
            lock.addUser(0x52, secondPackPhone);
        }
        // Only lock types whose packs include 0x57 get the 指纹一 key, which later tests look for on
        // page 2.
        if (lock.packs.containsKey(0x57)) {
            lock.addUser(0x57, "指纹一");
        }
        Flows.search();
        info = AndroidHost.open(InformationActivity.class);
    }

    /** The page at the given index, as the pager shows it. */
    private View page(int index) {
        ViewPager pager = info.findViewById(R.id.vp_inform);
        // false skips the smooth scroll, so the page is in place after a short run.
        pager.setCurrentItem(index, false);
        AndroidHost.run(500);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // other loaded pages sit to either side of it.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // No child at that offset means there is no page at the index.
        throw new AssertionError("no page " + index);
    }

    private ListView list(int index) {
        View page = page(index);
        // Some pages are a ListView themselves, and others hold one with the id lv_logs.
        return page instanceof ListView ? (ListView) page : page.findViewById(R.id.lv_logs);
    }

    /** Taps the key in the given row of the given page and opens the screen it starts. */
    private <T extends Activity> T openKey(int page, int row, Class<T> screen) {
        ListView keys = list(page);
        // performItemClick calls the list's item listener for that row, which opens the key's
        // editor.
        keys.performItemClick(keys.getChildAt(row), row, 0);
        return AndroidHost.open(screen);
    }

    private static List<String> rows(View list) {
        return AndroidHost.texts(list);
    }

    @Test
    public void showsWhatTheLockHolds() {
        open("H400");
        assertNotNull(info.findViewById(R.id.btn_fingerprint));
        // Page 0 lists the 0x41 pack's key, page 2 the 0x57 pack's key, and page 3 a log entry.
        assertTrue(rows(list(0)).contains("张三"));
        assertTrue(rows(list(1)).contains("手机1"));
        assertTrue(rows(list(2)).contains("指纹一"));
        assertTrue(rows(list(3)).toString(), rows(list(3)).contains("新增手机钥匙"));
    }

    @Test
    public void editsAKey() {
        open("H400");
        ManageCardActivity edit = openKey(0, 0, ManageCardActivity.class);
        ((EditText) edit.findViewById(R.id.et_remark_name)).setText("李四");
        // Time control is turned on before the pickers are set.
        AndroidHost.tap(edit, "btn_is_time_control_enabled");
        ((TimePicker) edit.findViewById(R.id.time_picker_start)).setCurrentHour(8);
        ((TimePicker) edit.findViewById(R.id.time_picker_start)).setCurrentMinute(30);
        ((TimePicker) edit.findViewById(R.id.time_picker_end)).setCurrentHour(18);
        ((TimePicker) edit.findViewById(R.id.time_picker_end)).setCurrentMinute(0);
        for (int day : new int[]{R.id.cb_Tuesday, R.id.cb_Wednesday, R.id.cb_Thursday, R.id.cb_Friday, R.id.cb_Saturday}) {
            ((CheckBox) edit.findViewById(day)).setChecked(false);
        }
        ((CheckBox) edit.findViewById(R.id.cb_Monday)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.cb_Sunday)).setChecked(true);
        AndroidHost.tap(edit, "btn_save");
        AndroidHost.run(3000);
        assertEquals("李四", lock.packs.get(0x41).get(0).name());
        // The lock stores 08:30 and 18:00 as 0x08 0x30 0x18 0x00, each two-digit value written as
        // its hex digits.
        assertArrayEquals(new byte[]{0x41, 0x08, 0x30, 0x18, 0x00}, lock.packs.get(0x41).get(0).authorization);
        assertTrue(edit.isFinishing());
        // The list is read again after saving and must show the new name.
        assertTrue(rows(list(0)).contains("李四"));
    }

    @Test
    public void editsAPhoneKeyOfTheSecondPack() {
        open("H400", "手机五");
        ListView phones = list(1);
        int row = 0;
        // The second pack's key is found by its text instead of a fixed row.
        while (!rows(phones.getChildAt(row)).contains("手机五")) {
            row++;
        }
        ManageCardActivity edit = openKey(1, row, ManageCardActivity.class);
        ((EditText) edit.findViewById(R.id.et_remark_name)).setText("老五");
        AndroidHost.tap(edit, "btn_save");
        AndroidHost.run(3000);
        // The rename lands in pack 0x52, not in 0x41.
        assertEquals("老五", lock.packs.get(0x52).get(0).name());
    }

    @Test
    public void h300KeysAreEditedByName() {
        open("H300");
        // H300 keys open ManageCardForGJActivity, where only the name is edited here.
        ManageCardForGJActivity edit = openKey(0, 0, ManageCardForGJActivity.class);
        ((EditText) edit.findViewById(R.id.et_remark_name)).setText("王五");
        AndroidHost.tap(edit, "btn_save");
        AndroidHost.run(3000);
        assertEquals("王五", lock.packs.get(0x41).get(0).name());
        assertTrue(rows(list(0)).contains("王五"));
    }

    @Test
    public void h300zLogPageIsAListOfLogs() {
        open("H300Z");
        assertTrue(rows(list(2)).contains("指纹一"));
        ListView logs = list(3);
        // On H300Z the fourth page is the lv_logs list itself.
        assertEquals(R.id.lv_logs, logs.getId());
        assertTrue(rows(logs).contains("新增手机钥匙"));
        // performItemClick returns false when no item click listener is set, so log rows do
        // nothing.
        assertFalse(logs.performItemClick(logs.getChildAt(0), 0, 0));
    }

    @Test
    public void h200AboutPageShowsTheLock() {
        open("H200");
        assertNotNull(info.findViewById(R.id.btn_about));
        List<String> about = rows(page(3));
        // The H200 type is shown as the model H-200.
        assertTrue(about.toString(), about.contains("型　号：H-200"));
        assertTrue(about.toString(), about.contains("版本号：V0201"));
        assertTrue(about.toString(), about.contains("序列号：SN0000000009"));
    }

    @Test
    public void backFromAKeyReturnsToTheRunningList() {
        open("H400");
        ManageCardActivity edit = openKey(0, 0, ManageCardActivity.class);
        edit.onBackPressed();
        // Back must return to the same InformationActivity instance, not a new one.
        assertSame(info, AndroidHost.open(InformationActivity.class));
        assertTrue(rows(list(0)).contains("张三"));
    }

    @Test
    public void droppedLinkClosesTheListsAndManagingAgainShowsTheLockAnew() {
        open("H300");
        lock.powerOff();
        AndroidHost.run(100);
        assertTrue(info.isFinishing());
        MainActivity keypad = AndroidHost.open(MainActivity.class);
        // The key is added while the lock is off, so only a fresh read of the lock can show it.
        lock.addUser(0x41, "赵六");
        lock.powerOn();
        AndroidHost.tap(keypad, "btn_search");
        AndroidHost.open(SearchingActivity.class);
        info = AndroidHost.open(InformationActivity.class);
        assertTrue(rows(list(0)).contains("赵六"));
    }

    @Test
    public void deletesAKey() {
        open("H400");
        // Row 0 of page 2 is the 指纹一 key added for types with pack 0x57.
        ManageCardActivity edit = openKey(2, 0, ManageCardActivity.class);
        AndroidHost.tap(edit, "btn_delete");
        // Deletion goes ahead only after 确定 is tapped in the confirm dialog.
        AndroidHost.tapInDialog("确定");
        AndroidHost.run(3000);
        assertTrue(lock.packs.get(0x57).isEmpty());
        assertFalse(rows(list(2)).contains("指纹一"));
    }

    /** The lock goes out of reach while one of its keys is open; deleting it then closes the key's screen. */
    private void deleteAfterTheLinkDrops(String type, Class<? extends Activity> screen) {
        open(type);
        Activity edit = openKey(0, 0, screen);
        lock.powerOff();
        // Runs the host forward so the lost link is handled before the delete.
        AndroidHost.run(100);
        AndroidHost.tap(edit, "btn_delete");
        AndroidHost.tapInDialog("确定");
        assertTrue(edit.isFinishing());
        // The editor closes anyway, with a toast saying the key change failed.
        assertEquals("钥匙信息修改失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAKeyAfterTheLinkDropsClosesItsScreen() {
        deleteAfterTheLinkDrops("H400", ManageCardActivity.class);
    }

    @Test
    public void deletingAnH300KeyAfterTheLinkDropsClosesItsScreen() {
        deleteAfterTheLinkDrops("H300", ManageCardForGJActivity.class);
    }

    @Test
    public void switchesReachTheLock() {
        open("H400");
        AndroidHost.tap(info, "btn_setting");
        ManagementSettingActivity settings = AndroidHost.open(ManagementSettingActivity.class);
        ((Switch) settings.findViewById(R.id.switch_voice)).setChecked(false);
        AndroidHost.tap(settings, "btn_commmit");
        AndroidHost.run(1000);
        // After voice is turned off, the lock records the switch byte 0x01.
        assertEquals(0x01, lock.switches);
        // The choices are also kept in preferences: voice_set is false and remoteOpen_set is still
        // true.
        assertFalse(SpUtils.getBoolean(settings, "voice_set", true));
        assertTrue(SpUtils.getBoolean(settings, "remoteOpen_set", false));
    }
}
