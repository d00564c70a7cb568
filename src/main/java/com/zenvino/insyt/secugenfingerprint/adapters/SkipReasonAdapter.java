/*
 * Adapter for a plain text list of skip reasons, one Option per row showing its value. Items are
 * appended with addItems and are never removed.
 */
package com.zenvino.insyt.secugenfingerprint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvino.insyt.secugenfingerprint.models.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * The reasons offered for skipping a finger, one text row each.
 */
public class SkipReasonAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Option> mOptions = new ArrayList<>();

    public SkipReasonAdapter(Context context) {
        mContext = context;
    }

    public void addItems(List<Option> options) {
        // Appends to the rows already held, so calling this twice with the same list shows each
        // reason twice. The notify call makes the attached list redraw.
        mOptions.addAll(options);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, because options carry no numeric id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; otherwise a new one is inflated.
        // simple_list_item_1's root is a TextView, which the cast relies on.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mOptions.get(position).getValue());
        return view;
    }
}
