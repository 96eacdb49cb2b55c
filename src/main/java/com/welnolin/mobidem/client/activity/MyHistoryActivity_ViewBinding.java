/*
 * Binds the history screen's toolbar, coordinator layout, loading view and history list from a
 * view hierarchy into the activity's fields, after the parent binding has bound its own, and
 * clears them again on unbind. The one-argument constructor uses the activity window's decor view
 * as the source. unbind may run only once and resets this class's fields before the parent's.
 */
package com.welnolin.mobidem.client.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;

public class MyHistoryActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  /**
   * Non-null from construction until unbind; null marks the bindings as already cleared.
   */
  private MyHistoryActivity target;

  public MyHistoryActivity_ViewBinding(MyHistoryActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup carries the field name in its message, so a missing or wrongly typed view in the
    // layout reports which field failed.
    target.toolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'"), R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.loadingView = Utils.findRequiredView(source, R.id.fragment_home_identity_history_loading, "field 'loadingView'");
    target.listHistoryView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_history_list, "field 'listHistoryView'"), R.id.fragment_home_identity_history_list, "field 'listHistoryView'", RecyclerView.class);
  }

  public MyHistoryActivity_ViewBinding(MyHistoryActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  @Override
  public void unbind() {
    MyHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a second unbind call throw instead of silently
    // running twice.
    this.target = null;

    target.toolbar = null;
    target.coordinatorLayout = null;
    target.loadingView = null;
    target.listHistoryView = null;

    // Parent fields are cleared last, the reverse of the constructor, which binds them first.
    super.unbind();
  }
}
