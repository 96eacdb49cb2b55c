/*
 * Links InfoActivity's view fields to views found under a root view and sends taps on the next
 * button to onButtonNextClicked; unbind later empties those fields again. The parent binding runs
 * first when binding and last when unbinding, so base fields exist before this class's fields and
 * outlive them.
 */
package com.welnolin.mobidem.client.activity.error;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class InfoActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private InfoActivity target;

  private View nextButtonView;

  public InfoActivity_ViewBinding(InfoActivity target) {
    // The window's decor view is the search root, so the activity's layout must already be set.
    // Otherwise findRequiredView throws for the first missing id.
    this(target, target.getWindow().getDecorView());
  }

  public InfoActivity_ViewBinding(final InfoActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.explanationsTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_info_explanations, "field 'explanationsTextView'"), R.id.fragment_info_explanations, "field 'explanationsTextView'", TextView.class);
    target.titleTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_info_title, "field 'titleTextView'"), R.id.fragment_info_title, "field 'titleTextView'", TextView.class);
    // The next button id comes from the shared client resources, not from this module's R
    view = Utils.findRequiredView(source, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton' and method 'onButtonNextClicked'");
    target.nextButton = Utils.castView(view, com.welnolin.mobileconnectetmoi.android.client.R.id.item_next_button, "field 'nextButton'", TextView.class);
    // The view is kept here so unbind can still detach its listener after target.nextButton has
    // been set to null.
    nextButtonView = view;
    // ButterKnife's debouncing listener ignores rapid repeat taps, so quick double taps do not run
    // onButtonNextClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonNextClicked();
      }
    });
    target.rootView = Utils.findRequiredView(source, R.id.fragment_info_content_container, "field 'rootView'");
    target.linkText = Utils.castView(Utils.findRequiredView(source, R.id.fragment_link, "field 'linkText'"), R.id.fragment_link, "field 'linkText'", HtmlTextView.class);
  }

  @Override
  public void unbind() {
    InfoActivity target = this.target;
    // A second unbind throws instead of passing silently. The target is cleared before its fields,
    // so the binding counts as released from this point on.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.explanationsTextView = null;
    target.titleTextView = null;
    target.nextButton = null;
    target.rootView = null;
    target.linkText = null;

    // Removing the listener drops the anonymous class, which holds a reference to the activity
    // through target.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;

    super.unbind();
  }
}
