/*
 * ButterKnife view binding for ErrorActivity: the constructor looks up the three required views in
 * a root view, casts the two text views and sends clicks on the try-again view to onTryAgainClick.
 * unbind reverses each of these steps before delegating to the parent binding.
 */
package com.welnolin.mobidem.client.activity.error;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public class ErrorActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
    private ErrorActivity target;
    // Kept so that unbind can remove the click listener after the target's fields are cleared.
    private View tryAgainView;

    public ErrorActivity_ViewBinding(final ErrorActivity target, View source) {
        super(target, source);
        this.target = target;

        // findRequiredView throws if the id is absent under source, and the message names the
        // field that could not be bound.
        target.errorExplanationsTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_error_explanations, "field 'errorExplanationsTextView'"), R.id.fragment_error_explanations, "field 'errorExplanationsTextView'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.fragment_error_try_again, "field 'tryAgainLinkTextView' and method 'onTryAgainClick'");
        target.tryAgainLinkTextView = Utils.castView(view, R.id.fragment_error_try_again, "field 'tryAgainLinkTextView'", TextView.class);
        tryAgainView = view;
        // The debouncing listener drops clicks that come in quick succession, so a single tap
        // cannot start two navigations.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onTryAgainClick();
            }
        });
        target.rootView = Utils.findRequiredView(source, R.id.fragment_error_content_container, "field 'rootView'");
    }

    // Uses the window's decor view as the root, so the activity's content must already be set.
    public ErrorActivity_ViewBinding(ErrorActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @Override
    public void unbind() {
        ErrorActivity target = this.target;
        // A second unbind throws here, because the first call sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.errorExplanationsTextView = null;
        target.tryAgainLinkTextView = null;
        target.rootView = null;

        // The listener is removed last, through the saved view, because the target's field has
        // already been cleared.
        tryAgainView.setOnClickListener(null);
        tryAgainView = null;

        super.unbind();
    }
}
