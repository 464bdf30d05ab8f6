package com.evtezo.beijingpems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.Message;

import java.util.List;

/**
 * Message rows: sender, time and text. The adapter keeps the caller's list, so the caller changes
 * that list and calls notifyDataSetChanged.
 */
public class MsgAdapter extends BaseAdapter {
    List<Message> list;
    Context context;

    public MsgAdapter(List<Message> list, Context context) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_msg, parent, false);
            holder = new ViewHolder();
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message message = list.get(position);
        holder.tv_username.setText(message.username);
        holder.tv_time.setText(message.time);
        holder.tv_msg.setText(message.msg);
        return convertView;
    }

    class ViewHolder {
        TextView tv_username, tv_time, tv_msg;
    }
}
