/*
 * Shows a two-pane meter manager: the left list holds eight meter categories and the right list
 * holds the meters that the web service returns for the chosen category. Picking a category sends
 * MeterQueryWithType. Tapping a meter that has sub-meters sends MeterQuerySubByMeterId and pushes
 * that meter onto meterPath so the previous button can walk back up; tapping a leaf opens its
 * details. Long-pressing a leaf can delete it through MeterDel. Each request runs on a
 * WebserviceThread that posts back to one of three main-thread handlers, and refreshType records
 * which view to reload when a child screen returns.
 */
package com.evtezo.beijingpems;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.adapter.MeterListAdapter;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquManageActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request code used when a leaf's details are opened; onActivityResult reloads the list only
     * when that screen comes back with RESULT_CODE.
     */
    private final int REQUEST_CODE = 9;
    private final int RESULT_CODE = 99;
    @BindView(R.id.lv_type)
    ListView lvType;
    @BindView(R.id.lv_meter)
    ListView lvMeter;
    @BindView(R.id.tv_beizhu)
    TextView tvBeizhu;
    @BindView(R.id.btn_pre)
    TextView btnPre;
    @BindView(R.id.btn_add)
    ImageView btnAdd;

    List<Meter> list;
    MeterListAdapter mAdapter;
    /**
     * Stays 0 until the first query result has created list, mAdapter and the row listeners; after
     * that, results reuse them and only refresh.
     */
    int tag;
    CommonAdapter<String> adapter;
    /**
     * Label of the selected category; the left list highlights the row whose text equals it.
     */
    String tempName;
    List<String> typeName;
    String[] items;
    /**
     * Parent whose children are currently shown; it is pushed onto meterPath after a child query
     * and handed to the details screen by tv_beizhu.
     */
    Meter meter;

    /**
     * Stack of parents from the top level down; the last entry is the parent whose children are on
     * screen.
     */
    List<Meter> meterPath; //记录上次的位置
    /**
     * When it is 0, the next child result pushes meter onto meterPath; when it is 1, the query
     * only re-shows an existing level, so the path is not extended.
     */
    int flag;   //标志是否点击上一级按钮

    WebserviceThread thread;
    /**
     * 0 means the right list shows a whole category (typeid); 1 means it shows the children of
     * meterid.
     */
    int refreshType;

    String meterid, typeid;
    /**
     * Keyed by the thread object because handler2 receives that same object as msg.obj; each entry
     * is removed when its reply arrives.
     */
    Map<WebserviceThread, Meter> pending = new HashMap<WebserviceThread, Meter>();  //记录每个删除请求的设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equ_manage);
        ButterKnife.bind(this);

        meterPath = new ArrayList<Meter>();

        // The order must match the positions in the category click switch: position 0 maps to
        // DIANLIANG_ID and position 7 maps to KAIGUAN_ID.
        items = new String[]{"电量", "流量", "温度", "冷量", "热量", "湿度", "COP", "远程控制"};
        typeName = new ArrayList<String>();
        tempName = items[0]; //默认选中第一个
        for (int i = 0; i < items.length; i++) {
            typeName.add(items[i]);
        }
        initLeftListView();

        // Matches the default highlight on items[0], so the first list shown belongs to the
        // highlighted category.
        typeid = WebConsts.DIANLIANG_ID;

        selectByType(typeid);
    }


    private void initLeftListView() {
        adapter = new CommonAdapter<String>(this, R.layout.item_typename, typeName) {
            @Override
            protected void convert(ViewHolder viewHolder, String item, int position) {
                viewHolder.setText(R.id.tv_type, typeName.get(position));
                // Rows are matched by label, so exactly the row equal to tempName is drawn white
                // with blue text.
                if (tempName.equals(typeName.get(position))) {
                    viewHolder.setBackgroundColor(R.id.rl_bk, Color.WHITE);
                    viewHolder.setTextColor(R.id.tv_type, Color.parseColor("#6599d3"));
                } else {
                    // Unselected rows get a fully transparent background and black text.
                    viewHolder.setBackgroundColor(R.id.rl_bk, Color.parseColor("#00000000"));
                    viewHolder.setTextColor(R.id.tv_type, Color.BLACK);
                }

            }
        };
        lvType.setAdapter(adapter);

        lvType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the category that is already selected does nothing, so no duplicate
                // query is sent.
                if (!tempName.equals(typeName.get(position))) {
                    tempName = typeName.get(position);
                    // Redraws the left list at once to move the highlight, before the query result
                    // arrives.
                    adapter.notifyDataSetChanged();
                    switch (position) {
                        case 0:
                            typeid = WebConsts.DIANLIANG_ID;
                            selectByType(typeid);
                            break;
                        case 1:
                            typeid = WebConsts.LIULIANG_ID;
                            selectByType(typeid);
                            break;
                        case 2:
                            typeid = WebConsts.WENDU_ID;
                            selectByType(typeid);
                            break;
                        case 3:
                            typeid = WebConsts.LENGLIANG_ID;
                            selectByType(typeid);
                            break;
                        case 4:
                            typeid = WebConsts.RELIANG_ID;
                            selectByType(typeid);
                            break;
                        case 5:
                            typeid = WebConsts.SHIDU_ID;
                            selectByType(typeid);
                            break;
                        case 6:
                            typeid = WebConsts.COP_ID;
                            selectByType(typeid);
                            break;
                        case 7:
                            typeid = WebConsts.KAIGUAN_ID;
                            selectByType(typeid);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Marks the view as a category list, then asks the service for the user's meters of typeId;
     * the reply goes to handler and then to showMeter.
     */
    public void selectByType(String typeId) {
        refreshType = 0;
        thread = new WebserviceThread("MeterQueryWithType", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setEquname(ManageInstance.getInstance().user.equname);
        thread.setType(typeId);
        thread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null result or either of the two error strings counts as a failed request;
            // anything else is parsed as JSON.
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
                    Log.e("result", result);
                    showMeter(result);
                } else {
                    T.showShort(EquManageActivity.this, "请求失败，请请稍后再试");
                }
            }
        }
    };

    /**
     * A success value of 0 replaces the right list's contents, -4 means the type was rejected, and
     * any other value shows a generic failure; a JSONException is only printed.
     */
    private void showMeter(String result) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if (success == 0) {
                JSONArray array = object.getJSONArray("list");
                // An empty array still clears the list, so meters from the previously selected
                // category do not stay on screen.
                if (array.length() == 0) {
                    T.showShort(this, "您还未添加此类设备哦");
                    if (tag == 0) {
                        list = new ArrayList<Meter>();
                        mAdapter = new MeterListAdapter(list, EquManageActivity.this);
                        lvMeter.setAdapter(mAdapter);
                        lvMeter.setOnItemClickListener(EquManageActivity.this);
                        lvMeter.setOnItemLongClickListener(EquManageActivity.this);
                        tag = 1;
                    } else {
                        list.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (tag == 0) {
                        list = new ArrayList<Meter>();
                    } else {
                        // The list is cleared in place rather than replaced, because mAdapter
                        // holds this same list reference.
                        list.clear();
                    }
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        // Each array element is turned back into text and mapped onto a Meter by
                        // Gson.
                        Meter meter = gson.fromJson(array.get(i).toString(), Meter.class);
                        list.add(meter);
                    }
                    if (tag == 0) {
                        mAdapter = new MeterListAdapter(list, EquManageActivity.this);
                        lvMeter.setAdapter(mAdapter);
                        lvMeter.setOnItemClickListener(EquManageActivity.this);
                        lvMeter.setOnItemLongClickListener(EquManageActivity.this);
                        tag = 1;
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (success == -4) {
                T.showShort(this, "类型无效");
            } else {
                T.showShort(EquManageActivity.this, "查询设备失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (list.get(position).submetercount == 0) {
            Intent it = new Intent(this, MeterInfoActivity.class);
            it.putExtra("meter", list.get(position));
            startActivityForResult(it, REQUEST_CODE);
        } else {
            flag = 0;
            meter = list.get(position);
            meterid = list.get(position).meterid;
            selectChild(meterid);
        }
    }

    /**
     * Switches refreshType to 1 and asks for the children of meterid, still filtered by the
     * current typeid; the reply is handled by handler3.
     */
    private void selectChild(String meterid) {
        refreshType = 1;
        thread = new WebserviceThread("MeterQuerySubByMeterId", handler3);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setMeterid(meterid);
        thread.setType(typeid);
        thread.start();
    }

    Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
                    Log.e("result", result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int success = object.getInt("success");
                        if (success == 0) {
                            JSONArray array = object.getJSONArray("list");
                            //清空上次数据
                            list.clear();
                            if (array.length() == 0) {
                                T.showShort(EquManageActivity.this, "该设备没有子级设备哦");
                            } else {
                                Gson gson = new Gson();
                                for (int i = 0; i < array.length(); i++) {
                                    Meter meter = gson.fromJson(array.get(i).toString(), Meter.class);
                                    list.add(meter);
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                            // Inside a sub-level the info and previous buttons are shown and the
                            // add button is hidden; the previous button undoes this when it
                            // returns to the top level.
                            tvBeizhu.setVisibility(View.VISIBLE);
                            btnPre.setVisibility(View.VISIBLE);
                            btnAdd.setVisibility(View.INVISIBLE);

                            // This pushes the field meter (the parent), not the loop's local
                            // child; the previous button and the refresh after the details screen
                            // set flag to 1 so the level is not pushed twice.
                            if (flag == 0)
                                meterPath.add(meter);
                        } else {
                            T.showShort(EquManageActivity.this, "查询设备失败，请稍后再试");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    T.showShort(EquManageActivity.this, "请求失败，请请稍后再试");
                }
            }
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (list.get(position).submetercount == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String[]{"删除设备"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    thread = new WebserviceThread("MeterDel", handler2);
                    thread.setPhone(ManageInstance.getInstance().user.phone);
                    thread.setMeterid(list.get(position).meterid);
                    // The meter is recorded against its thread before the thread starts, so the
                    // reply can find it.
                    pending.put(thread, list.get(position));
                    thread.start();

                    dialog.dismiss();
                }
            }).show();
        }
        return true;
    }

    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WebConsts.MSG_WHAT) {
                String result = ((WebserviceThread) msg.obj).getResult();
                if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
                    Log.e("result", result);
                    // pending.remove both looks up the deleted meter and drops the entry in one
                    // step.
                    delMeter(result, pending.remove(msg.obj));
                } else {
                    T.showShort(EquManageActivity.this, "请求失败，请稍后再试");
                }
            }
        }
    };

    /**
     * On a success value of 0, removes that Meter object from list and refreshes; any other value
     * leaves the list as it was.
     */
    private void delMeter(String result, Meter meter) {
        try {
            JSONObject object = new JSONObject(result);
            int success = object.getInt("success");
            if (success == 0) {
                list.remove(meter);
                mAdapter.notifyDataSetChanged();
                T.showShort(EquManageActivity.this, "删除成功");
            } else {
                T.showShort(EquManageActivity.this, "删除失败，请稍候再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @OnClick({R.id.btn_back, R.id.tv_beizhu, R.id.btn_pre, R.id.btn_add})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_beizhu:
                Intent it = new Intent(this, MeterInfoActivity.class);
                // meter is the parent of the level being shown, so the info button shows details
                // for that parent.
                it.putExtra("meter", meter);
                startActivity(it);
                break;
            case R.id.btn_add:
                Intent it2 = new Intent(this, AddFinalActivity.class);
                // Request code 71 is checked in onActivityResult together with result code 72.
                startActivityForResult(it2, 71);
                break;
            case R.id.btn_pre:
                // With one entry, the view goes back to the category list and the path is cleared.
                // With two or more, the second-to-last parent is queried and the last is popped: a
                // path of A, B, C showing C's children becomes A, B showing B's children. With no
                // entries, nothing happens.
                flag = 1; //点击上一级标注为1
                int size = meterPath.size();
                if (size == 1) {
                    selectByType(typeid);
                    meterPath.clear();
                    tvBeizhu.setVisibility(View.INVISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    btnPre.setVisibility(View.INVISIBLE);
                } else if (size >= 2) {
                    meter = meterPath.get(size - 2);
                    meterid = meter.meterid;
                    selectChild(meterid);
                    meterPath.remove(size - 1);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a meter is added, the view reloads whichever of the two views refreshType says is
        // on screen.
        if (requestCode == 71 && resultCode == 72) {
            switch (refreshType) {
                case 0:
                    selectByType(typeid);
                    break;
                case 1:
                    selectChild(meterid);
                    break;
            }
        }

        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            switch (refreshType) {
                case 0:
                    selectByType(typeid);
                    break;
                case 1:
                    // Re-showing the same sub-level must not push its parent again, so flag is set
                    // to 1 first.
                    flag = 1;
                    selectChild(meterid);
                    break;
            }
        }
    }
}
