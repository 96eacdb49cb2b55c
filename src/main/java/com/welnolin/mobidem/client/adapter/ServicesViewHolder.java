/*
 * Holds the child views of one services row, found once at creation. The adapter sets title and
 * description text on each bind, adds click listeners to the delete and undo views, and closes
 * containerSwipe when undo is tapped.
 */
package com.welnolin.mobidem.client.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnolin.mobidem.client.R;
import com.chauthai.swipereveallayout.SwipeRevealLayout;

/**
 * A view holder for the RecyclerView.
 */
public class ServicesViewHolder extends RecyclerView.ViewHolder {

    public SwipeRevealLayout containerSwipe;
    public View containerData;
    public ImageView itemServiceIcon;
    public TextView itemServiceTitle;
    public TextView itemServiceDescription;
    public View deleteView;
    public View undoView;

    public ServicesViewHolder(View itemView) {
        super(itemView);

        // The undo listener closes this swipe layout with animation.
        containerSwipe = itemView.findViewById(R.id.item_service_swipe_container);
        containerData = itemView.findViewById(R.id.item_service_container);
        itemServiceIcon = itemView.findViewById(R.id.item_service_icon);
        itemServiceTitle = itemView.findViewById(R.id.item_service_title);
        itemServiceDescription = itemView.findViewById(R.id.item_service_description);
        // These views get new click listeners on every bind, so a recycled row acts on the consent
        // shown at present.
        deleteView = itemView.findViewById(R.id.item_service_delete);
        undoView = itemView.findViewById(R.id.item_service_cancel);
    }

}
