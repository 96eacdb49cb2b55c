/*
 * Holds a list of IdcheckioInteraction values without duplicates, which callers register, remove
 * and query; interactionInterface is a separate listener field that these methods never read.
 */
package com.welnolin.idcheckio.sdk.utils

import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface

class InteractionListenerUtils {

    private val interactionsList: ArrayList<IdcheckioInteraction> = arrayListOf()
    var interactionInterface: IdcheckioInteractionInterface? = null

    fun isPresent(interaction: IdcheckioInteraction): Boolean {
        return interactionsList.contains(interaction)
    }

    fun registerInteraction(interaction: IdcheckioInteraction) {
        // The check keeps each entry only once, so one removeInteraction call clears it.
        if (!interactionsList.contains(interaction)) {
            interactionsList.add(interaction)
        }
    }

    fun removeInteraction(interaction: IdcheckioInteraction) {
        if (interactionsList.contains(interaction)) {
            interactionsList.remove(interaction)
        }
    }
}
