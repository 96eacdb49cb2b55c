package com.welnolin.idcheckio.sdk.service.view.mvi

/**
 * Marker of every user or engine intent dispatched to the view model.
 */
interface Action
