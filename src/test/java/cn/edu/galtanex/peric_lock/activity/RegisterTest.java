package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockStandIn;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registersWithH200sLock() {
        AndroidHost.prepare();
        LockStandIn lock = new LockStandIn("H200s", "00:11:22:33:44:01", "SN0000000001");
        lock.activated = true;
        lock.powerOn();
        AndroidHost.open(MainActivity.class, AndroidHost.launchIntent());
        NoRegisterActivity prompt = AndroidHost.open(NoRegisterActivity.class);
        AndroidHost.tap(prompt, "btn_register");
        SearchingActivity searching = AndroidHost.open(SearchingActivity.class);
        SecurityCodeActivity code = AndroidHost.open(SecurityCodeActivity.class);
        assertEquals(lock.shownCode.charAt(0) + " " + lock.shownCode.charAt(1),
                ((TextView) code.findViewById(R.id.tv_security_code)).getText().toString());
        lock.confirmCode(true);
        SetPasswordActivity password = AndroidHost.open(SetPasswordActivity.class);
        AndroidHost.tap(password, "btn_one", "btn_two", "btn_three", "btn_four", "btn_five", "btn_six");
        AndroidHost.tap(password, "btn_one", "btn_two", "btn_three", "btn_four", "btn_five", "btn_six");
        AndroidHost.deliverResult(searching, password);
        RegisterResultActivity result = AndroidHost.open(RegisterResultActivity.class);
        List<LockModel> locks = new LockDal(RuntimeEnvironment.getApplication()).findAll();
        assertEquals(1, locks.size());
        assertEquals("00:11:22:33:44:01", locks.get(0).getMac());
        assertNotNull(((TextView) result.findViewById(R.id.tv_info)).getText());
        System.out.println(lock.received);
    }
}
