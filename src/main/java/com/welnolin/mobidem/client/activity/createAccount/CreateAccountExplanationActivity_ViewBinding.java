/*
 * Binds the explanation screen's coordinator layout and next button to
 * CreateAccountExplanationActivity and routes clicks on that button to onButtonNextClicked. The
 * button view is also kept in nextButtonView, so unbind can detach its listener after the target's
 * fields are cleared. Unbind may run only once and must follow construction.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

public class CreateAccountExplanationActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateAccountExplanationActivity target;

  /**
   * Kept apart from target.nextButton because unbind nulls that field before it removes the click
   * listener.
   */
  private View nextButtonView;

  public CreateAccountExplanationActivity_ViewBinding(CreateAccountExplanationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateAccountExplanationActivity_ViewBinding(CreateAccountExplanationActivity target,
      View source) {
    super(target, source);

    this.target = target;

    target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'"), R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    View view;
    // A single lookup serves both the field and the click handler, which is why the error message
    // names both.
    view = Utils.findRequiredView(source, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton'", TextView.class);
    nextButtonView = view;
    // The debouncing listener ignores repeated taps in quick succession, so a double tap does not
    // start the next activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // target here is the constructor parameter, not this.target, so the handler would still
        // reach the activity after unbind; removing the listener in unbind prevents that.
        target.onButtonNextClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CreateAccountExplanationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.nextButton = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
