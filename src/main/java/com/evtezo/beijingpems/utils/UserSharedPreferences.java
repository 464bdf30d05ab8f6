/*
 * Typed access to the private preferences file userinfo. Getters read stored values, while most
 * setters only stage a change in one shared editor; those changes, and clear, take effect only at
 * commit, and getters do not see them before that. setCode, delCode, setTimes and setIsChecked
 * commit by themselves, which also writes anything staged before them.
 */
package com.evtezo.beijingpems.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSharedPreferences {

    SharedPreferences preferences;
    /**
     * One editor for the object's whole life, so edits from several setters pile up until the next
     * commit.
     */
    SharedPreferences.Editor editor;
    Context context;

    public UserSharedPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }


    /**
     * 提交数据
     */
    public void commit() {
        // commit writes synchronously on the calling thread; its boolean result is dropped.
        editor.commit();
    }

    /**
     * 清除数据
     */
    public void clear() {
        // Only staged: at commit every key is removed first, then the edits staged on this editor
        // are applied.
        editor.clear();
    }


    public String getUsername() {
        return preferences.getString("username", "");
    }
    public void setUsername(String value) {
        editor.putString("username", value);
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }
    public void setPassword(String value) {
        editor.putString("password", value);
    }

    public String getPhone() {
        return preferences.getString("phone", "");
    }
    public void setPhone(String value) {
        editor.putString("phone", value);
    }

    public String getEmail() {
        return preferences.getString("email", "");
    }
    public void setEmail(String value) {
        editor.putString("email", value);
    }

    public String getImage() {
        return preferences.getString("image", "");
    }
    public void setImage(String value) {
        editor.putString("image", value);
    }


    /**
     * Equ
     */
    public String getEquname() {
        return preferences.getString("equname", "");
    }
    public void setEquname(String value) {
        editor.putString("equname", value);
    }

    public boolean getIsadmin() {
        return preferences.getBoolean("isadmin", false);
    }
    public void setIsadmin(boolean value) {
        editor.putBoolean("isadmin", value);
    }

    public boolean getDisabled() {
        return preferences.getBoolean("disabled", false);
    }
    public void setDisabled(boolean value) {
        editor.putBoolean("disabled", value);
    }

    public float getLat() {
        // -1 is returned for a position that was never stored; getLon does the same.
        return preferences.getFloat("lat", -1);
    }
    public void setLat(float value) {
        editor.putFloat("lat", value);
    }

    public float getLon() {
        return preferences.getFloat("lon", -1);
    }
    public void setLon(float value) {
        editor.putFloat("lon", value);
    }

    /**
     * safeCode
     */
    public String getSafeCode() {
        return preferences.getString("safeCode", "");
    }
    public void setSafeCode(String value) {
        editor.putString("safeCode", value);
    }

    /**
     * code, 写入和删除时立即提交
     */
    public String getCode() {
        return preferences.getString("code", "");
    }
    public void setCode(String code) {
        editor.putString("code", code);
        commit();
    }
    public void delCode() {
        editor.remove("code");
        commit();
    }

    /**
     * 按键名存取的时间值
     */
    public long getTimes(String tag) {
        // tag is a free key in the same file, so it must not reuse a fixed key such as username; a
        // key stored with another type makes getLong throw ClassCastException. 0 means never set.
        return preferences.getLong(tag, 0);
    }
    public void setTimes(String tag, long value) {
        editor.putLong(tag, value);
        commit();
    }

    /**
     * 是否选中
     */
    public boolean getIsChecked(String tag) {
        return preferences.getBoolean(tag, false);
    }
    public void setIsChecked(String tag, boolean value) {
        editor.putBoolean(tag, value);
        commit();
    }
}
