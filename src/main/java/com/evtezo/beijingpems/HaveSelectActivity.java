/*
 * Lists the meters passed in the "list" extra, lets the user remove them one by one and keeps a
 * live count. Removals change the same ArrayList the adapter shows. answer sends that list back as
 * the result, so the caller gets the edited selection whichever way the screen is left.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.utils.T;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;

/**
 * The cart of MeterSelectActivity (request 111): its meters, each removable. Leaving with the back
 * button or key answers 112 with the edited cart; the confirm button answers 113 with it.
 */
public class HaveSelectActivity extends BaseActivity {

    @BindView(R.id.lv_select)
    ListView lv_select;
    @BindView(R.id.tv_count)
    TextView tv_count;

    ArrayList<Meter> list;
    CommonAdapter<Meter> adapter;

    private final int BACK_RESULT = 112;
    private final int CONFIRM_RESULT = 113;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_have_select);
        ButterKnife.bind(this);
        // An unchecked cast of the serialized extra; a missing extra gives an empty cart rather
        // than a null list.
        list = (ArrayList<Meter>) getIntent().getSerializableExtra("list");
        if (list == null) {
            list = new ArrayList<>();
        }
        adapter = new CommonAdapter<Meter>(this, R.layout.item_have_select, list) {
            @Override
            protected void convert(ViewHolder holder, Meter item, final int position) {
                holder.setText(R.id.tv_metername, item.metername);
                holder.setText(R.id.tv_customname, item.customname);
                // Rows are recycled, so the listener is set again with this row's position.
                holder.getView(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing by the bound position works because notifyDataSetChanged
                        // rebinds every row: after index 1 of 3 is removed, the former index 2 is
                        // rebound as position 1.
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                        showCount();
                    }
                });
            }
        };
        lv_select.setAdapter(adapter);
        showCount();
    }

    private void showCount() {
        tv_count.setText("已选" + list.size() + "个设备");
    }

    /**
     * Every exit goes through here, so the result always carries the current list, even when it is
     * empty.
     */
    private void answer(int resultCode) {
        Intent it = new Intent();
        it.putExtra("list", list);
        setResult(resultCode, it);
        finish();
    }

    @OnClick({R.id.btn_back, R.id.btn_confirm})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                answer(BACK_RESULT);
                break;
            case R.id.btn_confirm:
                // Confirming needs at least one meter, while going back with an empty cart is
                // allowed.
                if (list.size() == 0) {
                    T.showShort(this, "请先选择设备哦");
                } else {
                    answer(CONFIRM_RESULT);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key answers like btn_back, so the caller gets the edited cart.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            answer(BACK_RESULT);
            // Returning true stops the default back handling, which would finish with no result
            // data.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
