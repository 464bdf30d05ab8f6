/*
 * Displays one message's full text from the "msg" extra; the back button closes the screen.
 */
package com.evtezo.beijingpems;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Shows the full text of one message, passed as the "msg" extra.
 */
public class MsgInfoActivity extends BaseActivity {

    @BindView(R.id.tv_msg)
    TextView tv_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_info);
        ButterKnife.bind(this);
        // This is the only data the screen reads, so callers must put the whole text in the extra.
        tv_msg.setText(getIntent().getStringExtra("msg"));
    }

    @OnClick(R.id.btn_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
