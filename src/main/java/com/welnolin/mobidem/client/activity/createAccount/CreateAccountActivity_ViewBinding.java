/*
 * Binds CreateAccountActivity's annotated view fields and its two click handlers to views in the
 * inflated layout. The constructor first lets the base binding handle the superclass fields, then
 * looks up each view by id, casts it to the field's type and attaches debouncing click listeners
 * to the Next button and the lock icon. unbind reverses this: it clears the activity's fields,
 * detaches the two listeners and then calls the base unbind. It must be built after the layout is
 * set, and unbind may run only once.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;
import com.welnolin.mobileconnectetmoi.android.client.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class CreateAccountActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  /**
   * Held until unbind; null marks the bindings as already cleared.
   */
  private CreateAccountActivity target;

  /**
   * The views that received click listeners are kept so unbind can detach them.
   */
  private View nextButtonView;

  private View phoneRemoveLockView;

  @UiThread
  public CreateAccountActivity_ViewBinding(CreateAccountActivity target) {
    // The window's decor view is the lookup root, so any id in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateAccountActivity_ViewBinding(final CreateAccountActivity target, View source) {
    // The base binding sets the fields declared in HistoryManagerActivity before this class sets
    // its own.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView fails when the id is absent; the description string names the field and
    // method for its error message.
    view = Utils.findRequiredView(source, R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, R.id.item_next_button, "field 'nextButton'", TextView.class);
    nextButtonView = view;
    // The debouncing listener drops rapid repeat clicks, so one tap starts the next screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonNextClicked();
      }
    });
    target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'"), com.welnolin.mobidem.client.R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    view = Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number_lock_remove, "field 'phoneRemoveLockView' and method 'onClickPhoneLock'");
    target.phoneRemoveLockView = Utils.castView(view, com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number_lock_remove, "field 'phoneRemoveLockView'", ImageView.class);
    phoneRemoveLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickPhoneLock();
      }
    });
    target.phoneNumberView = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number, "field 'phoneNumberView'"), com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number, "field 'phoneNumberView'", EditText.class);
    target.phoneNumberErrorView = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number_error, "field 'phoneNumberErrorView'"), com.welnolin.mobidem.client.R.id.fragment_create_account_phone_number_error, "field 'phoneNumberErrorView'", TextView.class);
    // Declared as a plain View, so no cast is needed.
    target.containerConditionsView = Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_container_conditions, "field 'containerConditionsView'");
    target.conditionsCheck = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_conditions_check, "field 'conditionsCheck'"), com.welnolin.mobidem.client.R.id.fragment_create_account_conditions_check, "field 'conditionsCheck'", CheckBox.class);
    target.conditionsView = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_conditions, "field 'conditionsView'"), com.welnolin.mobidem.client.R.id.fragment_create_account_conditions, "field 'conditionsView'", HtmlTextView.class);
    target.conditionsErrorView = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_account_conditions_error, "field 'conditionsErrorView'"), com.welnolin.mobidem.client.R.id.fragment_create_account_conditions_error, "field 'conditionsErrorView'", TextView.class);
  }

  @Override
  public void unbind() {
    CreateAccountActivity target = this.target;
    // A second unbind throws instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nextButton = null;
    target.coordinatorLayout = null;
    target.phoneRemoveLockView = null;
    target.phoneNumberView = null;
    target.phoneNumberErrorView = null;
    target.containerConditionsView = null;
    target.conditionsCheck = null;
    target.conditionsView = null;
    target.conditionsErrorView = null;

    // Detaching the listeners stops the views from calling back into the activity after unbind.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    phoneRemoveLockView.setOnClickListener(null);
    phoneRemoveLockView = null;

    // The base fields are cleared last, after this class's own.
    super.unbind();
  }
}
