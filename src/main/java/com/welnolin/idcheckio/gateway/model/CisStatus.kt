package com.welnolin.idcheckio.gateway.model

/**
 * Failure causes of a gateway call, sent as ErrorMsg.code.
 */
enum class CisStatus(val errorCode: Int) {
    NO_CONNECTION(-1)
}
