/*
 * Starts LongRunningService on every broadcast it receives, whatever the action or extras. If the
 * service is already running, only its start command is delivered again and onCreate does not
 * rerun.
 */
package cn.edu.galtanex.peric_lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.edu.galtanex.peric_lock.service.LongRunningService;

/**
 * 描述：服务启动器
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("XXX", "onReceive");
        Intent i = new Intent(context, LongRunningService.class);
        context.startService(i);
    }
}
