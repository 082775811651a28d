/*
 * Shows a static, scrollable list of frequently asked questions from its layout; the back icon and
 * the back text both return to the previous screen through onBackPressed.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;
import cn.edu.galtanex.peric_lock.util.LogUtil;

public class FrequentlyAskedQuestionActivity extends BaseActivity implements View.OnClickListener{
    private ImageButton ibBack;
    private TextView tvBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_asked_question_scrollview);
        LogUtil.logVerbose("FrequentlyAskedQuestionActivity","onCreate:执行");
        initViews();
    }

    /**
     * Public, unlike the other screens' initViews; it only connects the two back controls to this
     * activity's click handler.
     */
    public void initViews(){
        ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_back || v.getId() == R.id.tv_back){
            onBackPressed();
        }
    }
}
