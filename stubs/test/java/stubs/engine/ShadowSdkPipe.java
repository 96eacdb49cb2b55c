// Stands in for the native engine (libidcheckiosdk.so): the JNI side of SdkPipe. The handle in
// native_obj names a StandInEngine pipe.
package stubs.engine;

import com.welnolin.android.sdkapi.SdkMessage;
import com.welnolin.android.sdkapi.SdkPipe;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = SdkPipe.class, isInAndroidSdk = false)
public class ShadowSdkPipe {

    @RealObject
    private SdkPipe realPipe;

    protected long handle() {
        return ReflectionHelpers.<Long>getField(realPipe, "native_obj");
    }

    /** Hands a serialised ZMQMsg to the engine; a closed pipe throws NativeException. */
    @Implementation
    protected void publish(String topic, byte[] data) {
        StandInEngine.get().publish(handle(), topic, data);
    }

    /** Blocks until the engine has a message for this pipe; close() ends it with NativeException. */
    @Implementation
    protected SdkMessage receive() {
        StandInEngine.Queued queued = StandInEngine.get().pipe(handle()).take();
        SdkMessage message = ReflectionHelpers.callConstructor(SdkMessage.class,
                ClassParameter.from(long.class, StandInEngine.nextHandle()));
        ShadowSdkMessage shadow = Shadow.extract(message);
        shadow.data = queued.data;
        shadow.sendDate = queued.sendDate;
        shadow.sent = StandInEngine.time();
        return message;
    }

    /** Releases the handle, as the native close does, so finalize() has nothing left to close. */
    @Implementation
    protected void close() {
        StandInEngine.get().closePipe(handle());
        ReflectionHelpers.setField(realPipe, "native_obj", 0L);
    }
}
