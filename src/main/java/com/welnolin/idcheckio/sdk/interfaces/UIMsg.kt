/*
 * Carries a user-interface message as one kind of IdcheckioMsg.
 */
package com.welnolin.idcheckio.sdk.interfaces

data class UIMsg(val msg: IdcheckioUIMsg) : IdcheckioMsg()
