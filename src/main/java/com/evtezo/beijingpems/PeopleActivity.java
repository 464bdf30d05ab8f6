/*
 * Lists the users of the current user's equipment station and lets an admin ban, unban or hand
 * admin rights to them. onCreate shows a blocking progress dialog and calls userEnum. That call's
 * WebserviceThread posts back to handler, which parses the JSON list into Contacts, sets isAdmin
 * through ifIsAdmin and builds a PeopleAdapter. Row buttons in the adapter start further
 * WebserviceThread calls, and their handlers update the row or the stored admin flag. isAdmin is
 * shared by every row action, and an admin handover runs as two chained calls, with handler3
 * starting thread4.
 */
package com.evtezo.beijingpems;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.evtezo.beijingpems.instance.ManageInstance;
import com.evtezo.beijingpems.pojo.Contacts;
import com.evtezo.beijingpems.utils.ImgUtils;
import com.evtezo.beijingpems.utils.T;
import com.evtezo.beijingpems.utils.UserSharedPreferences;
import com.evtezo.beijingpems.utils.WebConsts;
import com.evtezo.beijingpems.utils.WebserviceThread;
import com.zhy.autolayout.utils.AutoUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 联系人界面
 * 
 */
public class PeopleActivity extends BaseActivity {
	@BindView(R.id.listView)
	ListView listView;
	List<Contacts> list;
	PeopleAdapter adapter;
	ProgressDialog pd;
	UserSharedPreferences usp;
	/**
	 * Each request keeps its own thread field. handler, handler3 and handler4 read the result back
	 * from these fields rather than from the message, so each field must still hold the thread
	 * that posted.
	 */
	WebserviceThread thread, thread2, thread3, thread4, thread5;
	/**
	 * Decides whether the current user may ban, unban or transfer admin. ifIsAdmin sets it and
	 * handler4 clears it after a handover.
	 */
	boolean isAdmin;
	/**
	 * Counts matches found by ifIsAdmin; zero means the user's phone was not in the fetched list.
	 */
	int tag;
	/**
	 * Each ban or unban click replaces these with a new Handler.
	 */
	Handler handler2, handler5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_people);
		ButterKnife.bind(this);
		usp = new UserSharedPreferences(this);
		pd = new ProgressDialog(this);
		pd.setMessage("正在载入");
		pd.setCancelable(false);
		// The dialog cannot be cancelled, so each outcome that handler deals with dismisses it
		// once the UserEnum reply arrives.
		pd.show();
		userEnum();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WebConsts.MSG_WHAT) {
				String result = thread.getResult();
				// A null result or either of the two error strings counts as a failed request.
				// Anything else is parsed as JSON with an integer success field, where 0 means
				// success.
				if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
					Log.e("result", result);
					try {
						JSONObject object = new JSONObject(result);
						int success = object.getInt("success");
						if (success == 0) {
							JSONArray array = object.getJSONArray("list");
							// An empty list leaves no adapter set, so the ListView stays empty.
							if (array.length() == 0) {
								T.showShort(PeopleActivity.this, "该设备站还没有管理人员哦");
								pd.dismiss();
							} else {
								list = new ArrayList<Contacts>();
								Gson gson = new Gson();
								for (int i = 0; i < array.length(); i++) {
									// Each array element is turned back into a JSON string and
									// mapped by Gson onto the Contacts fields.
									Contacts con = gson.fromJson(array.get(i).toString(), Contacts.class);
									Log.e("联系人", con.toString());
									list.add(con);
								}
								// isAdmin is set here, before the rows exist and their buttons can
								// be clicked.
								ifIsAdmin(list);
								Log.e("list的size:", "" + list.size());
								adapter = new PeopleAdapter(list, PeopleActivity.this);
								listView.setAdapter(adapter);
								pd.dismiss();

							}
						} else {
							T.showShort(PeopleActivity.this, "查询失败，请稍后再试");
							pd.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						T.showShort(PeopleActivity.this, "查询失败，请稍后再试");
						pd.dismiss();
					}

				} else {
					T.showShort(PeopleActivity.this, "请求失败，请请稍后再试");
					pd.dismiss();
				}
			}
		}
	};

	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WebConsts.MSG_WHAT) {
				String result = thread3.getResult();
				if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
					Log.e("移交", result);
					try {
						JSONObject object = new JSONObject(result);
						int success = object.getInt("success");
						// On success the current user gives up admin: thread4 sends UserSetAdmin
						// with admin false for the user's own phone, and handler4 reports the
						// final outcome.
						if (success == 0) {
							T.showShort(PeopleActivity.this, "移交权限成功");
							thread4 = new WebserviceThread("UserSetAdmin", handler4);
							thread4.setPhone(ManageInstance.getInstance().user.phone);
							thread4.setEquname(ManageInstance.getInstance().user.equname);
							thread4.setAdmin(false);
							thread4.start();
						} else if (success == -2) {
							T.showShort(PeopleActivity.this, "不存在该设备站");
						} else {
							T.showShort(PeopleActivity.this, "移交权限失败，请稍后再试");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					T.showShort(PeopleActivity.this, "请求失败，请请稍后再试");
				}
			}
		}
	};

	Handler handler4 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WebConsts.MSG_WHAT) {
				String result = thread4.getResult();
				if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
					try {
						JSONObject object = new JSONObject(result);
						int success = object.getInt("success");
						if (success == 0) {
							// Both the stored preference and the in-memory isAdmin are cleared, so
							// later row actions are refused without reloading the screen.
							usp.setIsadmin(false);
							usp.commit();
							isAdmin = false;
							T.showShort(PeopleActivity.this, "移交权限成功");
						} else if (success == -2) {
							T.showShort(PeopleActivity.this, "不存在该设备站");
						} else {
							T.showShort(PeopleActivity.this, "移交权限失败，请稍后再试");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					T.showShort(PeopleActivity.this, "请求失败，请请稍后再试");
				}
			}
		}
	};

	/**
	 * Requests every user of the current user's equipment station; handler deals with the reply.
	 */
	private void userEnum() {
		thread = new WebserviceThread("UserEnum", handler);
		thread.setEquname(ManageInstance.getInstance().user.equname);
		thread.start();
	}

	/**
	 * Takes isAdmin from the entry whose phone equals the logged-in user's and saves it to
	 * preferences. For example, with list phones [A, B] and user phone B, isAdmin becomes B's
	 * isAdmin and tag goes to 1. With no match, the last stored value is used.
	 */
	private void ifIsAdmin(List<Contacts> list) {
		for (int i = 0; i < list.size(); i++) {
			if (ManageInstance.getInstance().user.phone.equals(list.get(i).phone)) {
				isAdmin = list.get(i).isAdmin;
				usp.setIsadmin(isAdmin);
				usp.commit();
				tag++;
				break;
			} else {
				continue;
			}
		}
		// tag is a field that is never reset, so once a match has been found this fallback does
		// not run again in this activity.
		if (tag == 0) {
			isAdmin = usp.getIsadmin();
		}
	}

	@OnClick({ R.id.btn_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	/**
	 * Binds one Contacts entry per row and wires the row's buttons to web calls. Its list is the
	 * same instance that handler built.
	 */
	class PeopleAdapter extends BaseAdapter {
		List<Contacts> list;
		Context context;

		public PeopleAdapter(List<Contacts> list, Context context) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through a ViewHolder kept in the view's tag. Listeners are set
			// again on every call so that they capture the current position.
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_people, null);
				holder = new ViewHolder();
				holder.img_icon = (CircleImageView) convertView.findViewById(R.id.img_icon);
				holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				holder.tv_move = (TextView) convertView.findViewById(R.id.tv_move);
				holder.btn_message = (TextView) convertView.findViewById(R.id.btn_message);
				holder.btn_phone = (TextView) convertView.findViewById(R.id.btn_phone);
				holder.btn_ban = (TextView) convertView.findViewById(R.id.btn_ban);
				holder.btn_closeban = (TextView) convertView.findViewById(R.id.btn_closeban);
				convertView.setTag(holder);
				// Scales only a freshly inflated row; recycled rows were already scaled.
				AutoUtils.autoSize(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_username.setText(list.get(position).username);
			holder.tv_phone.setText(list.get(position).phone);
			String base64 = list.get(position).image;
			// An empty image string shows the default icon; otherwise the field is decoded from
			// Base64 into a Bitmap.
			if (base64.equals("")) {
				holder.img_icon.setImageResource(R.mipmap.iconsmall);
			} else {
				Bitmap bitmap = ImgUtils.base64ToBitmap(base64);
				holder.img_icon.setImageBitmap(bitmap);
			}

			// recycled rows may have the other button hidden, so both are set each time
			if (list.get(position).enanbled) {
				holder.btn_ban.setVisibility(View.GONE);
				holder.btn_closeban.setVisibility(View.VISIBLE);
			} else {
				holder.btn_closeban.setVisibility(View.GONE);
				holder.btn_ban.setVisibility(View.VISIBLE);
			}

			// This final copy lets the anonymous listeners reach this row's views.
			final ViewHolder finalHolder = holder;
			holder.btn_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phone = finalHolder.tv_phone.getText().toString();
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			});
			holder.btn_message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phone = finalHolder.tv_phone.getText().toString();
					// The smsto: URI opens a messaging app addressed to this row's number.
					Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
					startActivity(it);
				}
			});
			holder.btn_ban.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checked at click time, so a handover made while the screen is open takes
					// effect at once.
					if (isAdmin) {
						handler2 = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == WebConsts.MSG_WHAT) {
									// Reads the result from the thread carried in msg.obj, so it
									// does not depend on thread2 still holding this request.
									String result = ((WebserviceThread) msg.obj).getResult();
									if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
										Log.e("禁用", result);
										try {
											JSONObject object = new JSONObject(result);
											int success = object.getInt("success");
											if (success == 0) {
												T.showShort(PeopleActivity.this, "禁用成功");
												finalHolder.btn_ban.setVisibility(View.GONE);
												finalHolder.btn_closeban.setVisibility(View.VISIBLE);
												// Updates the model as well as the views, because
												// notifyDataSetChanged rebinds rows from enanbled.
												list.get(position).enanbled = true;
												notifyDataSetChanged();
											} else if (success == -2) {
												T.showShort(PeopleActivity.this, "不存在该设备站");
											} else {
												T.showShort(PeopleActivity.this, "禁用失败，请稍后再试");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} else {
										T.showShort(PeopleActivity.this, "请求失败，请请稍后再试");
									}
								}
							}
						};
						// Sends UserSetEnabled with enabled true for this row's phone; on success
						// handler2 switches the row to show the unban button.
						thread2 = new WebserviceThread("UserSetEnabled", handler2);
						thread2.setPhone(finalHolder.tv_phone.getText().toString());
						thread2.setEquname(ManageInstance.getInstance().user.equname);
						thread2.setEnabled(true);
						thread2.start();
					} else {
						T.showShort(PeopleActivity.this, "您不是管理员，暂时无法进行该操作哦");
					}

				}
			});

			holder.btn_closeban.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isAdmin) {
						handler5 = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == WebConsts.MSG_WHAT) {
									String result = ((WebserviceThread) msg.obj).getResult();
									if (!"网络异常".equals(result) && !"其他异常".equals(result) && result != null) {
										Log.e("解除禁用", result);
										try {
											JSONObject object = new JSONObject(result);
											int success = object.getInt("success");
											if (success == 0) {
												T.showShort(PeopleActivity.this, "解除禁用成功");
												finalHolder.btn_closeban.setVisibility(View.GONE);
												finalHolder.btn_ban.setVisibility(View.VISIBLE);
												list.get(position).enanbled = false;
												notifyDataSetChanged();
											} else if (success == -2) {
												T.showShort(PeopleActivity.this, "不存在该设备站");
											} else {
												T.showShort(PeopleActivity.this, "解除禁用失败，请稍后再试");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} else {
										T.showShort(PeopleActivity.this, "请求失败，请请稍后再试");
									}
								}
							}
						};
						// Makes the same call with enabled false; on success handler5 switches the
						// row back to the ban button.
						thread5 = new WebserviceThread("UserSetEnabled", handler5);
						thread5.setPhone(finalHolder.tv_phone.getText().toString());
						thread5.setEquname(ManageInstance.getInstance().user.equname);
						thread5.setEnabled(false);
						thread5.start();
					} else {
						T.showShort(PeopleActivity.this, "您不是管理员，暂时无法进行该操作");
					}

				}
			});

			holder.tv_move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdmin) {
						// Reads the contact's isAdmin as loaded by userEnum; handler3 and handler4
						// do not change list entries.
						if (list.get(position).isAdmin) {
							T.showShort(PeopleActivity.this, "该用户已是管理员");
						} else {
							// Starts the two-step handover: first this contact is made admin, then
							// handler3 removes the current user's admin rights.
							thread3 = new WebserviceThread("UserSetAdmin", handler3);
							thread3.setPhone(finalHolder.tv_phone.getText().toString());
							thread3.setEquname(ManageInstance.getInstance().user.equname);
							thread3.setAdmin(true);
							thread3.start();
						}
					} else {
						T.showShort(PeopleActivity.this, "您不是管理员，暂时无法进行该操作");
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds the row's views so that getView can skip findViewById on recycled rows.
		 */
		public class ViewHolder {
			CircleImageView img_icon;
			TextView tv_username, tv_phone, tv_move, btn_message, btn_phone, btn_ban, btn_closeban;
		}

	}
}
