package com.evtezo.beijingpems.adapter;

import android.content.Context;

import com.evtezo.beijingpems.R;
import com.evtezo.beijingpems.pojo.Meter;
import com.zhy.adapter.abslistview.CommonAdapter;
import com.zhy.adapter.abslistview.ViewHolder;

import java.util.List;

/**
 * Rows of deleted meters (AddFinalActivity): name and meter id. The adapter keeps the caller's
 * list, so the caller changes that list and calls notifyDataSetChanged.
 */
public class MeterSelectAdapter extends CommonAdapter<Meter> {

    public MeterSelectAdapter(List<Meter> list, Context context) {
        super(context, R.layout.item_meter_deleted, list);
    }

    @Override
    protected void convert(ViewHolder holder, Meter item, int position) {
        holder.setText(R.id.tv_metername, item.metername);
        holder.setText(R.id.tv_meterid, item.meterid);
    }
}
