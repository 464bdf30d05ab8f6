/*
 * Main dashboard shown after login: a circular menu of eight modules, a side drawer holding
 * MenuFragment, a weather line and the chosen equipment-station name. Weather is a chain of AMap
 * callbacks: saved lat/lon goes to a reverse geocode, the resulting city name goes to a live
 * weather search, and the result goes into tv_weather. Whenever the window gains focus and the
 * user has no station, a "UserQueryEqu" WebserviceThread is started; its reply is parsed into list
 * and items. In test mode a sample station is picked automatically; otherwise a popup lets the
 * user pick one. Either way the station and its coordinates are saved and the weather is
 * refreshed.
 */
package com.evtezo.beijingpems;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evtezo.beijingpems.fragment.MenuFragment;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Equ;
import com.evtezo.beijingpems.utils.StatusBarUtil;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.evtezo.beijingpems.view.CircleMenuLayout;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends BaseActivity implements CircleMenuLayout.OnMenuItemClickListener,
		GeocodeSearch.OnGeocodeSearchListener, WeatherSearch.OnWeatherSearchListener,
		AdapterView.OnItemClickListener {

	/**
	 * Tints the status bar to match the drawer layout.
	 */
	@Override
	protected void setStatusBar() {
		StatusBarUtil.setColorForDrawerLayout(this,
				(DrawerLayout) findViewById(R.id.drawerLayout), Color.parseColor("#0a5290"));
	}

	/**
	 * Parallel to mItemImgs; the index of an entry is the pos that itemClick receives, so adding a
	 * module means changing both arrays and the switch.
	 */
	String[] mItemTexts = new String[] { "设备管理", "巡检","COP", "流量", "湿度","温度", "电量", "冷热量" };
	int[] mItemImgs = new int[] { R.mipmap.new_shebei, R.mipmap.new_xunjian , R.mipmap.new_cop,
			R.mipmap.new_liuliang, R.mipmap.new_shidu,R.mipmap.new_wendu, R.mipmap.new_dianliang, R.mipmap.new_lengreliang };

	String testPhone;
	/**
	 * Read once in onCreate; it decides which modules open and whether a station is chosen
	 * automatically.
	 */
	boolean isTest;

	@BindView(R.id.tv_equname)
	TextView tv_equname;
	@BindView(R.id.tv_weather)
	TextView tv_weather;

	CircleMenuLayout menuLayout;
	DrawerLayout drawerLayout;
	FrameLayout left_drawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage);
		ButterKnife.bind(this);

		testPhone = ManageInstance.getInstance().phone;
		isTest = ManageInstance.getInstance().isTest();

		initVeiw();
		setWeather();
		setEquname();
	}

	private void initVeiw() {

		menuLayout = (CircleMenuLayout) findViewById(R.id.id_menulayout);
		menuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts);
		menuLayout.setOnMenuItemClickListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		left_drawer = (FrameLayout) findViewById(R.id.left_drawer);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The "menu" tag is what showDialog and onItemClick look up and cast to MenuFragment;
		// renaming it leaves those lookups with null.
		transaction.replace(R.id.left_drawer, new MenuFragment(), "menu");
		transaction.commit();
	}

	/**
	 * Runs every time focus returns (after popups, dialogs or other activities), so the station
	 * query repeats while equname is still null.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			showEqualDialog();
		}
	}

	/**
	 * 设置天气预报
	 */
	public void setWeather() {
		UserSharedPreferences usp = new UserSharedPreferences(this);
		 
		float lat = usp.getLat();
		float lon = usp.getLon();
		Log.e("经纬度",lat + "+++"+lon);
		// A value of -1.0f is treated as no saved location, and no lookup is made, so tv_weather
		// keeps its layout text.
		if (lat == -1.0f || lon == -1.0f) {

		} else {
			GeocodeSearch geocodeSearch = new GeocodeSearch(this);
			geocodeSearch.setOnGeocodeSearchListener(this);
			LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
			// Reverse geocode within a 200-metre radius in AMap coordinates; the answer comes back
			// in onRegeocodeSearched.
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200.0f, GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 1000 is AMap's success code; any other code is shown to the user in a toast.
		if (rCode == 1000) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String province = result.getRegeocodeAddress().getProvince();
				String city = result.getRegeocodeAddress().getCity();
				// When the city string is empty, the province name is used as the weather query
				// name.
				if (city.equals("")) {
					cityName = province;
				} else {
					cityName = city;
				}
				// The weather query starts only after a city is known, and it reads it from the
				// cityName field.
				queryWeather();
			} else {
				T.showShort(this, "未查询到城市");
			}
		} else {
			T.showShort(this, "error:"+rCode+",未查询到城市");
		}
	}

	/**
	 * Shared between onRegeocodeSearched, which sets it, and queryWeather, which reads it.
	 */
	String cityName;

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
	}

	private void queryWeather() {
		// Live weather only, so onWeatherLiveSearched does the work and the forecast callback
		// stays empty.
		WeatherSearchQuery weatherSearchQuery = new WeatherSearchQuery(cityName, WeatherSearchQuery.WEATHER_TYPE_LIVE);
		WeatherSearch search = new WeatherSearch(this);
		search.setOnWeatherSearchListener(this);
		search.setQuery(weatherSearchQuery);
		search.searchWeatherAsyn();
	}

	@Override
	public void onWeatherLiveSearched(LocalWeatherLiveResult weatherLiveResult, int rCode) {
		if (rCode == 1000) {
			if (weatherLiveResult != null && weatherLiveResult.getLiveResult() != null) {
				LocalWeatherLive liveResult = weatherLiveResult.getLiveResult();
				String weather = liveResult.getWeather();// 天气现象（汉字描述）
				String temperature = liveResult.getTemperature();// 实时气温，单位：摄氏度

				// For example, a weather of "X" and a temperature of "25" gives "X    25ºC".
				tv_weather.setText(weather + "    " + temperature + "ºC");
			} else {
				T.showShort(this, "未查询到天气结果");
			}
		} else {
			T.showShort(this, "error:"+rCode+",未查询到天气结果");
		}
	}

	@Override
	public void onWeatherForecastSearched(LocalWeatherForecastResult localWeatherForecastResult, int i) {

	}

	/**
	 * 设置设备站名称
	 */
	public void setEquname() {
		// The station label is hidden in test mode and shown in every other case.
		if (isTest) {
			tv_equname.setVisibility(View.GONE);
		} else {
			if (ManageInstance.getInstance().user.equname == null
					|| ManageInstance.getInstance().user.equname.equals("")) {
				tv_equname.setText("暂未选择设备站");
			} else {
				tv_equname.setText(ManageInstance.getInstance().user.equname);
			}
		}
	}

	WebserviceThread thread;

	/**
	 * Queries only when equname is null; an empty string counts as already chosen here, though
	 * setEquname shows it as not chosen.
	 */
	private void showEqualDialog() {
		if (ManageInstance.getInstance().user.equname == null) {
			thread = new WebserviceThread("UserQueryEqu", handler);
			Log.e("手机号", ManageInstance.getInstance().user.phone);
			thread.setPhone(ManageInstance.getInstance().user.phone);
			thread.start();
		}
	}

	/**
	 * Network error strings give a toast; any other reply is handed to showDialog for JSON
	 * parsing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = "";
			switch (msg.what) {
			// request finished
			case WebConsts.MSG_WHAT:
				result = thread.getResult();

				if ("网络异常".equals(result) || "其他异常".equals(result)) {
					T.showShort(ManageActivity.this, "网络异常");
				} else {
					Log.e("查询设备站返回的结果", result + "");
					showDialog(result);
				}
				break;
			}
		};

	};
	/**
	 * list and items are parallel (items[i] is list.get(i).equname); onItemClick uses the same
	 * position in both.
	 */
	List<Equ> list;
	String[] items;

	private void showDialog(String s) {
		try {
			JSONObject json = new JSONObject(s);
			int tag = json.getInt("success");
			if (tag == 0) {
				list = new ArrayList<>();
				JSONArray array = json.getJSONArray("list");

				Gson gson = new Gson();
				for (int i = 0; i < array.length(); i++) {
					// Each array element is turned back into a string and parsed by Gson into an
					// Equ.
					Equ equ = gson.fromJson(array.get(i).toString(), Equ.class);
					list.add(equ);
				}

				items = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					items[i] = list.get(i).equname;
				}

				// Test mode uses a fixed station name and takes its coordinates from the first
				// entry in the list, so the reply must contain at least one station.
				if (isTest) {
					ManageInstance.getInstance().user.equname = "示例园区冷冻站D区设备站";
					((MenuFragment) getSupportFragmentManager().findFragmentByTag("menu")).setTextViewGone();
					UserSharedPreferences sup = new UserSharedPreferences(this);
					sup.setEquname("示例园区冷冻站D区设备站");
					sup.setIsadmin(false);
					sup.setDisabled(true);
					Log.e("lat", list.get(0).lat + "<<<");
					Log.e("lat", list.get(0).lon + "<><>");
					sup.setLat(list.get(0).lat);
					sup.setLon(list.get(0).lon);
					sup.commit();
					setEquname();
					// Called after the coordinates are committed, so the weather lookup reads the
					// new location.
					setWeather();
				} else {
					initPopWindow();
				}

			} else {
				T.showShort(this, "查询失败，请稍后再试");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			T.showShort(this, "查询失败，请稍后再试");
		}
	}

	View view;
	PopupWindow window;

	/**
	 * Bottom popup listing the stations in list; a tap goes to onItemClick, which dismisses
	 * window.
	 */
	private void initPopWindow() {

		view = LayoutInflater.from(this).inflate(R.layout.equ_layout, null);

		ListView aListView = (ListView) view.findViewById(R.id.lv_equ);
		aListView.setAdapter(new CommonAdapter<Equ>(this, R.layout.item_equselect, list) {

					@Override
					protected void convert(ViewHolder viewHolder, Equ item, int position) {
						viewHolder.setText(R.id.equ_name, item.equname);
					}
				});
		aListView.setOnItemClickListener(this);
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the list inside the popup can take touches and key input.
		window.setFocusable(true);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		window.showAtLocation(drawerLayout, Gravity.BOTTOM, 0, 0);

	}

	MaterialDialog mMaterialDialog;
	View dialogView;

	/**
	 * Alternative picker showing items in a MaterialDialog; its clicks also go to onItemClick,
	 * which dismisses mMaterialDialog when it exists.
	 */
	private void initDialog() {
		dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_equ, null);
		ListView aListView = (ListView) dialogView.findViewById(R.id.lv_dialog);

		ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
		aListView.setAdapter(adapter);
		mMaterialDialog = new MaterialDialog(this).setView(dialogView);

		mMaterialDialog.show();
		aListView.setOnItemClickListener(this);
	}

	/**
	 * pos follows the order of mItemTexts. Positions 0 and 1 are blocked in test mode. Positions 2
	 * to 7 open a monitor screen and pass a "type" id: COP, line charts for 3 to 5, bar charts for
	 * 6 and 7.
	 */
	@Override
	public void itemClick(View view, int pos) {
		
		switch (pos) {
		
		case 0:
			if (isTest) {
				T.showShort(this, "亲！您当前为虚拟体验状态，无法进入该模块哦！");
			} else {
				Intent it = new Intent(this, EquManageActivity.class);
				startActivity(it);
			}

			break;
		case 1:
			if (isTest) {
				T.showShort(this, "亲！您当前为虚拟体验状态，无法进入该模块哦！");
			} else {
				Intent it = new Intent(this, PatrolActivity.class);
				startActivity(it);
			}
			break;
			
		case 2:
			Intent it22 = new Intent(this, COPListenerActivity.class);
			it22.putExtra("type", WebConsts.COP_ID);
			startActivity(it22);
			break;
			
		case 3:
			Intent it2 = new Intent(this, LineListenerActivity.class);
			it2.putExtra("type", WebConsts.LIULIANG_ID);
			startActivity(it2);
			break;
		case 4:
			Intent it3 = new Intent(this, LineListenerActivity.class);
			it3.putExtra("type", WebConsts.SHIDU_ID);
			startActivity(it3);
			break;
		case 5:
			Intent it4 = new Intent(this, LineListenerActivity.class);
			it4.putExtra("type", WebConsts.WENDU_ID);
			startActivity(it4);
			break;
		case 6:
			Intent it5 = new Intent(this, BarListenerActivity.class);
			it5.putExtra("type", WebConsts.DIANLIANG_ID);
			startActivity(it5);
			break;
		case 7:
			Intent it6 = new Intent(this, BarListenerActivity.class);
			it6.putExtra("type", WebConsts.LENGLIANG_ID);
			startActivity(it6);
			break;
		}
		
	}

	@Override
	public void itemCenterClick(View view) {

	}

	/**
	 * Remote switching is blocked in test mode; the mine button opens the drawer.
	 */
	@OnClick({ R.id.btn_remote, R.id.btn_mine })
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_remote:
			if (isTest) {
				T.showShort(this, "亲！您当前为虚拟体验状态，无法进入该模块哦！");
			} else {
				Intent it = new Intent(this, SwitchActivity.class);
				startActivity(it);
			}

			break;
		case R.id.btn_mine:
			showMenu();
			break;

		}
	}

	/**
	 * position indexes list and items from either picker. A disabled station gives a toast and
	 * leaves the picker open. Otherwise the choice goes to the singleton, the menu fragment and
	 * the preferences, then the label and weather are refreshed and both pickers are closed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean disabled = list.get(position).disabled;
		if (disabled) {
			T.showShort(this, "该设备站被禁用，请选择其他设备站");
		} else {
			setEquname();
			T.showShort(this, "选择成功，当前设备站为：\n" + items[position]);
			ManageInstance.getInstance().user.equname = items[position];
			((MenuFragment) getSupportFragmentManager().findFragmentByTag("menu")).initEquName();
			UserSharedPreferences sup = new UserSharedPreferences(this);
			sup.setEquname(items[position]);
			sup.setIsadmin(list.get(position).isadmin);
			// disabled is always false on this branch.
			sup.setDisabled(disabled);
			sup.setLat(list.get(position).lat);
			sup.setLon(list.get(position).lon);
			sup.commit();

			setEquname();
			setWeather();
			if (mMaterialDialog != null) {
				mMaterialDialog.dismiss();
			}
			if (window != null) {
				window.dismiss();
			}
		}
	}

	public void showMenu() {
		drawerLayout.openDrawer(left_drawer);
	}

	/**
	 * Two back presses within this many milliseconds (2000) exit the screen.
	 */
	long waitTime = 2000;
	long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes an open drawer. Otherwise, with touchTime at 0 the first press always
		// shows the toast; a press at t=10000 then one at 11500 (1500 < 2000) finishes, while one
		// at 12500 shows the toast again.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			if (drawerLayout.isDrawerOpen(left_drawer)) {
				drawerLayout.closeDrawer(left_drawer);
			} else {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - touchTime) >= waitTime) {
					Toast.makeText(this, "再按一次退出智慧能源管控", Toast.LENGTH_SHORT).show();
					touchTime = currentTime;
				} else {
					finish();

				}
			}

			// Returning true consumes the back key, so the default finish does not run on the
			// first press.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

}
