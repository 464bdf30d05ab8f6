package com.evtezo.beijingpems.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.Meter;

import java.util.List;

/**
 * Rows of deleted meters (AddFinalActivity): name and meter id. The adapter keeps the caller's
 * list, so the caller changes that list and calls notifyDataSetChanged.
 */
public class MeterSelectAdapter extends BaseAdapter {
    List<Meter> list;
    Context context;

    public MeterSelectAdapter(List<Meter> list, Context context) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_meter_deleted, parent, false);
            holder = new ViewHolder();
            holder.tv_metername = (TextView) convertView.findViewById(R.id.tv_metername);
            holder.tv_meterid = (TextView) convertView.findViewById(R.id.tv_meterid);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Meter meter = list.get(position);
        holder.tv_metername.setText(meter.metername);
        holder.tv_meterid.setText(meter.meterid);
        return convertView;
    }

    class ViewHolder {
        TextView tv_metername, tv_meterid;
    }
}
