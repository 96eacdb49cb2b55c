/*
 * ButterKnife binder for MyServicesActivity. After the superclass binder runs, it looks up five
 * views by id in the source view, casts the typed ones and assigns them to the activity's public
 * fields. unbind clears those fields and then delegates upward; calling it a second time throws
 * because target is already null.
 */
package com.welnolin.mobidem.client.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;

public class MyServicesActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
    private MyServicesActivity target;

    @UiThread
    public MyServicesActivity_ViewBinding(MyServicesActivity target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredView throws if the id is missing from the layout, and castView checks the
        // view's type, so a mismatched layout fails here at bind time.
        target.toolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'"), R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
        // These two fields are declared as plain View, so no cast is needed.
        target.loadingView = Utils.findRequiredView(source, R.id.fragment_home_identity_loading, "field 'loadingView'");
        target.defaultView = Utils.findRequiredView(source, R.id.fragment_home_identity_services_text_no_service, "field 'defaultView'");
        target.listServicesView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_list_services, "field 'listServicesView'"), R.id.fragment_home_identity_list_services, "field 'listServicesView'", RecyclerView.class);
    }

    @UiThread
    public MyServicesActivity_ViewBinding(MyServicesActivity target) {
        // Binds against the window's decor view, so setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @CallSuper
    @Override
    public void unbind() {
        MyServicesActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so that a repeated unbind reaches the IllegalStateException
        // above.
        this.target = null;

        target.toolbar = null;
        target.coordinatorLayout = null;
        target.loadingView = null;
        target.defaultView = null;
        target.listServicesView = null;

        // Superclass bindings are released last, after this class's own fields.
        super.unbind();
    }
}
