/*
 * Drives the home screen: a circular menu of eight entries, a live weather line and the name of
 * the chosen equipment station. Creating the view binds the views and sets up the menu. If the
 * user has no station yet, a worker thread asks the web service for the user's stations, and its
 * answer comes back through handler and opens a pick-list dialog. Weather is a two-step async
 * chain: the saved latitude and longitude are reverse-geocoded to a city, and that city's live
 * weather is then written to tv_weather. Picking a station saves it in ManageInstance and in
 * preferences, refreshes the side menu and reruns the weather chain with the station's
 * coordinates.
 */
package com.evtezo.beijingpems.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.google.gson.Gson;
import com.evtezo.beijingpems.BarListenerActivity;
import com.evtezo.beijingpems.COPListenerActivity;
import com.evtezo.beijingpems.EquManageActivity;
import com.evtezo.beijingpems.LineListenerActivity;
import com.evtezo.beijingpems.ManageActivity;
import com.evtezo.beijingpems.PatrolActivity;
import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.SwitchActivity;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Equ;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.CircleMenuLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment extends Fragment implements CircleMenuLayout.OnMenuItemClickListener,
        GeocodeSearch.OnGeocodeSearchListener
        ,WeatherSearch.OnWeatherSearchListener
        ,AdapterView.OnItemClickListener
{
    /**
     * Labels for the circular menu, in order; index i here, the icon at mItemImgs[i] and case i in
     * itemClick all refer to the same entry, so the three must be kept in step.
     */
    String[] mItemTexts = new String[]{"设备管理", "巡检",  "COP",
            "流量", "湿度", "温度", "电量", "冷热量"};
    /**
     * Icons paired by index with mItemTexts, so both arrays hold eight entries in the same order.
     */
    int[] mItemImgs = new int[]{R.mipmap.new_shebei,
            R.mipmap.new_xunjian, R.mipmap.new_cop,
            R.mipmap.new_liuliang, R.mipmap.new_shidu,
            R.mipmap.new_wendu,  R.mipmap.new_dianliang,
            R.mipmap.new_lengreliang};
    CircleMenuLayout menuLayout;
    @BindView(R.id.tv_weather)
    TextView tv_weather;
    @BindView(R.id.tv_equname)
    TextView tv_equname;
    /**
     * City found by reverse geocoding and read by queryWeather; it is set only in
     * onRegeocodeSearched.
     */
    String cityName;
    View view;
    /**
     * Worker for the station query; handler reads the result from this field rather than from the
     * message, so it must not be replaced before the answer arrives.
     */
    WebserviceThread thread;
    /**
     * Stations from the last query; items holds their names at the same indexes, which onItemClick
     * relies on.
     */
    List<Equ> list;
    View dialogView;
    String []items;
    MaterialDialog mMaterialDialog ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.frag_content,null);
        ButterKnife.bind(this,view);
        // initVeiw and setEquname need the views bound first; setWeather only starts async work
        // whose callbacks arrive later.
        initVeiw();
        setWeather();
        setEquname();
        return view;
    }


    /**
     * Reads the saved coordinates and starts the async reverse geocode, which onRegeocodeSearched
     * continues. When either coordinate is -1, nothing is queried and the weather line keeps its
     * current text.
     */
    public void setWeather() {
        UserSharedPreferences usp = new UserSharedPreferences(getActivity());
        float lat = usp.getLat();
        float lon = usp.getLon();
        Log.e("经纬度",lat+"+++"+lon);
        if(lat !=-1&& lon !=-1){
            GeocodeSearch mGeoCodeClient = new GeocodeSearch(getActivity());
            mGeoCodeClient.setOnGeocodeSearchListener(this);
            LatLonPoint latLonPoint = new LatLonPoint(lat,lon);
            // Asks for the address within 200 metres of the point, with the coordinates given in
            // the map service's own system.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            mGeoCodeClient.getFromLocationAsyn(query);
        }
    }
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only result code 1000 is taken as success; any other code is shown to the user in the
        // message.
        if (rCode == 1000) {
            if (result != null&&result.getRegeocodeAddress()!=null&&result.getRegeocodeAddress().getFormatAddress() != null) {
                String province = result.getRegeocodeAddress().getProvince();
                String city = result.getRegeocodeAddress().getCity();
                // An empty city falls back to the province name before the weather query is made.
                if(city.equals("")){
                    cityName = province;
                }else {
                    cityName =city;
                }
                queryWeather();
            }else {
                T.showShort(getActivity(),"未查询到城市");
            }
        }else{
            T.showShort(getActivity(),"error:"+rCode+",未查询到城市");
        }
    }
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    private void queryWeather() {
        // Asks for live weather only, so results arrive in onWeatherLiveSearched and
        // onWeatherForecastSearched stays empty.
        WeatherSearchQuery weatherSearchQuery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_LIVE);
        WeatherSearch weatherSearch = new WeatherSearch(getActivity());
        weatherSearch.setOnWeatherSearchListener(this);
        weatherSearch.setQuery(weatherSearchQuery);
        weatherSearch.searchWeatherAsyn();
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
        if (rCode == 1000) {
            if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
                LocalWeatherLive weatherlive = weatherLiveResult.getLiveResult();
                String weather = weatherlive.getWeather();
                String temperature = weatherlive.getTemperature();
                // For example, weather "Sunny" and temperature "25" give "Sunny    25ºC".
                tv_weather.setText(weather+"    "+temperature+"ºC");

            }else {
                T.showShort(getActivity(),"未查询到天气结果");
            }
        }else{
            T.showShort(getActivity(),"error:"+rCode+",未查询到天气结果");
        }
    }



    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {

    }

    public void setEquname() {
        // Reads the in-memory user, whose station name is null until one is chosen; setText then
        // shows an empty line.
        tv_equname.setText(ManageInstance.getInstance().user.equname);
    }

    private void initVeiw(){
        menuLayout = (CircleMenuLayout)view.findViewById(R.id.id_menulayout);
        menuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts);
        menuLayout.setOnMenuItemClickListener(this);

        // Checks for a chosen station once per view creation; the dialog itself opens later, from
        // handler.
        showEqualDialog();

    }


    /**
     * The station list is fetched only when no station has been chosen yet. The answer comes back
     * through handler as message MSG_WHAT, which then opens the selection dialog.
     */
    private void showEqualDialog(){
        if(ManageInstance.getInstance().user.equname == null){
            thread = new WebserviceThread("UserQueryEqu",handler);
            Log.e("手机号",ManageInstance.getInstance().user.phone);
            // The station query is keyed by the user's phone number.
            thread.setPhone(ManageInstance.getInstance().user.phone);
            thread.start();
        }
    }

    /**
     * A success value of 0 means the query worked. A JSONException is reported as a failed query.
     */
    private void showDialog(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int tag = obj.getInt("success");
            if (tag == 0) {
                list = new ArrayList<>();
                // Each array element is turned back into JSON text and mapped to an Equ by Gson.
                JSONArray array = obj.getJSONArray("list");
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    Equ e = gson.fromJson(array.get(i).toString(), Equ.class);
                    list.add(e);
                }
                // Dialog rows show only the names; with two stations A and B, items is {A, B}, and
                // a tap on row 1 picks list.get(1).
                this.items = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    items[i] = list.get(i).equname;
                }
                dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_equ, null);
                ListView aListView = (ListView) dialogView.findViewById(R.id.lv_dialog);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                aListView.setAdapter(adapter);

                 // Kept in a field so onItemClick can dismiss it after a valid pick; a rejected
                 // pick leaves it open.
                 mMaterialDialog = new MaterialDialog(getActivity())
                        .setView(dialogView);
                 mMaterialDialog.show();
                 // Row taps land in this fragment's onItemClick.
                 aListView.setOnItemClickListener(this);
            } else {

                T.showShort(getActivity(),"查询失败，请稍后再试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            T.showShort(getActivity(),"查询失败，请稍后再试");
        }
    }
    /**
     * Built with the no-argument constructor, so it delivers messages on the looper of the thread
     * that created the fragment.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // MSG_WHAT: the web service thread has its answer
                case WebConsts.MSG_WHAT:
                    String result = thread.getResult();
                    // Either error marker string from the worker, or no result at all, ends here
                    // with a toast and no dialog.
                    if("网络异常".equals(result)||"其他异常".equals(result)||result==null){
                        T.showShort(getActivity(),"网络异常");
                    }else{
                        Log.e("查询设备站返回的结果",result+"");
                        showDialog(result);
                    }
                    break;
                default:
                    break;
            }
        }
    };



    @Override
    public void itemClick(View view, int pos) {
        // pos is the index into mItemTexts; for example pos 4, the fifth label, opens
        // LineListenerActivity with SHIDU_ID, and any index outside 0 to 7 does nothing.
        switch (pos)
        {
            case 0:
                Intent it = new Intent(getActivity(),EquManageActivity.class);
                startActivity(it);
                break;
            case 1:
                Intent it2 = new Intent(getActivity(),PatrolActivity.class);
                startActivity(it2);
                break;
            case 2:
                Intent it3 = new Intent(getActivity(),COPListenerActivity.class);
                // The listener screens are shared between several entries, so the type extra tells
                // them which entry opened them.
                it3.putExtra("type", WebConsts.COP_ID);
                startActivity(it3);
                break;
            case 3:
                Intent it5 = new Intent(getActivity(),LineListenerActivity.class);
                it5.putExtra("type", WebConsts.LIULIANG_ID);
                startActivity(it5);
                break;
            case 4:
                Intent it6 = new Intent(getActivity(),LineListenerActivity.class);
                it6.putExtra("type", WebConsts.SHIDU_ID);
                startActivity(it6);
                break;
            case 5:
                Intent it7 = new Intent(getActivity(),LineListenerActivity.class);
                it7.putExtra("type", WebConsts.WENDU_ID);
                startActivity(it7);
                break;
            case 6:
                Intent it8 = new Intent(getActivity(),BarListenerActivity.class);
                it8.putExtra("type", WebConsts.DIANLIANG_ID);
                startActivity(it8);
                break;
            case 7:
                Intent it9 = new Intent(getActivity(),BarListenerActivity.class);
                it9.putExtra("type", WebConsts.LENGLIANG_ID);
                startActivity(it9);
                break;
        }
    }

    @Override
    public void itemCenterClick(View view) {

    }

    @OnClick({R.id.btn_mine,R.id.btn_remote})
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_mine:
               ((ManageActivity)getActivity()).showMenu();
                break;
            case R.id.btn_remote:
                Intent it = new Intent(getActivity(),SwitchActivity.class);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes both list and items, because the dialog rows come straight from items.
        boolean disabled = list.get(position).disabled;
        if(disabled){
              T.showShort(getActivity(), "该设备站被禁用，请选择其他设备站");
        }else{
            setEquname();
           T.showShort(getActivity(), "选择成功，当前设备站为：\n" + items[position]);
            // The choice is stored in memory before setEquname below, which reads it from
            // ManageInstance.
            ManageInstance.getInstance().user.equname = items[position];
            // Finds the side menu by its tag "menu"; it has to be present in the same fragment
            // manager.
            MenuFragment mf = (MenuFragment)getFragmentManager().findFragmentByTag("menu");
            mf.initEquName();
            // Saves the station with its admin flag, disabled flag and coordinates; the values go
            // through commit at the end.
            UserSharedPreferences sup = new UserSharedPreferences(getActivity());
            sup.setEquname(items[position]);
            sup.setIsadmin(list.get(position).isadmin);
            sup.setDisabled(disabled);
            sup.setLat(list.get(position).lat);
            sup.setLon(list.get(position).lon);
            sup.commit();
            setEquname();
            // setWeather now reads the coordinates just saved, so the weather follows the new
            // station.
            setWeather();
            mMaterialDialog.dismiss();
        }
    }
}
