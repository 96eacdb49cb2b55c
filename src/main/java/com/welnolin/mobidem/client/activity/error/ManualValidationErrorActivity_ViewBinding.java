/*
 * Sets ManualValidationErrorActivity's contactLinkView to its view in the layout and empties it
 * again on unbind. The parent binding wraps this one: it binds first and unbinds last.
 */
package com.welnolin.mobidem.client.activity.error;

import android.view.View;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ManualValidationErrorActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private ManualValidationErrorActivity target;

  public ManualValidationErrorActivity_ViewBinding(ManualValidationErrorActivity target) {
    // Searches the window's decor view, so it only works once the activity's layout has been set.
    this(target, target.getWindow().getDecorView());
  }

  public ManualValidationErrorActivity_ViewBinding(ManualValidationErrorActivity target,
      View source) {
    super(target, source);

    this.target = target;

    target.contactLinkView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_manual_validation_contact, "field 'contactLinkView'"), R.id.fragment_manual_validation_contact, "field 'contactLinkView'", HtmlTextView.class);
  }

  @Override
  public void unbind() {
    ManualValidationErrorActivity target = this.target;
    // Unbinding twice throws IllegalStateException. Nulling the target first marks this binding as
    // spent.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactLinkView = null;

    super.unbind();
  }
}
