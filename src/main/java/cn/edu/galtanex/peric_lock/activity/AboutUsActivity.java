/*
 * Shows a static About Us screen and sends both the back image button and the back text label to
 * one handler that leaves through onBackPressed; initViews must run after setContentView, because
 * it looks these views up in that layout.
 */
package cn.edu.galtanex.peric_lock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.edu.galtanex.peric_lock.R;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView backText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_text);
        initViews();
    }

    public void initViews(){
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        backText = (TextView) findViewById(R.id.tv_back);
        backText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both back controls share this listener, so the id check tells them apart from any other
        // view; other ids do nothing.
        if (view.getId() == R.id.ib_back || view.getId() == R.id.tv_back){
            onBackPressed();
        }
    }
}
