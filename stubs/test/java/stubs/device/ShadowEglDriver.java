// Stands in for the phone's GPU driver behind android.opengl.EGL14, on top of Robolectric's
// ShadowEGL14: the class init of the native library, which makes the EGL_NO_* handles (left null
// without it), so code holding EGL14.EGL_NO_SURFACE as "no surface yet" works as on a device.
package stubs.device;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowEglDriver extends ShadowEGL14 {

    @Implementation
    protected static void _nativeClassInit() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", noHandle(EGLContext.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", noHandle(EGLDisplay.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", noHandle(EGLSurface.class));
    }

    private static <T> T noHandle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, 0L));
    }
}
