/*
 * Fills a list with menu rows, each showing an optional icon and a text from a ButtonMenu. Row
 * views are reused, and a holder stored in each view's tag keeps its child lookups, so
 * findViewById runs once per view.
 */
package com.welnolin.mobidem.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.model.ButtonMenu;

import java.util.List;

/**
 * Adapter for the menu buttons.
 */
public class ButtonMenuAdapter extends ArrayAdapter<ButtonMenu> {

    ////////// Members ////////////////////////////////////////////////////////////////////////////////

    private List<ButtonMenu> buttonMenuList;

    ////////// Constructor ////////////////////////////////////////////////////////////////////////

    public ButtonMenuAdapter(Context context, List<ButtonMenu> buttonMenuList) {
        // The layout resource 0 is never used, because getView inflates item_menu_button itself.
        super(context, 0, buttonMenuList);
        this.buttonMenuList = buttonMenuList;
    }

    ////////// Public methods /////////////////////////////////////////////////////////////////////

    @Override
    public ButtonMenu getItem(final int position) {
        return buttonMenuList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ButtonMenuViewHolder viewHolder;
        // convertView is a recycled row when not null; inflating only when it is missing keeps
        // scrolling cheap.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.item_menu_button, parent, false);
        }

        // A newly inflated row has no tag, which is the signal to build and attach its holder.
        viewHolder = (ButtonMenuViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ButtonMenuViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.item_menu_button_icon);
            viewHolder.text = convertView.findViewById(R.id.item_menu_button_text);

            convertView.setTag(viewHolder);

        }

        ButtonMenu buttonMenu = getItem(position);

        // An icon id of 0 means no icon. INVISIBLE keeps the icon's space, so texts stay aligned
        // with rows that have one.
        if (buttonMenu.getIcon() == 0) {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        } else {
            // Visibility is set again because a recycled row may have been hidden for an earlier
            // item without an icon.
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), buttonMenu.getIcon()));
        }

        viewHolder.text.setText(buttonMenu.getText());

        return convertView;
    }

    ////////// Classes ////////////////////////////////////////////////////////////////////////////

    public class ButtonMenuViewHolder {
        public ImageView icon;
        public TextView text;

        /**
         * A private constructor lets only the adapter create holders.
         */
        private ButtonMenuViewHolder() {
        }
    }
}
