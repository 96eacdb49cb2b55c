package com.welnolin.mobidem.client.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.utils.DateUtils;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import io.swagger.client.model.Consent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the services view.
 */
public class ServicesAdapter extends RecyclerView.Adapter<ServicesViewHolder> {

    ////////// Members ////////////////////////////////////////////////////////////////////////////

    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private Context context;
    private List<Consent> consentList;
    private OnClickDeleteButtonListener onClickDeleteButtonListener;
    /**
     * Observers are called in registration order. The same observer can be added twice and then
     * receives every callback twice.
     */
    private List<ConsentAdapterObserver> consentAdapterObservers;

    ////////// Constructor ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param context Context in which it's displayed
     */
    public ServicesAdapter(Context context) {
        this.context = context;
        consentList = new ArrayList<>();
        consentAdapterObservers = new ArrayList<>();
    }

    ////////// Public methods /////////////////////////////////////////////////////////////////////

    /**
     * Restore the open/close state of each swipe item.
     * @param bundle Bundle containing the open/close state of each item
     */
    public void restoreStates(Bundle bundle) {
        // The key matches the one saveStates writes. A null bundle or a missing key leaves the
        // current states unchanged.
        if (bundle != null && bundle.containsKey("ViewBinderHelper_Bundle_Map_Key")) {
            HashMap<String, Integer> states = new HashMap<>();
            Bundle statesBundle = bundle.getBundle("ViewBinderHelper_Bundle_Map_Key");
            Set<String> keys = statesBundle.keySet();
            if (keys != null) {
                for (String key : keys) {
                    states.put(key, statesBundle.getInt(key));
                }
            }
            // This replaces the whole map, so states recorded before the restore are dropped.
            viewBinderHelper.mapStates = states;
        }
    }

    /**
     * Save the open/close state of each swipe item.
     * @param bundle Bundle receiving the open/close state of each item
     */
    public void saveStates(Bundle bundle) {
        // A null bundle saves nothing.
        if (bundle != null) {
            Bundle statesBundle = new Bundle();
            for (Map.Entry<String, Integer> entry : viewBinderHelper.mapStates.entrySet()) {
                // Each value is unboxed, so a null entry in mapStates would throw a
                // NullPointerException.
                statesBundle.putInt(entry.getKey(), entry.getValue().intValue());
            }
            bundle.putBundle("ViewBinderHelper_Bundle_Map_Key", statesBundle);
        }
    }

    /**
     * Add all consents that should be displayed in the view.
     * This view manage its displayed consents itself. It does not need to reset it when it's
     * displayed again, only the one that are new when this method is called.
     * @param consents List of consents to display
     */
    public void addConsents(List<Consent> consents) {
        // The size before adding is the position of the first new consent.
        int size = consentList.size();
        if (!consents.isEmpty()) {
            consentList.addAll(consents);
            this.notifyItemRangeInserted(size, consents.size());
        }

        // Observers get onConsentsAdded even for an empty input. When the adapter then holds
        // nothing, they also get onAllConsentsRemoved, so an empty first load is reported as an
        // empty list.
        for (ConsentAdapterObserver observer : consentAdapterObservers) {
            observer.onConsentsAdded(consents);

            if (consentList.isEmpty()) {
                observer.onAllConsentsRemoved();
            }
        }
    }

    /**
     * Remove all consents from the adapter.
     */
    public void clearConsents() {
        consentList.clear();
        notifyDataSetChanged();
    }

    public Consent getConsentAtPosition(int position) {
        return consentList.get(position);
    }

    @Override
    public int getItemCount() {
        return consentList.size();
    }

    @Override
    public void onBindViewHolder(ServicesViewHolder holder, int position) {
        Consent consent = getConsentAtPosition(position);
        holder.itemServiceTitle.setText(consent.getClientName());
        final String date = DateUtils.changeOffsetDateTimeToVisualDateString(consent.getCreatedDate());
        final String time = DateUtils.changeOffsetDateTimeToVisualTimeString(consent.getCreatedDate());
        holder.itemServiceDescription.setText(context.getString(R.string.fragment_home_identity_service_description,
                date, time));

        // The delete click is wired only if a listener was set before this bind. Rows bound
        // earlier keep whatever click listener they already had.
        if (onClickDeleteButtonListener != null) {
            holder.deleteView.setOnClickListener(new OnClickRemoveButton(consent));
        }
        // Undo only closes the swipe layout with animation; the consent stays in the list.
        holder.undoView.setOnClickListener(new OnClickUndoButton(holder.containerSwipe, consent));
    }

