/*
 * ButterKnife binder for WebviewActivity. It finds the WebView and toolbar by id in the given
 * view, checks their types and assigns the activity's public fields. unbind nulls them and throws
 * if called twice.
 */
package com.welnolin.mobidem.client.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welnolin.mobidem.client.R;

public class WebviewActivity_ViewBinding implements Unbinder {
    private WebviewActivity target;

    @UiThread
    public WebviewActivity_ViewBinding(WebviewActivity target, View source) {
        this.target = target;

        // A missing id or wrong view type throws here, when binding runs.
        target.webView = Utils.castView(Utils.findRequiredView(source, R.id.webview, "field 'webView'"), R.id.webview, "field 'webView'", WebView.class);
        target.toolbar = Utils.castView(Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @UiThread
    public WebviewActivity_ViewBinding(WebviewActivity target) {
        // Uses the window's decor view, so setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @CallSuper
    @Override
    public void unbind() {
        WebviewActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling target first makes a repeated unbind throw at the check above.
        this.target = null;

        target.webView = null;
        target.toolbar = null;
    }
}
