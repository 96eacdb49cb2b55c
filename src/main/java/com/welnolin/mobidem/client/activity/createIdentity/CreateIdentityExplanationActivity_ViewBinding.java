/*
 * Binds the explanation screen's views to its activity fields: the next button, which also gets a
 * click listener calling onButtonNextClicked, and an HTML text view. The constructor looks up each
 * required view from a source view. unbind later clears the same fields and the listener, so the
 * two must stay in step when a field is added.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;
import com.welnolin.mobileconnectetmoi.android.client.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class CreateIdentityExplanationActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateIdentityExplanationActivity target;

  private View nextButtonView;

  /**
   * Uses the window's decor view as the source, so views are searched across the whole activity
   * layout.
   */
  public CreateIdentityExplanationActivity_ViewBinding(CreateIdentityExplanationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateIdentityExplanationActivity_ViewBinding(final CreateIdentityExplanationActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, R.id.item_next_button, "field 'nextButton'", TextView.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonNextClicked();
      }
    });
    target.textView = Utils.castView(Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.create_identity_rgpd_explanation, "field 'textView'"), com.welnolin.mobidem.client.R.id.create_identity_rgpd_explanation, "field 'textView'", HtmlTextView.class);
  }

  @Override
  public void unbind() {
    CreateIdentityExplanationActivity target = this.target;
    // A second unbind call fails here, because target is set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nextButton = null;
    target.textView = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
