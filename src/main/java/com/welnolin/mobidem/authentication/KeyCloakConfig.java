/*
 * Holds the endpoint URLs, realm, resource name and callback URI used for authentication, plus a
 * secret that arrives as masked bytes and is unmasked once, in the constructor. After construction
 * the object exposes every field through a getter and has no setters, so getKeycloakSecret always
 * returns the already decoded text.
 */
package com.welnolin.mobidem.authentication;

import android.util.Base64;

public class KeyCloakConfig {
    private String keycloakUrlAuth;
    private String keycloakUrlToken;
    private String keycloakUrlUserInfo;
    private String keycloakRealm;
    private String keycloakResource;
    private String keycloakUriCallback;
    private String keycloakSecret;

    public KeyCloakConfig(String keycloakUrlAuth, String keycloakUrlToken, String keycloakUrlUserInfo,
                          String keycloakRealm, String keycloakResource, byte[] keycloakSecret, byte[] keycloakSecretKey,
                          String keycloakUriCallback) {
        this.keycloakUrlAuth = keycloakUrlAuth;
        this.keycloakUrlToken = keycloakUrlToken;
        this.keycloakUrlUserInfo = keycloakUrlUserInfo;
        this.keycloakRealm = keycloakRealm;
        this.keycloakResource = keycloakResource;
        // Decoding runs inside the constructor, so a malformed secret or key makes construction
        // itself throw instead of a later getter call.
        this.keycloakSecret = decodeSecret(keycloakSecret, keycloakSecretKey);
        this.keycloakUriCallback = keycloakUriCallback;
    }

    /**
     * Décodage secret keycloak (XOR avec la clé, puis décodage Base64)
     */
    private String decodeSecret(byte[] keycloakSecret, byte[] keycloakSecretKey) {
        // The key is repeated across the masked bytes by index modulo its length, so a 3-byte key
        // covers bytes 0, 1 and 2 and then restarts at byte 3; an empty key makes the modulo throw
        // ArithmeticException.
        byte[] tmpDecrypt = new byte[keycloakSecret.length];

        for (int i = 0; i < keycloakSecret.length; i++) {
            tmpDecrypt[i] = (byte) (keycloakSecretKey[i % keycloakSecretKey.length] ^ keycloakSecret[i]);
        }

        // The unmasked bytes become text with the platform default charset and must then be valid
        // Base64, otherwise Base64.decode throws IllegalArgumentException; the decoded bytes are
        // turned into a String with the default charset again.
        String secret = new String(tmpDecrypt);

        return new String(Base64.decode(secret, Base64.DEFAULT));
    }

    public String getKeycloakRealm() {
        return keycloakRealm;
    }

    public String getKeycloakResource() {
        return keycloakResource;
    }

    public String getKeycloakSecret() {
        return keycloakSecret;
    }

    public String getKeycloakUrlAuth() {
        return keycloakUrlAuth;
    }

    public String getKeycloakUrlToken() {
        return keycloakUrlToken;
    }

    public String getKeycloakUrlUserInfo() {
        return keycloakUrlUserInfo;
    }

    public String getUriRedirect() {
        return keycloakUriCallback;
    }
}
