package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.util.SpUtils;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private LockStandIn lock;
    private InformationActivity info;

    @Before
    public void openManagement() {
        AndroidHost.prepare();
        lock = new LockStandIn("H400", "00:11:22:33:44:09", "SN0000000009");
        lock.activated = true;
        lock.powerOn();
        Flows.register(lock, "123456", "123456");
        lock.mode = LockStandIn.Mode.MANAGE;
        lock.addUser(0x41, "张三");
        lock.addUser(0x57, "指纹一");
        Flows.search();
        info = AndroidHost.open(InformationActivity.class);
    }

    private ListView list(int index) {
        ViewPager pager = info.findViewById(R.id.vp_inform);
        pager.setCurrentItem(index, false);
        AndroidHost.run(500);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ListView list = child instanceof ListView ? (ListView) child : child.findViewById(R.id.lv_logs);
            if (list != null && child.getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        throw new AssertionError("no page " + index);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void showsWhatTheLockHolds() {
        assertNotNull(info.findViewById(R.id.btn_fingerprint));
        assertTrue(rows(list(0)).contains("张三"));
        assertTrue(rows(list(1)).contains("手机1"));
        assertTrue(rows(list(2)).contains("指纹一"));
        assertTrue(rows(list(3)).toString(), rows(list(3)).contains("新增手机钥匙"));
    }

    @Test
    public void editsAKey() {
        ListView cards = list(0);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        ManageCardActivity edit = AndroidHost.open(ManageCardActivity.class);
        ((EditText) edit.findViewById(R.id.et_remark_name)).setText("李四");
        AndroidHost.tap(edit, "btn_save");
        AndroidHost.run(3000);
        assertEquals("李四", lock.packs.get(0x41).get(0).name());
        assertTrue(edit.isFinishing());
        assertTrue(rows(list(0)).contains("李四"));
    }

    @Test
    public void backFromAKeyReturnsToTheRunningList() {
        ListView cards = list(0);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        ManageCardActivity edit = AndroidHost.open(ManageCardActivity.class);
        edit.onBackPressed();
        assertSame(info, AndroidHost.open(InformationActivity.class));
        assertTrue(rows(list(0)).contains("张三"));
    }

    @Test
    public void deletesAKey() {
        ListView fingerprints = list(2);
        fingerprints.performItemClick(fingerprints.getChildAt(0), 0, 0);
        ManageCardActivity edit = AndroidHost.open(ManageCardActivity.class);
        AndroidHost.tap(edit, "btn_delete");
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        List<Button> found = new ArrayList<>();
        findButtons(buttons, found);
        for (Button button : found) {
            if ("确定".contentEquals(button.getText())) {
                button.performClick();
            }
        }
        AndroidHost.run(3000);
        assertTrue(lock.packs.get(0x57).isEmpty());
        assertFalse(rows(list(2)).contains("指纹一"));
    }

    private static void findButtons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findButtons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void switchesReachTheLock() {
        AndroidHost.tap(info, "btn_setting");
        ManagementSettingActivity settings = AndroidHost.open(ManagementSettingActivity.class);
        ((Switch) settings.findViewById(R.id.switch_voice)).setChecked(false);
        AndroidHost.tap(settings, "btn_commmit");
        AndroidHost.run(1000);
        assertEquals(0x01, lock.switches);
        assertFalse(SpUtils.getBoolean(settings, "voice_set", true));
        assertTrue(SpUtils.getBoolean(settings, "remoteOpen_set", false));
    }
}
