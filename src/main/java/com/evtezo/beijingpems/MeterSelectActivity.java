/*
 * Lets the user browse meters level by level, collect up to three into a cart and return the final
 * choice to the caller. The first level comes from the intent. Tapping a row with sub-meters asks
 * the server for its children with MeterQuerySubByMeterId, and handler refills the shown list in
 * place. ids keeps the path of parent ids so btn_pre can step back one level, and initList
 * restores the top level. The cart is reviewed in HaveSelectActivity. It can send back an edited
 * cart or a final list, which this activity returns as METER_RESULT.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Meter;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.AddCartAnimation;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @BindView(R.id.lv_list)
    ListView lv_list;
    @BindView(R.id.tv_hongquan)
    TextView tvHongquan;
    @BindView(R.id.rl_parent)
    RelativeLayout rlParent;
    @BindView(R.id.btn_pre)
    TextView btnPre;

    /**
     * Taken from the "type" extra and sent with every child query.
     */
    String typeid;
    /**
     * The list the adapter shows; it is cleared and refilled in place so the adapter keeps drawing
     * the same object.
     */
    ArrayList<Meter> list;
    /**
     * Copy of the top-level meters, kept because list is overwritten by child queries; btn_pre
     * restores from it.
     */
    ArrayList<Meter> initList;
    WebserviceThread thread;
    CommonAdapter<Meter> adapter;
    /**
     * Id of the meter whose children were last requested from a row tap; handler pushes it onto
     * ids once the reply succeeds.
     */
    String meterid;
    /**
     * 0 when the current query comes from a row tap, 1 when it comes from btn_pre; handler pushes
     * onto ids only for 0, so going back does not record the parent a second time.
     */
    int flag;
    /**
     * Stack of parent ids from the top level down; its last entry is the parent of the list now
     * shown, and an empty stack means the top level.
     */
    List<String> ids;
    /**
     * Meters picked so far, at most three, compared by meterid; replaced wholesale by the edited
     * list HaveSelectActivity returns.
     */
    ArrayList<Meter> cartList;
    private final int METER_RESULT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_select);
        ButterKnife.bind(this);
        ids = new ArrayList<>();
        cartList = new ArrayList<>();
        initView();
    }

    private void initView() {
        Intent it = getIntent();
        typeid = it.getStringExtra("type");
        list = (ArrayList<Meter>) it.getSerializableExtra("list");

        // Without a "list" extra no adapter or item listener is set, so the screen stays empty.
        if (list != null) {
            initList = new ArrayList<>();
            initList.addAll(list);
            adapter = new CommonAdapter<Meter>(this, R.layout.item_meter_select, list) {
                @Override
                protected void convert(ViewHolder viewHolder, final Meter item, int position) {
                    viewHolder.setText(R.id.tv_metername, item.metername);
                    viewHolder.setText(R.id.tv_customname, item.customname);
                    // The sub-meter marker follows the same submetercount test that onItemClick
                    // uses to decide whether a row can be opened.
                    if (item.submetercount == 0) {
                        viewHolder.setVisible(R.id.iv_temp, false);
                    } else {
                        viewHolder.setVisible(R.id.iv_temp, true);
                    }
                    final ImageView iv_choose = viewHolder.getView(R.id.iv_choose);
                    viewHolder.getView(R.id.rl_choose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The limit is checked before the duplicate test, so with three meters
                            // in the cart even a repeat pick reports the limit. Adding a second
                            // meter, e.g., sets the badge to "2".
                            if (cartList.size() < 3) {


                                if (isAdded(item)) {
                                    T.showShort(MeterSelectActivity.this, "该设备已经添加了");
                                } else {

                                    AddCartAnimation.AddToCart(iv_choose, tvHongquan, MeterSelectActivity.this, rlParent, 0.5f);
                                    cartList.add(item);
                                    tvHongquan.setText(cartList.size() + "");
                                }

                            } else {
                                T.showShort(MeterSelectActivity.this, "只可以同时选择3个设备哦");
                            }
                        }
                    });


                }
            };
            lv_list.setAdapter(adapter);
            lv_list.setOnItemClickListener(this);
        }
    }

    /**
     * Compares by meterid rather than by object, so a meter rebuilt from a later server reply
     * still counts as already picked; an empty cart returns false.
     */
    private boolean isAdded(Meter item) {
        boolean flag = false;
        for (int i = 0; i < cartList.size(); i++) {
            if (item.meterid.equals(cartList.get(i).meterid)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without sub-meters ignore a plain tap and can only be picked through their choose
        // area.
        if (list.get(position).submetercount != 0) {

            flag = 0;

            meterid = list.get(position).meterid;
            selectChild(meterid);
        }
    }

    /**
     * Each query replaces the thread field, and handler reads the result from whatever thread the
     * field holds.
     */
    private void selectChild(String meterid) {
        thread = new WebserviceThread("MeterQuerySubByMeterId", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.setMeterid(meterid);
        thread.setType(typeid);
        thread.start();

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebConsts.MSG_WHAT:
                    String result = thread.getResult();
                    if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                        T.showShort(MeterSelectActivity.this, "请求失败，请请稍后再试");
                    } else {
                        Log.e("result", result);
                        try {
                            JSONObject obj = new JSONObject(result);
                            int success = obj.getInt("success");
                            if (success == 0) {
                                JSONArray array = obj.getJSONArray("list");
                                // list is cleared even when no children come back, so a leaf shows
                                // an empty list; ids still records its parent, so btn_pre can
                                // return from it.
                                list.clear();
                                if (array.length() == 0) {
                                    T.showShort(MeterSelectActivity.this, "该设备没有子级设备哦");
                                } else {
                                    Gson gson = new Gson();
                                    for (int i = 0; i < array.length(); i++) {
                                        Meter meter = gson.fromJson(array.get(i).toString(), Meter.class);
                                        list.add(meter);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                btnPre.setVisibility(View.VISIBLE);
                                if (flag == 0) {
                                    ids.add(meterid);
                                }
                            } else {
                                T.showShort(MeterSelectActivity.this, "查询设备失败，请稍后再试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    @OnClick({R.id.btn_back, R.id.btn_pre, R.id.rl_cart})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // With ids [A, B], the children of A are requested again and B is dropped, leaving
            // [A]. With ids [A], the top level is restored from initList and the stack is emptied.
            // An empty stack does nothing.
            case R.id.btn_pre:
                flag = 1;
                int size = ids.size();
                if (size == 1) {
                    list.clear();
                    list.addAll(initList);
                    adapter.notifyDataSetChanged();
                    ids.clear();
                    btnPre.setVisibility(View.INVISIBLE);
                } else {
                    if (size >= 2) {
                        // flag was set to 1 above, so when this reply arrives handler does not
                        // push A again.
                        selectChild(ids.get(size - 2));
                        ids.remove(size - 1);
                    }
                }
                break;
            case R.id.rl_cart:
                // An empty cart is not opened; the user gets a toast instead.
                if(cartList.size()==0){
                    T.showShort(MeterSelectActivity.this,"请先选择设备哦");
                    break;
                }

                Intent it = new Intent(this,HaveSelectActivity.class);
                it.putExtra("list",cartList);
                startActivityForResult(it,111);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 112 carries an edited cart that replaces cartList and the badge count; 113 carries the
        // final choice, which is passed on as METER_RESULT before this screen closes.
        if(requestCode == 111 && resultCode==112){
            cartList = (ArrayList<Meter>) data.getSerializableExtra("list");
            tvHongquan.setText(""+cartList.size());
        }

        if(requestCode == 111 && resultCode==113){
            Intent it = new Intent();
            it.putExtra("list",data.getSerializableExtra("list"));
            setResult(METER_RESULT,it);
            finish();
        }
    }
}
