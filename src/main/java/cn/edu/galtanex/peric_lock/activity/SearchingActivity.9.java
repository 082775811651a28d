package cn.edu.galtanex.peric_lock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.edu.galtanex.peric_lock.models.LogInfoModel;
import cn.edu.galtanex.peric_lock.service.BluetoothLeService;
import java.util.Comparator;

public class SearchingActivity extends BaseActivity{
	
	/* 服务的操作类 */
	private BluetoothLeService bleService;

	private int state;
    
	/* 按日期和时间排序日志 */
	static class LogTimeComparator implements Comparator{
		@Override
		public int compare(Object lhs, Object rhs) {
			// Non-LogInfoModel elements throw ClassCastException.
			LogInfoModel myLhs = (LogInfoModel)lhs;
			LogInfoModel myRhs = (LogInfoModel)rhs;
			// Date and time strings are joined and compared as text, so the order is chronological
			// only if both are fixed-width, largest unit first.
			return (myLhs.getDate() + myLhs.getTime()).compareTo(myRhs.getDate() + myRhs.getTime());
		}
	}
    
	/* 收到广播后释放资源并退出 */
	class CloseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			SearchingActivity.this.releaseResources();
			SearchingActivity.this.finish();
		}	
	}

}
