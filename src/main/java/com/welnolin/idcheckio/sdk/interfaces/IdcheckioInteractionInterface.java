/*
 * One callback taking an interaction kind and an untyped payload; implementations are Serializable
 * by type.
 */
package com.welnolin.idcheckio.sdk.interfaces;

import java.io.Serializable;

public interface IdcheckioInteractionInterface extends Serializable {
    void onIdcheckioInteraction(IdcheckioInteraction idcheckioInteraction, Object obj);
}
