/*
 * Shows the stored account names in a list, reusing recycled rows. Each row's select button
 * reports its account to the listener set on the adapter. The list is kept by reference, not
 * copied, so changes made by the caller appear after the adapter is told the data changed.
 */
package com.q1.sdk.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.database.bean.AccountHistory;

import java.util.List;

/**
 * The accounts logged in on this device, newest first, for the login page's drop-down. A row's
 * collapse button tells the listener; a tap on the row itself goes to the list's item listener.
 */
public class AccountHistoryAdapter extends BaseAdapter {

    public interface OnHistorySelectListener {
        void onSelect(AccountHistory account);
    }

    private final List<AccountHistory> accounts;
    private OnHistorySelectListener listener;

    public AccountHistoryAdapter(List<AccountHistory> accounts) {
        this.accounts = accounts;
    }

    public void setOnSelectListener(OnHistorySelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountHistory getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            row = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.layoutOf("q1_item_account_history"), parent, false);
        }
        ((TextView) row.findViewById(ResourceIds.idOf("q1history_account"))).setText(getItem(position).getAccountName());
        // The click listener is set again on every bind, because a recycled row may now show
        // another position.
        row.findViewById(ResourceIds.idOf("q1history_select")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is read at click time, so a listener set after the rows were built
                // still receives clicks.
                if (listener != null) {
                    listener.onSelect(getItem(position));
                }
            }
        });
        return row;
    }
}
