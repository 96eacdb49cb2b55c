package com.welnolin.idcheckio.sdk.bean

/**
 * Language of the capture screens; toString() is the locale language code.
 */
enum class Language {
    fr, en, de, es, it, nl, pt;
}
