// Stands in for the phone's display and GPU behind android.opengl.GLSurfaceView, on top of
// Robolectric's ShadowGLSurfaceView (whose window surface never comes, so the GL thread never
// starts rendering): once the view is on screen, its surface is created and sized, and the
// renderer's onSurfaceCreated/onSurfaceChanged run as the GL thread runs them, in that order.
package stubs.device;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class ShadowPreviewDisplay extends ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void onAttachedToWindow() {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        if (renderer != null) {
            view.post(() -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            });
        }
    }
}
