package com.evtezo.beijingpems;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.evtezo.beijingpems.utils.StatusBarUtil;

/**
 * Base of every screen. Once the content view is set, setStatusBar colours the status bar;
 * screens with another bar colour (the monitor screens, the drawer of ManageActivity) override it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setStatusBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setStatusBar();
    }

    /**
     * Runs right after the content view is set, so overrides can look up views of the layout.
     */
    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary));
    }
}
