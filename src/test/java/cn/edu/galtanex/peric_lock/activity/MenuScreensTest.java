package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static String firstRow(Activity activity, int list, int count) {
        RecyclerView view = activity.findViewById(list);
        assertEquals(count, view.getAdapter().getItemCount());
        return ((TextView) view.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void menuScreensShowTheirRows() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        assertEquals("已注册门锁", firstRow(setting, R.id.recycler_view, 3));
        assertEquals("在线报修", firstRow(Robolectric.setupActivity(HelpAndRepairActivity.class), R.id.recycler_view, 3));
        assertEquals("微信公众号", firstRow(Robolectric.setupActivity(AboutUsActivityRecy.class), R.id.recycler_view, 4));
    }

    @Test
    public void registeredLocksAreListed() {
        LockDal dal = new LockDal(org.robolectric.RuntimeEnvironment.getApplication());
        dal.insertForH300(new LockModel("00:11:22:33:44:55", new byte[16], new byte[16], "H300门锁(phone)",
                new byte[]{1}, "SN0000000001".getBytes(), "H300".getBytes(), new byte[]{0x21, 0}));
        assertEquals("H300门锁(phone)", firstRow(Robolectric.setupActivity(RegisteredLockActivity.class), R.id.recycler_view, 1));
    }
}
