/*
 * Lists the user's equipment stations and lets a tap make one the current station or a long press
 * delete another. userQuerEqu fetches the list with UserQueryEqu and handler passes the reply to
 * showEqu. On the first load showEqu builds the adapter and listeners, and later it only
 * refreshes, with tag recording which. Switching writes the chosen station to
 * UserSharedPreferences and the shared user object and sets CHANGE_EQU_RESULT. Deletions go
 * through handler2, and the pending map ties each reply to its row. A successful add in
 * MyEquFinalActivity triggers a reload.
 */
package com.evtezo.beijingpems;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Equ;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEquActivity extends BaseActivity {

    @BindView(R.id.listView)
    ListView listView;
    /**
     * MyAdapter holds this same reference, so after the first load showEqu refills it with clear()
     * instead of creating a new list.
     */
    List<Equ> list;
    MyAdapter adapter;
    WebserviceThread thread;
    /**
     * 0 until the first successful load has built the adapter, then 1; showEqu uses it to choose
     * between building and refreshing.
     */
    int tag;
    private final int REQUEST_CODE = 40;
    /**
     * Only this result on REQUEST_CODE reloads the station list.
     */
    private final int RESULT_CODE = 41;
    /**
     * Set when the user switches station, so the caller learns the current station changed.
     */
    private final int CHANGE_EQU_RESULT = 61;
    /**
     * The long-press dialog has a single option, so its click handler does not check which item
     * was chosen.
     */
    String[] items = new String[]{"删除设备站"};
    /**
     * The station of each deletion still in progress. delEqu removes it when its reply arrives.
     */
    Map<WebserviceThread, Equ> pending = new HashMap<WebserviceThread, Equ>();
    /**
     * Current station name; MyAdapter shows the edit marker only on the row whose name matches it,
     * and each row tap updates it.
     */
    String tempEquname = ManageInstance.getInstance().user.equname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myequ);
        ButterKnife.bind(this);
        userQuerEqu();
    }

    private void userQuerEqu() {

        thread = new WebserviceThread("UserQueryEqu", handler);
        thread.setPhone(ManageInstance.getInstance().user.phone);
        thread.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebConsts.MSG_WHAT:
                    String result = thread.getResult();
                    if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                        T.showShort(MyEquActivity.this, "请求失败，请稍候再试");
                    } else {
                        Log.e("result", result);
                        showEqu(result);
                    }
                    break;
            }
        }
    };

    private void showEqu(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int success = obj.getInt("success");
            if (success == 0) {
                // On a reload the existing list is cleared rather than replaced, because the
                // adapter still holds it.
                if (tag == 0)
                    list = new ArrayList<>();
                else if (tag == 1)
                    list.clear();

                JSONArray array = obj.getJSONArray("list");
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    Equ equ = gson.fromJson(array.get(i).toString(), Equ.class);
                    list.add(equ);
                }

                // The adapter and both row listeners are set up once; later loads only notify the
                // adapter.
                if (tag == 0) {
                    adapter = new MyAdapter(this, list);
                    listView.setAdapter(adapter);
                    setListView();
                    tag = 1;
                } else if (tag == 1) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                T.showShort(MyEquActivity.this, "查询失败，请稍候再试");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setListView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tempEquname = list.get(position).equname;
                // Tapping the station that is already current changes nothing else.
                if (!tempEquname.equals(ManageInstance.getInstance().user.equname)) {

                    T.showShort(MyEquActivity.this, "切换成功，当前设备站为：\n" + tempEquname);
                    // getView compares each row with tempEquname, so this redraw moves the edit
                    // marker to the new row.
                    adapter.notifyDataSetChanged();
                    // The choice goes both to preferences, written by one commit after all fields
                    // are set, and to the shared user object that the delete guard compares
                    // against.
                    UserSharedPreferences usp = new UserSharedPreferences(MyEquActivity.this);
                    usp.setEquname(tempEquname);
                    ManageInstance.getInstance().user.equname = tempEquname;
                    usp.setIsadmin(list.get(position).isadmin);
                    usp.setDisabled(list.get(position).disabled);
                    usp.setLat(list.get(position).lat);
                    usp.setLon(list.get(position).lon);
                    usp.commit();
                    // The activity stays open after switching, so the user can switch again; the
                    // caller sees the last result set.
                    setResult(CHANGE_EQU_RESULT);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyEquActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stations are compared by name, so the current one cannot be deleted;
                        // each other station starts its own UserDelEqu request.
                        if (list.get(position).equname.equals(ManageInstance.getInstance().user.equname)) {
                            T.showShort(MyEquActivity.this, "无法删除当前已选择的设备站哦");
                        } else {
                            thread = new WebserviceThread("UserDelEqu", handler2);
                            thread.setPhone(ManageInstance.getInstance().user.phone);
                            thread.setEquname(list.get(position).equname);
                            // The station is kept with its request so its row can be removed
                            // locally once the server confirms.
                            pending.put(thread, list.get(position));
                            thread.start();
                        }
                        dialog.dismiss();
                    }
                }).show();

                return true;
            }
        });
    }

    /**
     * Keeps a separate handler so deletion replies go to delEqu instead of showEqu. It reads the
     * reply from the request that sent it and removes that station's row.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WebConsts.MSG_WHAT:
                    String result = ((WebserviceThread) msg.obj).getResult();
                    if ("网络异常".equals(result) || "其他异常".equals(result) || result == null) {
                        T.showShort(MyEquActivity.this, "请求失败，请稍候再试");
                    } else {
                        Log.e("result", result);
                        // pending.remove both returns the station for this reply and drops its
                        // entry from the map.
                        delEqu(result, pending.remove(msg.obj));
                    }
                    break;
            }
        }
    };

    /**
     * On success 0 the stored station is removed from list, which the adapter shares, so notifying
     * redraws without it. -99 and any other code leave the list unchanged, each with its own
     * message.
     */
    private void delEqu(String result, Equ equ) {
        try {
            JSONObject obj = new JSONObject(result);
            int success = obj.getInt("success");
            if (success == 0) {
                T.showShort(this, "删除成功");
                list.remove(equ);
                adapter.notifyDataSetChanged();
            } else if (success == -99) {
                T.showShort(this, "删除失败");
            } else {
                T.showShort(this, "请求失败，请稍候再试");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @OnClick({R.id.btn_back, R.id.btn_add})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_add:
                Intent it = new Intent(this, MyEquFinalActivity.class);
                startActivityForResult(it, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reload goes through showEqu, which builds or refreshes the adapter depending on tag.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE) {
            userQuerEqu();
        }

    }

    /**
     * Adapter over the activity's station list that reuses row views through ViewHolder tags;
     * getCount treats a null list as empty.
     */
    class MyAdapter extends BaseAdapter {
        Context context;
        List<Equ> list;

        public MyAdapter(Context context, List<Equ> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New row views are inflated and their child views cached in a ViewHolder, so
            // findViewById runs once per row view and recycled rows reuse the holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_myequ, null);
                holder = new ViewHolder();
                holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
                holder.tv_equname = (TextView) convertView.findViewById(R.id.tv_equname);
                holder.btn_edit = (ImageView) convertView.findViewById(R.id.btn_edit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_equname.setText(list.get(position).equname);
            holder.tv_num.setText("设备站编码：" + list.get(position).equid);
            // Every row sets the marker's visibility explicitly, because a recycled view keeps
            // whatever visibility its previous row left.
            if (list.get(position).equname.equals(tempEquname)) {
                holder.btn_edit.setVisibility(View.VISIBLE);
            } else {
                holder.btn_edit.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView tv_num;
            TextView tv_equname;
            ImageView btn_edit;
        }

    }
}
