/*
 * Binds the selfie explanation screen's next button and root container to the activity. Clicks on
 * the button go to onButtonNextClicked through a listener that filters rapid repeat clicks. unbind
 * clears both fields and the listener, then calls the parent binding's unbind.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;
import com.welnolin.mobileconnectetmoi.android.client.R;

public class CreateIdentitySelfieActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateIdentitySelfieActivity target;

  private View nextButtonView;

  /**
   * The window's decor view is the source, so the lookups cover the whole activity layout.
   */
  public CreateIdentitySelfieActivity_ViewBinding(CreateIdentitySelfieActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateIdentitySelfieActivity_ViewBinding(final CreateIdentitySelfieActivity target, View source) {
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
    // A missing container id fails here with an exception naming the field.
    target.rootView = Utils.findRequiredView(source, com.welnolin.mobidem.client.R.id.fragment_create_selfie_explanations_content_container, "field 'rootView'");
  }

  @Override
  public void unbind() {
    CreateIdentitySelfieActivity target = this.target;
    // target doubles as the bound flag: null means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nextButton = null;
    target.rootView = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
