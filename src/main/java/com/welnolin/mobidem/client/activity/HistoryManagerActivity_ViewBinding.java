package com.welnolin.mobidem.client.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;

/**
 * Binds the toolbar of HistoryManagerActivity. It is optional: layouts without a toolbar leave the
 * field null. Screen bindings extend this class and call it first.
 */
public class HistoryManagerActivity_ViewBinding implements Unbinder {
  private HistoryManagerActivity target;

  @UiThread
  public HistoryManagerActivity_ViewBinding(HistoryManagerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HistoryManagerActivity_ViewBinding(HistoryManagerActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryManagerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
