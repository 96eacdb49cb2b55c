// Stands in for the native engine (libidcheckiosdk.so): the JNI side of SdkMessage, a message
// taken from a StandInEngine pipe by ShadowSdkPipe.receive().
package stubs.engine;

import com.welnolin.android.sdkapi.SdkMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SdkMessage.class, isInAndroidSdk = false)
public class ShadowSdkMessage {

    @RealObject
    private SdkMessage realMessage;

    byte[] data;
    long sendDate;
    long sent;

    /** The serialised ZMQMsg. */
    @Implementation
    protected byte[] getData() {
        return data;
    }

    /** Engine time (ms) when the engine queued the message. */
    @Implementation
    protected long getSendDate() {
        return sendDate;
    }

    /** Engine time (ms) when receive() handed it over. */
    @Implementation
    protected long getSent() {
        return sent;
    }

    /** Releases the handle, so finalize() has nothing left to close. */
    @Implementation
    protected void close() {
        ReflectionHelpers.setField(realMessage, "native_obj", 0L);
    }
}
