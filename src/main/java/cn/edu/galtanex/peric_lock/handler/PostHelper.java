/*
 * Delays a Runnable by 16 ms and then runs it on the handler's thread. postDelayed wraps the task
 * in a message tagged 1000, and DelayHandler unwraps that message and runs it.
 */
package cn.edu.galtanex.peric_lock.handler;

import android.os.Handler;
import android.os.Message;

/**
 * 延迟16毫秒后在Handler所在线程执行任务
 */
public class PostHelper {
    /**
     * Built with the default constructor, so it binds to the Looper of the thread that first loads
     * this class, and that thread must have one.
     */
    private static final Handler handler = new DelayHandler();

    public static void postDelayed(Runnable runnable){
        Message message = new Message();
        message.what=1000;
        message.obj=runnable;
        handler.sendMessageDelayed(message,16);
    }

    private static class DelayHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (msg.obj != null) {
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();

                    }
                    break;
            }
        }
    }
}
