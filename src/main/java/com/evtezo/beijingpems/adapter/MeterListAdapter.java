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
 * Meter rows of EquManageActivity: name, custom name, and a mark on meters that have child meters.
 * The adapter keeps the caller's list, so the caller changes that list and calls
 * notifyDataSetChanged.
 */
public class MeterListAdapter extends BaseAdapter {
    List<Meter> list;
    Context context;

    public MeterListAdapter(List<Meter> list, Context context) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_meter_list, parent, false);
            holder = new ViewHolder();
            holder.tv_metername = (TextView) convertView.findViewById(R.id.tv_metername);
            holder.tv_customname = (TextView) convertView.findViewById(R.id.tv_customname);
            holder.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Meter meter = list.get(position);
        holder.tv_metername.setText(meter.metername);
        holder.tv_customname.setText(meter.customname);
        // A tap on a meter with children opens its children instead of its details.
        holder.tv_more.setVisibility(meter.submetercount > 0 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class ViewHolder {
        TextView tv_metername, tv_customname, tv_more;
    }
}
