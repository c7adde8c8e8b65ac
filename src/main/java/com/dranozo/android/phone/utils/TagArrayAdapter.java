/*
 * Keeps a full copy of the items and filters it with a case-insensitive substring test, replacing
 * the shown list with the matches. The adapter is given its own separate copy, so the clear and
 * addAll during publishing never touch allItems.
 */
package com.dranozo.android.phone.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签自动完成的适配器：输入的文字出现在名称任意位置即匹配（不区分大小写），
 * 所以输入子标签名也能找到带上级路径的全名。
 */
public class TagArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {
    private final List<T> allItems;
    private Filter filter;

    public TagArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, new ArrayList<T>(objects));
        allItems = new ArrayList<>(objects);
    }

    @Override
    public Filter getFilter() {
        // Made once and reused for all later typing.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null or empty constraint gives key "", which every name contains, so the
                    // whole list comes back.
                    String key = constraint == null ? "" : constraint.toString().toLowerCase();
                    List<T> list = new ArrayList<>();
                    for (T item : allItems) {
                        if (item.toString().toLowerCase().contains(key))
                            list.add(item);
                    }
                    FilterResults results = new FilterResults();
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Notifications stay off while the list is cleared and refilled, so views see
                    // one change rather than two.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<T>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
