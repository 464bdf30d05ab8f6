package com.evtezo.beijingpems.adapter;

import android.content.Context;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.Message;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * Message rows: sender, time and text. It keeps the caller's list, so the caller changes
 * that list and calls notifyDataSetChanged.
 */
public class MsgAdapter extends CommonAdapter<Message> {

    public MsgAdapter(List<Message> list, Context context) {
        super(context, R.layout.item_msg, list);
    }

    @Override
    protected void convert(ViewHolder holder, Message item, int position) {
        holder.setText(R.id.tv_username, item.username);
        holder.setText(R.id.tv_time, item.time);
        holder.setText(R.id.tv_msg, item.msg);
    }
}
