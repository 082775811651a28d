/*
 * Tests the activation step of registration against a lock and an activation service. The cases
 * are online activation, a dropped link, empty fields, and the two routes to manual activation:
 * offline, and after a repeated service failure. Each test starts from the activation screen,
 * reached by searching for an H300 lock whose serial the service lists as shipped. The lock counts
 * as activated only after the search screen has passed the activation result on and the security
 * code screen has opened.
 */
package cn.edu.galtanex.peric_lock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockServiceStandIn;
import cn.edu.galtanex.peric_lock.host.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivateTest {
    private final LockServiceStandIn service = new LockServiceStandIn();
    private LockStandIn lock;
    private SearchingActivity searching;
    private ActivateActivity activate;

    @Before
    public void searchANewLock() throws Exception {
        AndroidHost.prepare();
        service.start();
        lock = new LockStandIn("H300", "00:11:22:33:44:11", "SN0000000011");
        service.shipped.add(lock.serialText());
        lock.powerOn();
        searching = Flows.search();
        // search() runs first so that a SearchingActivity exists to receive the activation result
        // later.
        activate = AndroidHost.open(ActivateActivity.class);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private void fill(String name, String phone) {
        ((EditText) activate.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) activate.findViewById(R.id.et_user_phone)).setText(phone);
        ((EditText) activate.findViewById(R.id.et_user_address)).setText("幸福路1号");
    }

    /** The code goes back to the search screen, which hands it to the lock; registration goes on. */
    private void codeReachesTheLock() throws Exception {
        // Polls until the activation screen finishes, bounded by the limit passed to await.
        assertTrue(AndroidHost.await(activate::isFinishing, 10));
        // The code reaches the lock only through the search screen, so the searching instance kept
        // from setup receives the result.
        AndroidHost.deliverResult(searching, activate);
        AndroidHost.open(SecurityCodeActivity.class);
        assertTrue(lock.activated);
    }

    @Test
    public void activatesOnline() throws Exception {
        fill("张三", "13800000000");
        AndroidHost.tap(activate, "btn_commmit");
        codeReachesTheLock();
        // Online activation must also be recorded by the service under the lock's serial.
        assertTrue(service.activated.contains(lock.serialText()));
    }

    @Test
    public void droppedLinkClosesActivation() {
        lock.powerOff();
        // Runs the host forward so the lost link is handled before the checks.
        AndroidHost.run(100);
        assertTrue(activate.isFinishing());
        assertFalse(lock.activated);
    }

    @Test
    public void emptyFieldsAreRefused() {
        // Each required field gets its own toast: the name is tested with a full phone number,
        // then the phone with a full name.
        fill("", "13800000000");
        AndroidHost.tap(activate, "btn_commmit");
        assertEquals("联系人不能为空", ShadowToast.getTextOfLatestToast());
        fill("张三", "");
        AndroidHost.tap(activate, "btn_commmit");
        assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
        // Refusals leave the screen open.
        assertFalse(activate.isFinishing());
    }

    private void activateByHand() throws Exception {
        ActivateByHumanActivity human = AndroidHost.open(ActivateByHumanActivity.class);
        ((EditText) human.findViewById(R.id.et_activate_code)).setText(
                LockStandIn.activationCode(lock.serialText(), new String(lock.verifyCode)));
        AndroidHost.tap(human, "btn_activate");
        codeReachesTheLock();
    }

    @Test
    public void networkDownOffersManualActivation() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the case NetworkUtil.isNetworkAvailable reports as false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill("张三", "13800000000");
        AndroidHost.tap(activate, "btn_commmit");
        // Confirming the offline dialog leads to the manual activation screen.
        AndroidHost.tapInDialog("确定");
        activateByHand();
    }

    @Test
    public void secondFailureOffersManualActivation() throws Exception {
        // With the service stopped, the online request fails.
        service.stop();
        fill("张三", "13800000000");
        AndroidHost.tap(activate, "btn_commmit");
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(activate).contains(
                "网络连接失败，请确定已授予示例App网络使用权限,然后重新激活。"), 10));
        // Time is run forward between the two submits.
        AndroidHost.run(4000);
        AndroidHost.tap(activate, "btn_commmit");
        // Only the second failure offers manual activation, through a dialog saying that staff
        // must be contacted.
        assertTrue(AndroidHost.await(() -> AndroidHost.texts(activate).contains("人工激活需要联系工作人员"), 10));
        AndroidHost.tapInDialog("确定");
        activateByHand();
        // The service is started again before the @After stop.
        service.start();
    }
}
