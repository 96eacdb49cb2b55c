/*
 * Binds the consent screen after the parent binding has bound the toolbar, and wires three clicks
 * to the activity: the next button to onButtonNextClicked and both radio buttons to the one
 * onRadioButtonClicked. It keeps the three clicked views itself so that unbind can still remove
 * their listeners after clearing the activity's fields; unbind then hands over to the parent, and
 * a second unbind throws.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

/**
 * Binds the consent screen's next button, the two consent radio buttons (each with the click
 * handler), the step container and the progress bar, after the parent binding.
 */
public class CreateIdentityConsentActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateIdentityConsentActivity target;

  private View nextButtonView;

  private View autoView;

  private View manualView;

  @UiThread
  public CreateIdentityConsentActivity_ViewBinding(CreateIdentityConsentActivity target) {
    // Uses the window's decor view as the root, so the content view has to be set before binding
    // or the required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateIdentityConsentActivity_ViewBinding(final CreateIdentityConsentActivity target, View source) {
    // Parent first: it binds the optional toolbar and keeps its own target for its own unbind.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the layout lacks the id; the description string only names the
    // field and method in that message.
    view = Utils.findRequiredView(source, R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, R.id.item_next_button, "field 'nextButton'", TextView.class);
    nextButtonView = view;
    // DebouncingOnClickListener ignores clicks that come in quick succession, so a double tap runs
    // onButtonNextClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonNextClicked();
      }
    });
    target.rootView = Utils.findRequiredView(source, R.id.activity_create_identity, "field 'rootView'");
    view = Utils.findRequiredView(source, R.id.radio_automatic, "field 'auto' and method 'onRadioButtonClicked'");
    target.auto = Utils.castView(view, R.id.radio_automatic, "field 'auto'", RadioButton.class);
    autoView = view;
    // The handler takes no argument, so which of the two radio buttons was clicked is not passed
    // on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_manual, "field 'manual' and method 'onRadioButtonClicked'");
    target.manual = Utils.castView(view, R.id.radio_manual, "field 'manual'", RadioButton.class);
    manualView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onRadioButtonClicked();
      }
    });
    target.progressBar = Utils.castView(Utils.findRequiredView(source, R.id.item_circular_progress_bar, "field 'progressBar'"), R.id.item_circular_progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CreateIdentityConsentActivity target = this.target;
    // A second unbind fails here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nextButton = null;
    target.rootView = null;
    target.auto = null;
    target.manual = null;
    target.progressBar = null;

    // Listeners are removed through the kept views because the activity's fields were just set to
    // null.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    autoView.setOnClickListener(null);
    autoView = null;
    manualView.setOnClickListener(null);
    manualView = null;

    // Parent last, the reverse of the constructor's order.
    super.unbind();
  }
}
