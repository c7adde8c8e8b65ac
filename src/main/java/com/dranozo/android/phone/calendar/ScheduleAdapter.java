/*
 * RecyclerView adapter that inflates one schedule item layout per row and gives each row a click
 * listener that only writes a log line. Its row count comes from the items list, and a null list
 * counts as empty.
 */
package com.dranozo.android.phone.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranozo.android.phone.R;

import java.util.List;

/**
 * 事项在窗口内的Adapter.
 */
public class ScheduleAdapter extends RecyclerView.Adapter {
    private Context context;

    private List<Object> items;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast assumes every holder was made by createItemViewHolder, which holds as long as
        // onCreateViewHolder returns only those.
        bindScheduleItem((ScheduleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ScheduleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so RecyclerView adds the view itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_schedule_item, parent, false);
        return new ScheduleViewHolder(view);
    }

    public void bindScheduleItem(ScheduleViewHolder holder, int position) {
        // A new listener is set on every bind, replacing the one left from the holder's previous
        // row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick","-------------------------");
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the default view type.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
    // Inner class-----------------------------------------------------------------------------------------------------

    protected class ScheduleViewHolder extends RecyclerView.ViewHolder {
        public ScheduleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
