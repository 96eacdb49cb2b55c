/*
 * Wires the authentication screen's views into the fields of CreateAccountAuthenticationActivity
 * after the parent binding has run, and clears them again on unbind. The one-argument constructor
 * binds against the window's decor view, so it needs the activity's content view to be set
 * already. The two-argument form accepts any root view that holds the three IDs.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.view.View;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity_ViewBinding;

public class CreateAccountAuthenticationActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  private CreateAccountAuthenticationActivity target;

  public CreateAccountAuthenticationActivity_ViewBinding(CreateAccountAuthenticationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CreateAccountAuthenticationActivity_ViewBinding(CreateAccountAuthenticationActivity target,
      View source) {
    super(target, source);

    this.target = target;

    // findRequiredView throws, naming the field in its message, when the ID is absent under
    // source. castView also fails if the found view is not a CoordinatorLayout.
    target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'"), R.id.activity_create_account_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.mobileConnectWebView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_mobile_connect_web, "field 'mobileConnectWebView'"), R.id.fragment_mobile_connect_web, "field 'mobileConnectWebView'", WebView.class);
    // Kept as a plain View, so no type check is applied.
    target.loadingContainerView = Utils.findRequiredView(source, R.id.fragment_mobile_connect_container_loading, "field 'loadingContainerView'");
  }

  @Override
  public void unbind() {
    CreateAccountAuthenticationActivity target = this.target;
    // A second unbind fails here instead of clearing twice. target is nulled before the fields so
    // that this check holds on the next call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.mobileConnectWebView = null;
    target.loadingContainerView = null;

    // Parent bindings are cleared last, the reverse of the constructor's order.
    super.unbind();
  }
}
