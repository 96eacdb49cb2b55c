/*
 * Looks up a login history row's time and description views once, when the row is created. The
 * adapter then only sets their text on each bind.
 */
package com.welnolin.mobidem.client.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnolin.mobidem.client.R;

/**
 * A view holder for the RecyclerView.
 */
public class LoginHistoryViewHolder extends RecyclerView.ViewHolder {

    public TextView itemLoginHistoryTime;
    public TextView itemLoginHistoryDescription;

    public LoginHistoryViewHolder(View itemView) {
        super(itemView);

        itemLoginHistoryTime = itemView.findViewById(R.id.item_login_history_time);
        itemLoginHistoryDescription = itemView.findViewById(R.id.item_login_history_description);
    }

}
