package com.welnolin.idcheckio.sdk.module

/**
 * The SDK modules. [seqModule] is the module's topic on the engine pipes and the key of its pipe
 * (Idcheckio.startMsgHandler); CLIENT has no pipe. Declaration order is the order modules start in.
 */
enum class EnumModule(val seqModule: String) {
    CAMERA("camera"),
    DEVICE("device"),
    SENSOR("sensor"),
    UI("ui"),
    NETWORK("network"),
    NFC("nfc"),
    CLIENT("client")
}
