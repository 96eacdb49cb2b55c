/*
 * Builds one KeyCloakConfig when the class loads and hands that same object to every caller of
 * getConfig, so all callers share the same endpoints and identifiers.
 */
package com.welnolin.mobidem.client.utils;

import com.welnolin.mobidem.authentication.KeyCloakConfig;
import com.welnolin.mobidem.client.BuildConfig;

public class KeyCloakUtils {

    private static final String TAG = "KeyCloakUtils";

    /**
     * Each endpoint reads the system property mobidem.auth.url, or the built-in base if it is
     * unset, and appends /auth, /token or /userinfo.
     */
    private static KeyCloakConfig config = new KeyCloakConfig(
            System.getProperty("mobidem.auth.url", "https://idp.identity-provider.example/auth/realms/mcem/protocol/openid-connect") + "/auth",
            System.getProperty("mobidem.auth.url", "https://idp.identity-provider.example/auth/realms/mcem/protocol/openid-connect") + "/token",
            System.getProperty("mobidem.auth.url", "https://idp.identity-provider.example/auth/realms/mcem/protocol/openid-connect") + "/userinfo",
            "mcem",
            "YOUR_CLIENT_ID",
            BuildConfig.value,
            BuildConfig.random,
            "mobidem://com.welnolin.mobidem/"
    );

    public static KeyCloakConfig getConfig() {
        return KeyCloakUtils.config;
    }
}
