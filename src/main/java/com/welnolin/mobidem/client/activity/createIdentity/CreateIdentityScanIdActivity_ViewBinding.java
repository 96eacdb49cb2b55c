/*
 * Binds the scan screen's views to its activity fields: the description text, the root container
 * used for the step indicator, and the next button, whose click listener calls
 * onButtonNextClicked. Each lookup is required, so a layout without one of these ids fails at bind
 * time with the field's name in the message.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

public class CreateIdentityScanIdActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateIdentityScanIdActivity target;

  private View nextButtonView;

  public CreateIdentityScanIdActivity_ViewBinding(CreateIdentityScanIdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The parent binding runs first, then this class fills its own fields; unbind reverses the
   * order, clearing these fields before calling super.
   */
  public CreateIdentityScanIdActivity_ViewBinding(final CreateIdentityScanIdActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.descriptionTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_create_identity_content_title, "field 'descriptionTextView'"), R.id.fragment_create_identity_content_title, "field 'descriptionTextView'", TextView.class);
    view = Utils.findRequiredView(source, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton'", TextView.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonNextClicked();
      }
    });
    target.rootView = Utils.findRequiredView(source, R.id.fragment_create_identity_content_container, "field 'rootView'");
  }

  @Override
  public void unbind() {
    CreateIdentityScanIdActivity target = this.target;
    // Guards against unbinding twice, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.descriptionTextView = null;
    target.nextButton = null;
    target.rootView = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
