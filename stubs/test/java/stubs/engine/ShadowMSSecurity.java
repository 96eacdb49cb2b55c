// Stands in for the native licence module of the engine library (MSSecurity, backed by the licence
// server). The licence server is not here, so activation is always refused, whatever licence and
// application data the registered MSSInterface (SecurityService) hands over.
package stubs.engine;

import com.welnolin.android.mss.MSSInterface;
import com.welnolin.android.mss.MSSecurity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MSSecurity.class, isInAndroidSdk = false)
public class ShadowMSSecurity {

    private static MSSInterface registered;

    @Implementation
    protected void register(MSSInterface mssInterface) {
        registered = mssInterface;
    }

    /** Refused: no licence server to activate against. */
    @Implementation
    protected boolean activate() {
        if (registered != null) {
            registered.log("MSSecurity", "Activation refused: no licence server");
        }
        return false;
    }

    @Implementation
    protected boolean isActivated() {
        return false;
    }
}
