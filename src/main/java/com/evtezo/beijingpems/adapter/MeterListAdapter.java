package com.evtezo.beijingpems.adapter;

import android.content.Context;
import android.view.View;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.Meter;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * Meter rows of EquManageActivity: name, custom name, and a mark on meters that have child meters.
 * It keeps the caller's list, so the caller changes that list and calls
 * notifyDataSetChanged.
 */
public class MeterListAdapter extends CommonAdapter<Meter> {

    public MeterListAdapter(List<Meter> list, Context context) {
        super(context, R.layout.item_meter_list, list);
    }

    @Override
    protected void convert(ViewHolder holder, Meter item, int position) {
        holder.setText(R.id.tv_metername, item.metername);
        holder.setText(R.id.tv_customname, item.customname);
        // A tap on a meter with children opens its children instead of its details.
        holder.getView(R.id.tv_more).setVisibility(item.submetercount > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
