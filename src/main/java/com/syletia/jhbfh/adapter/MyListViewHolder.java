/*
 * Per-row cache of child views keyed by id, so each findViewById runs once per row view and later
 * lookups come from the SparseArray.
 */
package com.syletia.jhbfh.adapter;

import android.util.SparseArray;
import android.view.View;

public class MyListViewHolder {
    private final View convertView;
    private final SparseArray<View> views = new SparseArray<>();

    public MyListViewHolder(View convertView) {
        this.convertView = convertView;
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
