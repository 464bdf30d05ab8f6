/*
 * Switches among three tabs, each shown as a fragment in container fl_p, with one button selected
 * and one indicator image visible at a time. A tab click stores its type in xunjian_type, updates
 * the tab look and replaces the container with a new fragment for that tab. The date filter opens
 * DateSelectActivity, and onActivityResult passes the returned start date to the fragment of the
 * tab that xunjian_type names.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.fragment.LeftFragment;
import com.evtezo.beijingpems.fragment.MiddleFragment;
import com.evtezo.beijingpems.fragment.RightFragment;
import com.evtezo.beijingpems.utils.WebConsts;

public class PatrolActivity extends BaseActivity {
    /**
     * Set to lf in initFragment and changed afterwards only by switchFragment; tab clicks do not
     * update it.
     */
    Fragment currentFragment;
    LeftFragment lf;
    MiddleFragment mf;
    RightFragment rf;
    FragmentManager manager;
    /**
     * A date reply counts only for request 9 with result code 5, the same result code
     * MyMsgActivity checks.
     */
    private final int REQUEST_CODE = 9;
    private final int DATE_RESULT = 5;

    /**
     * XUNJIAN_LEFT, XUNJIAN_MIDDLE and XUNJIAN_RIGHT mark the left, middle and right tab. onActivityResult uses this value to
     * pick the fragment that gets the date filter.
     */
    String xunjian_type = WebConsts.XUNJIAN_LEFT;
    @BindView(R.id.btn_left)
    Button btn_left;
    @BindView(R.id.btn_middle)
    Button btn_middle;
    @BindView(R.id.btn_right)
    Button btn_right;
    @BindView(R.id.img_left)
    ImageView img_left;
    @BindView(R.id.img_middle)
    ImageView img_middle;
    @BindView(R.id.img_right)
    ImageView img_right;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol);
        ButterKnife.bind(this);
        // The left tab is marked before the left fragment is shown, so the buttons, indicator
        // images and xunjian_type XUNJIAN_LEFT agree from the start.
        clickLeft();
        initFragment();
    }

    /**
     * Each of the three click methods selects exactly one button and shows exactly one indicator.
     * The other two indicators use INVISIBLE rather than GONE, so they keep their layout space and
     * the tab row does not shift.
     */
    private void clickLeft() {
        btn_left.setSelected(true);
        btn_middle.setSelected(false);
        btn_right.setSelected(false);
        img_left.setVisibility(View.VISIBLE);
        img_middle.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.INVISIBLE);
    }

    private void clickMiddle() {
        btn_left.setSelected(false);
        btn_middle.setSelected(true);
        btn_right.setSelected(false);
        img_left.setVisibility(View.INVISIBLE);
        img_middle.setVisibility(View.VISIBLE);
        img_right.setVisibility(View.INVISIBLE);
    }

    private void clickRight() {
        btn_left.setSelected(false);
        btn_middle.setSelected(false);
        btn_right.setSelected(true);
        img_left.setVisibility(View.INVISIBLE);
        img_middle.setVisibility(View.INVISIBLE);
        img_right.setVisibility(View.VISIBLE);
    }


    @OnClick({R.id.btn_left, R.id.btn_middle, R.id.btn_right, R.id.btn_back, R.id.tv_select})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:     //返回
                finish();
                break;
            case R.id.tv_select:     //日期筛选
                Intent it = new Intent(this, DateSelectActivity.class);
                it.putExtra("type", "xunjian");
                startActivityForResult(it, REQUEST_CODE);
                break;
            case R.id.btn_left:
                xunjian_type = WebConsts.XUNJIAN_LEFT;
                clickLeft();
                // Each tab click makes a new fragment and replaces the container, so lf, mf and rf
                // always point to the instance last created for that tab. mf and rf stay null
                // until their tab is first clicked, and xunjian_type only becomes XUNJIAN_MIDDLE or XUNJIAN_RIGHT in
                // those same branches.
                lf = new LeftFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_p, lf).commit();
                break;
            case R.id.btn_middle:
                xunjian_type = WebConsts.XUNJIAN_MIDDLE;
                clickMiddle();
                mf = new MiddleFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_p, mf).commit();

                break;
            case R.id.btn_right:
                xunjian_type = WebConsts.XUNJIAN_RIGHT;
                clickRight();
                rf = new RightFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_p, rf).commit();
                break;
            default:
                break;
        }
    }


    //初始化Fragment
    private void initFragment() {
        // lf is created here so onActivityResult has a left fragment to call even before any tab
        // is clicked.
        manager = getSupportFragmentManager();
        lf = new LeftFragment();
        currentFragment = lf;
        setDefaultFragment();       //设置默认Fragment
    }

    //设置默认Fragment
    private void setDefaultFragment() {
        // replace takes out whatever fl_p held before and adds lf in its place.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fl_p, lf);
        transaction.commit();
    }

    //切换 Fragment
    private void switchFragment(Fragment from, Fragment to) {
        // The outgoing fragment is hidden rather than removed, so it keeps its state. The incoming
        // one is added on first use and only shown after that, and nothing happens when either
        // argument is null.
        if (from != null && to != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (!to.isAdded()) {    // 先判断是否被add过
                transaction.hide(from).add(R.id.fl_p, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
            if (currentFragment != to) {
                currentFragment = to;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == DATE_RESULT) {
            String after = data.getStringExtra("after");        //开始日期
            // Because mf and rf are assigned only in the same branches that set their type, the
            // fragment that gets the date is always the last one created for the current tab. The
            // call order is initThread, then setAfter, then startThread.
            if (xunjian_type.equals(WebConsts.XUNJIAN_LEFT)) {
                lf.initThread();
                lf.setAfter(after);
                lf.startThread();
            } else if (xunjian_type.equals(WebConsts.XUNJIAN_MIDDLE)) {
                mf.initThread();
                mf.setAfter(after);
                mf.startThread();
            } else if (xunjian_type.equals(WebConsts.XUNJIAN_RIGHT)) {
                rf.initThread();
                rf.setAfter(after);
                rf.startThread();
            }

        }
    }
}
