package com.welnolin.mobidem.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.DateUtils;

import io.swagger.client.model.LoginEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the login history view.
 */
public class LoginHistoryAdapter extends RecyclerView.Adapter<LoginHistoryViewHolder> {

    ////////// Members ////////////////////////////////////////////////////////////////////////////

    private Context context;
    /**
     * The list only grows through addLoginEvents and is emptied through clearLoginEvents.
     */
    private List<LoginEvent> loginEventList;

    ////////// Constructor ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param context Context in which it's displayed
     */
    public LoginHistoryAdapter(Context context) {
        this.context = context;
        loginEventList = new ArrayList<>();
    }

    ////////// Public methods /////////////////////////////////////////////////////////////////////

    /**
     * Add all objects that should be displayed in the view.
     * This view manage its displayed objects itself. It does not need to reset it when it's
     * displayed again, only the one that are new when this method is called.
     * @param loginEvents List of login events to display
     */
    public void addLoginEvents(List<LoginEvent> loginEvents) {
        // The size before adding is the position of the first new item. With 3 items held and 2
        // added, the call passes 3 and 2.
        int size = loginEventList.size();
        // An empty input leaves both the list and the adapter untouched.
        if (!loginEvents.isEmpty()) {
            loginEventList.addAll(loginEvents);
            this.notifyItemRangeInserted(size, loginEvents.size());
        }
    }

    /**
     * Remove all login events from the adapter.
     */
    public void clearLoginEvents() {
        loginEventList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return loginEventList.size();
    }

    public LoginEvent getLoginHistoryAtPosition(int position) {
        return loginEventList.get(position);
    }

    @Override
    public void onBindViewHolder(LoginHistoryViewHolder holder, int position) {
        LoginEvent loginEvent = getLoginHistoryAtPosition(position);
        // Date and time are formatted separately from the same timestamp and then joined in one
        // string.
        final String date = DateUtils.changeTimeStampToVisualDateString(loginEvent.getTimestamp());
        final String time = DateUtils.changeTimeStampToVisualTimeString(loginEvent.getTimestamp());

        holder.itemLoginHistoryTime.setText(context.getString(R.string.fragment_home_identity_history_datetime, date, time));

        // These strings are final because the layout listener below reuses them.
        final String serviceString = context.getString(R.string.fragment_home_identity_history_name_service,
                loginEvent.getClientName());
        final String ipAddressString = context.getString(R.string.fragment_home_identity_history_ip_address,
                loginEvent.getIpAddress());

        holder.itemLoginHistoryDescription.setText(context.getString(R.string.fragment_home_identity_history_description,
                serviceString, ipAddressString));

        // Switch to the multiline layout once the description wraps
        ViewTreeObserver viewTreeObserver = holder.itemLoginHistoryDescription.getViewTreeObserver();
        // The line count is only known after layout, so the check waits for the global layout
        // pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once: a recycled row must not get this event's text back on a later layout.
                holder.itemLoginHistoryDescription.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int lineCount = holder.itemLoginHistoryDescription.getLineCount();
                // The multiline text format replaces the single-line one only when the description
                // wraps onto more than one line.
                if (lineCount > 1) {
                    holder.itemLoginHistoryDescription.setText(context.getString(R.string.fragment_home_identity_history_description_multiline,
                            serviceString, ipAddressString));
                }
            }
        });
    }

    @Override
    public LoginHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LoginHistoryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_login_history, parent, false));
    }

}
