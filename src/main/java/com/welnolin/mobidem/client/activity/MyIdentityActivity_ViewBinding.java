/*
 * Binds every view field the identity screen uses, namely the toolbar, the progress and data
 * containers, the seven identity text views and the coordinator layout, from a view hierarchy
 * after the parent binding has run, and nulls them on unbind. The one-argument constructor binds
 * against the activity window's decor view. unbind is single-use: it clears target first, so a
 * second call throws, and it calls the parent's unbind last.
 */
package com.welnolin.mobidem.client.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;

public class MyIdentityActivity_ViewBinding extends HistoryManagerActivity_ViewBinding {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private MyIdentityActivity target;

  public MyIdentityActivity_ViewBinding(MyIdentityActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup carries the field name for error messages, and castView checks the view against
    // the field's type, so a layout missing an id or using another widget class fails here rather
    // than at first use.
    target.toolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The two container fields are plain View, so they need only the lookup and no cast.
    target.dataContainerView = Utils.findRequiredView(source, R.id.fragment_home_identity_data, "field 'dataContainerView'");
    target.progressView = Utils.findRequiredView(source, R.id.fragment_home_identity_progress, "field 'progressView'");
    target.lastNameTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_last_name, "field 'lastNameTextView'"), R.id.fragment_home_identity_last_name, "field 'lastNameTextView'", TextView.class);
    target.firstNameTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_first_name, "field 'firstNameTextView'"), R.id.fragment_home_identity_first_name, "field 'firstNameTextView'", TextView.class);
    target.birthdayTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_birthday, "field 'birthdayTextView'"), R.id.fragment_home_identity_birthday, "field 'birthdayTextView'", TextView.class);
    target.cityTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_city, "field 'cityTextView'"), R.id.fragment_home_identity_city, "field 'cityTextView'", TextView.class);
    target.countryTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_country, "field 'countryTextView'"), R.id.fragment_home_identity_country, "field 'countryTextView'", TextView.class);
    target.phoneNumberTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_phone_number, "field 'phoneNumberTextView'"), R.id.fragment_home_identity_phone_number, "field 'phoneNumberTextView'", TextView.class);
    target.emailTextView = Utils.castView(Utils.findRequiredView(source, R.id.fragment_home_identity_email, "field 'emailTextView'"), R.id.fragment_home_identity_email, "field 'emailTextView'", TextView.class);
    target.coordinatorLayout = Utils.castView(Utils.findRequiredView(source, R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'"), R.id.activity_home_identity_coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
  }

  public MyIdentityActivity_ViewBinding(MyIdentityActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  @Override
  public void unbind() {
    MyIdentityActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeated unbind throws instead of running twice.
    this.target = null;

    target.toolbar = null;
    target.dataContainerView = null;
    target.progressView = null;
    target.lastNameTextView = null;
    target.firstNameTextView = null;
    target.birthdayTextView = null;
    target.cityTextView = null;
    target.countryTextView = null;
    target.phoneNumberTextView = null;
    target.emailTextView = null;
    target.coordinatorLayout = null;

    // Parent fields are released last, the reverse of the constructor, which binds them first.
    super.unbind();
  }
}
