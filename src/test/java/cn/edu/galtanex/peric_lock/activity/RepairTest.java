/*
 * Sends repair requests from the online form to a LockServiceStandIn started before each test and
 * stopped after it, then reads progress back. The service's shipped and activated sets, both
 * holding SERIAL by default, decide whether a request is accepted, and `repairs` records what was
 * received. A lock row with the same serial is stored first, so the form has a serial to report.
 * Results arrive off the main thread, so most checks wait with AndroidHost.await until the text
 * appears.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockServiceStandIn;
import cn.edu.galtanex.peric_lock.sqllite.dal.LockDal;
import cn.edu.galtanex.peric_lock.sqllite.model.LockModel;

@RunWith(RobolectricTestRunner.class)
public class RepairTest {
    private static final String SERIAL = "SN0000000021";
    /**
     * A new service for each test instance, so the shipped, activated and repairs collections
     * start empty apart from what setup adds.
     */
    private final LockServiceStandIn service = new LockServiceStandIn();

    @Before
    public void registeredAndActivatedLock() throws Exception {
        AndroidHost.prepare();
        service.start();
        service.shipped.add(SERIAL);
        service.activated.add(SERIAL);
        // The stored serial must equal SERIAL, otherwise the service would not recognise the lock.
        new LockDal(RuntimeEnvironment.getApplication()).insertForH300(new LockModel("00:11:22:33:44:21",
                new byte[16], new byte[16], "H-300门锁(phone)", new byte[]{1}, SERIAL.getBytes(),
                "H-300 ".getBytes(), new byte[]{2, 1}));
    }

    @After
    public void stopService() {
        // Stopped after every test, including failed ones, so the next test can start its own
        // service.
        service.stop();
    }

    private RepairServiceOnlineActivity repairForm(String name, String phone) {
        // Address and remarks are fixed; only the name and phone change between tests, and the
        // submit button is tapped before returning.
        RepairServiceOnlineActivity form = Robolectric.setupActivity(RepairServiceOnlineActivity.class);
        ((EditText) form.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_user_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.et_address)).setText("幸福路1号");
        ((EditText) form.findViewById(R.id.et_remarks)).setText("按键无反应");
        AndroidHost.tap(form, "btn_repair");
        return form;
    }

    @Test
    public void repairIsAcceptedOnceWhileOpen() throws Exception {
        RepairServiceOnlineActivity form = repairForm("张三", "13800000000");
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(form).contains("报修成功！"), 10));
        assertTrue(service.repairs.containsKey(SERIAL));
        // The service records a fixed fault type, not the remarks text typed into the form.
        assertEquals("无法开门", service.repairs.get(SERIAL).faultType);
        // The form finishes itself within 3500 ms of a successful submission.
        AndroidHost.run(3500);
        assertTrue(form.isFinishing());
        // A second request for the same serial must be answered with the already-accepted message
        // rather than stored again.
        RepairServiceOnlineActivity again = repairForm("张三", "13800000000");
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(again).contains("报修已受理，请耐心等待"), 10));
    }

    @Test
    public void unshippedAndUnactivatedLocksAreRefused() throws Exception {
        service.activated.clear();
        RepairServiceOnlineActivity form = repairForm("张三", "13800000000");
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(form).contains("门锁未激活不能报修"), 10));
        // With both sets empty the reply is the not-shipped message, so that check comes before
        // the activation check.
        service.shipped.clear();
        RepairServiceOnlineActivity again = repairForm("张三", "13800000000");
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(again).contains("门锁尚未出库"), 10));
        assertTrue(service.repairs.isEmpty());
    }

    @Test
    public void emptyFieldsAndNoNetworkAreRefused() {
        // An empty name is rejected locally with a toast before any request is sent.
        repairForm("", "13800000000");
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the form shows its prompt on screen and the service gets
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RepairServiceOnlineActivity offline = repairForm("张三", "13800000000");
        assertTrue(AndroidHost.texts(offline).contains("请打开网络"));
        assertTrue(service.repairs.isEmpty());
    }

    private static String text(RepairProgessActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void progressShowsTheRepairOrNone() throws Exception {
        RepairProgessActivity none = Robolectric.setupActivity(RepairProgessActivity.class);
        AndroidHost.tap(none, "btn_query");
        // A query made before any repair exists must report that there is none.
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(none).contains("您的门锁没有报修。"), 10));

        repairForm("张三", "13800000000");
        // The repair must reach the service before a worker is assigned, or assign would have
        // nothing to update.
        assertTrue(AndroidHost.await(() -> service.repairs.containsKey(SERIAL), 10));
        service.assign(SERIAL, "李师傅", "13900000000");
        RepairProgessActivity progress = Robolectric.setupActivity(RepairProgessActivity.class);
        AndroidHost.tap(progress, "btn_query");
        String number = String.valueOf(service.repairs.get(SERIAL).id);
        // The repair number is awaited first; once it appears, the state, time, worker and phone
        // fields are expected to be filled from the same reply.
        assertTrue(AndroidHost.await(() -> text(progress, R.id.tv_repair_number).equals(number), 10));
        assertEquals("正在维修中", text(progress, R.id.tv_repair_state));
        assertEquals(service.repairs.get(SERIAL).time, text(progress, R.id.tv_repair_time));
        assertEquals("李师傅", text(progress, R.id.tv_repair_worker));
        assertEquals("13900000000", text(progress, R.id.tv_worker_phone));
    }
}
