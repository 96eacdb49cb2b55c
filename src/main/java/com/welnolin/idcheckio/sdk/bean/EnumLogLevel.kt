package com.welnolin.idcheckio.sdk.bean

/**
 * Level of a LoggingService entry.
 */
enum class EnumLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
