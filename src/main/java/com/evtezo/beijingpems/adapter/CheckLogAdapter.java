package com.evtezo.beijingpems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.CheckLog;

import java.util.List;

/**
 * Check-in rows: user name, time and location. The adapter keeps the caller's list, so the caller
 * changes that list and calls notifyDataSetChanged.
 */
public class CheckLogAdapter extends BaseAdapter {
    List<CheckLog> list;
    Context context;

    public CheckLogAdapter(List<CheckLog> list, Context context) {
        this.list = list;
        this.context = context;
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_log, parent, false);
            holder = new ViewHolder();
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CheckLog log = list.get(position);
        holder.tv_username.setText(log.userName);
        holder.tv_time.setText(log.time);
        holder.tv_location.setText(log.location);
        return convertView;
    }

    class ViewHolder {
        TextView tv_username, tv_time, tv_location;
    }
}
