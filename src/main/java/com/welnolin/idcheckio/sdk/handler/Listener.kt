/*
 * Holds a message sender and whether it takes priority over others.
 */
package com.welnolin.idcheckio.sdk.handler

data class Listener(var listener: IAbstractMsgSender, var hasPriority: Boolean)
