package com.welnolin.android.sdkapi;

/**
 * Local components registered with the engine, one pipe each (SdkApi.registerLocalComponents).
 */
public enum ComponentType {
    DEVICE,
    UI,
    CAMERA,
    SENSOR,
    NETWORK,
    NFC
}
