package com.evtezo.beijingpems.adapter;

import android.content.Context;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.CheckLog;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * Check-in rows: user name, time and location. It keeps the caller's list, so the caller
 * changes that list and calls notifyDataSetChanged.
 */
public class CheckLogAdapter extends CommonAdapter<CheckLog> {

    public CheckLogAdapter(List<CheckLog> list, Context context) {
        super(context, R.layout.item_check_log, list);
    }

    @Override
    protected void convert(ViewHolder holder, CheckLog item, int position) {
        holder.setText(R.id.tv_username, item.userName);
        holder.setText(R.id.tv_time, item.time);
        holder.setText(R.id.tv_location, item.location);
    }
}