    @Override
    public ServicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServicesViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service, parent, false));
    }

    /**
     * Register an observer which will be notified on data changes.
     * @param consentAdapterObserver Observer
     */
    public void registerConsentObserver(ConsentAdapterObserver consentAdapterObserver) {
        consentAdapterObservers.add(consentAdapterObserver);
    }

    /**
     * Remove a specific consent from the view.
     * @param consent Consent to delete
     */
    public void removeConsent(Consent consent) {
        // The position is read before removal because it can no longer be found once the consent
        // is removed.
        int position = consentList.indexOf(consent);
        this.notifyItemRemoved(position);
        consentList.remove(consent);

        // Each observer gets onConsentRemoved first, then onAllConsentsRemoved if this was the
        // last consent.
        for (ConsentAdapterObserver observer : consentAdapterObservers) {
            observer.onConsentRemoved(consent);
            if (consentList.isEmpty()) {
                observer.onAllConsentsRemoved();
            }
        }
    }

    /**
     * Register a listener to manage the onclick event in the delete button.
     */
    public void setOnClickDeleteButton(OnClickDeleteButtonListener onClickDeleteButtonListener) {
        // A null listener is accepted; later binds then leave the delete button unwired.
        this.onClickDeleteButtonListener = onClickDeleteButtonListener;
    }

    /**
     * Unregister all observers which are notified on data changes.
     */
    public void unregisterAllConsentObservers() {
        consentAdapterObservers.clear();
    }

    /**
     * Unregister an observer which will be notified on data changes.
     * @param consentAdapterObserver Observer
     */
    public void unregisterConsentObserver(ConsentAdapterObserver consentAdapterObserver) {
        // This removes only the first matching registration of the observer.
        consentAdapterObservers.remove(consentAdapterObserver);
    }

    ////////// Classes ////////////////////////////////////////////////////////////////////////////

    public class OnClickRemoveButton implements View.OnClickListener {

        public Consent consent;

        public OnClickRemoveButton(Consent consent) {
            this.consent = consent;
        }

        @Override
        public void onClick(View v) {
            if (onClickDeleteButtonListener != null)
                onClickDeleteButtonListener.onClickDelete(consent);
        }
    }


    /**
     * Closes the row's swipe layout with animation and leaves the consent list unchanged.
     */
    public class OnClickUndoButton implements View.OnClickListener {
        private SwipeRevealLayout swipeRevealLayout;
        private Consent consent;

        public OnClickUndoButton(SwipeRevealLayout swipeRevealLayout, Consent consent) {
            this.swipeRevealLayout = swipeRevealLayout;
            this.consent = consent;
        }

        @Override
        public void onClick(View v) {
            consentList.indexOf(consent);
            swipeRevealLayout.close(true);
        }
    }

    /**
     * Receives the consent whose delete button was clicked; removing it is left to the
     * implementer.
     */
    public interface OnClickDeleteButtonListener {
        void onClickDelete(Consent consent);
    }


    /**
     * Of these callbacks, this adapter calls only onConsentRemoved, onAllConsentsRemoved and
     * onConsentsAdded.
     */
    public interface ConsentAdapterObserver {

        /**
         * This method is called if a Consent is deleted.
         *
         * @param consent Consent which has been removed
         */
        void onConsentRemoved(Consent consent);

        /**
         * This method is called if all consents have been removed from the adapter.
         */
        void onAllConsentsRemoved();

        /**
         * This method is called whenever a Consent is inserted.
         *
         * @param consent Consent which has been inserted
         */
        void onConsentAdded(Consent consent);

        /**
         * This method is called whenever Consents are inserted.
         *
         * @param consents Consents which have been inserted
         */
        void onConsentsAdded(List<Consent> consents);

        /**
         * This method is called whenever Consents are removed.
         *
         * @param consents Consents which have been removed
         */
        void onConsentsRemoved(List<Consent> consents);
    }

}
