/*
 * Sends OkHttpUtils.request calls to LockServiceStandIn over loopback under Robolectric. Each call
 * clears the answers, sends the request, then lets AndroidHost.await pump the main looper until
 * the callback records something. Type 0 here is a GET on a full URL, type 1 a JSON post that gets
 * the service's plain answer, and type 2 a form post. The form answers reach onSuccess as "result
 * N" when the service refuses and "success" when it accepts. The service's state carries over from
 * call to call within a test, so the order of the calls matters.
 */
package cn.edu.galtanex.peric_lock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.edu.galtanex.peric_lock.host.AndroidHost;
import cn.edu.galtanex.peric_lock.host.LockServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    private final LockServiceStandIn service = new LockServiceStandIn();
    private final List<String> answers = new ArrayList<>();
    private final OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
        @Override
        public void onSuccess(String response) {
            answers.add(response);
        }

        @Override
        public void onError(String errMsg) {
            answers.add("error " + errMsg);
        }
    };

    @Before
    public void startService() throws Exception {
        AndroidHost.prepare();
        service.start();
        // The serial must be both shipped and activated, or LockRepair answers 2 or 4 instead of
        // opening a repair.
        service.shipped.add("SN0000000031");
        service.activated.add("SN0000000031");
    }

    @After
    public void stopService() {
        service.stop();
    }

    private String call(String url, int type, HashMap<String, Object> params) throws Exception {
        answers.clear();
        OkHttpUtils.instance.request(url, type, params, callback);
        // await gives up after 10 seconds; only the first recorded answer is returned.
        assertTrue(AndroidHost.await(() -> !answers.isEmpty(), 10));
        return answers.get(0);
    }

    @Test
    public void getJsonPostAndFormPostReachTheService() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("lockSerial", "SN0000000031");
        params.put("faultType", "无法开门");
        assertEquals(1, new JSONObject(call("LockRepair", 1, params)).getInt("result"));
        JSONObject progress = new JSONObject(call(
                "http://lockserver.example:8088/LockService/QueryRepairProgress?lockSerial=SN0000000031", 0, null));
        assertEquals(0, progress.getInt("progress"));
        // A repair for this serial is still open (progress below 2), so the service refuses with
        // 5. The refusal still arrives through onSuccess, not onError.
        assertEquals("result 5", call("LockRepair", 2, params));
        params.put("lockSerial", "SN0000000032");
        // The service has no shipment of this serial, so it answers 2.
        assertEquals("result 2", call("LockRepair", 2, params));
        service.complete("SN0000000031");
        params.put("lockSerial", "SN0000000031");
        // complete set progress to 2, so a new repair is accepted and the form answer becomes
        // "success".
        assertEquals("success", call("LockRepair", 2, params));
    }

    @Test
    public void unreachableServiceIsAnError() throws Exception {
        // With the server stopped, the proxy properties still name its port, so the connection is
        // refused and onError fires.
        service.stop();
        HashMap<String, Object> params = new HashMap<>();
        params.put("lockSerial", "SN0000000031");
        assertEquals("error 访问失败", call("QueryRepairProgress", 1, params));
        // The server restarts so that the stop in @After has a running server to stop.
        service.start();
    }
}
