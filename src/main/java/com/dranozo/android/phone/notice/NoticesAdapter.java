/*
 * Supplies notice rows to a RecyclerView from a list that NoticeHelper reads without content,
 * sorted newest first. The list is shared by reference through getNotices, so check states changed
 * here by the checkboxes and by the activity land on the same Notice objects. loadNotices replaces
 * the list, after which the caller must notify the adapter. Row clicks are forwarded by position
 * to an ItemClickListener.
 */
package com.dranozo.android.phone.notice;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.utils.DateTime;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.NoticeViewHolder> {
    private List<Notice> notices;
    private int textColor ;
    private int grayColor;
    private String readedText;
    private ItemClickListener itemClickListener;

    /**
     * Colors and the readed label are read once here and reused for every bind.
     */
    public NoticesAdapter(Context context) {
        loadNotices(context);

        textColor = ContextCompat.getColor(context, R.color.textColor);
        grayColor = ContextCompat.getColor(context, R.color.textColorGary);
        readedText = context.getString(R.string.readed);
    }

    public void loadNotices(Context context) {
        this.notices = new NoticeHelper().getAll(context,false);

        // The comparator negates Calendar.compareTo, so later times come first. A notice with no
        // time sorts ahead of all dated ones, e.g. times null, 9:00, 10:00 end up as null, 10:00,
        // 9:00.
        Collections.sort(this.notices, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByTime((Notice) o1, (Notice) o2);
            }

            public int compareByTime(Notice v1, Notice v2) {
                Calendar t1 = v1.getTime();
                Calendar t2 = v2.getTime();
                if (t1 == null && t2 == null) {
                    return 0;
                }
                if (t1 == null) {
                    return -1;
                }
                if(t2 == null) {
                    return 1;
                }
                return (-t1.compareTo(t2));
            }
        });
    }

    public List<Notice> getNotices() {
        // Returns the adapter's own list, not a copy, so changes made through it show on the next
        // bind.
        return this.notices;
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notice_list_item, parent, false);
        NoticeViewHolder vh = new NoticeViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(NoticeViewHolder holder, int position) {
        final NoticeViewHolder tmpHolder = holder;
        Notice notice = notices.get(position);

        tmpHolder.titleView.setText(notice.getTitle());
        // Read notices are drawn gray with the readed label; unread ones get the normal title
        // color and a red "New" flag.
        tmpHolder.titleView.setTextColor(notice.isReaded() ? grayColor : textColor);
        tmpHolder.timeView.setText(DateTime.toDateTimeString(notice.getTime()));
        tmpHolder.flagView.setText(notice.isReaded() ? readedText : "New");
        tmpHolder.flagView.setTextColor(notice.isReaded() ? grayColor : Color.RED);

        // The checked state comes from the Notice, so a recycled row shows its new notice's check,
        // not the previous one's.
        tmpHolder.checkBox.setChecked(notice.isChecked());
        tmpHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read when the box changes rather than captured at bind time, so
                // it stays correct after rows move.
                int position = tmpHolder.getLayoutPosition();
                notices.get(position).setChecked(isChecked);
            }
        });

        // Rows bound while no listener is set get no click handler.
        if (itemClickListener != null) {
            tmpHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = tmpHolder.getLayoutPosition();
                    itemClickListener.onItemClick(tmpHolder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Receives the row view and its current layout position, which indexes the list returned by
     * getNotices.
     */
    public static interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mainLayout;
        TextView titleView;
        TextView timeView;
        TextView flagView;
        CheckBox checkBox;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.ly_Main);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            timeView = (TextView) itemView.findViewById(R.id.txtTime);
            flagView = (TextView) itemView.findViewById(R.id.txt_flag);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }
    }
}
