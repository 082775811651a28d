/*
 * Displays the user agreement layout and logs its creation; it holds no state and handles no
 * input.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

public class UserAgreementActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        LogUtil.logVerbose("UserAgreementActivity","onCreate:执行");
    }
}
