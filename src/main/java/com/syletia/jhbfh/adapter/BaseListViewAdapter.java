/*
 * Generic ListView adapter that inflates one item layout, caches a MyListViewHolder on each row
 * view through its tag, and hands the holder, item and position to a subclass's convert to bind
 * data.
 */
package com.syletia.jhbfh.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListViewAdapter<T> extends BaseAdapter {
    private final List<T> data;
    private final int itemLayout;

    public BaseListViewAdapter(List<T> data, int itemLayout) {
        this.data = data;
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyListViewHolder holder;
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the item layout's params without
            // adding the view to the parent, which the ListView does itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            holder = new MyListViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no new lookups are made for it.
            holder = (MyListViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return convertView;
    }

    protected abstract void convert(MyListViewHolder holder, T item, int position);
}
